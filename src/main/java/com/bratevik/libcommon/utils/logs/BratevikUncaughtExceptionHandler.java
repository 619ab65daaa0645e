/*
 * Optional crash callback: returning true skips the app restart, except when the crash happened on
 * the main thread.
 */
package com.bratevik.libcommon.utils.logs;

public interface BratevikUncaughtExceptionHandler {
    boolean uncaughtException(Thread thread, Throwable e);
}
