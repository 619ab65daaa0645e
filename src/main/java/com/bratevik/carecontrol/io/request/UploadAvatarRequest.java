/*
 * Uploads a file as the account avatar, authorizing with the given account token, and returns the
 * raw response.
 */
package com.bratevik.carecontrol.io.request;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UploadAvatarRequest extends AbsAuthRequest<Response> {

    private String mFilePath;

    public UploadAvatarRequest(String accountToken, String filePath) {
        super(Response.class, accountToken);
        mFilePath = filePath;
    }

    @Override
    Response doRequest(String header) {
        // The path is turned into a File only when the request runs. It is sent with a generic
        // binary content type.
        TypedFile file = new TypedFile("application/octet-stream", new File(mFilePath));
        return getService().uploadAvatar(header, file);
    }
}
