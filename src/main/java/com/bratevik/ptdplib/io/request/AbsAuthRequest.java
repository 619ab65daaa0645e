package com.bratevik.ptdplib.io.request;

import com.bratevik.ptdplib.util.PrefUtil;

/**
 * <p>The parent class for request with an authorization header
 */
abstract class AbsAuthRequest<T> extends AbsRequest<T> {

    AbsAuthRequest(Class<T> clazz) {
        super(clazz);
    }

    @Override
    protected final T doRequest() {
        String header = getAuthHeader();
        if (header == null) {
            throw new IllegalStateException("Cannot define current account! Please, log in...");
        }
        return doRequest(header);
    }

    /**
     * Method can redefine for other behavior
     *
     * @return an authorization header
     */
    protected String getAuthHeader() {
        String token = PrefUtil.getAccountToken();
        // The header has the form "Bratevik-account " followed by the stored token.
        return token != null ? "Bratevik-account " + token : null;
    }

    abstract T doRequest(String authHeader);
}
