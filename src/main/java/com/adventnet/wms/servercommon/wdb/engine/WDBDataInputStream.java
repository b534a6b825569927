/*
 * Counterpart of WDBDataOutputStream.writeLongUTF: readLongUTF reads an int length, then that many
 * bytes as UTF-8.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads what WDBDataOutputStream writes.
 */
public class WDBDataInputStream extends DataInputStream {

    public WDBDataInputStream(InputStream in) {
        super(in);
    }

    public String readLongUTF() throws IOException {
        int length = readInt();
        // Any negative length, such as the -1 written for null, gives null; zero gives an empty
        // string.
        return length < 0 ? null : new String(readNBytes(length), StandardCharsets.UTF_8);
    }
}
