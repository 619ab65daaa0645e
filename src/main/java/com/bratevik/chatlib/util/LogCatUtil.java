/*
 * Dumps the device log buffer into a file by running logcat -d and waiting for it to finish.
 */
package com.bratevik.chatlib.util;

import java.io.File;
import java.io.IOException;

public class LogCatUtil {
    /** Writes the log buffer (logcat -d) into the file. */
    public static void fetch(File target) throws IOException {
        // stderr is merged into the same file, so messages logcat writes there end up in the file
        // too.
        Process process = new ProcessBuilder("logcat", "-d").redirectErrorStream(true).redirectOutput(target).start();
        try {
            // A non-zero exit becomes an IOException.
            if (process.waitFor() != 0) {
                throw new IOException("logcat ended with " + process.exitValue());
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as an IOException, so callers handle one
            // exception type.
            throw new IOException(e);
        }
    }
}
