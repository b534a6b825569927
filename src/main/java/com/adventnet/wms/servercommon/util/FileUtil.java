/*
 * createDir relies on Files.createDirectories, which throws when a file that is not a folder
 * already sits at the path.
 */
package com.adventnet.wms.servercommon.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Folder helpers.
 */
public class FileUtil {

    /**
     * Creates the folder and its missing parents; null or an existing folder is left as is.
     */
    public static void createDir(String dirPath) throws IOException {
        if (dirPath != null) {
            Files.createDirectories(Path.of(dirPath));
        }
    }
}
