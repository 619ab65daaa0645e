/*
 * Adds a header naming the admin server host to every Retrofit request made by RepositoryClient.
 * The host is fetched from the same content provider call on each intercept, so changes take
 * effect without rebuilding the client. When the provider returns null or an empty host, the
 * request is sent without the header.
 */
package com.bratevik.cpmapiservice.io.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bratevik.cpm_api_service.R;

import retrofit.RequestInterceptor;

public class RepositoryRequestInterceptor implements RequestInterceptor {

    private Context mContext;

    public RepositoryRequestInterceptor(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void intercept(RequestFacade request) {
        String host = null;
        Bundle extras = getServerData();

        if (extras != null) {
            host = extras.getString("EXTRA_ADMIN_SERVER_HOST");
        }

        // Pass the admin host that validates the token
        if (!TextUtils.isEmpty(host)) {
            request.addHeader("X-Bratevik-Token-Validation-Host", host);
        }
    }

    private Bundle getServerData() {
        String authority = mContext.getString(R.string.server_data_authority);

        String url = "content://" + authority;
        Uri uri = Uri.parse(url);

        return mContext.getContentResolver().call(uri, "METHOD_SERVER_DATA", null, null);
    }
}
