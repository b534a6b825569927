/*
 * A file-system helper that puts a transferred file at its final path.
 */
package com.adventnet.wms.servercommon.components.fts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the transfers.
 */
public class FTSUtil {

    /**
     * Moves src over dest, making dest's folders.
     */
    public static void moveFile(String src, String dest) throws Exception {
        Path target = Path.of(dest);
        // A bare file name has no parent, so no folders are made for it.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        // REPLACE_EXISTING overwrites dest; without it an existing dest would make the move throw.
        Files.move(Path.of(src), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
