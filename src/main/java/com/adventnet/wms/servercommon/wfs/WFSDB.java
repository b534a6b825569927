/*
 * Reads and writes WFD records through NewWFSFileMappingCF and pages results with a cursor. Each
 * list call fetches one row more than requested. When that extra row arrives it is removed and
 * returned under "next", tagged with the query "type" (and "prefix" where used), and passing it
 * back in continues the listing. getAll is the raw pager that the other list calls build on.
 * getWFS drops records whose TTL has passed, and getAllPrefix keeps only records whose path or
 * folder starts with a prefix. Both loop over getAll until they have enough records or run out of
 * pages. The limit is capped at 1000.
 */
package com.adventnet.wms.servercommon.wfs;

import com.datastax.driver.core.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

class WFSDB {

	private static final Logger LOGGER = Logger.getLogger(WFSDB.class.getName());
	
	/**
	 * Predicate used to check whether the WFD is expired.
	 * @param WFD
	 * @return true if the WFD has expired
	 */
	private static final Predicate<WFD> ISEXPIRED = (wfd)->((System.currentTimeMillis()-WFSUtil.getTimeFromUUID(UUID.fromString(wfd.getTuuid()))) > wfd.getTTL());
	
	/**
	 * Getter to retrieve the prefix of a given WFD 
	 * @param WFD and the type of prefix needed
	 * @return String - prefix
	 */
	private static final BiFunction<WFD, String, String> GET_PREFIX = ( wfd , type ) ->
	{
		if(type.equals("FILEPATHPREFIX")) {
			return(wfd.getSourcePath());
		}
		else if (type.equals("FOLDERPREFIX"))
		{
			return(wfd.getFolderName());
		}
		return (null);
	};
	
	/** 
	 * Private method used to incremented the ASCII value of the last character of the given string to alter the prefix to get the range of values
	 * @param String
	 * @return String
	 */
	private static final Function<String, String> ALTER_PREFIX = ( prefix ) ->
	{
		if(prefix != null)
		{			
			int lastCharAscii = prefix.charAt(prefix.length()-1);
			// "abc" becomes "abd", the first string after every string that starts with "abc"; an
			// empty prefix throws StringIndexOutOfBoundsException at charAt.
			return(prefix.substring(0,prefix.length()-1) + (char)(1+lastCharAscii));
		}
		return(null);
	};
	
	/** 
	 * Private method used to alter the Prefix of the given WFD 
	 * @param WFD and the type of the prefix needed
	 * @return WFD
	 */
	private static final BiFunction<WFD, String, WFD> SET_PREFIX = ( wfd , type ) ->
	{
		// Builds a copy from the WFD's string form so that changing the prefix leaves the caller's
		// WFD untouched.
		WFD alterWfd = new WFD(wfd.toString());
		String prefix = GET_PREFIX.apply(wfd, type);
		String startPrefix = ALTER_PREFIX.apply(prefix);
		if(type.equals("FILEPATHPREFIX")) {
			return(alterWfd.setSourcePath(startPrefix));
		}
		else if (type.equals("FOLDERPREFIX"))
		{
			return(alterWfd.setFolderName(startPrefix));
		}
		return (null);
	};
	
	/*================== Write operation ============================*/
	public static boolean putWFS(WFD wfd) throws Exception
	{
		boolean status =false;
		try {
			status=NewWFSFileMappingCF.insert(wfd);
		}
		catch (Exception e) {
			throw e;
		}
		return (status);
	}

	/*================== Delete operation ============================*/
	public static boolean deleteWFS(WFD wfd) throws Exception
	{
		boolean status =false;
		try {			
			// All three keys are needed; without them the method logs and returns false without
			// calling Cassandra.
			if(wfd.getFolderName()==null || wfd.getSourcePath()==null || wfd.getTuuid()==null) {
				LOGGER.log(Level.INFO,"WFS-->[DELETE][FAIL][CASSANDRA] Error at deletion of cassandra wfsfilemapping, folderName/filepath/tuuid not available in WFD ,wfd:{0}",new Object[] {wfd});
				return false;
			}
			status=NewWFSFileMappingCF.delete(wfd);
		}
		catch (Exception e) {
			throw e;
		}
		return (status);
	}
	
	public static WFD cleanup(String storage,String entityID) throws Exception {
		WFD wfd = null;
		try {			
			List<Row> getCleanupData = NewWFSFileMappingCF.cleanup(storage,entityID);
			
			// A null row list is an error, while an empty list returns null with no error.
			if ( getCleanupData == null) {
				throw new Exception (" No more data Available for Cleanup ");
			}
			
			if ( getCleanupData.size() >0 ) {
				wfd = new WFD(getCleanupData.get(0).getString("value"));
			}
		}
		catch (Exception e) {
			throw e;
		}
		return (wfd);
	}
	
	/*================== Retrieval operation  ============================*/
	
	public static Hashtable<String,Object> getWFS(WFD wfd,int limit) throws Exception
	{
		// getWFS is the only caller of getAllVersion here, and it always asks for the TTL check.
		return (getAllVersion(wfd,limit,true));		
	}

	//To get all the contents without checking for Validity.
	public static Hashtable<String,Object> getAll(WFD wfd,int limit) throws Exception
	{
		int count = 1000;
		// Caps the page at 1000 records, so a request for 5000 returns at most 1000 plus a cursor.
		if(count<=limit) {limit=count;}
		List<WFD> wfdList = new ArrayList<>();
		Hashtable<String, Object> result = new Hashtable<>();
		WFD next = null;
		String type = wfd.getAddlProp("type");
		// A cursor already carries its type; otherwise folder and path give ALLVERSION, folder
		// alone gives ALLFILEPATH, and no folder gives ALL, even when a path is set.
		if(type==null) {
			if(wfd.getFolderName()!=null) {
				type = "ALLFILEPATH";
				if(wfd.getSourcePath()!=null) {type="ALLVERSION";}
			}
			else {type = "ALL";}
		}
		// Asks for one extra row: with limit 50 and 51 rows returned, 50 go into "data" and the
		// 51st becomes "next".
		wfdList = getAllData(wfd,limit+1,type);
		if(wfdList.size()>limit) {
			next = wfdList.remove(wfdList.size()-1);
			next.putAddlProp("type", type);
		}
		result.put("data", wfdList);
		if(next!=null) {result.put("next", next);}
		return result;
	} 
	
	//Get all filePath or folder which starts with particular prefix
	public static Hashtable<String,Object> getAllPrefix(WFD wfd,int limit) throws Exception
	{
		Hashtable<String,Object> resultMap = new Hashtable<>();
		int reqCount = 1000;
		if(reqCount<=limit) {limit=reqCount;}
		List<WFD> wfdList = new ArrayList<>();
		reqCount=limit;
		WFD nextWFD = null;
		String type = wfd.getAddlProp("type");
		String prefix=null;
		boolean isFirst = false;
		// A first call needs a folder name; without one, type stays null and the type.equals check
		// below throws.
		if(type==null) {
			isFirst=true;
			if(wfd.getFolderName()!=null) {
				type = "FOLDERPREFIX";
				if(wfd.getSourcePath()!=null) {type="FILEPATHPREFIX";}
				prefix=GET_PREFIX.apply(wfd,type);
			}
		} 
		else {
			prefix=wfd.getAddlProp("prefix");
		}
		try {
			if(isFirst) 
			{
				List<Row> getList = new ArrayList<>();
				// Starts the read at the bumped prefix from SET_PREFIX and filters rows by the
				// real prefix, so rows that do not match the prefix are dropped.
				WFD alterWfd = SET_PREFIX.apply(wfd,type);
				String key = null;
				if(type.equals("FILEPATHPREFIX")) {
					getList = NewWFSFileMappingCF.getFilePaths(alterWfd,limit+1);
					key="filepath";
				}
				else if (type.equals("FOLDERPREFIX"))
				{
					getList = NewWFSFileMappingCF.getFolders(alterWfd,limit+1);
					key="foldername";
				}
				for(Row row : getList)
				{
					if(row.getString("value")!=null) 
					{
						if(row.getString(key).startsWith(prefix)) 
						{
							wfdList.add(new WFD(row.getString("value")));
						}
					}
				}
				// The limit+1 check is made after filtering, so a cursor is set only when more
				// than limit rows match.
				if(wfdList.size()>limit) {
					nextWFD = wfdList.remove(wfdList.size()-1);
				}
				resultMap.put("data", wfdList);
				if(nextWFD!=null) {
					nextWFD.putAddlProp("type", type);
					nextWFD.putAddlProp("prefix", prefix);
					resultMap.put("next", nextWFD);
				}
				return resultMap;
			}
			// This loop runs for later calls, whose cursor carries type and prefix, and it stops
			// at reqCount records, when no cursor is left, or after a page with no matches.
			do{
				int validFetch = 0;
				if(nextWFD!=null) {wfd=nextWFD;}
				Hashtable<String,Object> getMap = new Hashtable<>();
				getMap=getAll(wfd,limit);
				List<WFD> getList = (List<WFD>) getMap.get("data");
				nextWFD = (WFD)getMap.get("next");
				if(getList==null) {
					throw new Exception("NO data available for the given WFD: " + wfd);
				}
				for(WFD fd :getList) {
					if((type.equals("FILEPATHPREFIX")&&fd.getSourcePath().startsWith(prefix)) || (type.equals("FOLDERPREFIX")&&fd.getFolderName().startsWith(prefix))) 
					{
						wfdList.add(fd);
						validFetch++;
					}
				}
				// Lowering limit by the records kept keeps the total at or under reqCount: with 20
				// wanted and 12 kept, the next page asks for 8.
				limit -= validFetch;
				if(validFetch==0) 
				{
					nextWFD=null;
				}
			}while(nextWFD!=null && wfdList.size()<reqCount);
		}
		catch (Exception e) {
			throw e;
		}
		resultMap.put("data", wfdList);
		if(nextWFD!=null) 
		{
			// The cursor goes back to the caller only if it still matches the prefix; getAll has
			// already set its type.
			if((type.equals("FILEPATHPREFIX")&&nextWFD.getSourcePath().startsWith(prefix)) || (type.equals("FOLDERPREFIX")&&nextWFD.getFolderName().startsWith(prefix))) 
			{
				nextWFD.putAddlProp("prefix", prefix);
				resultMap.put("next", nextWFD);
			}
		}
		return (resultMap);		
	}
	
	/**
	 * Unlike getAllPrefix, this loop keeps fetching even when a whole page is expired, and stops
	 * only when reqCount records are kept or no cursor is left.
	 */
	private static Hashtable<String,Object> getAllVersion(WFD wfd,int limit,boolean checkTTL) throws Exception
	{
		Hashtable<String,Object> resultMap = new Hashtable<>();
		int reqCount = 1000;
		if(reqCount<=limit) {limit=reqCount;}
		List<WFD> wfdList = new ArrayList<>();
		reqCount=limit;
		WFD nextWFD = null;
		try{
			do{
				int validFetch = 0;
				if(nextWFD!=null) {wfd=nextWFD;}
				Hashtable<String,Object> getMap = getAll(wfd,limit);
				List<WFD> getList = (List<WFD>) getMap.get("data");
				nextWFD = (WFD)getMap.get("next");
				if(getList==null) 
				{
					throw new Exception("NO data available for the given WFD: " + wfd);
				}
				for(WFD fd : getList) {
					if(checkTTL && ISEXPIRED.test(fd)) {
						continue;
					}
					wfdList.add(fd);
					validFetch++;
				}
				// With limit 10 and 3 expired records in the page, 7 are kept and the next page
				// asks for 3.
				limit-=validFetch;
			}while(nextWFD!=null && wfdList.size()<reqCount);
		}
		catch (Exception e) {
			throw e;
		}
		resultMap.put("data", wfdList);
		if(nextWFD!=null) {resultMap.put("next", nextWFD);}
		return (resultMap);
	}
	
	 private static List<WFD> getAllData(WFD wfd, int limit,String type) throws Exception 
	 {
		 ArrayList<WFD> returnList = new ArrayList<>();
		 try 
		 {
			 System.currentTimeMillis();
			 List<Row> getResultList = NewWFSFileMappingCF.get(wfd,limit,type);
			 // When the main query comes back short and a folder is set, file-path rows and then
			 // folder rows top it up: with limit 51 and 20 rows, getFilePaths is asked for 31.
			 if(type!=null && wfd.getFolderName()!=null && getResultList.size()<limit) {
				 if(type.equals("ALL") || type.equals("ALLFILEPATH") || type.equals("FILEPATHPREFIX") || type.equals("FOLDERPREFIX")) {
					 getResultList.addAll(NewWFSFileMappingCF.getFilePaths(wfd, (limit-getResultList.size())));
				 }
				 if((type.equals("ALL") || type.equals("FOLDERPREFIX")) && getResultList.size()<limit) {
					 getResultList.addAll(NewWFSFileMappingCF.getFolders(wfd, (limit-getResultList.size())));
				 }
			 }
			 if(getResultList.size()==0) {return returnList;}			 
			 for (Row row : getResultList) {
				 // Rows with a null value are skipped, so the list can be shorter than the rows
				 // read, and getAll can then miss a cursor.
				 if(row.getString("value") != null) {
					 returnList.add(new WFD(row.getString("value")));
				 }
			 }
		}
		catch (Exception e) {
			throw e;
		}
		return returnList;
	 }	 
}
