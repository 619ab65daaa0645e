/*
 * Extends daily date-based rolling so that, after each roll, at most a set number of rotated files
 * remain. The constructor takes the active file's name as a prefix and makes sure the given folder
 * exists. rollOver first lets the parent roll the file, then lists that folder's files starting
 * with the prefix, sorts them oldest first by modification time and deletes the surplus.
 */
package org.apache.log4j;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class DailyMaxRollingFileAppender extends DailyRollingFileAppender {
    /**
     * Number of rotated files kept; a value of zero or below deletes every match.
     */
    protected int mBackupSize = 1;

    private  Comparator<File> mFileComparator;
    FilenameFilter mFilenameFilter;
    private final String mFilePrefix;
    private String mDirPath;

    public DailyMaxRollingFileAppender(Layout layout, String dirPath, String filePath, String datePattern) throws IOException {
        super(layout,filePath,datePattern);

        mFilenameFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Reads mFilePrefix, which is set later in the constructor; this is fine because
                // accept only runs during rollOver. Any name starting with it matches, except
                // the active log file itself.
                return filename.startsWith(mFilePrefix) && !filename.equals(mFilePrefix);
            }
        };

        mFileComparator = new Comparator<File>() {
            public int compare(File f1, File f2) {
                long firstLastModified = f1.lastModified();
                long secondLastModified = f2.lastModified();

                // Orders ascending by lastModified, so index zero holds the oldest file.
                return firstLastModified == secondLastModified ? 0 : (firstLastModified > secondLastModified ? 1 : -1);
            }
        };

        File initialFile = new File(filePath);
        mFilePrefix = initialFile.getName();

        mDirPath = dirPath;
        File folderFile = new File(mDirPath);
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        boolean folderExists = (folderFile.mkdirs() || folderFile.isDirectory());
        if (!folderExists) {
            throw new IllegalArgumentException("Cannot create specified folder: " + dirPath);
        }
    }

    public void setBackupSize(int size) {
        mBackupSize = size;
    }

    void rollOver() throws IOException {
        super.rollOver();

        File logsDir = new File(mDirPath);
        File[] files = logsDir.listFiles(mFilenameFilter);
        // For example, five matching files with a backup size of two gives three deletions.
        int exceededFiles = files.length - mBackupSize;

        if (exceededFiles > 0) {
            Arrays.sort(files, mFileComparator);

            //delete exceeded files, oldest first
            for (int i = 0; i < exceededFiles; i++) {
                 files[i].delete();
            }
        }
    }
}
