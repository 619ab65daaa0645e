/*
 * Fetches the account's roles, authorizing with the given token, or with the stored login token if
 * the given one is empty.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.AccountRoles;

public class AccountRolesRequest extends AbsAuthRequest<AccountRoles> {

    public AccountRolesRequest(String accountToken) {
        super(AccountRoles.class, accountToken);
    }

    @Override
    AccountRoles doRequest(String header) {
        return getService().getAccountRoles(header);
    }
}
