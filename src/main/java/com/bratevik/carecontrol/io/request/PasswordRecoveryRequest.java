/*
 * Sends a password recovery body holding the username and email. It extends AbsRequest directly,
 * so no authorization header is built and it can run without stored credentials.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.PasswordRecoveryRequestBody;

import retrofit.client.Response;

public class PasswordRecoveryRequest extends AbsRequest<Response> {

    private String mUsername;
    private String mEmail;

    public PasswordRecoveryRequest(String username, String email) {
        super(Response.class);
        mUsername = username;
        mEmail = email;
    }

    @Override
    protected Response doRequest() {

        PasswordRecoveryRequestBody body = new PasswordRecoveryRequestBody(mUsername, mEmail);
        return getService().recoverPassword(body);
    }
}
