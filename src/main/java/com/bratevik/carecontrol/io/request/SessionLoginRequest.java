/*
 * Logs in with a username and password and returns the AccountCredential. It extends AbsRequest
 * directly, so it needs no header and runs without stored credentials.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.AccountCredential;

public class SessionLoginRequest extends AbsRequest<AccountCredential> {

    private final String username;
    private final String password;

    public SessionLoginRequest(String username, String password) {
        super(AccountCredential.class);
        this.username = username;
        this.password = password;
    }

    @Override
    protected AccountCredential doRequest() {
        return getService().sessionLogin(username, password);
    }
}
