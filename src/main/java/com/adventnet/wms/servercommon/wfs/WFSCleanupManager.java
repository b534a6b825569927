/*
 * Runs one background thread per configured storage folder that purges attic records older than a
 * set interval. The constructor reads the cleanup map from WFSConfManager, keyed storage_folder
 * with the interval in milliseconds, and starts a WFSCleanup thread for each key; initialize first
 * calls close, which only flags the old threads to stop, then builds a new instance. Each thread
 * pulls old records through WFSAtticCF.getData, deletes the file through WFS.forceDFSDelete and,
 * when that succeeds, removes the attic row.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to handle the cleanup of attic entries for the configured storage folders
 *
 * 
 */
final class WFSCleanupManager
{
    private static Logger logger = Logger.getLogger(WFSCleanupManager.class.getName());
    private static WFSCleanupManager instance = null;
    private static Hashtable<String, WFSCleanup> cleanupHandler = new Hashtable<String, WFSCleanup>();
    
    private WFSCleanupManager()
    {
    	if(WFSConfManager.getAtticCleanupConf() != null)
    	{
			Map<String, Long> atticCleanup = WFSConfManager.getAtticCleanupConf();
    		atticCleanup.forEach((key, value) -> {
    			String[] data = key.split("_");
    			// Keys must split on underscore into exactly two parts, so a storage or folder
    			// name containing an underscore gets no thread.
    			if(data.length == 2 && cleanupHandler.get(key) == null)
    			{
    				WFSCleanup cleanup = new WFSCleanup(data[0], data[1], atticCleanup.get(key));
    				cleanupHandler.put(key, cleanup);
    				cleanup.start();
    			}
    		});
    	}
    }

    /**
     * Threads read the flag only at the top of their loop, so a stopping thread may finish its
     * current batch or a 60 second sleep while initialize has already started its replacement.
     */
    public static void close()
    {
    	instance = null;
		cleanupHandler.forEach((k,v)->v.close());
		cleanupHandler.clear();
    }
    
    /**
     * This method stops the running cleanup threads and starts them again from the attic cleanup configuration.
     *
     * @return true, if initialized
     */
    public static boolean initialize()
    {
        close();

		WFSCleanupManager cleanup = getInstance();
		if(cleanup != null)
        {
			logger.log(Level.INFO, "WFS--> WFSCleanup initialized");
			return true;
        }
		return false;
    }

	private static WFSCleanupManager getInstance()
    {
        if(instance == null)
        {
			instance = new WFSCleanupManager();
        }
		return instance;
    }

	private class WFSCleanup extends Thread
    {

		private String storage;
		private String folderName;
        private volatile boolean isShutDown = false;
		private long cleanupInterval;

		WFSCleanup(String storage, String folderName, long cleanupInterval)
		{
			this.storage = storage;
			this.folderName = folderName;
			this.cleanupInterval = cleanupInterval;
		}
        
        public void close()
		{
			this.isShutDown = true;
		}
        
        public void run() 
        {
			int count = 0;
            while(isShutDown == false)
            {
				// Example: an interval of 86400000 ms asks for records whose dtime is at most the
				// time UUID of one day ago, up to the configured attic limit.
				long dTime = System.currentTimeMillis() - cleanupInterval;
				UUID end = WFSUtil.getTimeUUID(dTime);
				int atticCassandraLimit = WFSConfManager.getAtticCassandraLimit();
				try
				{
					List<Hashtable<String, String>> result = WFSAtticCF.getData(storage, folderName, null, end, null, null, atticCassandraLimit);
					if(result.size() == 0 || count > 100)
					{
						count = 0;
	    				Thread.sleep(60000L);
					}
					for(Hashtable<String, String> value : result)
					{
						WFD wfd = new WFD(value.get("data"));
						// The attic row is deleted only after forceDFSDelete returns true;
						// otherwise it stays and is returned again on the next pass.
						if(wfd != null && wfd.getScopeID() != null && wfd.getEntityID() != null && value.get("date") != null && value.get("dtime") != null)
						{
							try
							{
								long startTime = System.currentTimeMillis();
	    						if(WFS.forceDFSDelete(wfd, wfd.getAddlProp("serviceName")))
	    						{
	    							WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS_CASSANDRA_ATTIC", "DELETE", System.currentTimeMillis() - startTime);
	    							WFSAtticCF.delete(wfd.getStorage(), wfd.getFolderName(), value.get("date"), UUID.fromString(value.get("dtime")), wfd.getEntityID(), wfd.getSourcePath());
	    						}
							}
							catch (Exception e )
							{
								// A failure on one record pauses this thread for a minute, then it
								// moves on to the next record.
								logger.info("WFS-->[WFS][EXCEPTION] WFSCleanup.. EX:: " +e);
	    						Thread.sleep(60000L);
							}
						}
					}            
				}
				catch (Exception ex) 
				{
					logger.info("WFS-->[WFS][EXCEPTION] WFSCleanup run. EX:: " + ex);
					try
					{
						Thread.sleep(60000L);
					}
					catch (InterruptedException e)
					{
					}
				}
            }
        }
    }
}
