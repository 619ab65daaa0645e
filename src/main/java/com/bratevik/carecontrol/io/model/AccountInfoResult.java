/*
 * Pairs an account's info with the per-field access levels that say which of its fields may be
 * read or written.
 */
package com.bratevik.carecontrol.io.model;

public class AccountInfoResult {

    private AccountInfo info;
    private AccountFieldsAccess fieldsAccess;

    public AccountInfo getInfo() {
        return info;
    }

    public AccountFieldsAccess getFieldsAccess() {
        return fieldsAccess;
    }
}
