/*
 * Checks two file-system pieces: that a WAL's metadata, stored against a WAL path, can be written,
 * read back and removed, and that a counting input stream's byte total ignores the -1 that marks
 * end of stream.
 */
package com.adventnet.wms.servercommon.components.fs;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The WAL's meta file and the byte count of a counted stream.
 */
class FSFilesTest {

    @Test
    void walMetaFileIsWrittenReadAndDeleted() throws Exception {
        TestHome.start();
        String wal = Files.createTempDirectory("wal").resolve("w1.wal").toString();
        FSWALObject meta = new FSWALObject("wmsserver", "e1", "/remote/f", 2);
        meta.setWalFileName("w1.wal");
        meta.setWalPartList(List.of("p1", "p2"));
        meta.setLastPart("p2");
        meta.setLastPartPos(42);
        meta.setLastCheckPointPart("p1");
        meta.setLastCheckPointPos(7);
        meta.setLastCheckPointTime(1000);
        assertTrue(MetaWal.putMeta("wmsserver", wal, meta));
        // Reading with a different server name still gives the same string data, so the lookup
        // here turns on the WAL path.
        assertEquals(meta.getStringData(), MetaWal.getMeta("other", wal).getStringData());
        assertTrue(MetaWal.deleteMeta("wmsserver", wal));
        assertNull(MetaWal.getMeta("wmsserver", wal));
    }

    @Test
    void endOfStreamIsNotCountedAsBytes() throws Exception {
        TestHome.start();
        FSInputStream in = new FSInputStream("wmsserver", FSConstants.StorageType.LOCAL, "READ", new ByteArrayInputStream(new byte[100]));
        byte[] buffer = new byte[30];
        // 100 bytes through a 30-byte buffer come back as 30, 30, 30 and 10, then -1.
        while (in.read(buffer) != -1) {
        }
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 10));
        // Had any -1 been added to the count, the total would be below 100.
        assertEquals(100, in.size.get());
        in.close();
    }
}
