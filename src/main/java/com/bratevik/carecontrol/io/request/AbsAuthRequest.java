/*
 * Builds an account authorization header and hands it to each subclass's doRequest(String), which
 * calls the Retrofit service. The final doRequest gets the header from getAuthHeader first, so
 * subclasses cannot skip it. A token passed to the constructor wins. Otherwise the token comes
 * from stored credentials. With neither, the request throws before any network call is made.
 */
package com.bratevik.carecontrol.io.request;

import android.text.TextUtils;

import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.utils.CcPrefUtil;

import timber.log.Timber;

public abstract class AbsAuthRequest<T> extends AbsRequest<T> {

    /**
     * The trailing space is part of the prefix, so token abc gives the header Bratevik-account
     * abc.
     */
    public static final String AUTH_HEADER_ACCOUNT = "Bratevik-account ";

    private String mAccountToken;

    AbsAuthRequest(Class<T> clazz) {
        super(clazz);
    }

    AbsAuthRequest(Class<T> clazz, String accountToken) {
        super(clazz);
        mAccountToken = accountToken;
    }

    @Override
    protected final T doRequest() {
        String authHeader = getAuthHeader();

        if (authHeader != null) {
            return doRequest(authHeader);
        } else {
            Timber.e("[doRequest] Cannot define current account! Please, log in...");
            throw new IllegalStateException("Cannot define current account! Please, log in...");
        }
    }

    /**
     * Returns null only when the constructor token is null or empty and no stored credentials
     * exist.
     */
    protected String getAuthHeader() {
        String authHeader = null;

        if (!TextUtils.isEmpty(mAccountToken)) {
            authHeader = AUTH_HEADER_ACCOUNT + mAccountToken;
        } else {
            AccountCredential credentials = CcPrefUtil.getCredentials();
            if (credentials != null)
                authHeader = AUTH_HEADER_ACCOUNT + credentials.token;
        }

        return authHeader;
    }

    abstract T doRequest(String authHeader);

}
