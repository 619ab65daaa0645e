/*
 * Sends AccountInfo to the activation endpoint. The header uses the given account token, or stored
 * credentials when that token is null or empty.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.AccountInfo;

import retrofit.client.Response;

public class SendActivationInfoRequest extends AbsAuthRequest<Response> {

    private AccountInfo mAccountInfo;

    public SendActivationInfoRequest(String accountToken, AccountInfo accountInfo) {
        super(Response.class, accountToken);
        mAccountInfo = accountInfo;
    }

    @Override
    Response doRequest(String header) {
        return getService().sendActivationInfo(header, mAccountInfo);
    }
}
