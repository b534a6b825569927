/*
 * Downloads one file over a streaming HTTP POST, then confirms the result with a WCP request,
 * reporting progress on the shared FTStatus throughout. connect opens the request with a stream
 * listener that writes incoming data to the status's temp file. It then blocks on a condition
 * until the listener calls signal. The lock is held for the whole of connect and is released only
 * inside await, which is the only point where signal can get in. Once the data is in, an
 * on_complete request decides whether the temp file is moved to its final path or an on_error
 * report is sent back.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.wcp.common.wcputil.WCPUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTNIOConnection {

    private static final Logger LOGGER = Logger.getLogger(FTNIOConnection.class.getName());
    private FTStatus status                 = null;
    private String streamId             = null;
    private FileInfo fileInfo               = null;
    private RemoteFile remoteFile           = null;
    private ReentrantLock lock              = new ReentrantLock();
    private Condition transferCompleted     = lock.newCondition();
    private String poolName                 = null;
    private FTRequest ftRequest             = null;
    private HttpRequest request             = null;
    /**
     * Set only by signal, under the lock; connect loops on it so that a spurious wakeup from await
     * does not end the wait.
     */
    private boolean transferDone            = false;

    /**
     * How long the data leg may go without data, in milliseconds.
     */
    private static final int READ_TIMEOUT   = 60000;

    public FTNIOConnection(FTStatus status, RemoteFile remoteFile, FileInfo fileInfo, String streamId){
        this.status = status;
        this.remoteFile = remoteFile;
        this.fileInfo = fileInfo;
        this.streamId = streamId;
        // One WCP pool per cluster: cluster c1 gives pool fts-c1. This pool serves both the
        // on_complete and the on_error requests.
        this.poolName = "fts-" + remoteFile.getCluster();
        this.ftRequest = status.getFTRequest();
    }

    public void connect() throws Exception{
        lock.lock();
        try{
            status.setProgressPercentage(40);
            status.setStatus("Making NIO HTTP Connection");
            String host = null;
            int port = -1;
            // A known IP goes straight to the data port; without one, the request goes to the IDB
            // URL on port 443.
            if(remoteFile.getIp() != null){
                host = remoteFile.getIp();
                port = FTSConstants.DATA_PORT;
            }
            else {
                host = DC.getIDBUrl();
                port = 443;
            }
            FTNIOStreamCBListener streamListener = new FTNIOStreamCBListener(status, status.getTempFilePath(), fileInfo, streamId, this);
            boolean isValidIp = WCPUtil.isValidIPAddress(host);
            // The scheme follows the form of the host, not the branch above: an IP literal gets
            // plain http and any host name gets https, even on the data port.
            if(isValidIp) {
                request = new HttpRequest("http://" + host, port, "POST", streamListener);
            }
            else{
                request = new HttpRequest("https://" + host, port, "POST", streamListener);
            }
            request.setSendBufferSize(1024 * 1024);
            request.setReceiveBufferSize(1024 * 1024);
            request.setReadBufferSize(512 * 1024);
            request.setRequestURI("ftsget");
            request.addHeader("x-streammode", "1", false);
            request.addHeader("Transfer-Encoding", "chunked");
            request.addHeader("streamid", streamId);
            request.addHeader("fileinfo", HttpDataWraper.getString(fileInfo), false);
            request.addHeader("remotefile", HttpDataWraper.getString(remoteFile), false);
            request.setReadTimeout(READ_TIMEOUT);
            request.connect();
            status.setProgressPercentage(45);
            status.setStatus("Started to fetch file..");
            LOGGER.log(Level.INFO,"FTS GET--> NIO HTTP Connection. ip={0} streamId={1}", new Object[]{ remoteFile.getIp(), streamId});
            // Holds the size seen at the previous timeout. Since -1 never equals a file length,
            // the first timeout only records a size, and a stall needs two quiet timeouts in a
            // row. For example, 5000 bytes at 60 s and still 5000 at 120 s throws, while 5000 then
            // 9000 keeps waiting.
            long tempFileSize = -1;
            while (!transferDone) {
                // The temp file has not grown within a read timeout: the transfer stalled.
                if (!transferCompleted.await(READ_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    long size = new File(status.getTempFilePath()).length();
                    if (size == tempFileSize) {
                        throw new Exception("No data within the read timeout");
                    }
                    tempFileSize = size;
                }
            }
            status.setProgressPercentage(80);
            status.setStatus("File written successFully in tempPath");
            try{
                Hashtable<String, String> wcpReqHeaders = new Hashtable<>();
                wcpReqHeaders.put("req_type", "on_complete");
                // The whole request is sent again in its string form, and only a 200 answer counts
                // as success.
                FTResponse ftResponse =  FTS.sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
                status.setProgressPercentage(85);
                status.setStatus("FT Post Request Sent");
                if (ftResponse.getResponseCode() == 200) {
                    status.setProgressPercentage(95);
                    status.setStatus("Moving File..");
                    FTSUtil.moveFile(status.getTempFilePath(), fileInfo.getFilePath());
                    status.setStatusCode(200);
                    status.setProgressPercentage(100);
                    status.setStatus("File Fetch Request Competed");
                } 
                else {
                    // A non-200 answer is reported back with its text and recorded as status code
                    // 101 without throwing, so the caller sees a normal return.
                    wcpReqHeaders = new Hashtable<>();
                    wcpReqHeaders.put("req_type", "on_error");
                    wcpReqHeaders.put("on_error", ftResponse.getResponseStr());
                    FTS.sendWCPRequest(poolName, remoteFile, ftRequest.toString(), wcpReqHeaders);
                    status.setStatusCode(101);
                    status.setStatus("File Fetch Failed - "+ftResponse.getResponseStr());
                }
            }
            catch(Exception e){
                // Logs the file details and rethrows, so the outer handler also records the
                // failure on the status.
                LOGGER.log(Level.SEVERE, "Exception while sending post WCPRequest. streamId="+streamId + " fileInfo="+fileInfo, e);
                throw e;
            }
            LOGGER.log(Level.INFO, "FTS GET--> Completed. streamId={0}", new Object[]{ streamId});
        }
        catch(Exception ex){
            // Every failure, including one rethrown from the confirmation step, leaves a Transfer
            // Failed status text before propagating.
            status.setStatus("Transfer Failed - " + ex.getMessage());
            LOGGER.log(Level.SEVERE, "Exception while transferFile. streamId="+streamId, ex);
            throw ex;
        }
        finally{
            lock.unlock();
        }
    }

    /**
     * Called by the stream listener when the transfer ends. Because connect holds the lock at all
     * other times, this blocks until connect is waiting inside await.
     */
    public void signal(){
        lock.lock();
        try{
            transferDone = true;
            transferCompleted.signalAll();
        }
        finally{
            lock.unlock();
        }
    }

    /**
     * request is assigned only in connect, so this has to follow a call to connect.
     */
    public void close(){
        request.close();
    }

}
