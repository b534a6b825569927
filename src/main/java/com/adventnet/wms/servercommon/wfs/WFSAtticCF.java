/*
 * Stores attic records, each holding a serialized WFD, in Cassandra and reads them back for
 * cleanup and listing. insert writes the record into wfsatticmapping, partitioned by storage,
 * folder and date string, and records the date in wfsatticindex under the key storage_folder.
 * getData walks that index date by date, marking each plain date row as INPROGRESS_<date> and
 * dropping the marker once the date's partition is empty; delete removes a record once its file is
 * gone. getAllData pages through one date partition with a cursor map, and the private builders
 * produce every CQL statement against the quoted WFS keyspace. Failures are logged, counted in
 * StatsDB and WFSStats, and rethrown, except in getCleanupDistinctAtticList.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.cassandra.datastax.QueryExecutor;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.Delete;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.querybuilder.Select;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to handle all the operations on cassandra columnfamily
 *
 * 
 */
class WFSAtticCF
{
    private static Logger logger = Logger.getLogger(WFSAtticCF.class.getName());
    /**
     * These names go through QueryBuilder.quote in every builder, so they are matched
     * case-sensitively; the hand-written CQL in getAtticCleanupStatement and
     * getSelectDistinctKeyStatement spells the same quoted names out, so a rename must touch both
     * places.
     */
    private static String keyspacename = "WFS";
    /**
     * Index table: one partition per storage_folder key, with one row per date string; insert
     * stores the date itself as value, and getData replaces such rows with INPROGRESS_<date> rows
     * whose value is the real date.
     */
    private static String cfIndex = "wfsatticindex";
    private static String cfname = "wfsatticmapping";

    /**
     * Removes attic rows from one date partition; how much goes depends on which of dtime,
     * entityID and filePath are given (see getDeleteStatement). Any failure is logged, counted and
     * rethrown, so the method returns true or throws, never false.
     */
    public static boolean delete(String storage, String folderName, String date, UUID dtime, String entityID, String filePath) throws Exception
    {
        try
        {
        	Statement deleteStatement = getDeleteStatement(storage, folderName, date, dtime, entityID, filePath);
        	QueryExecutor.execute(WFSCassandraManager.getSession(), deleteStatement);
            return true;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][CASSANDRA] Error at deletion of cassandra wfsattic ,storage:" + storage + "::entityID:" + entityID + "::filePath:" + filePath, ex);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_ATTIC_DELETE_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_ATTIC_DELETE_FAILED);
            throw ex; 
        }
    }

    /**
     * Collects up to limit attic records whose dtime lies in (start, end], optionally narrowed to
     * one entityID and filePath, walking the dates in index order. storage and folderName must
     * match what insert used, since the index key is storage + "_" + folderName.
     */
    public static List<Hashtable<String, String>> getData(String storage, String folderName, UUID start, UUID end, String entityID, String filePath, int limit) throws Exception
    {
        ArrayList<Hashtable<String, String>> returnList = new ArrayList<Hashtable<String, String>>();

        // A zero or negative limit returns an empty list without touching Cassandra.
        if(limit <= 0)
        {
    		logger.info("WFS--> Count less than zero in attic,  storage=" + storage + ",entityID=" + entityID);
            return returnList;
        }
        try
        {
            long startTime = System.currentTimeMillis();
    		// lastDate is the paging cursor over the index: each pass asks for at most two index
    		// rows whose date is strictly greater, and readDates keeps a date from being queried
    		// twice in one call when both its plain and INPROGRESS_ rows turn up.
    		String lastDate = null;
    		Set<String> readDates = new HashSet<String>();
    		// Ends when limit records are gathered or no index row lies past lastDate; a pass
    		// whose dates yield no records still advances lastDate, so the loop always moves
    		// forward through the index.
    		while(returnList.size() < limit)
    		{
			    LinkedHashMap<String, String> indexData = new LinkedHashMap<String, String>();
				Statement getIndexStatement = getIndexSelectStatement(storage + "_" + folderName, lastDate, 2);
				ResultSet getIndexResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getIndexStatement);
				List<Row> getIndexResultList = getIndexResult.all();
				if(getIndexResultList.size() == 0)
				{
					break;
				}
				for (Row row : getIndexResultList)
				{
				    lastDate = ""+row.getString("date");
					// A row whose date is not INPROGRESS_ plus its value is a plain row from
					// insert. It is replaced by an INPROGRESS_<date> row (delete, then insert), so
					// the index shows reading of that date has begun, and indexData maps the real
					// date to the marker name. Any other row maps its value, the real date, to its
					// own date column.
					if(row.getString("value") != null && !row.getString("date").equals("INPROGRESS_" + row.getString("value")))
					{
					    String date = "INPROGRESS_" + lastDate;
					    getIndexStatement = getIndexDeleteStatement(storage + "_" + folderName, lastDate);
						QueryExecutor.execute(WFSCassandraManager.getSession(), getIndexStatement);
					    getIndexStatement = getIndexInsertStatement(storage + "_" + folderName, "INPROGRESS_" + lastDate, lastDate, startTime);
						QueryExecutor.execute(WFSCassandraManager.getSession(), getIndexStatement);
						indexData.put(lastDate, date);
					}
					else
					{
						indexData.put(row.getString("value"), lastDate);
					}
				}
				for(String date : indexData.keySet())
				{
					// A date marked earlier in this call comes back after the plain dates, as
					// INPROGRESS_<date> sorts after them; its rows were read already.
					if(!readDates.add(date))
					{
						continue;
					}
					// Example: with limit 100 and 60 records from the first date, the next date is
					// queried with LIMIT 40; once 100 are held the remaining dates stay marked and
					// are read on a later call, which starts again from the start of the index.
					int limitCount = limit - returnList.size();
					if(limitCount<=0)
					{
						break;
					}
					Statement getStatement = getSelectStatement(storage, folderName, date, start, end, entityID, filePath, limitCount);
					ResultSet getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
					List<Row> getResultList = getResult.all();
					// An empty filtered result does not prove the partition is empty, because
					// start, end, entityID and filePath narrow it; an unfiltered probe of up to
					// five rows checks that, and only when none remain is the INPROGRESS_ row
					// (indexData.get(date)) deleted, ending index tracking for that date.
					if(getResultList.size()==0 && indexData.get(date)!=null && indexData.get(date).equals("INPROGRESS_" + date))
					{
						getStatement = getSelectStatement(storage, folderName, date, null, null, null, null, 5);
						getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
						List<Row> getRows = getResult.all();
						if(getRows != null && getRows.size() == 0)
						{
							getIndexStatement = getIndexDeleteStatement(storage + "_" + folderName, indexData.get(date));
							QueryExecutor.execute(WFSCassandraManager.getSession(), getIndexStatement);
						}
						continue;
					}
					for (Row row : getResultList)
					{
						Hashtable<String, String> data = new Hashtable<String, String>();
						// Rows without a value are skipped; the other columns are prefixed with ""
						// so a null column becomes the text "null" instead of making Hashtable.put
						// throw.
						if(row.getString("value") != null){
							data.put("storage", ""+row.getString("storage"));
							data.put("foldername", ""+row.getString("foldername"));
							data.put("date",""+row.getString("date"));
							data.put("dtime",""+row.getUUID("dtime"));
							data.put("entityid",""+row.getString("entityid"));
							data.put("filepath",""+row.getString("filepath"));
							data.put("data",row.getString("value"));
							returnList.add(data);
						}
					}
				}
		    }
    		// Timing is recorded only on success, measured from before the first index read.
    		WFSStats.addWFSOverallStat(DC.getServertype(), storage, folderName, "WFS_CASSANDRA_ATTIC", "GET_LIST", System.currentTimeMillis() - startTime);
            return returnList;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][CASSANDRA] Error at get attic data From cassandra,storage:" + storage + "::entityID:" + entityID + "::filePath:" + filePath, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETATTICLIST_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_GETLIST_FAILED);
             throw e; 
        }
    }
    
    /**
     * Records a WFD under the current millisecond. The index row goes in first, so a date can be
     * listed before its record exists; writing the plain row again for a date getData has already
     * marked brings back a plain row beside the INPROGRESS_ one. dtime is UUIDs.endOf(now), the
     * greatest time UUID of that millisecond, and the row's write timestamp is that same
     * millisecond.
     */
    public static boolean insert(WFD wfd) throws Exception
    {
        try
        {
			long dTimeMS = System.currentTimeMillis();
			String date = WFSUtil.getDateFormat(dTimeMS);
			Statement indexInsertStatement = getIndexInsertStatement(wfd.getStorage() + "_" + wfd.getFolderName(), date, date, dTimeMS);
			QueryExecutor.execute(WFSCassandraManager.getSession(), indexInsertStatement);
			UUID dTime = UUIDs.endOf(dTimeMS);
        	Statement insertStatement = getInsertStatement(wfd.getStorage(), wfd.getFolderName(), date, dTime, wfd.getEntityID(), wfd.getSourcePath(), wfd.toString(), dTimeMS);
        	QueryExecutor.execute(WFSCassandraManager.getSession(), insertStatement);
			WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS_CASSANDRA_ATTIC", "INSERT", System.currentTimeMillis() - dTimeMS);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][CASSANDRA] Error at insertion of cassandra wfsattic ,storage:" + wfd.getStorage() + "::entityID:" + wfd.getEntityID() + "::filePath:" + wfd.getSourcePath(), e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_ATTIC_INSERT_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_ATTIC_INSERT_FAILED);
            throw e; 
        }
    }
    
    /**
     * Returns the first row of the partition that follows (storage, folderName, date) in token
     * order, or the first row of the table when any of the three is null; the statement has LIMIT
     * 1, so the list holds at most one row. An empty result or any failure is logged at INFO and
     * yields null rather than an exception.
     */
    public static List<Row> getCleanupDistinctAtticList(String storage, String folderName, String date, int limit) throws Exception
    {
        try 
        {
        	Statement selectDistictKeyStatement = getAtticCleanupStatement(storage, folderName, date);
        	ResultSet getDistinctKeyResult = QueryExecutor.execute(WFSCassandraManager.getSession(), selectDistictKeyStatement);
            List<Row> getResultList = getDistinctKeyResult.all();
            if ((getResultList == null) || (getResultList.size() == 0))
            {
                throw new Exception("getAtticMap is empty, storage= " + storage  + " foldername= " + folderName + " date= " + date);
            }
            
            return getResultList;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "WFS-->[WFSEXCEPTION][CASSANDRA] Error at getatticList for cleanup:" + storage + "::folderName:" + folderName + "::date:" + date, e);
            return null;
        }
        
    }

	/**
	 * Builds the index upsert for (key, date); insert passes the date as both date and value,
	 * while getData passes INPROGRESS_<date> as date and the real date as value.
	 */
	public static Statement getIndexInsertStatement(String key, String date, String value, long clock) throws Exception
	{
        Statement statement = QueryBuilder.insertInto(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfIndex))
        	.value("key", key)
        	.value("date", date)
        	.value("value", value);
		return statement;
	}

	/**
	 * Rows start strictly after date, so passing the last date seen pages forward; a null date
	 * starts at the beginning of the key and a non-positive limit reads every row.
	 */
	private static Statement getIndexSelectStatement(String key, String date, int limit) throws Exception
	{
		Select.Selection selection = QueryBuilder.select();
		Select.Builder builder = selection.all();
		Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfIndex));
		Select.Where where = select.where(QueryBuilder.eq("key", key));
		if(date != null)
		{
			where = where.and(QueryBuilder.gt("date", date));
		}
		if(limit > 0)
		{
			return where.limit(limit);
		}
		return where;
	}

	/**
	 * With a null date this deletes every index row under key; getData always passes a date.
	 */
	private static Statement getIndexDeleteStatement(String key, String date)
	{
		Delete.Selection selection = QueryBuilder.delete();
		Delete.Builder builder = selection.all();
		Delete del = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfIndex));
		Delete.Where where = del.where(QueryBuilder.eq("key", key));
		if(date != null)
		{
			where = where.and(QueryBuilder.eq("date", date));
		}
		return where;
	}

    /**
     * The write timestamp is clock (ms) in microseconds, the unit of the driver's own timestamps
     * that deletes carry.
     */
    public static Statement getInsertStatement(String storage, String folderName, String date, UUID dtime, String entityID, String filePath, String value, long clock) throws Exception
    {
        Statement statement = QueryBuilder.insertInto(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname))
        	.using(QueryBuilder.timestamp(clock * 1000))
        	.value("storage", storage)
        	.value("foldername", folderName)
        	.value("date", date)
        	.value("dtime", dtime)
        	.value("entityid", entityID)
        	.value("filepath", filePath)
        	.value("value", value);
		return statement;
    }

    /**
     * The token comparison is strict, so the given partition itself is excluded and repeated calls
     * with the last key returned step through partitions one at a time in token order.
     */
    private static Statement getAtticCleanupStatement(String storage, String folderName, String date)
    {
        StringBuilder stmt = new StringBuilder();
        Object[] values = new Object[0];
        stmt.append("SELECT * FROM \"WFS\".\"wfsatticmapping\"");
        if(storage != null && folderName != null && date != null)
        {
	        // key parts are bound as values instead of being concatenated into the query
	        stmt.append(" WHERE token(storage,foldername,date) >token(?,?,?)");
	        values = new Object[]{storage, folderName, date};
        }
	    stmt.append(" LIMIT ").append(1).append(";"); 
		return new SimpleStatement(stmt.toString(), values);
	}

	/**
	 * Lists distinct partition keys; with all three key parts given the comparison is >=, so the
	 * given partition is included, unlike the strict > in getAtticCleanupStatement. With any part
	 * null it lists the first limit keys of the table.
	 */
	private static Statement getSelectDistinctKeyStatement(String storage, String folderName, String date, int limit)
	{
		if(storage != null && folderName != null && date != null)
		{
	        StringBuilder stmt = new StringBuilder();
	        stmt.append("SELECT DISTINCT storage,foldername,date FROM \"WFS\".\"wfsatticmapping\"");
	        stmt.append(" WHERE token(storage,foldername,date) >=token(?,?,?)");
		    stmt.append(" LIMIT ").append(limit).append(";"); 
			return new SimpleStatement(stmt.toString(), storage, folderName, date);
		}
		Select.Selection selection = QueryBuilder.select();
		Select.Builder builder = selection.distinct()
			.column("storage")
			.column("foldername")
			.column("date");
		Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
		select.limit(limit);
		return select;
	}

	/**
	 * Reads one date partition. start is exclusive, end is inclusive, and a limit of zero or less
	 * means no LIMIT.
	 */
	private static Statement getSelectStatement(String storage, String folderName, String date, UUID start, UUID end, String entityID, String filePath, int limit) throws Exception
	{
		Select.Selection selection = QueryBuilder.select();
		Select.Builder builder = selection.all();
		Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
		Select.Where where = select.where(QueryBuilder.eq("storage", storage));
		where = where.and(QueryBuilder.eq("foldername", folderName));
		where = where.and(QueryBuilder.eq("date", date));
		if(start != null)
	   	{
			where = where.and(QueryBuilder.gt("dtime", start));
		}
		if(end != null){
		   	where = where.and(QueryBuilder.lte("dtime", end));
		}
		if(entityID != null){
		   	where = where.and(QueryBuilder.eq("entityid", entityID));
		}
		if(filePath != null){
		   	where = where.and(QueryBuilder.eq("filepath", filePath));
		}
		if(limit > 0)
		{
			return where.limit(limit);
		}
		return where;
	}

	/**
	 * Restrictions are added only as a leading chain dtime, then entityid, then filepath, so the
	 * delete removes a whole date partition, one dtime, one entity at that dtime, or one row; an
	 * entityID given without dtime is ignored and the whole partition goes.
	 */
	private static Statement getDeleteStatement(String storage, String folderName, String date, UUID dtime, String entityID, String filePath)
	{
		Delete.Selection selection = QueryBuilder.delete();
		Delete.Builder builder = selection.all();
		Delete del = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
		Delete.Where where = del.where(QueryBuilder.eq("storage", storage));
		where = where.and(QueryBuilder.eq("foldername", folderName));
		where = where.and(QueryBuilder.eq("date", date));
		if(dtime != null)
		{
			where = where.and(QueryBuilder.eq("dtime", dtime));
			if(entityID != null){
				where = where.and(QueryBuilder.eq("entityid", entityID));
				if(filePath != null)
				{
					where = where.and(QueryBuilder.eq("filepath", filePath));
				}
			}
		}
		return where;
	}

	/**
	 * Pages through one date partition with next as the cursor, holding dtime, entityid and
	 * filepath strings from the previous page; next must not be null, and an empty next starts
	 * from the beginning. Example: type ALL, limit 50; the first query returns 20, the ENTITYID
	 * query asks for 30, and if it returns 10 the FILEPATH query asks for 20.
	 */
	public static List<Hashtable> getAllData(String storage, String foldername, String date, Hashtable next, String type, int limit) throws Exception
    {
        ArrayList<Hashtable> returnList = new ArrayList<Hashtable>();

        try
        {
            long startTime = System.currentTimeMillis();
            Statement getStatement = getSelectAllStatement(storage, foldername, date, next.get("dtime") != null ? UUID.fromString((String)next.get("dtime")) : null, (String)next.get("entityid"), (String)next.get("filepath"), limit, type);
        	ResultSet getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
            List<Row> getResultList = getResult.all();
            
			// Stages run in order only while the page is short: same dtime with entity equal and
			// filepath up to the cursor (or entityid up to it), then same dtime with entityid
			// below the cursor, then dtime after the cursor.
			if(type != null && type.equals("ALL") && next.get("dtime") != null && getResultList.size() < limit)
			{
				type = "ENTITYID";
				getStatement = getSelectAllStatement(storage, foldername, date, next.get("dtime") != null ? UUID.fromString((String)next.get("dtime")) : null, (String)next.get("entityid"), (String)next.get("filepath"), limit - getResultList.size(), type);
				getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
				getResultList.addAll(getResult.all());
				if(getResultList.size() < limit)
	            {
					type = "FILEPATH";
					getStatement = getSelectAllStatement(storage, foldername, date, next.get("dtime") != null ? UUID.fromString((String)next.get("dtime")) : null, (String)next.get("entityid"), (String)next.get("filepath"), limit - getResultList.size(), type);
					getResult = QueryExecutor.execute(WFSCassandraManager.getSession(), getStatement);
					getResultList.addAll(getResult.all());
	            }
			}
            if((getResultList.size() == 0))
            {
                return returnList;
            }
            for (Row row : getResultList)
            {
                Hashtable atticData = new Hashtable();
				atticData.put("storage", row.getString("storage"));
				atticData.put("foldername", row.getString("foldername"));
				atticData.put("date",row.getString("date"));
				atticData.put("dtime",""+row.getUUID("dtime"));
				atticData.put("entityid",row.getString("entityid"));
				atticData.put("filepath",row.getString("filepath"));
				// Hashtable rejects null values, so value is left out when the column is null.
				if(row.getString("value") != null){
					atticData.put("value",row.getString("value"));
				}
                returnList.add(atticData);
            }
            return returnList;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][CASSANDRA] Error at getALLdataFrom cassandra,storage:" + storage + "::foldernmae:" + foldername + "::date:" + date, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETLIST_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_GETATTICLIST_FAILED);
            throw e;
        }
    }

	/**
	 * Without a dtime cursor only the partition and LIMIT apply, whatever the type. In the default
	 * stage the cursor bounds are inclusive, so the cursor row itself comes back again if it still
	 * exists.
	 */
	private static Statement getSelectAllStatement(String storage, String foldername, String date, UUID dtime, String entityID, String filePath, int limit, String type) throws Exception
	{
		Select.Selection selection = QueryBuilder.select();
		Select.Builder builder = selection.all();
		Select select = builder.from(QueryBuilder.quote(keyspacename), QueryBuilder.quote(cfname));
		Select.Where where = select.where(QueryBuilder.eq("storage", storage));
		where = where.and(QueryBuilder.eq("foldername", foldername));
		where = where.and(QueryBuilder.eq("date", date));
		if(dtime != null)
	   	{
			if(type != null && type.equals("FILEPATH"))
			{
				where = where.and(QueryBuilder.gt("dtime", dtime));
			}
			else if(type != null && type.equals("ENTITYID"))
			{
			   	where = where.and(QueryBuilder.eq("dtime", dtime));
				if(entityID != null){
				   	where = where.and(QueryBuilder.lt("entityid", entityID));
				}
			}
			else
			{
				where = where.and(QueryBuilder.eq("dtime", dtime));
				if(entityID != null)
				{
					if(filePath != null)
					{
					   	where = where.and(QueryBuilder.eq("entityid", entityID));
					   	where = where.and(QueryBuilder.lte("filepath", filePath));
					}
					else
					{
					   	where = where.and(QueryBuilder.lte("entityid", entityID));
					}
				}
			}
		}
		// A non-positive limit becomes 1, so each query asks for at least one row.
		if(limit <= 0)
		{
			limit = 1;
		}
		return where.limit(limit);
	}

}
