/*
 * Fetches the access groups for the given account token. That token builds the header in place of
 * the stored credentials unless it is null or empty.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.AccountAccessGroups;

public class AccountAccessGroupsRequest extends AbsAuthRequest<AccountAccessGroups> {

    public AccountAccessGroupsRequest(String accountToken) {
        super(AccountAccessGroups.class, accountToken);
    }

    @Override
    AccountAccessGroups doRequest(String header) {
        return getService().getAccountAccessGroups(header);
    }
}
