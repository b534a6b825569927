/*
 * Loads WFS and attic settings from the inventory's configuration maps into static fields, which
 * the static getters then serve to the rest of the package. initialize is the entry point. It
 * reads the "conf" and "attic" maps and applies the attic settings before the WFS settings. When
 * file encryption is on, it also fetches the EAR refresh token and passes it to FileEncryptAgent.
 * A key that is absent keeps the field's current value, so the defaults below hold until a key
 * supplies a new one, and a repeated initialize overwrites only the keys it is given.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class WFSConfManager {

	// ATTIC initialization
	private static boolean isCleanup=true;
	private static int atticThreadCount = 5;
	private static long cleanupInterval = 1;
	private static int atticCassandraLimit = 100;

	private static int writeBufferSize = 1024;
	private static boolean isFileEncryptionEnabled = false;
	private static String scopeIDRange ="100";
	private static int versionCount = 1;
	private static int readBufferSize = 1024;
	private static int minScopeRange = 0,maxScopeRange=100;

	private static String serverType="SASBUILD";
	private static String earRefreshToken = null ; 
	/**
	 * Maps "storage_folder" keys to a cleanup value; isForceDelete and getAtticCleanupInternval
	 * both look up entries by that joined key.
	 */
	private static Map<String,Long> atticCleanup = new HashMap<>();

	private static boolean loadAtticConfiguration(Map<String, String> atticConfs) {
		boolean status=false;
		if (atticConfs != null) {
			// A missing key is replaced by the current value turned into a string, so parsing it
			// gives back the same value and the setting stays as it was.
			isCleanup = Boolean.parseBoolean( atticConfs.get("iscleanup") != null ? atticConfs.get("iscleanup") : (""+isCleanup));
			// A non-numeric value throws NumberFormatException here, which this method does not
			// catch, so initialize ends with status false before any WFS setting is loaded.
			atticThreadCount = Integer.parseInt(atticConfs.get("atticthreadcount") != null ? atticConfs.get("atticthreadcount") : ""+atticThreadCount);
			cleanupInterval = Long.parseLong(atticConfs.get("cleanupinterval") != null? atticConfs.get("cleanupinterval") : ""+cleanupInterval);
			atticCassandraLimit = Integer.parseInt(atticConfs.get("atticcassandralimit") != null ? atticConfs.get("atticcassandralimit") : ""+atticCassandraLimit);
			if(atticConfs.get("cleanupfolderstorage")!=null) {
				try {
					String[] keyset = atticConfs.get("cleanupfolderstorage").split(",");
					// A value of "s3_docs=5,s3_tmp,s3_old=0" gives {s3_docs=5, s3_tmp=1,
					// s3_old=0}; a pair with no "=" defaults to 1, and for a repeated key the
					// later pair wins.
					atticCleanup =  Stream.of(keyset).collect(Collectors.toMap(pair->pair.split("=")[0], pair ->  pair.split("=").length>1 ? Long.parseLong(pair.split("=")[1]) : 1, (o1, o2) -> o2));
				}
				catch (Exception e) {
					// atticCleanup is assigned only after collect has finished, so a bad number
					// leaves the previous map in place.
					WFSConfManager.logger.log( Level.INFO, "WFS--> [WFSEXCEPTION][WFS_CONF] ATTIC CleanupInit fail, AtticConfs={0}", atticConfs);
				}
			}
			// The result is false only when the attic map is null; initialize ignores it either
			// way.
			status=true;
		}
		WFSConfManager.logger.log( Level.INFO, "WFS--> ATTIC initialized, AtticConfs={0}", atticConfs);
		return status;
	}

	private static boolean initializeWFSConfiguration(Map<String, String> wfsConfs) throws Exception {
		boolean status=false;
		try {
			writeBufferSize = Integer.parseInt(wfsConfs.get("writebuffersize") != null ? wfsConfs.get("writebuffersize") : ""+writeBufferSize);
			isFileEncryptionEnabled = Boolean.parseBoolean(wfsConfs.get("isfileencryptionenabled") != null ? wfsConfs.get("isfileencryptionenabled") :""+isFileEncryptionEnabled );
			// The raw range string is stored before setScopeRange parses it, so getScopeIDRange
			// returns whatever text was configured.
			setScopeRange(scopeIDRange=wfsConfs.get("scopeidrange") != null ? wfsConfs.get("scopeidrange") : scopeIDRange);
			versionCount = Integer.parseInt(wfsConfs.get("versioncount") != null ?wfsConfs.get("versioncount") : ""+versionCount);
			readBufferSize = Integer.parseInt(wfsConfs.get("readbuffersize") != null ? wfsConfs.get("readbuffersize") : ""+readBufferSize);
			// Uses the configured value first, then DC's server type; a null result or any
			// exception falls back to "SASBUILD".
			try { serverType = wfsConfs.get("servertype") != null ?  wfsConfs.get("servertype") : DC.getServertype(); if(serverType == null){serverType="SASBUILD";}}
			catch(Exception ex) {serverType="SASBUILD";}
			status=true;
			if(isFileEncryptionEnabled) {
				// With encryption on, the result also needs a token; an exception from
				// initializeWMSEAR passes through the finally log and up to initialize.
				status&= initializeWMSEAR();
			}
		}
		finally {
			WFSConfManager.logger.log( Level.INFO, "WFS--> WFSconf initialized. WfsConfs={0}", wfsConfs);
		}
		return status;
	}

	private static void setScopeRange(String scopeIDRange) {
		// "100" sets only max to 100 and leaves min as it was, "10-200" sets min 10 and max 200,
		// and any other number of parts sets only max, from the first part.
		String[] range = scopeIDRange.split("-");
		maxScopeRange=Integer.parseInt(range[0]);
		if(range.length==2) {
			minScopeRange=Integer.parseInt(range[0]);
			maxScopeRange=Integer.parseInt(range[1]);
		}
	}

	static boolean initializeWMSEAR() throws Exception {
		long ms = System.currentTimeMillis();
		boolean status=false;
		try {
			String earServiceName = "wms";			
			TPInventoryManager.EAR.subscribeTo(earServiceName);
			TPInventoryManager.EAR.saveToFile();
			Properties earProps = TPInventoryManager.EAR.getProperties(earServiceName);
			String newToken = earProps != null ? (String)earProps.get("kms.common.refreshtoken") : null;
			// The token and FileEncryptAgent are updated only when a non-null token differs from
			// the one already held, so an unchanged token is not pushed again.
			if( newToken != null && !newToken.equals(earRefreshToken)) {
				earRefreshToken =newToken;
				FileEncryptAgent.setAuthToken(getWMSEARRefreshToken());
			}
			WFSConfManager.logger.log( Level.INFO, "WFS--> EAR initialized , isTokenAvailable:{0}", (earRefreshToken!=null));
			// True whenever any token is held, including one kept from an earlier call when this
			// call returned none.
			status = (earRefreshToken !=null);
		}
		catch (Exception e) {
			WFSConfManager.logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][WFS_CONF] [EXCEPTION WHILE INITIALIZING WMS EARTOKEN]", e);
			throw e;
		}
		finally {
			WFSConfManager.logger.log( Level.INFO, "WFS--> EAR initialization ,status: {0} TimeTaken:{1}", new Object[] {status,(System.currentTimeMillis()-ms)});
		}
		return status;
	}

	private static Logger logger = Logger.getLogger( WFSConfManager.class.getName());

	public static boolean initialize() {
		boolean status = false;
		try {
			// With no "conf" map the method returns false and loads neither attic nor WFS
			// settings.
			Map<String, Map<String, String>> confs = TPInventoryManager.WFS.getConfs();
			Map<String, String> wfsConfs = confs.get("conf");
			if (wfsConfs != null) {
				Map<String, String> atticConfs = confs.get("attic");
				loadAtticConfiguration(atticConfs);
				status=initializeWFSConfiguration(wfsConfs);
			}
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][WFS_CONF] Exception at WFSconf initialization.", e);
			// Every failure is counted twice, in StatsDB under the WFS module error code and
			// through WFSStats error stats.
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CONF_NOTINITIALIZE.getErrorCode(), 1L);
			WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CONF_NOTINITIALIZE);
		}
		return status;
	}

	static String getWMSEARRefreshToken() {
		return earRefreshToken;
	}

	public static String getServerType() {
		return serverType;
	}

	public static int getWriteBufferSize() {
		return writeBufferSize;
	}

	public static int getReadBufferSize() {
		return readBufferSize;
	}

	public static int getVersionCount() {
		return versionCount;
	}

	public static String getScopeIDRange() {
		return scopeIDRange;
	}

	public static int getMinScopeRange() {
		return minScopeRange;
	}

	public static int getMaxScopeRange() {
		return maxScopeRange;
	}

	public static boolean isCleanupEnabled() {
		return isCleanup;
	}

	public static boolean isFileEncryptionEnabled() {
		return isFileEncryptionEnabled;
	}

	public static int getAtticCassandraLimit() {
		return atticCassandraLimit;
	}

	public static int getAtticThreadCount() {
		return atticThreadCount;
	}

	public static boolean isForceDelete(String storage,String folder) {
		// For storage "s3" and folder "docs" the key is "s3_docs"; only a stored value above 0
		// returns false, and a missing key or a value of 0 or less means force delete.
		if(atticCleanup.get(storage+"_"+folder) != null &&  atticCleanup.get(storage+"_"+folder) > 0 ) {
			return false;
		}
		return true;
	}

	public static Map<String, Long> getAtticCleanupConf() {
		// Returns the map held in the field itself, so a caller sees any map that
		// loadAtticConfiguration puts in later.
		return atticCleanup;
	}

	public static long getAtticCleanupInternval(String storage,String folder) {
		// A key that is absent gives 1, the same default used for a pair written without "=".
		return atticCleanup.get(storage+"_"+folder) != null  ? atticCleanup.get(storage+"_"+folder) : 1;
	}
}
