package com.bratevik.tkalib;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part: the kernel tells a file observer when a writer closes a file (CLOSE_WRITE).
 * Robolectric's observer reports only create, modify and delete, so a test that writes a file as
 * another app calls {@link #closeWrite(File)} afterwards.
 */
@Implements(FileObserver.class)
public class ShadowClosingFileObserver extends ShadowFileObserver {
    private static final List<FileObserver> WATCHING = new CopyOnWriteArrayList<>();

    @RealObject
    private FileObserver realObserver;

    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        super.startWatching();
        WATCHING.add(realObserver);
    }

    @Override
    @Implementation
    protected void stopWatching() {
        super.stopWatching();
        WATCHING.remove(realObserver);
    }

    /** Reports that the file was written and closed to each observer that is watching. */
    public static void closeWrite(File file) {
        for (FileObserver observer : WATCHING) {
            observer.onEvent(FileObserver.CLOSE_WRITE, file.getName());
        }
    }
}
