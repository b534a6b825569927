/*
 * Sends WFS metrics to StatsDB. The overall, file-size and time-taken calls record only after
 * enableStats has been called, while error counts and validity-time hits are always recorded. Each
 * metric call replaces a null folder with "ALL" and cuts folder names to 25 characters. Exceptions
 * from StatsDB are logged and not rethrown.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Logger;

class WFSStats {
	private static Logger logger = Logger.getLogger(WFSStats.class.getName());
	/**
	 * Shared switch for the gated metric calls; it starts off.
	 */
	private static boolean wfsStats=false;
	
	public static boolean disableStats() {
		// Returns true only when the flag actually changes, so a second disable returns false.
		if(wfsStats) {
			wfsStats=false;	
			return true;	
		}
		return false;
	}

	public static boolean enableStats() {
		if(!wfsStats) {
			wfsStats=true;
			return true;
		}
		return false;
	}

	public static void addErrorStats(WFSConstants.ErrorType errorType ) {
		// Not gated by the stats switch; each call records a count of 1 for the server type and
		// cluster given by DC.
		StatsDB.addData("wfs_monitoring_error", errorType,DC.getServertype(),DC.getCluster(),1);
	}
	public static void addWFSOverallStat(String serverType,String storage,String folderName,String type,String opr, long timetaken) {
		if (wfsStats){
			try {
				if(folderName==null) {folderName="ALL";}
				// A 40-character folder name is stored as its first 25 characters.
				folderName = folderName.length() <=25 ? folderName : folderName.substring(0, 25);
				StatsDB.addData("wfs_overall_data", serverType,storage,folderName,opr,type,1,timetaken);
			}
			catch(Exception e) {
				logger.info("[Exception][WFSStats - addWFSStat][wfs][" +e.getMessage()+"]");
			}
		}
	}
	
	public static void addWFSFileSizeStat(String storage,String folderName,String type,String opr, long fileSize) {
		if (wfsStats){
			try {				
				if(folderName==null) {folderName="ALL";}
				folderName = folderName.length() <=25 ? folderName : folderName.substring(0, 25);
				StatsDB.addData("wfsfilesize",storage,folderName,type,opr,fileSize);				
			}
			catch(Exception e) {
				logger.info("[Exception][WFSStats - addWFSStat][wfs][" +e.getMessage()+"]");
			}
		}
	}
	
	public static void addWFSTimeTakenStat(String storage,String folderName,String type,String opr, long timeTaken) {
		if (wfsStats){
			try { 
				if(folderName==null) {folderName="ALL";}
				folderName = folderName.length() <=25 ? folderName : folderName.substring(0, 25);
				StatsDB.addData("wfstimetaken",storage,folderName,type,opr,timeTaken);
			}
			catch(Exception e) {
				logger.info("[Exception][WFSStats - addWFSStattimetakes][wfs][" +e.getMessage()+"]");
			}
		}
	}

	public static void wfsValidityTimeHit(String storage,String folderName, long time,String methodName) {
		try {
			// The time argument is a start timestamp: a start 1500 ms ago is recorded as 1500.
			time=(System.currentTimeMillis()-time);
			if(folderName==null) {folderName="ALL";}
			folderName = folderName.length() <=25 ? folderName : folderName.substring(0, 25);
			StatsDB.addData("wfsfileexpirytime",storage,folderName,methodName,time);
		}
		catch(Exception e) {
			logger.info("[Exception][WFSStats - wfsValidityTimeHit][wfs][" +e.getMessage()+"]");
		}
	}
}
