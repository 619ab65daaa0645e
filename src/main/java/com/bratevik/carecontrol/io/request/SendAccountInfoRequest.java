/*
 * Sends the given AccountInfo to the server, authorizing with stored credentials, and returns the
 * raw response. The object is held by reference until the request runs.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.AccountInfo;

import retrofit.client.Response;

public class SendAccountInfoRequest extends AbsAuthRequest<Response> {

    private AccountInfo mAccountInfo;

    public SendAccountInfoRequest(AccountInfo accountInfo) {
        super(Response.class);
        mAccountInfo = accountInfo;
    }

    @Override
    Response doRequest(String header) {
        return getService().sendAccountInfo(header, mAccountInfo);
    }
}
