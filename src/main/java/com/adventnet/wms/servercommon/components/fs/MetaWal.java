/*
 * Stores and loads the metadata of one WAL file in a sibling file whose name is the WAL path plus
 * .meta. putMeta replaces that file with the string form of an FSWALObject, getMeta parses it back
 * into a new FSWALObject, and deleteMeta removes it. Read and delete failures are logged and
 * become null or false, while putMeta logs and rethrows.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

class MetaWal {

    private static final Logger LOGGER = Logger.getLogger(MetaWal.class.getName());

    /**
     * Returns null when the meta file is missing, the version is not 1, servertype, entityid or
     * remotefilepath is absent, or any step throws.
     */
    public static FSWALObject getMeta(String serverType, String walFilePath) {
        FSWALObject record = null;
        String metaFilePath = walFilePath + ".meta";

        java.io.File metaFile = new java.io.File(metaFilePath);

        if (!metaFile.exists()) {
            return record;
        }

        try (RandomAccessFile raf = new RandomAccessFile(metaFile, "rw")) {
            // The whole file is read into one buffer whose size is the file length cast to int, so
            // the file must fit in an int-sized buffer.
            ByteBuffer buff = ByteBuffer.allocate((int) raf.length());
            raf.getChannel().read(buff, 0);
            buff.flip();

            String data = StandardCharsets.UTF_8.decode(buff).toString();
            Hashtable walData = (Hashtable) HttpDataWraper.getObject(data);

            // Every value, numbers included, is stored as a string and parsed here. A missing
            // numeric key throws, falls into the catch, and the method returns null.
            int version = Integer.parseInt((String) walData.get("version"));
            if (version == 1) {
                // The serverType argument is replaced by the value stored in the file.
                serverType = (String) walData.get("servertype");
                String entityID = (String) walData.get("entityid");
                String remoteFilePath = (String) walData.get("remotefilepath");
                int walType = Integer.parseInt((String) walData.get("waltype"));
                String walFileName = (String) walData.get("walfilename");

                if (serverType != null && entityID != null && remoteFilePath != null) {
                    record = new FSWALObject(serverType, entityID, remoteFilePath, walType);

                    record.setWalFileName(walFileName);
                    record.setWalFilePath(walFilePath);

                    // partlist is itself an encoded string, so it is decoded a second time into a
                    // list.
                    List<String> partList = (List<String>) HttpDataWraper.getObject((String) walData.get("partlist"));
                    record.setWalPartList(partList);

                    record.setLastPart((String) walData.get("lastPart"));
                    record.setLastPartPos(Long.parseLong((String) walData.get("lastPartPos")));
                    record.setLastCheckPointPart((String) walData.get("lastCheckPointPart"));
                    record.setLastCheckPointPos(Long.parseLong((String) walData.get("lastCheckPointPos")));
                    record.setLastCheckPointTime(Long.parseLong((String) walData.get("lastCheckPointTime")));
                    record.setVersion(version);
                }
            }
            if (buff != null) {
                buff.clear();
            }
        } catch (Exception ex) {
            LOGGER.info("SM-->[EXCEPTION] Exception at meta wal get for walFilePath:" + walFilePath + " .Ex:" + ex);
        }
        return record;
    }

    public static boolean putMeta(String serverType, String walFilePath, FSWALObject walObj) throws Exception {
        boolean result;
        String metaFilePath = walFilePath + ".meta";

        ByteBuffer dataBuffer = ByteBuffer.allocate(1024);
        try {

            // Deleting the file and then appending to a newly created empty one replaces the whole
            // content, so no bytes of a longer earlier record remain.
            deleteMeta(serverType, walFilePath);

            if (!Files.exists(Paths.get(metaFilePath))) {
                Files.createFile(Paths.get(metaFilePath));
            }

            String data = walObj.getStringData();
            byte[] dataByte = data.getBytes(StandardCharsets.UTF_8);
            // When the encoded data is larger than the 1024-byte buffer, the buffer is replaced by
            // one of the exact length: for example, 1500 bytes of data gets a 1500-byte buffer.
            if (dataByte.length > dataBuffer.capacity()) {
                dataBuffer = ByteBuffer.allocate(dataByte.length);
            }
            dataBuffer.put(dataByte);

            try ( SeekableByteChannel walChannel = Files.newByteChannel(Paths.get(metaFilePath), StandardOpenOption.APPEND);) {
                // flip sets the limit to the bytes just put, so only the data is written and not
                // the unused rest of the buffer.
                dataBuffer.flip();
                walChannel.write(dataBuffer);
            }

            result = true;
        } catch (Exception ex) {
            LOGGER.info("SM-->[EXCEPTION] Exception at meta wal put for walFilePath:" + walFilePath + " .Ex:" + ex);
            throw ex;
        } finally {
            dataBuffer.clear();
        }
        return result;
    }

    public static boolean deleteMeta(String serverType, String walFilePath) {
        boolean result;
        String metaFilePath = walFilePath + ".meta";

        try {
            // True only if a meta file existed and was removed. False when none existed or the
            // delete failed.
            result = Files.deleteIfExists(Paths.get(metaFilePath));
        } catch (Exception ex) {
            result = false;
            LOGGER.info("SM-->[EXCEPTION] Exception at meta wal delete for walFilePath:" + walFilePath + " .Ex:" + ex);
        }

        return result;
    }
}
