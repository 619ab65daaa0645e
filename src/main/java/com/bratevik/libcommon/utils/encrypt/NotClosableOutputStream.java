/*
 * FilterOutputStream whose close() does nothing, so closing it neither flushes nor closes the
 * wrapped stream, which stays with its owner.
 */
package com.bratevik.libcommon.utils.encrypt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NotClosableOutputStream extends FilterOutputStream {

    public NotClosableOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void close() throws IOException {
        // Do nothing
    }
}
