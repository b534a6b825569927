/*
 * Holds the parameters of one file transfer and carries them between servers as a string. toString
 * flattens the fields into a Hashtable under fixed keys and encodes it with HttpDataWraper. The
 * Hashtable constructor reads the same keys back, decoding the nested remote file, file info and
 * headers. Setters return this so a request can be built in one chained expression. duplicate
 * makes a fresh request for the same remote file, with its own copy of the header table.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.wcp.common.wcputil.WCPUtil;

import java.util.Hashtable;

public class FTRequest {

    /**
     * -1 marks mode and both timeouts as unset. It is also the default the parsing constructor
     * passes to parseInt for these keys.
     */
    private int mode                        = -1;
    private int readTimeOut                 = -1;
    private int connectTimeOut                 = -1;
    private FileInfo fileinfo               = null;
    private RemoteFile remoteFile           = null;
    private String streamId             = null;
    private String processChannel     = null;
    private String localFilePath           = null;
    private boolean snapshotCreated     = false;
    private boolean emptyFileCreated    = false;
    private Hashtable<String, String> headers = null;

    public FTRequest(){
    }

    /**
     * Missing keys leave defaults. Strings stay null, and the remote file and file info stay null
     * when their text is empty. Flags are false because parseBoolean treats null as false, and
     * headers become an empty table rather than null.
     */
    public FTRequest(Hashtable<String, String> ht) {
        this.streamId           = ht.get("streamid");
        this.mode               = WCPUtil.parseInt(ht.get("mode"), -1);
        this.processChannel   = ht.get("processchannel");
        this.remoteFile         = CommonUtil.isEmpty(ht.get("remotefile")) ? null : new RemoteFile((Hashtable) HttpDataWraper.getObject(ht.get("remotefile")));
        this.fileinfo           = CommonUtil.isEmpty(ht.get("fileinfo")) ? null : new FileInfo((Hashtable) HttpDataWraper.getObject(ht.get("fileinfo")));
        this.snapshotCreated    = Boolean.parseBoolean(ht.get("snapshot"));
        this.emptyFileCreated   = Boolean.parseBoolean(ht.get("emptyfile"));
        this.readTimeOut        = WCPUtil.parseInt(ht.get("readtimeout"), -1);
        this.connectTimeOut     = WCPUtil.parseInt(ht.get("connecttimeout"), -1);
        this.headers            = CommonUtil.isEmpty(ht.get("headers")) ? new Hashtable<String,String>() : (Hashtable<String,String>) HttpDataWraper.getObject(ht.get("headers"));
    }

    /**
     * Builds an outgoing request from a local path. Stream id, mode, file info and timeouts stay
     * unset until their setters are called.
     */
    public FTRequest(String localFilePath, RemoteFile remoteFile, String processChannel, boolean isEnableSnapshot){
        this.localFilePath      = localFilePath;
        this.remoteFile         = remoteFile;
        this.processChannel   = processChannel;
        this.snapshotCreated    = isEnableSnapshot;
    }

    public String getStreamId() {
        return streamId;
    }

    public FTRequest setStreamId(String streamId) {
        this.streamId = streamId;
        return this;
    }

    public long getFileSize() {
        return fileinfo.getSize();
    }

    /**
     * An explicit local path wins; otherwise the file info's path is used. A request rebuilt from
     * the wire form has no local path, so it resolves to the file info's path.
     */
    public String getLocalFilePath() {
        return localFilePath == null ? fileinfo.getFilePath() : localFilePath;
    }

    public String getRemoteFilePath() {
        return remoteFile.getFilePath();
    }

    public String getChSum() {
        return fileinfo.getChSum();
    }

    public long getLmTime() {
        return fileinfo.getLastModifiedTime();
    }

    public String getProcccessChannel() {
        return processChannel;
    }

    public FTRequest setProcccessChannel(String processChannel) {
        this.processChannel = processChannel;
        return this;
    }

    public int getMode() {
        return mode;
    }

    public FTRequest setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public RemoteFile getRemoteFile() {
        return remoteFile;
    }

    public FileInfo getFileinfo() {
        return fileinfo;
    }

    public FTRequest setSnapShot(boolean createSnapshot) {
        this.snapshotCreated = createSnapshot;
        return this;
    }

    public boolean isSnapshotCreated() {
        return snapshotCreated;
    }

    public FTRequest setEmptyFile(boolean createEmptyFile) {
        this.emptyFileCreated = createEmptyFile;
        return this;
    }

    public boolean isEmptyFileCreated() {
        return emptyFileCreated;
    }

    public FTRequest setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
        return this;
    }

    public FTRequest setFileInfo(FileInfo fileInfo){
        this.fileinfo = fileInfo;
        return this;
    }

    public FTRequest setRemoteFile(RemoteFile remoteFile){
        this.remoteFile = remoteFile;
        return this;
    }

    public FTRequest setReadTimeoutInMs(int readTimeOut){
        this.readTimeOut = readTimeOut;
        return this;
    }

    public int getReadTimeoutInMs(){
        return this.readTimeOut;
    }

    public FTRequest setConnectTimeOutInMs(int connectTimeOut){
        this.connectTimeOut = connectTimeOut;
        return this;
    }

    public int getConnectTimeOutInMs(){
        return this.connectTimeOut;
    }

    /**
     * When CommonUtil.isEmpty reports the table empty, a new one is created before merging. Keys
     * already present take the incoming values.
     */
    public FTRequest addHeaders(Hashtable<String, String> header){
        if(CommonUtil.isEmpty(this.headers)){
            this.headers = new Hashtable<>();
        }
        this.headers.putAll(header);
        return this;
    }

    public FTRequest addHeader(String key, String value){
        if(this.headers == null){
            this.headers = new Hashtable<>();
        }
        this.headers.put(key, value);
        return this;
    }

    /**
     * Returns null both when no header table exists and when the key is absent.
     */
    public String getHeader(String key){
        return this.headers == null ? null : this.headers.get(key);
    }

    public Hashtable<String, String> getHeaders(){
        return this.headers;
    }

    @Override
    public String toString() {
        // Hashtable refuses null values. Stream id and process channel must therefore be set, and
        // remote file and file info present, before this is called.
        Hashtable<String, String> ht = new Hashtable<>();
        ht.put("streamid", getStreamId());
        ht.put("mode", Integer.toString(this.mode));
        ht.put("processchannel", getProcccessChannel());
        ht.put("remotefile", remoteFile.toString());
        ht.put("fileinfo", fileinfo.toString());
        ht.put("snapshot", String.valueOf(isSnapshotCreated()));
        ht.put("emptyfile", String.valueOf(isEmptyFileCreated()));
        ht.put("readtimeout", Integer.toString(getReadTimeoutInMs()));
        ht.put("connecttimeout", Integer.toString(getConnectTimeOutInMs()));
        // Headers are written only when present. The parsing constructor then yields an empty
        // table, so an empty table comes back as empty rather than null.
        if(!CommonUtil.isEmpty(headers)) {
            ht.put("headers", HttpDataWraper.getString(headers));
        }
        return HttpDataWraper.getString(ht);
    }

    /**
     * Copies the resolved local path, a duplicate of the remote file, the process channel, the
     * snapshot flag and both timeouts. Stream id, mode, file info and the empty-file flag are not
     * carried over, so the copy starts with them unset. The headers go into a new Hashtable, so
     * adding headers to one request does not change the other.
     */
    public FTRequest duplicate() throws FTException {
        Hashtable<String, String> duplicateHeaders = CommonUtil.isEmpty(headers) ? new Hashtable<>() : new Hashtable<>(headers);
        FTRequest ftRequest = new FTRequest(getLocalFilePath(), getRemoteFile().duplicate(), getProcccessChannel(), isSnapshotCreated());
        ftRequest.setReadTimeoutInMs(getReadTimeoutInMs());
        ftRequest.setConnectTimeOutInMs(getConnectTimeOutInMs());
        ftRequest.addHeaders(duplicateHeaders);
        return ftRequest;
    }

}
