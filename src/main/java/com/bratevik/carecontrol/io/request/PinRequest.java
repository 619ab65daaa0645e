/*
 * Calls getPin with a header built from the given account token and returns the raw response.
 */
package com.bratevik.carecontrol.io.request;

import retrofit.client.Response;

public class PinRequest extends AbsAuthRequest<Response> {

    public PinRequest(String accountToken) {
        super(Response.class, accountToken);
    }

    @Override
    Response doRequest(String header) {
        return getService().getPin(header);
    }
}
