/*
 * Final java.io.File subclass built only from a local path string.
 */
package com.adventnet.wms.servercommon.components.fs;

public final class File extends java.io.File{

    public File(String localFilePath) {
        super(localFilePath);
    }
    
}
