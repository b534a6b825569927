/*
 * Handles a WCP request to copy a local file to a backup server. It reads the target IP, cluster,
 * local and remote paths, the override flag and an optional dc from the request, then hands the
 * transfer to FileSystem under the name bkpfile. It always answers with a serialized table. On
 * success the table carries code 200, the local file length, and the transfer status code and
 * text. On any failure it carries code 500 with the exception message as status.
 */
package com.adventnet.wms.servercommon.components.backup.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.fs.FileSystem;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.fts.RemoteFile;
import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendBackupFile implements WCPServlet 
{

	private static final Logger LOGGER = Logger.getLogger(SendBackupFile.class.getName());


	@Override
	public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
		// Declared outside the try so the catch can log whatever was read before the failure.
		String bkpIP = null;
		String cluster = null;
		String localFilePath = null;
		// Default dc, replaced by the request's dc parameter when that is present.
		String dc = DC.getDCId();
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			bkpIP = req.getParam("bkpip");
			if (bkpIP == null) {
				throw new Exception("bkpIP null");
			}
			cluster = req.getParam("cluster");
			localFilePath = req.getParam("localfilepath");
			File file = new File(localFilePath);
			if (!file.exists()) {
				throw new Exception("file not exists");
			}
			// The length is recorded before the transfer, so a failed transfer still reports it
			// next to code 500.
			result.put("length", "" + file.length());
			String remoteFilePath = req.getParam("remotefilepath");
			// A missing override means false, as does any value other than true in any letter
			// case.
			boolean override = req.getParam("override") != null ? Boolean.parseBoolean(req.getParam("override")) : false;
			dc = req.getParam("dc") != null ? req.getParam("dc") : DC.getDCId();
			RemoteFile remoteFile = new RemoteFile(dc, cluster, remoteFilePath, bkpIP, null, override);
			FTStatus status = FileSystem.getFS().transferTo("bkpfile", localFilePath, remoteFile);
			// A null status from transferTo is treated as a failed transfer.
			if (status == null) {
				throw new Exception("unable to transfer file");
			}
			LOGGER.log(Level.INFO, "SM--> sendFile, bkpIP:{0}, cluster:{1}, localFilePath:{2} , statusCode:{3}",
					new Object[] { bkpIP, cluster, localFilePath, status.getStatusCode() });
			result.put("ftstatuscode", "" + status.getStatusCode());
			result.put("status", status.getStatus());
			result.put("code", "200");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "SM-->[EXCEPTION] sendFile, bkpIP:{0}, cluster:{1}, localFilePath:{2}",
					new Object[] { bkpIP, cluster, localFilePath });
			result.put("code", "500");
			result.put("status", e.getMessage());
		} finally {
			// Runs in finally, so the caller gets a reply even after an exception.
			res.setResponseData(HttpDataWraper.getString(result));
			res.sendResponse();
		}
	}
}
