/*
 * writeLongUTF frames a text as an int byte count followed by its UTF-8 bytes, and
 * WDBDataInputStream.readLongUTF reads it back.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A data stream whose texts have no length limit and may be null.
 */
public class WDBDataOutputStream extends DataOutputStream {

    public WDBDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * The UTF-8 length as an int (-1 for null), then the bytes.
     */
    public void writeLongUTF(String text) throws IOException {
        if (text == null) {
            writeInt(-1);
            return;
        }
        // The length counts bytes, not characters ("é" takes 2), and unlike writeUTF there is no
        // 65535-byte cap.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes);
    }
}
