/*
 * Packs files into zip archives and unpacks them. Writing and the in-memory string methods use
 * java.util.zip streams, while extracting an archive to a folder uses the zip4j library. The
 * writing methods copy each source through a 1024-byte buffer into an entry named after the source
 * file, and the String-taking overloads wrap their arguments and hand off to the File or filter
 * versions. zipString and unzipString form a pair: the first stores text as a single entry in a
 * byte array, and the second reads the first entry of such an array back into text. The
 * file-writing methods log and rethrow IO errors, while unzipFile and the string methods only log
 * them.
 */
package com.bratevik.libcommon.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import timber.log.Timber;

/**
 * Zip utility
 */
public class ZipUtil {

    /**
     * Writes each entry that the filter accepts from the folder's direct listing into a new
     * archive under its bare name, so the archive has no folder paths; a null filter accepts every
     * entry.
     */
    public static void zipFolder(String inputFolderPath, String outZipPath, FilenameFilter filter) throws IOException {
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            File srcFile = new File(inputFolderPath);
            File[] files = srcFile.listFiles(filter);
            // listFiles returns null when the path cannot be listed as a folder, so this turns
            // that case into an IOException instead of a NullPointerException in the loop.
            if (files == null) {
                throw new IOException("Cannot list folder: " + inputFolderPath);
            }
            zos = new ZipOutputStream(new FileOutputStream(outZipPath));

            for (File file : files) {
                byte[] buffer = new byte[1024];
                // fis holds only the latest stream, so the finally block can close the one left
                // open if a copy fails partway through a file.
                fis = new FileInputStream(file);
                zos.putNextEntry(new ZipEntry(file.getName()));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                fis.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Timber.e(ioe, "[zipFolder] Error occurred.");
            throw ioe;
        } finally {
            // Closing the zip stream also writes the archive's central directory; without it the
            // output file is not a readable zip.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    public static void zipFolder(String inputFolderPath, String outZipPath) throws IOException {
        zipFolder(inputFolderPath, outZipPath, null);
    }

    /**
     * Creates outZipFile, replacing any existing file, holding one entry named after fileToZip.
     */
    public static void zipFile(File fileToZip, File outZipFile) throws IOException {
        FileInputStream fis = null;
        ZipOutputStream zos = null;
        try {
            fis = new FileInputStream(fileToZip);
            zos = new ZipOutputStream(new FileOutputStream(outZipFile));

            ZipEntry ze = new ZipEntry(fileToZip.getName());
            zos.putNextEntry(ze);

            byte[] buffer = new byte[1024];

            int numBytes;
            while ((numBytes = fis.read(buffer)) > 0)
                zos.write(buffer, 0, numBytes);

            zos.closeEntry();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Timber.e(ioe, "[zipFile] Error occurred.");
            throw ioe;
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }

        }

    }

    public static void zipFile(File file, String outZipPath) throws IOException {
        zipFile(file, new File(outZipPath));
    }

    /**
     * zip4j extracts every entry under destDirPath; a ZipException is logged and not rethrown, so
     * the method returns normally either way.
     */
    public static void unzipFile(String filePath, String destDirPath) {
        try {
            ZipFile zipFile = new ZipFile(filePath);
            zipFile.extractAll(destDirPath);
        } catch (ZipException e) {
            e.printStackTrace();
            Timber.e("[unzipFile] Error during unzipping file: " + filePath);
        }
    }

    /**
     * Encodes the text with the platform default charset into one entry called "entry", held in
     * memory; returns null if writing fails.
     */
    public static byte[] zipString(String string) {
        Timber.i("[zipString] String length: " + string.length());
        byte[] zippedData = null;
        OutputStreamWriter out = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);
            ZipEntry entry = new ZipEntry("entry");
            zos.putNextEntry(entry);
            out = new OutputStreamWriter(zos);
            out.write(string);
            // The writer buffers chars, so it must be flushed before closeEntry or the entry would
            // be missing the tail of the text.
            out.flush();
            zos.closeEntry();
            // finish writes the central directory without closing baos, so the bytes taken next
            // form a complete archive.
            zos.finish();
            zippedData = baos.toByteArray();
            Timber.i("[zipString] Bytes zipped: " + zippedData.length);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Timber.e(ioe, "[zipString] Error occurred.");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zippedData;
    }

    /**
     * Reads back only the first entry, as written by zipString, and decodes it with the platform
     * default charset; returns null on an IOException.
     */
    public static String unzipString(byte[] data) {
        Timber.i("[unzipString] Bytes: " + data.length);
        String unzippedString = null;
        ByteArrayOutputStream baos = null;
        ZipInputStream zis = null;
        InputStreamReader isr = null;
        try {
            baos = new ByteArrayOutputStream(1024);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            zis = new ZipInputStream(bais);
            zis.getNextEntry();
            byte[] buffer = new byte[1024];
            int len, lenTotal = 0;
            try {
                // ZipInputStream.read returns -1 at the end of the current entry, so only that
                // entry's bytes are collected.
                while ((len = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                    lenTotal += len;
                }
            } catch (EOFException eof) {
                eof.printStackTrace();
                throw eof;
            }
            baos.flush();
            Timber.i("[unzipString] Bytes unzipped: " + lenTotal);
            StringBuilder sb = new StringBuilder();
            isr = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()));
            char[] cbuf = new char[200];
            while ((len = isr.read(cbuf)) != -1) {
                // Trimming to len makes append add only the chars just read; for example, a last
                // read of 50 chars shrinks cbuf from 200 to 50.
                if (len < cbuf.length)
                    cbuf = Arrays.copyOf(cbuf, len);
                sb.append(cbuf);
            }
            unzippedString = sb.toString();
            Timber.i("[unzipString] String length: " + unzippedString.length());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Timber.e(ioe, "[unzipString] Error occurred.");
        } finally {
            try {
                if (zis != null)
                    zis.close();
                if (isr != null)
                    isr.close();
                if (baos != null)
                    baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return unzippedString;
    }

}
