/*
 * Runs one load-test transfer on its own thread. It reads operation, target DC, cluster, size and
 * timeouts from params, using defaults where they are absent. It makes sure the local test file
 * exists and registers an FTSLoadTestStatus under the request id. It then calls FTS.transferFile
 * for put or FTS.fetchFile for get, with the request id as the FTRequest's process channel so
 * FTSLoadTest can find the stream. A transfer that throws is recorded as a built FTStatus carrying
 * the exception message.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTRequest;
import com.adventnet.wms.servercommon.components.fts.FTS;
import com.adventnet.wms.servercommon.components.fts.FTSConstants;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.fts.RemoteFile;
import com.adventnet.wms.servercommon.dc.DC;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSLoadTestProducer extends Thread {
	private static final Logger LOGGER = Logger.getLogger(FTSLoadTestProducer.class.getName());
	private String reqID;
	private Hashtable params = null;
	/**
	 * Read at construction, so the table must already exist; getInfo runs init before creating any
	 * producer.
	 */
	private Hashtable<String, FTSLoadTestStatus> loadTestStatus = FTSLoadTest.getMap();

	public FTSLoadTestProducer(Hashtable params, String reqID){
		this.params = params;
		this.reqID = reqID;
	}

	@Override
	public void run() {
		try {
			String rkey = null;
			// Defaults are this node's cluster, the DR DC id, 2 MB, 180000 ms read and 15000 ms
			// connect timeouts; an absent copy_file parses as false.
			String cluster = (params.get("cluster") == null) ? DC.getCluster() : (String)params.get("cluster");
			String opr = (String) params.get("operation");
			String dcName = params.get("dc_name") == null ? DC.getDrDCId() : (String)params.get("dc_name");
			int fSizeInMb = Integer.parseInt(params.get("file_size") == null ? "2" : (String)params.get("file_size"));
			int readTimeOut = Integer.parseInt(params.get("read_timeout") == null ? "180000" : (String)params.get("read_timeout"));
			int connectionTimeOut = Integer.parseInt(params.get("connection_timeout") == null ? "15000" : (String)params.get("connection_timeout"));
			boolean copyFile = Boolean.parseBoolean((String)params.get("copy_file"));
			// File generation happens before registration, so status queries see a request only
			// after its file is ready.
			createFileIfNotExists(fSizeInMb);
			FTSLoadTestStatus ltStats = new FTSLoadTestStatus(dcName, cluster);
			// Registered before the transfer so status queries show it as in progress; its status
			// stays null until the FTS call returns.
			loadTestStatus.put(reqID, ltStats);
			
			// the local DC is addressed without a DC name and remote key
			dcName  = (dcName != null && dcName.equals(DC.getDCId())) ? null : dcName;
			if(dcName != null){
				rkey = "12345";
			}
			RemoteFile remoteFile = new RemoteFile(dcName, cluster, null, null, rkey, true);
			if(opr.equalsIgnoreCase("put")){
				LOGGER.info("SH FTS --> PUT reqId="+reqID);
					try {
						StringBuffer loadTestFilePth = new StringBuffer().append(FTSConstants.LOADTEST_FILE_PATH).append("TestFile").append(fSizeInMb).append("MB.txt");
						ltStats.setStatus(FTS.transferFile(new FTRequest().setLocalFilePath(loadTestFilePth.toString())
								.setRemoteFile(remoteFile)
								.setProcccessChannel(reqID)
								.setSnapShot(copyFile)
								.setReadTimeoutInMs(readTimeOut)
								.setConnectTimeOutInMs(connectionTimeOut)));
					} catch (Exception e) {
						// The fallback request has no local path but keeps reqID and the remote
						// file, so the status view can report the failure.
						FTRequest ftReq = new FTRequest(null, remoteFile, reqID, copyFile);
						FTStatus ftStatus = new FTStatus(ftReq, null, "error");
						ftStatus.setStatus(e.getMessage());
						ftStatus.setStatusCode(3001);
						ltStats.setStatus(ftStatus);
					}					
			}else if(opr.equalsIgnoreCase("get")){
				LOGGER.info("SH FTS --> GET reqId="+reqID);
				try {
					StringBuffer loadTestFilePth = new StringBuffer().append(FTSConstants.LOADTEST_FILE_PATH).append("TestFile").append(fSizeInMb).append("MB.txt");
					ltStats.setStatus(FTS.fetchFile(new FTRequest().setLocalFilePath(loadTestFilePth.toString())
							.setRemoteFile(remoteFile)
							.setProcccessChannel(reqID)
							.setSnapShot(copyFile)
							.setReadTimeoutInMs(readTimeOut)
							.setConnectTimeOutInMs(connectionTimeOut)));
				} catch (Exception e) {
					FTRequest ftReq = new FTRequest(null, remoteFile, reqID, copyFile);
					FTStatus ftStatus = new FTStatus(ftReq, null, "Error");
					ftStatus.setStatus(e.getMessage());
					ftStatus.setStatusCode(3001);
					ltStats.setStatus(ftStatus);
				}
			}else{
				// An unknown operation is only logged; requestEnded is skipped and the registered
				// entry keeps a null status.
				throw new Exception("Wrong opr. opr="+opr);
			}
			// Called after setStatus in both branches, so a finished request always has a status
			// attached.
			ltStats.requestEnded();
			LOGGER.info("SH FTS --> FTS status msg : "+ltStats.getStatusMsg());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SH FTS --> Exception in fts load test producer.", e);
		}
	}
	private void createFileIfNotExists(int sizeInMb){
		File file = new File(FTSConstants.LOADTEST_FILE_PATH+"TestFile"+sizeInMb+"MB.txt");
		if(!file.exists()){
			int fileSize = sizeInMb * 1024;
			int lineLength = 1010;
			StringBuffer line = new StringBuffer();
			for(int i=0;i<lineLength;i++){
				line.append("a");
			}
			line.append("\n");
			try {
				FileWriter fw = new FileWriter(FTSConstants.LOADTEST_FILE_PATH + "TestFile"+sizeInMb+"MB.txt");
				for(int i=0; i<fileSize; i++){
					fw.append("Line:"+i);
					fw.append(line);
				}
				fw.close();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "SH FTS --> Exception While creating file", e);
			}
			LOGGER.log(Level.INFO, "SH --> file creation for ftsloadtest. file={0}", file);
		}else{
			LOGGER.log(Level.INFO, "SH --> file already created for ftsloadtest. file={0}", file);
		}
	}
}
