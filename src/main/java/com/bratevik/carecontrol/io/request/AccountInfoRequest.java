/*
 * Loads AccountInfoResult with a header built from the given account token. It falls back to
 * stored credentials when that token is null or empty.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.AccountInfoResult;

public class AccountInfoRequest extends AbsAuthRequest<AccountInfoResult> {

    public AccountInfoRequest(String accountToken) {
        super(AccountInfoResult.class, accountToken);
    }

    @Override
    AccountInfoResult doRequest(String header) {
        return getService().getAccountInfo(header);
    }
}
