/*
 * Keeps one process-wide backup client that pushes file paths to a backup server over a pooled
 * connection and fetches files back over HTTP for restore. The static fields serverip, shutdown
 * and client are shared by every method. initialize must run first, and setBkpServerIP must supply
 * an address, before notifyBackup or restoreFileFromBackup do anything. A restore writes the
 * received bytes to the destination path and moves the previous content aside as a .tmp copy. That
 * copy is put back if writing fails, or kept if the new file turns out shorter.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BackupClient{
	
	private static final Logger LOGGER = Logger.getLogger(BackupClient.class.getName());
	
	/**
	 * Address of the backup server; while it is null, notifyBackup and restoreFileFromBackup
	 * return without contacting anything.
	 */
	private static String serverip = null;
    /**
     * Name of the connection pool created in the constructor and used by notifyBackup when
     * sending.
     */
    private static final String BACKUP_CONNPOOL = "bks";
    
    private static final int RESTORE_READ_TIMEOUT = 5000;
    
    private static final int RESTORE_CONNECT_TIMEOUT = 5000;
    
    /**
     * Cleared by the constructor and set by close; RemainingFileStats keeps looping until it
     * becomes true.
     */
    private static boolean shutdown = false;
    
    /**
     * Singleton kept only when RocksDBManager initialization succeeds; isInitialized reports
     * whether it is set.
     */
    private static BackupClient client = null;
    
    /**
     * Creates the pool configuration for the backup server and loads BackupConfManager settings.
     * Exceptions are logged and swallowed, so the object is still built.
     */
    private BackupClient()
    {
        try
        {
            WCPConnPoolConfig conf = new WCPConnPoolConfig(BACKUP_CONNPOOL, DC.getServertype(), "bkpserver", null);
            conf.setContext("backupserver");
            conf.setClientAsNIO(); // Corresponding Nio Client need to create for this configuration
            conf.create();
            shutdown = false;
            BackupConfManager.initialize();
            LOGGER.log(Level.INFO,"SM-->[BKPCLIENT] BackupClient Initialized at {0}",new Object[]{System.currentTimeMillis()});
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"SM-->[BKPEXCEPTION] Error while initializing BKPClient:{0}",new Object[]{e});
        }
    }
    
    /**
     * Builds the client once. If RocksDBManager.initialize(true) fails, the instance is dropped so
     * a later call tries again.
     */
    public static boolean initialize()
    {
    	if(client == null)
    	{
    		client = new BackupClient();
    		if(!RocksDBManager.initialize(true))
    		{
    			client = null;
    		}
    	}
    	return (client!=null);
    }
    
    public static boolean isInitialized()
    {
    	return (client != null);
    }
    
    public static void close()
    {
    	shutdown = true;
    	client = null;
    }
    
    public static void setBkpServerIP(String serverIP)
    {
        serverip = serverIP;
    }
    
    public static String getBkpServerIP()
    {
        return serverip;
    }
   
    /**
     * Delegates to BackupClientDB.getHeadFiles, which gives count its meaning.
     */
    public static Hashtable<String, BackupObject> getBackupList(int count)
    {
    	return BackupClientDB.getHeadFiles(count);
    }
    
    /**
     * Background thread that wakes every 60 seconds until shutdown is set, then clears its
     * instance so initialize can start a new one.
     */
    static class RemainingFileStats extends Thread
    {
    	private static RemainingFileStats instance = null;
    	
    	private RemainingFileStats()
    	{
    		// Starting in the constructor means initialize both creates and runs the thread.
    		start();
    	}
    	
    	public static void initialize()
    	{
    		if(instance==null)
    		{
    			instance = new RemainingFileStats();
    		}
    	}
    	
    	@Override
    	public void run()
    	{
    		while(!shutdown)
    		{
    			try
    			{ 
    				Thread.sleep(60000);
    			}
    			catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE,"SM-->[BKPEXCEPTION] Error while taking backupStats for filesremaining ::Exception:{0}",new Object[]{e});
                } 
    		}
    		instance = null;
    	}
    }
    
    /**
     * Does nothing when no server IP is set. The path is stored in BackupClientDB before it is
     * sent with the value 1, so it stays recorded even if sending throws; failures are only
     * logged.
     */
    public static void notifyBackup(String filePath)
    {
    	try
    	{
    		if(getBkpServerIP() != null)
    		{
    			BackupClientDB.add(filePath);
    			WCPDispatcher.sendData(BACKUP_CONNPOOL, getBkpServerIP(),1,filePath);
    		}
    	}
    	catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"SM-->[BKPEXCEPTION] Error while notify backup filepath:{0} :: Exception:{1} ",new Object[]{filePath,e.getMessage()});
        } 
    }

    /**
     * Asks the backup server's restorefile endpoint for remoteFilePath under entityID, tagging the
     * request with this server type. Returns true only on status 200, after the body has been
     * written to destFilePath. A null remote path, an unset server IP, any other status or any
     * exception gives false.
     */
    @SuppressWarnings("resource")
	public static boolean restoreFileFromBackup(String entityID,String remoteFilePath,String destFilePath) 
    {
    	InputStream istream = null;
		try 
		{
			if (remoteFilePath != null && getBkpServerIP() != null) 
			{
				// Both the read and the connect timeout are 5000 ms.
				HttpConnection con = new HttpConnection("http://" + getBkpServerIP() + ":6060/restorefile", RESTORE_READ_TIMEOUT, RESTORE_CONNECT_TIMEOUT);
				con.addHeader("x-req-origin", DC.getServertype());
				con.addParameter("entityid", entityID);
				con.addParameter("key", remoteFilePath);
				istream = con.getStream();
				if (con.getStatusCode() == 200)
				{
					InStream(destFilePath, istream);
					LOGGER.log(Level.INFO, "SM-->[BKPRESTORE] Binary File moved to restore dir from backup server, chid: {0} serverip: {1} remoteFilePath: {2} file size: {3} ",
						new Object[]{entityID,getBkpServerIP(),remoteFilePath, Files.size(Paths.get(destFilePath))});
					return true;
				}
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO,"SM-->[BKPRESTORE][BKPEXCEPTION] chid:{0}, remoteFilePath:{1} LR-Exception::{2}", new Object[] { entityID,remoteFilePath, e });
		}
		finally
		{
			try 
			{
				istream.close();
			} 
			catch (Exception e)
			{
			}
		}
		return false;
	}
    
	/**
	 * Writes the stream to filePath and keeps the old content aside. Example: an existing 10-byte
	 * file is moved to filePath.tmp. If 8 bytes then arrive, the new file is shorter and the old
	 * copy is renamed to filePath plus a millisecond suffix; if 12 arrive, the .tmp copy is
	 * deleted.
	 */
	private static void InStream(String filePath, InputStream istream) throws IOException {
		// Creates any missing parent directories before writing.
		File filepath = new File(Paths.get(filePath).getParent().toString());
		if (!filepath.exists()) {
			filepath.mkdirs();
		}

		File file = new File(filePath);
		// Removes a .tmp left from an earlier run so the rename below does not collide with it.
		Files.deleteIfExists(Paths.get(filePath + ".tmp"));
		File tmpFile = new File(filePath + ".tmp");
		// If no file exists yet, this rename does nothing and tmpFile.length() is 0, so any
		// received content counts as long enough.
		file.renameTo(tmpFile);

		// Append mode, but the file normally starts empty because the previous content was just
		// renamed away.
		try (FileOutputStream fos = new FileOutputStream(file, true)) {
			int bytesRead = -1;
			// The chunk size comes from BackupConfManager configuration.
			byte[] byteBuffer = new byte[BackupConfManager.getTransMaxBuffSize()];
			while ((bytesRead = istream.read(byteBuffer)) != -1) {
				fos.write(byteBuffer, 0, bytesRead);
			}

			if (file.length() >= tmpFile.length()) {
				Files.deleteIfExists(Paths.get(tmpFile.getAbsolutePath()));
			} else {
				File oldFile = new File(filePath+"."+System.currentTimeMillis());
				LOGGER.log(Level.INFO, "SM-->[AR] fileLength: {0} less than old filelength:{1}. oldfilePath:{2}", new Object[] { file.length(), tmpFile.length(), oldFile.getAbsolutePath() });
				tmpFile.renameTo(oldFile);
			}
		} catch (IOException ioe) {
			LOGGER.log(Level.SEVERE, "SM-->[AR] Exception while writing file {0}.Ex{1}",new Object[] { file.getAbsolutePath(), ioe });
			Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
			file = new File(filePath);
			tmpFile.renameTo(file);
			Files.deleteIfExists(Paths.get(tmpFile.getAbsolutePath()));
			throw ioe;
		}
	}
}
