/*
 * Deletes the account's avatar, authorizing with the given token, and returns the raw response.
 */
package com.bratevik.carecontrol.io.request;

import retrofit.client.Response;

public class DeleteAvatarRequest extends AbsAuthRequest<Response> {

    public DeleteAvatarRequest(String accountToken) {
        super(Response.class, accountToken);
    }

    @Override
    Response doRequest(String header) {
        return getService().deleteAvatar(header);
    }
}
