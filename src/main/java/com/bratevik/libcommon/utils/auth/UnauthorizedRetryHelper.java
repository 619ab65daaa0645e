/*
 * Runs a Callable at most twice, and retries once after a 30-second sleep only when the first call
 * throws UnauthorizedException; any other exception leaves on the first try.
 */
package com.bratevik.libcommon.utils.auth;

import java.util.concurrent.Callable;

public class UnauthorizedRetryHelper {
    private static final int COUNT_OF_TRIES = 2;
    private static final long RETRY_PERIOD = 30000L;

    public static <T> T execute(Callable<T> callable) throws Exception {
        boolean complete = false;
        int countTries = 0;
        T result = null;

        while (!complete && countTries < COUNT_OF_TRIES) {
            countTries++;
            try {
                result = callable.call();
                complete = true;
            } catch (UnauthorizedException ex) {
                // On the second try the exception is rethrown instead of slept on, so a repeated
                // refusal reaches the caller.
                if (countTries == COUNT_OF_TRIES) {
                    throw ex;
                }

                // Blocks the caller's thread for the full 30 s; an InterruptedException here
                // leaves through the throws clause.
                Thread.sleep(RETRY_PERIOD);
            }
        }

        return result;
    }
}
