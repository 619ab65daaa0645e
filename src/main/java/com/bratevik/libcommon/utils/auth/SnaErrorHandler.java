/*
 * Maps Retrofit failures: a response with status 403 becomes an UnauthorizedException wrapping the
 * original error, and every other error is returned as it is.
 */
package com.bratevik.libcommon.utils.auth;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SnaErrorHandler implements ErrorHandler {
    public static final int HTTP_STATUS_FORBIDDEN = 403;

    @Override
    public Throwable handleError(RetrofitError cause) {
        Response response = cause.getResponse();

        // Network errors carry no response, so the null check keeps them as the original
        // RetrofitError.
        if (response != null && response.getStatus() == HTTP_STATUS_FORBIDDEN) {
            return new UnauthorizedException(cause);
        }

        return cause;
    }
}
