/*
 * Carries the answer to a transfer request: a response code and text, an otp value, and the
 * identifying fields of the request. It is built either from an FTRequest on the answering side or
 * from a decoded Hashtable on the receiving side. toString writes the same keys that the Hashtable
 * constructor reads. Besides the keys shared with FTRequest, these include rescode, resstr and
 * otp.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.wcp.common.wcputil.WCPUtil;

import java.util.Hashtable;

public class FTResponse {

    private String streamId     = null;
    private RemoteFile remoteFile = null;//remote file info
    private FileInfo fileinfo   = null;
    private int mode;
    private String processChannel;
    private boolean snapshotCreated;
    private boolean emptyFileCreated;
    /**
     * -1 means no otp was set or received.
     */
    private int otp = -1;
    /**
     * A response built from a request starts as a success, 200 with OK; only the parsing
     * constructor or setResponseCode changes that.
     */
    private int responseCode = 200;
    private String responseStr = "OK";

    /**
     * Shares the request's RemoteFile and FileInfo objects rather than copying them, so
     * setFileSize, setLastModifiedTime and setChSum also change the request's file info. Snapshot
     * and empty-file flags are not copied and start as false.
     */
    public FTResponse(FTRequest ftRequest) {
        this.remoteFile = ftRequest.getRemoteFile();
        this.fileinfo = ftRequest.getFileinfo();
        this.streamId = ftRequest.getStreamId();
        this.mode = ftRequest.getMode();
        this.processChannel = ftRequest.getProcccessChannel();
    }

    public FTResponse(Hashtable<String, String> ht) {
        // Unlike the other constructor, a missing rescode gives -1 rather than 200, and a missing
        // resstr gives null.
        responseCode = WCPUtil.parseInt(ht.get("rescode"), -1);
        responseStr = ht.get("resstr");
        otp = WCPUtil.parseInt(ht.get("otp"), -1);
        this.streamId = ht.get("streamid");
        this.mode = WCPUtil.parseInt(ht.get("mode"), -1);
        this.processChannel = ht.get("processchannel");
        this.remoteFile = CommonUtil.isEmpty(ht.get("remotefile")) ? null : new RemoteFile((Hashtable) HttpDataWraper.getObject(ht.get("remotefile")));
        this.fileinfo = CommonUtil.isEmpty(ht.get("fileinfo")) ? null : new FileInfo((Hashtable) HttpDataWraper.getObject(ht.get("fileinfo")));
        this.snapshotCreated = Boolean.parseBoolean(ht.get("snapshot"));
        this.emptyFileCreated = Boolean.parseBoolean(ht.get("emptyfile"));
    }

    public int getOtp() {
        return otp;
    }

    public void setOtp(int otp) {
        this.otp = otp;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public long getFileSize() {
        return fileinfo.getSize();
    }

    public String getLocalFilePath() {
        return fileinfo.getFilePath();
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

    public void setProcccessChannel(String processChannel) {
        this.processChannel = processChannel;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getSize() {
        return fileinfo.getSize();
    }

    /**
     * Writes through to fileinfo, so the response must have file info. getSize and getFileSize
     * read the same value back.
     */
    public void setFileSize(long size) {
        this.fileinfo.setSize(size);
    }

    public long getLastModifiedTime() {
        return fileinfo.getLastModifiedTime();
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.fileinfo.setLastModifiedTime(lastModifiedTime);
    }

    public void setChSum(String chSum) {
        this.fileinfo.setChSum(chSum);
    }

    public RemoteFile getRemoteFile() {
        return remoteFile;
    }

    public void setSnapShot(boolean createSnapshot) {
        this.snapshotCreated = createSnapshot;
    }

    public boolean isSnapshotCreated() {
        return snapshotCreated;
    }

    public void setEmptyFile(boolean createEmptyFile) {
        this.emptyFileCreated = createEmptyFile;
    }

    public boolean isEmptyFileCreated() {
        return emptyFileCreated;
    }

    @Override
    public String toString() {
        // Hashtable refuses null values. A response therefore needs stream id, process channel and
        // response text set, and remote file and file info present, before it is written.
        Hashtable<String, String> ht = new Hashtable<>();
        ht.put("rescode", Integer.toString(responseCode));
        ht.put("resstr", responseStr);
        ht.put("otp", Integer.toString(otp));
        ht.put("streamid", getStreamId());
        ht.put("mode", Integer.toString(this.mode));
        ht.put("processchannel", getProcccessChannel());
        ht.put("remotefile", this.remoteFile.toString());
        ht.put("fileinfo", this.fileinfo.toString());
        ht.put("snapshot", String.valueOf(isSnapshotCreated()));
        ht.put("emptyfile", String.valueOf(isEmptyFileCreated()));
        return HttpDataWraper.getString(ht);
    }

}
