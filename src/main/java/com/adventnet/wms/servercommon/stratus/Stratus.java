/*
 * Static entry point for object storage: each operation checks the WFD descriptor, picks a client,
 * runs the call, records a success or failure stat with its start time, and rethrows any failure.
 * Clients come from two maps. One holds a client per region, built by initialize from the
 * configured credentials or a sign. The other holds a client per region and sign, built on first
 * use by getClient. The mutable region field decides which entry is used, and initialize moves it.
 * A null-sign call therefore needs initialize to have run for the current region, close drops
 * every client, and reinitialize rebuilds the DC region's client.
 */
package com.adventnet.wms.servercommon.stratus;

import com.adventnet.wms.servercommon.components.fs.File;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.wfs.WFD;
import com.zoho.stratus.sdk.Region;
import com.zoho.stratus.sdk.rest.model.ObjectSummary;
import com.zoho.stratus.sdk.rest.model.PutObjectResponse;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Logger;

public class Stratus
{
	private static Logger logger = Logger.getLogger(Stratus.class.getName());
	/**
	 * Holds one client per region, filled by initialize and used for calls whose descriptor
	 * carries no sign.
	 */
	private static ConcurrentHashMap<Region,StratusClient> regionStratusClientMap=new ConcurrentHashMap<>();
	/**
	 * Holds clients for calls that carry a sign, keyed by the current region, a slash and the
	 * sign, so the same sign in two regions gets two separate clients.
	 */
	private static ConcurrentHashMap<String,StratusClient> signStratusClientMap=new ConcurrentHashMap<>();

	/**
	 * Region used by every later client lookup; set from the DC id at class load and moved by each
	 * initialize call, including those that take an explicit region.
	 */
	private static Region region =  StratusConstants.Region.getStratusRegion(DC.getDCId());

	/**
	 * Runs once before any static method, so the configured client id, secret and refresh token
	 * are loaded before initialize() reads them, and the stat keys are defined before the
	 * settings record CONF_INIT. The region field above is computed before this block runs.
	 */
	static
	{
		StratusStat.initialize();
		StratusConf.initialize();
	}

	public static synchronized boolean initialize()
	{
		// Resolves the region again from the DC id rather than reading the field, so the field
		// goes back to the DC region even after an initialize call for another region.
		return initialize(StratusConstants.Region.getStratusRegion(DC.getDCId()),StratusConf.getClientId(),StratusConf.getClientSecret(),StratusConf.getRefreshToken());

	}

	public static synchronized boolean initialize(String iscSign)
	{
		return initialize(StratusConstants.Region.getStratusRegion(DC.getDCId()),iscSign);
	}

	public static synchronized boolean initialize(String clientID,String clientSecret,String refreshToken)
	{
		return initialize(StratusConstants.Region.getStratusRegion(DC.getDCId()),clientID,clientSecret, refreshToken);
	}

	public static synchronized boolean initialize(Region initRegion,String iscSign)
	{
		// The region is switched before the client is built, so it changes even when construction
		// throws.
		region=initRegion;

		boolean status = false;
		long startTime= System.currentTimeMillis();

		try
		{
			StratusClient stratusClient= new StratusClient(initRegion, iscSign);
			// Replaces any entry already stored for this region, so the newest client serves later
			// null-sign calls.
			regionStratusClientMap.put(initRegion,stratusClient);
			status=true;
			logger.info("SM--> STRATUS initialized succesfully for region :"+initRegion);
			StratusStat.oprStat(StratusConstants.StratusStats.ISC_INIT,StratusConstants.Status.SUCCESS,startTime);
		}
		catch (Exception ex)
		{
			logger.info("SM--> STRATUS initialized failure for region :"+initRegion);
			StratusStat.oprStat(StratusConstants.StratusStats.ISC_INIT,StratusConstants.Status.FAILURE,startTime);
			// Rethrowing without a throws clause compiles only because the constructor throws no
			// checked exception; the method therefore returns true or throws, and never returns
			// false.
			throw ex;
		}
		return status;
	}

	public static synchronized boolean initialize(Region initRegion,String clientID,String clientSecret,String refreshToken)
	{
		region=initRegion;

		boolean status = false;
		long startTime= System.currentTimeMillis();

		try
		{
			// Same flow as the sign variant, but the client is built from the client id, secret
			// and refresh token, and the stats go under TOKEN_INIT.
			StratusClient stratusClient= new StratusClient(initRegion, clientID,clientSecret, refreshToken);
			regionStratusClientMap.put(initRegion,stratusClient);
			status=true;
			logger.info("SM--> STRATUS initialized succesfully for region :"+initRegion);
			StratusStat.oprStat(StratusConstants.StratusStats.TOKEN_INIT,StratusConstants.Status.SUCCESS,startTime);
		}
		catch (Exception ex)
		{
			logger.info("SM--> STRATUS initialized failure for region :"+initRegion);
			StratusStat.oprStat(StratusConstants.StratusStats.TOKEN_INIT,StratusConstants.Status.FAILURE,startTime);
			throw ex;
		}
		return status;
	}

	public static synchronized void close()
	{
		// Closes and removes the clients in both maps through their iterators. After this,
		// null-sign calls find no client until initialize runs again, and each sign client is
		// rebuilt on its next use.
		Iterator<StratusClient> itr=regionStratusClientMap.values().iterator();
		while(itr.hasNext())
		{
			StratusClient stratusClient=itr.next();
			stratusClient.close();
			itr.remove();
		}
		itr=signStratusClientMap.values().iterator();
		while(itr.hasNext())
		{
			itr.next().close();
			itr.remove();
		}
		logger.info("SM--> Stratus Close");
	}

	private static synchronized void close(StratusClient client)
	{
		client.close();
	}

	public static synchronized void reinitialize()
	{
		// Passing null makes the rebuild use the configured credentials.
		reinitialize(null);
	}

	public static synchronized void reinitialize(String iscSign)
	{
		logger.info("SM-->[STRATUS] Reinit");
		// Closes and drops every client, then rebuilds only the DC region's client, from the sign
		// when one is given, else from the configured credentials.
		close();
		if(iscSign==null)
		{
			initialize();
		}
		else
		{
			initialize(iscSign);
		}
	}

	/**
	 * A null sign returns the shared client of the current region, or null if that region was
	 * never initialized; the call on it then throws a NullPointerException, which the caller
	 * records as a failure stat. A non-null sign gets the client kept for this region and sign,
	 * built on its first use; close() closes and drops it.
	 */
	private static StratusClient getClient(String iscSign)
	{
		if(iscSign==null)
		{
			return regionStratusClientMap.get(region);
		}

		long startTime= System.currentTimeMillis();
		try
		{
			// Copied into a local because the lambda needs an effectively final value, and
			// initialize can change the static field at any time.
			Region signRegion=region;
			// computeIfAbsent builds at most one client per key; if the constructor throws,
			// nothing is stored and the next call tries again.
			return signStratusClientMap.computeIfAbsent(signRegion+"/"+iscSign, key->new StratusClient(signRegion, iscSign));
		}
		catch (Exception ex)
		{
			logger.info("SM--> STRATUS initialized failure for region :"+region);
			// Only failures are counted here; a cached or newly built client records no stat.
			StratusStat.oprStat(StratusConstants.StratusStats.ISC_CLIENT_INIT,StratusConstants.Status.FAILURE,startTime);
			throw ex;
		}

	}

	public static void loadObject(WFD wfd, String destFilePath) throws Exception
	{
		// The predicate returns true when the descriptor is null or lacks a bucket or path.
		// Rejected calls therefore throw before the timer starts and record no stat.
		if(predicateStratus.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus file path :"+wfd.getStratusFilePath());
		}

		long startTime = System.currentTimeMillis();
		try
		{
			// This is the package's own File type, not java.io.File.
			File file = new File(destFilePath);
			getClient(wfd.getSign()).getObject(wfd.getBucketName(), wfd.getStratusFilePath(), file);
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.GET, startTime);
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.GET, startTime);
			throw e;
		}

	}

	public static InputStream getObjectStream(WFD wfd) throws Exception
	{
		if(predicateStratus.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus file path :"+wfd.getStratusFilePath());
		}

		long startTime= System.currentTimeMillis();
		try
		{
			InputStream stream = getClient(wfd.getSign()).getObjectStream(wfd.getBucketName(), wfd.getStratusFilePath());
			// A null stream is taken to mean the object is absent; throwing inside the try sends
			// it through the catch, so it counts as a GETSTREAM failure.
			if (stream == null) {
				throw new Exception("Data not in stratus,wfd:"+wfd);
			}
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.GETSTREAM, startTime);
			// Returned open; closing it is left to the caller.
			return stream;
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.GETSTREAM, startTime);
			throw e;
		}

	}

	public static PutObjectResponse putObject(WFD wfd, File file) throws Exception
	{
		if(predicateStratus.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus file path :"+wfd.getStratusFilePath());
		}

		long startTime= System.currentTimeMillis();
		PutObjectResponse response=null;
		try
		{
			// The descriptor's TTL is passed with the upload.
			response =getClient(wfd.getSign()).putObject(wfd.getBucketName(), wfd.getStratusFilePath(), wfd.getTTL(),file);
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.PUT, startTime);
			return response;
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.PUT, startTime);
			throw e;
		}
	}

	public static PutObjectResponse putObjectStream(WFD wfd, InputStream is) throws Exception
	{
		if(predicateStratus.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus file path :"+wfd.getStratusFilePath());
		}

		long startTime= System.currentTimeMillis();
		PutObjectResponse response=null;
		try
		{
			// The input stream is handed on and not closed here.
			response=getClient(wfd.getSign()).putObjectStream(wfd.getBucketName(), wfd.getStratusFilePath(), wfd.getTTL(),is);
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.PUTSTREAM, startTime);
			return response;
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.PUTSTREAM, startTime);
			throw e;
		}
	}

	public static boolean deleteObject(WFD wfd) throws Exception
	{
		if(predicateStratus.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus file path :"+wfd.getStratusFilePath());
		}

		long startTime= System.currentTimeMillis();
		boolean status = false;
		try
		{
			// A false result from the client is returned as false but still recorded as a
			// successful DEL, since only a thrown exception counts as a failure.
			if(getClient(wfd.getSign()).deleteObject(wfd.getBucketName(), wfd.getStratusFilePath()))
			{
				status=true;
			}
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.DEL, startTime);
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.DEL, startTime);
			throw e;
		}
		return status;
	}

	public static boolean deleteObjects(WFD wfd, String prefix) throws Exception
	{
		// Checks bucket and prefix instead of the file path, because every object under the prefix
		// is deleted; an empty prefix passes this check.
		if(wfd.getBucketName()==null || prefix==null)
		{
			throw new Exception("Insufficent data, bucketName "+wfd.getBucketName()+"or prefix "+prefix);
		}

		long startTime= System.currentTimeMillis();
		boolean status = false;
		try
		{
			if(getClient(wfd.getSign()).deleteObjects(wfd.getBucketName(), prefix))
			{
				status=true;
			}
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.DELETE_OBJECTS, startTime);
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.DELETE_OBJECTS, startTime);
			throw e;
		}
		return status;
	}

	public static boolean isFileExists(WFD wfd) throws Exception
	{
		if(predicateStratus.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus file path :"+wfd.getStratusFilePath());
		}

		long startTime= System.currentTimeMillis();
		boolean status = false;
		try
		{
			// As with delete, a missing file gives false with a success stat.
			if(getClient(wfd.getSign()).isFileExist(wfd.getBucketName(), wfd.getStratusFilePath()))
			{
				status=true;
			}
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.FILE_EXIST, startTime);
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.FILE_EXIST, startTime);
			throw e;
		}
		return status;
	}

	public static List<ObjectSummary> getFileList(WFD wfd) throws Exception
	{
		// Uses the folder predicate, which requires a folder name instead of a file path.
		if(predicateStratusFolder.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus getFolderName :"+wfd.getFolderName());
		}

		long startTime= System.currentTimeMillis();
		try
		{
			List<ObjectSummary> list =getClient(wfd.getSign()).getFilesList(wfd.getBucketName(), wfd.getFolderName());
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.GETLIST, startTime);
			return list;
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.GETLIST, startTime);
			throw e;
		}
	}

	public static boolean isFolderExist(WFD wfd) throws Exception
	{
		if(predicateStratusFolder.test(wfd))
		{
			throw new Exception("STRATUS--> Insufficent data, bucketName: "+wfd.getBucketName()+"or stratus folderName path :"+wfd.getFolderName());
		}

		long startTime= System.currentTimeMillis();
		boolean status = false;
		try
		{
			// Goes through getFileList, so one call records a GETLIST stat as well as a
			// FOLDER_EXIST stat, and a listing failure is counted under both.
			List<ObjectSummary> list= getFileList(wfd);
			// A single listed object marks the folder as present; an empty list gives false.
			if(list.size()>0)
			{
				status=true;
			}
			StratusStat.successStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.FOLDER_EXIST, startTime);
		}
		catch(Exception e)
		{
			StratusStat.failureStat(wfd.getStorage(), wfd.getBucketName(), StratusConstants.StratusStats.FOLDER_EXIST, startTime);
			throw e;
		}
		return status;
	}

	/**
	 * Answers true when the descriptor cannot be used, so callers throw on true rather than on
	 * false.
	 */
	private static Predicate<WFD> predicateStratus=(wfd)->{
		if( (wfd==null) || (wfd.getBucketName()==null || wfd.getStratusFilePath()== null) )
		{
			return true;
		}
		return false;
	};

	/**
	 * Same inverted sense as above, checked on the folder name instead of the file path.
	 */
	private static Predicate<WFD> predicateStratusFolder=(wfd)->{
		if( (wfd==null) || (wfd.getBucketName()==null || wfd.getFolderName()== null) )
		{
			return true;
		}
		return false;
	};
}
