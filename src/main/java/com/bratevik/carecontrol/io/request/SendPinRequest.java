/*
 * Sends a PIN to the server, authorizing with the given account token. The request body wrapping
 * the stored PIN is built only when the request runs.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.SendPinRequestBody;

import retrofit.client.Response;

public class SendPinRequest extends AbsAuthRequest<Response> {

    private String mPin;

    public SendPinRequest(String accountToken, String pin) {
        super(Response.class, accountToken);
        mPin = pin;
    }

    @Override
    Response doRequest(String header) {
        SendPinRequestBody body = new SendPinRequestBody(mPin);
        return getService().sendPin(header, body);
    }
}
