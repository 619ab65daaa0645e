/*
 * Checked exception for a refused request; SnaErrorHandler creates it on a 403 and
 * UnauthorizedRetryHelper retries on it.
 */
package com.bratevik.libcommon.utils.auth;

public class UnauthorizedException extends Exception {
    public UnauthorizedException() {
    }

    public UnauthorizedException(Throwable throwable) {
        super(throwable);
    }

    public UnauthorizedException(String message) {
        super(message);
    }
}
