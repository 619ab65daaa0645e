/*
 * Static file helpers: copy, move, recursive delete, recursive size, saving a stream to a path,
 * and whole-file text write and read. I/O errors are caught and logged, and are reported through a
 * false or null return rather than thrown. Streams are closed in finally blocks, and moveFile is
 * built on copyFile.
 */
package com.bratevik.libcommon.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class FileUtils {

    /**
     * Creates or overwrites the destination and returns true only once every byte has been
     * written. If a read or write fails part-way, the destination may already hold a partial copy.
     */
    public static boolean copyFile(File from, File to) {
        final int bufferSize = 8192;
        boolean success = false;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(from);
            outStream = new FileOutputStream(to);
            byte[] buf = new byte[bufferSize];

            int len;
            while (true) {
                len = inStream.read(buf);

                // read returns -1 at end of file; with a non-empty buffer it does not return 0.
                if (len < 0) break;
                outStream.write(buf, 0, len);
            }
            success = true;
        } catch (IOException e) {
            Timber.w(e, "[copyFile]");
        } finally {
            // Each stream is closed in its own try, so a failure to close the input still lets the
            // output be closed. Close errors are only logged and do not change the result.
            if (inStream != null) try {
                inStream.close();
            } catch (IOException closeException) {
                Timber.w(closeException, "#copyFile Can not close input stream");
            }
            if (outStream != null) try {
                outStream.close();
            } catch (IOException closeException) {
                Timber.w(closeException, "#copyFile Can not close output stream");
            }
        }

        return success;
    }

    /**
     * Copies and then deletes the source. It still returns true if that delete fails, leaving both
     * files in place.
     */
    public static boolean moveFile(File from, File to) {
        boolean success = false;
        if (!copyFile(from, to)) {
            Timber.w("#move Can not copy file from" + from.getPath() + " to " + to.getPath());
        } else {
            if (!from.delete()) {
                Timber.w("#move Can not delete original file: " + from.getPath());
            }
            success = true;
        }

        return success;
    }

    /**
     * Deletes file or folder
     * @param file file to delete
     * @return result
     */
    public static boolean deleteFile(File file) {
        // A missing file counts as success. A directory's children are deleted depth first, and
        // their results are ignored. If any child remains, deleting the non-empty directory itself
        // fails and false is returned. listFiles gives null on an I/O error, and that case is
        // skipped the same way.
        boolean result;
        // If file doesn't exist - success
        if (!file.exists()) {
            result = true;
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFile(child);
                }
            }
            result = file.delete();
        } else {
            result = file.delete();
        }
        return result;
    }

    /**
     * Sums the lengths of regular files recursively and does not count a directory entry itself. A
     * missing file, or a directory whose listing fails, adds 0. Example: a folder holding 100-byte
     * and 50-byte files gives 150.
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        size += getFileSize(child);
                    }
                }
            } else {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Truncates any existing file at the path. The method closes the caller's input stream on both
     * success and failure, so the caller must not reuse it. It catches every Exception, not only
     * I/O ones.
     */
    public static boolean saveFile(InputStream inputStream, String destinationPath) {
        boolean success = false;
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(destinationPath);

            int read;
            byte[] bytes = new byte[8192];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

            outputStream.flush();

            success = true;

        } catch (Exception e) {
            Timber.w(e, "[saveFile] Caught exception: " + e.toString());
        } finally {
            // Both closes share one try: if closing the output throws, the input stream is not
            // closed.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    public static boolean writeToFile(@NonNull File file, @Nullable String s) {
        boolean success = false;
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            // A null string is written as empty, so the file ends up existing and truncated to
            // zero length. FileWriter uses the platform's default charset.
            if (s != null) fileWriter.write(s);
            else fileWriter.write("");
            fileWriter.flush();
            success = true;
        } catch (IOException e) {
            Timber.e(e, e.getMessage());
        } finally {
            try {
                if (fileWriter != null) fileWriter.close();
            } catch (IOException e) {
                Timber.e(e, e.getMessage());
            }
        }
        return success;
    }

    /**
     * Returns the whole content, an empty string for an empty file, or null if opening or reading
     * fails (a missing file throws FileNotFoundException, which is an IOException).
     */
    public static String readFromFile(File file) {
        FileReader fileReader = null;
        String buffer = null;
        try {
            fileReader = new FileReader(file);

            StringBuilder sb = new StringBuilder();
            char[] cb = new char[8192];
            int read;

            // read returns -1 at end of input, which ends the loop.
            while ((read = fileReader.read(cb)) > 0) {
                sb.append(cb, 0, read);
            }
            buffer = sb.toString();
        } catch (IOException e) {
            Timber.w(e, e.getMessage());
        } finally {
            try {
                if (fileReader != null) fileReader.close();
            } catch (IOException e) {
                Timber.w(e, e.getMessage());
            }
        }
        return buffer;
    }
}
