// Stand-in for the DFS client library (no registry serves it): a block "<grid>:<scope>" is the folder <root>/<grid>/<scope>/<service>, a resource the file <filePath>.<resourceId> in it.
package com.adventnet.dfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.dfs.FailedDeletionInfo;
import org.json.JSONObject;

public class DFSClient {

    private final File root;
    private final String grid, scopeID, serviceName;
    private WriteResponse writeResponse;

    DFSClient(File root, String grid, String scopeID, String serviceName) {
        this.root = root;
        this.grid = grid;
        this.scopeID = scopeID;
        this.serviceName = serviceName;
    }

    private File file(String filePath, String blockId, String resourceId) {
        String[] block = blockId.split(":", 2);
        return new File(new File(root, block[0] + File.separator + block[1] + File.separator + serviceName), filePath + (resourceId == null ? "" : "." + resourceId));
    }

    public String getBlockId() {
        return grid + ":" + scopeID;
    }

    /**
     * The bytes written are stored (gzipped with gzipWrite) when the stream is closed; the write
     * response then names the block and resource.
     */
    public OutputStream writeAsResource(JSONObject input) throws IOException {
        String resourceId = UUID.randomUUID().toString();
        File target = file(input.getString("filePath"), getBlockId(), resourceId);
        target.getParentFile().mkdirs();
        File part = new File(target.getPath() + ".part");
        OutputStream partStream = new FileOutputStream(part);
        OutputStream stored = input.optBoolean("gzipWrite") ? new GZIPOutputStream(partStream) : partStream;
        writeResponse = null;
        return new FilterOutputStream(stored) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                stored.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                writeResponse = new WriteResponse(getBlockId(), resourceId);
            }
        };
    }

    public WriteResponse getWriteResponse() {
        return writeResponse;
    }

    public InputStream read(JSONObject input) throws IOException {
        return open(file(input.getString("filePath"), input.getString("blockId"), input.getString("resourceId")), input.optBoolean("gzipWrite"));
    }

    public InputStream read(String filePath, String blockId, boolean verify, boolean gzip) throws IOException {
        return open(file(filePath, blockId, null), gzip);
    }

    private InputStream open(File file, boolean gzip) throws IOException {
        InputStream in = new FileInputStream(file);
        return gzip ? new GZIPInputStream(in) : in;
    }

    public boolean exists(FileResourceInfo resource, String blockId) {
        return file(resource.filePath, blockId, resource.resourceId).isFile();
    }

    public boolean exists(String filePath, String blockId) {
        return file(filePath, blockId, null).isFile();
    }

    public FailedDeletionInfo deleteFileResources(List<FileResourceInfo> resources, String blockId, boolean force) {
        List<String> failed = new ArrayList<>();
        for (FileResourceInfo resource : resources) {
            if (!file(resource.filePath, blockId, resource.resourceId).delete()) {
                failed.add(resource.filePath);
            }
        }
        return new FailedDeletionInfo(failed);
    }

    public FailedDeletionInfo deleteFiles(List<String> filePaths, String blockId, boolean force) {
        List<String> failed = new ArrayList<>();
        for (String filePath : filePaths) {
            if (!file(filePath, blockId, null).delete()) {
                failed.add(filePath);
            }
        }
        return new FailedDeletionInfo(failed);
    }
}
