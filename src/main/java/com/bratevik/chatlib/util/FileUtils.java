package com.bratevik.chatlib.util;

import com.bratevik.libcommon.utils.Utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /** The chat's folder in the Bratevik folder on external storage, created when missing. */
    public static File getBratevikChatFolder() throws IOException {
        File parent = Utils.getBratevikExternalFolder();
        File folder = new File(parent, "chat");
        if (parent == null || !(folder.mkdir() || folder.isDirectory())) {
            throw new IOException("Can not create " + folder);
        }
        return folder;
    }
}
