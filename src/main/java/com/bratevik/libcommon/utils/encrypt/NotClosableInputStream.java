/*
 * FilterInputStream whose close() does nothing, so code that closes it leaves the wrapped stream
 * open for its owner; the protected constructor limits creation to this package and subclasses.
 */
package com.bratevik.libcommon.utils.encrypt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NotClosableInputStream extends FilterInputStream {

    protected NotClosableInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() throws IOException {
        // Do nothing
    }
}
