/*
 * Serves as a command-driven load test for the FTS file-transfer component. getInfo reads the
 * "operation" parameter and lazily sets up FTS and a shared status table. It then either reports
 * on requests or starts FTSLoadTestProducer threads that perform the transfers. Each started
 * request gets a random UUID that is both its key in the static loadTestStatus table and the
 * process channel on its FTRequest, which is how status lookups match FTS streams back to a
 * request. The table is created in init, so getMap returns null until the first successful getInfo
 * call.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.fts.FTGetListener;
import com.adventnet.wms.servercommon.components.fts.FTPutListener;
import com.adventnet.wms.servercommon.components.fts.FTS;
import com.adventnet.wms.servercommon.components.fts.FTSConstants;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FTSLoadTest extends WmsRuntime
{
	private static final Logger LOGGER = Logger.getLogger(FTSLoadTest.class.getName());
	/**
	 * DC names targeted by putall and getall, one producer per entry in this order, each paired
	 * with a growing file size.
	 */
	private List<String> dcList = new ArrayList<String>(Arrays.asList("in1", "in2", "au1", "au2", "eu1", "eu2", "us3", "us4", "jp1", "jp2", "cn2", "cn3"));

	/**
	 * Shared between getInfo and every producer thread, keyed by request UUID; producers put into
	 * it while getInfo reads it.
	 */
	private static Hashtable<String, FTSLoadTestStatus> loadTestStatus = null;
	/**
	 * Operations that start a single producer; status and verify are caught by earlier branches,
	 * so only put and get reach it, and the match here is case-sensitive, unlike the branches
	 * above.
	 */
	private static HashSet<String> oprVal = null;
	/**
	 * Set only after a full init, so while the network layer is down every getInfo call retries.
	 */
	private static boolean isInit = false;
	
	/**
	 * Rebuilds the static oprVal set on every construction; getInfo needs an instance to exist, so
	 * the set is always filled before it is read.
	 */
	public FTSLoadTest() {
		oprVal = new HashSet<String>();
		oprVal.add("status");
		oprVal.add("put");
		oprVal.add("get");
		oprVal.add("verify");
	}

	/**
	 * Initializes at most once, and only when both WCPDispatcher and WCPSessionManager report
	 * initialized. FTS is set up with this package's listeners unless it is already running. If
	 * FTS.initialize throws, isInit stays false and the next call tries again.
	 */
	private static boolean init(){
		if(!isInit){
			if(WCPDispatcher.isInitialised() && WCPSessionManager.isInitialised()){
				try {
					if(!FTS.isInitialised()){
						FTPutListener putListener = new FTSPutListenerImpl();
						FTGetListener getListener = new FTSGetListenerImpl();
						FTS.initialize(true, true, getListener, putListener);
						LOGGER.log(Level.SEVERE, "SH --> fts loadtest FTS.isInitialised");
					}
					// Reached only while isInit is false, so once init succeeds this table and its
					// entries are never replaced.
					loadTestStatus = new Hashtable<String, FTSLoadTestStatus>();
					
					File dir = new File(FTSConstants.LOADTEST_FILE_PATH);
					// The mkdirs result is ignored, so an existing directory is fine.
					dir.mkdirs();
					LOGGER.log(Level.SEVERE, "SH --> fts loadtest dir created, dir={0}", dir.getAbsolutePath());
					isInit = true;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "SH --> Exception in initializing listener", e);
				}
			}else{
				LOGGER.warning("SH --> WCPDispatcher and WCPSessionManager not initialized");
			}
		}
		return isInit;
	}


	@Override
	public Hashtable getInfo(Hashtable params)
	{
		Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
		try {
			String opr = (String) params.get("operation");
			// init runs before every operation, including verify, so even local file checks need
			// the network layer up.
			if(!init()){
				resultMap.put("Not able to initialize", "check if WCPDispatcher and WCPSessionManager are initialized" );
				return resultMap;
			}
			// reqid "all" lists every FTS stream, not only load-test ones; any other reqid is
			// looked up in the local table first; no reqid lists every load-test request.
			if ("status".equalsIgnoreCase(opr)) {
				if(params.containsKey("reqid") && !CommonUtil.isEmpty((String)params.get("reqid"))){
					String reqId = (String) params.get("reqid");
					if(reqId.equalsIgnoreCase("all")){
						Hashtable<String, String> reqDetails = new Hashtable<String, String>();
						Map <String, FTStatus> statusMap = FTS.getStatusMap();
						for(String key: statusMap.keySet()){
							// A fresh table per stream, keyed in resultMap by stream id, so
							// entries do not share details.
							reqDetails = new Hashtable<String, String>();
							FTStatus status = statusMap.get(key);
							reqDetails.put("Stream Mode", FTSConstants.STREAM_MODE.getName(status.getFTRequest().getMode()));
							reqDetails.put("File Size", (status.getFTRequest().getFileSize()/(1024*1024))+"MB");
							reqDetails.put("Progress % ", status.getProgressPercentage()+"% completed");
							reqDetails.put("Stream ID", key);
							reqDetails.put("Start Time", WMSUtil.HumanReadable.getTime(status.getStartTime()));
							reqDetails.put("Destination DC", status.getFTRequest().getRemoteFile().getDcName());
							reqDetails.put("Destination Cluster", status.getFTRequest().getRemoteFile().getCluster());
							reqDetails.put("File Path", status.getFTRequest().getRemoteFile().getFilePath());
							reqDetails.put("FTStatus Code", String.valueOf(status.getStatusCode()));
							reqDetails.put("ReadTimeoutInMs", String.valueOf(status.getFTRequest().getReadTimeoutInMs()));
							reqDetails.put("ConnectTimeOutInMs", String.valueOf(status.getFTRequest().getConnectTimeOutInMs()));
							// -1 marks a transfer that has not finished.
							if(status.getTimeTaken() == -1L){
								reqDetails.put("Request is ", "in progress");
							}else{
								reqDetails.put("Total time taken", status.getTimeTaken()/1000+"sec");
							}
							resultMap.put(status.getStreamId(), reqDetails);
						}
						if(resultMap.size() == 0){
							resultMap.put("No request created yet", "_Try making a request with opr data");
						}
					}else{
						FTSLoadTestStatus st = loadTestStatus.get(reqId);						
						
						// For an id not in the local table, the FTS streams are searched for one
						// whose process channel equals the id, and a throwaway status tagged with
						// this DC and cluster is built for the reply; it is never stored in
						// loadTestStatus.
						if(st == null){
							
							Map <String, FTStatus> statusMap = FTS.getStatusMap();
							for(String key: statusMap.keySet()){
								FTStatus status = statusMap.get(key);
								if(reqId.equals(status.getFTRequest().getProcccessChannel())){
									st = new FTSLoadTestStatus(DC.getDCId(), DC.getCluster());
									st.setStatus(status);
									break;
								}
							}
							
							if(st == null)
							{
								resultMap.put("Invalid ", "_Req ID");
								return resultMap;
							}
							Hashtable<String, String> reqDetails = new Hashtable<String, String>();
							reqDetails.put("Stream Mode", FTSConstants.STREAM_MODE.getName(st.getStatus().getFTRequest().getMode()));
							reqDetails.put("File Size", (st.getStatus().getFTRequest().getFileSize()/(1024*1024))+"MB");
							reqDetails.put("Progress % ", st.getStatus().getProgressPercentage()+"% completed");
							reqDetails.put("File Path", st.getStatus().getFilePath());
							reqDetails.put("Stream ID", st.getStatus().getStreamId());
							resultMap.put(reqId, reqDetails);
						}else{
							// The producer registers its entry before the FTS call returns, so the
							// status can still be null; a matching stream already listed by FTS is
							// attached now.
							if(st.getStatus() == null){
								Map <String, FTStatus> statusMap = FTS.getStatusMap();
								for(String key: statusMap.keySet()){
									FTStatus status = statusMap.get(key);
									if(reqId.equals(status.getFTRequest().getProcccessChannel())){
										st.setStatus(status);
										break;
									}
								}
							}
							Hashtable<String, String> reqDetails = new Hashtable<String, String>();
							if(st.getTimeTaken() == -1L){
								reqDetails.put("Request is ", "in progress");
							}else{
								reqDetails.put("Total time taken", st.getTimeTaken()/1000+"sec");
								reqDetails.put("Status Code", String.valueOf(st.getStatus().getStatusCode()));
							}
							// 3001 is the status code set by the producer when the transfer threw an exception;
							// a request that has not started its transfer yet has no status, only "in progress".
							if(st.getStatus() != null && st.getStatus().getStatusCode() != 3001){
								reqDetails.put("Stream Mode" , FTSConstants.STREAM_MODE.getName(st.getStatus().getFTRequest().getMode()));
								reqDetails.put("File Size", (st.getStatus().getFTRequest().getFileSize()/(1024*1024))+"MB");
								reqDetails.put("Progress % ", st.getStatus().getProgressPercentage()+"% completed");
								reqDetails.put("Stream ID", st.getStatus().getStreamId());
								reqDetails.put("Start Time", WMSUtil.HumanReadable.getTime(st.getStartTime()));
								reqDetails.put("Destination DC", st.getDc());
								reqDetails.put("Destination Cluster", st.getCluster());
								reqDetails.put("File Path", st.getStatus().getFilePath());
								reqDetails.put("ReadTimeoutInMs", String.valueOf(st.getStatus().getFTRequest().getReadTimeoutInMs()));
								reqDetails.put("ConnectTimeOutInMs", String.valueOf(st.getStatus().getFTRequest().getConnectTimeOutInMs()));
							}else if(st.getStatus() != null){
								reqDetails.put("Exception in FTS", st.getStatus().getStatus());
							}
							resultMap.put(reqId, reqDetails);
						}
					}
				}else{
					// Iterates a copy of the keys because producer threads may add entries while
					// this loop runs.
					for(String reqId: new ArrayList<String>(loadTestStatus.keySet())){
						FTSLoadTestStatus st = loadTestStatus.get(reqId);
						if(st.getStatus() == null){
							Map <String, FTStatus> statusMap = FTS.getStatusMap();
							for(String key: statusMap.keySet()){
								FTStatus status = statusMap.get(key);
								if(reqId.equals(status.getFTRequest().getProcccessChannel())){
									st.setStatus(status);
									break;
								}
							}
						}
						Hashtable<String, String> reqDetails = new Hashtable<String, String>();
						// A request that failed with 3001 has no file info, as in the reqid view, and one
						// that has not started its transfer yet has no status.
						if(st.getStatus() == null){
							reqDetails.put("Request is ", "_in progress");
						}else if(st.getStatus().getStatusCode() != 3001){
							reqDetails.put("Stream Mode", FTSConstants.STREAM_MODE.getName(st.getStatus().getFTRequest().getMode()));
							reqDetails.put("File Size", (st.getStatus().getFTRequest().getFileSize()/(1024*1024))+"MB");
							reqDetails.put("File Path", st.getStatus().getFilePath());
						}else{
							reqDetails.put("Exception in FTS", st.getStatus().getStatus());
						}
						// For a running request with no status, "Request is " is written twice
						// with the same value.
						reqDetails.put("Destination DC", st.getDc());
						if(st.getTimeTaken() == -1L){
							reqDetails.put("Request is ", "_in progress");
						}else{
							reqDetails.put("Total time taken", st.getTimeTaken()/1000+"sec");
						}						
						resultMap.put(reqId, reqDetails);
					}
					if(resultMap.size() == 0){
						resultMap.put("No request created yet", "_Try making a request with opr data");
					}
				}
			}else if("verify".equalsIgnoreCase(opr)){
				// Reads 15 bytes starting 1024 bytes before the end of the generated file. For 2
				// MB the last line is "Line:2047" plus 1010 'a' and a newline, 1020 bytes, so the
				// read returns "aaa\nLine:2047aa". A non-numeric file_size throws, and the outer
				// handler returns the reply empty.
				if (params.containsKey("file_size")) {
					int filesize = Integer.parseInt((String) params.get("file_size"));
					if(filesize > 0){
						File file = new File(FTSConstants.LOADTEST_FILE_PATH+"TestFile"+filesize+"MB.txt");
						RandomAccessFile raf = null;
						try{
							raf = new RandomAccessFile(file, "r");
							byte[] b = new byte[15];
							long buffer = 1024l;
							long fileSize = file.length();
							raf.seek(fileSize - buffer); 
							raf.read(b);
							String str = new String(b);
							resultMap.put("LastLine", str);
						}catch(Exception e){
							resultMap.put("Error", "File does not exists");
						}finally{
							if(raf != null){
								raf.close();
							}
						}
					}else{
						resultMap.put("Error", "Please enter valid filesize");
					}
				}else{
					resultMap.put("Error", "Invalid filesize");
				}
				
			}else if("putall".equalsIgnoreCase(opr)){
				// The caller's params are changed in place and each producer gets a copy, because
				// later iterations overwrite dc_name and file_size. Sizes run 2 through 13 MB over
				// the twelve DCs, so in1 gets 2 MB and cn3 gets 13 MB.
				int count = 1;
				int fileSizeInMB = 2;
				for (String dc : dcList) {
					count++;
					params.put("dc_name", dc);
					params.put("operation", "put");
					params.put("file_size", (fileSizeInMB++) + "");
					LOGGER.log(Level.INFO, "HB PutAll start --> params={0}", params);
					String reqID = UUID.randomUUID().toString();
					(new Thread(new FTSLoadTestProducer(new Hashtable(params), reqID))).start();
					LOGGER.log(Level.INFO, "HB PutAll end --> params={0}", params);
					resultMap.put("PUT to ALL DCs. dcName=" + params.get("dc_name") + " fileSize=" + params.get("file_size") + " Request id : ", reqID);
				}
				LOGGER.info("HB PutAll params=" + params + " count=" + count + " dcListSize=" + dcList.size());
			}else if("getall".equalsIgnoreCase(opr)){
				// Same pattern as putall with get, fetching into the same TestFile<n>MB.txt local
				// names that putall sends.
				int count = 1;
				int fileSizeInMB = 2;
				for (String dc : dcList) {
					count++;
					params.put("dc_name", dc);
					params.put("operation", "get");
					params.put("file_size", (fileSizeInMB++) + "");
					String reqID = UUID.randomUUID().toString();
					LOGGER.log(Level.INFO, "HB GetAll--> params={0}", params);
					(new Thread(new FTSLoadTestProducer(new Hashtable(params), reqID))).start();
					LOGGER.log(Level.INFO, "HB GetAll end --> params={0}", params);
					resultMap.put("GET from all DCs. dcName=" + params.get("dc_name") + " fileSize=" + params.get("file_size") + " Request id : ",reqID);
				}
			}
			else if(oprVal.contains(opr)){
				// Here params is handed over without a copy, so the producer reads the caller's
				// table on its own thread.
				String reqID = UUID.randomUUID().toString();
				(new Thread(new FTSLoadTestProducer(params, reqID))).start();
				resultMap.put("Request has been started. Check with request id : ", reqID);
			}else{
				resultMap.put("Invalid opr", "Check with 'man ftsloadtest'");
			}
		}
		catch (Exception e) {
			// Any exception is only logged, and whatever resultMap holds so far is returned.
			LOGGER.log(Level.SEVERE, "SH --> ERROR", e);
		}
		return resultMap;
	}
	/**
	 * Null until init succeeds; each producer captures it in a field when constructed.
	 */
	public static Hashtable<String, FTSLoadTestStatus> getMap(){
		return loadTestStatus;
	}
}
