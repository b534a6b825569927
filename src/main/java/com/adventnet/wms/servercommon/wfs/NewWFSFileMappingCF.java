/*
 * Reads and writes rows of the WFS keyspace's wfsfilemapping table, keyed by storage, entity ID,
 * folder name, file path and a time-based UUID ctime taken from a WFD. Each public operation
 * builds a statement with a private QueryBuilder helper and runs it through QueryExecutor on the
 * shared WFSCassandraManager session. Most operations record elapsed time in WFSStats under an
 * operation label. On failure they log the WFD's key fields, count an error in StatsDB and
 * WFSStats, and rethrow. All reads share one select builder, whose type argument chooses between
 * exact lookups and "less than" scans on folder or file path. cleanup instead steps through
 * partitions by token, one row at a time.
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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper class for operations performed in cassandra wfsfilemapping CF
 */
class NewWFSFileMappingCF{
        private static Logger logger = Logger.getLogger(NewWFSFileMappingCF.class.getName());

        private static final String CFNAME = "wfsfilemapping";
        private static final String KEYSPACE = "WFS";
        /**
         * Builds the failure log text from the operation label and the WFD's storage, entity ID,
         * folder, path and tuuid, so a failed call shows the full row key it was working on.
         */
        private static final BiFunction<String, WFD, String> GET_ERROR_MSG = (type, wfd) -> {
                StringBuilder builder = new StringBuilder();
                builder.append("WFS-->[WFSEXCEPTION][CASSANDRA] Error at ").append(type).append(" of cassandra wfsfilemapping ,storage:")
                        .append(wfd.getStorage()).append(":: entityID: ").append(wfd.getEntityID()).append(":: folderName:").append(wfd.getFolderName())
                        .append(":: filePath :").append(wfd.getSourcePath()).append(":: ctime :").append(wfd.getTuuid());
                return builder.toString();
        };

        /**
         * Writes one row whose key columns come from the WFD and whose VALUE column holds
         * wfd.toString(). It returns true on success and never returns false, because any failure
         * is rethrown after logging and counting.
         */
        public static boolean insert(WFD wfd) throws Exception{

				try
				{
                long startTime = System.currentTimeMillis();
                // UUID.fromString throws when tuuid is null or not a UUID string; that exception
                // is caught below and counted as an insert failure.
                Statement insertStatement = getInsertStatement(wfd, System.currentTimeMillis());
                QueryExecutor.execute(WFSCassandraManager.getSession() , insertStatement);
                // Latency covers statement building plus execution and is recorded under the WRITE
                // operation name.
                WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), "WFS_CASSANDRA" , WFSConstants.Opr.WRITE.name(), System.currentTimeMillis() - startTime);
                return true;
        	}
		        catch(Exception e)
		        {
		            logger.log(Level.SEVERE, GET_ERROR_MSG.apply("INSERT", wfd), e);
		            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),ComponentConstants.WFS_ENUM.WFS_CASSANDRA_INSERT_FAILED.getErrorCode(),1);
					WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_INSERT_FAILED);
		            throw e;
		        }
        }

        /**
         * Removes the single row that matches all five key columns, so tuuid must be a valid UUID
         * string. Cassandra does not fail a delete of an absent row, so true is returned whether
         * or not the row existed.
         */
        public static boolean delete(WFD wfd) throws Exception{
			try
			{
                long startTime=System.currentTimeMillis();
                Statement deleteStatement = getDeleteStatement(wfd);
		        QueryExecutor.execute(WFSCassandraManager.getSession(),deleteStatement);
		        WFSStats.addWFSOverallStat(DC.getServertype(),wfd.getStorage(),wfd.getFolderName(),"WFS_CASSANDRA",WFSConstants.Opr.DELETE.name(),System.currentTimeMillis() - startTime);
		        return true;
		    }
				catch (Exception e)
		    	{
		    	    logger.log(Level.SEVERE, GET_ERROR_MSG.apply("DELETE", wfd), e);
		    	    StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),ComponentConstants.WFS_ENUM.WFS_CASSANDRA_DELETE_FAILED.getErrorCode(),1);
					WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_DELETE_FAILED);
		    	    throw e;
		    	}
		   }

        /**
         * Returns the rows of the token query, at most one because of LIMIT 1. With a null storage
         * or entityID there is no WHERE clause, so the first row of the table comes back. Failures
         * are logged and rethrown, but unlike the other operations no error stat is recorded.
         */
        public static List<Row> cleanup(String storage, String entityID) throws Exception{
            try
		    {
        		Statement distinctKeyStmt = getCleanupStatement(storage, entityID);
        		ResultSet result = QueryExecutor.execute(WFSCassandraManager.getSession(),distinctKeyStmt);
        		List<Row> resultList=result.all();
	            if(resultList== null){
		            throw new Exception("getFileMap is empty, storage= "+storage+" entityID= "+entityID);
	            }
	            return resultList;
		    }catch(Exception e){
		        logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][CASSANDRA] Error at getDistinctKey from wfsfilemapping ,storage:"+storage+"::entityID:"+entityID, e);
		        throw e;
		    }
        }

	/**
	 * Returns up to limit rows chosen by getSelectAllStatement for the given type. The stat label
	 * is GET when the limit passed in is 1 and GET_LIST otherwise, using the unclamped value:
	 * limit 0 is recorded as GET_LIST even though only one row is fetched.
	 */
	public static List<Row> get(WFD wfd, int limit, String type) throws Exception{
                List<Row> returnList = null;
                try
		    {
                        long startTime = System.currentTimeMillis();
                        Statement getStatement = getSelectAllStatement(wfd, limit, type);
	    		    ResultSet getResult =QueryExecutor.execute(WFSCassandraManager.getSession() , getStatement);
	            	    returnList = getResult.all();
                        if(limit == 1) {
                            WFSStats.addWFSOverallStat(DC.getServertype() , wfd.getStorage() ,wfd.getFolderName(), "WFS_CASSANDRA" , "GET" , System.currentTimeMillis() - startTime);
                        }else {
                            WFSStats.addWFSOverallStat(DC.getServertype() , wfd.getStorage() ,wfd.getFolderName(), "WFS_CASSANDRA" , "GET_LIST" , System.currentTimeMillis() - startTime);
                        }

                        if(returnList == null || returnList.size() == 0){
                            return returnList;
                        }
                }catch(Exception e){
                        logger.log(Level.SEVERE, GET_ERROR_MSG.apply("GET", wfd), e);
                        StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETLIST_FAILED.getErrorCode(),1);
						WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_GETLIST_FAILED);
                        throw e;
                }
                return returnList;
        }

        /**
         * Lists rows in the WFD's folder whose file path is less than the WFD's path. Without both
         * a folder and a path the FILEPATH branch would not apply and the query would widen to a
         * whole folder or partition, so an empty list is returned instead, with no query and no
         * stat.
         */
        public static List<Row> getFilePaths(WFD wfd, int limit) throws Exception{
            List<Row> returnList = null;
            try
            {   if(wfd.getFolderName() == null || wfd.getSourcePath() == null)
                    return new ArrayList<>();
                long startTime = System.currentTimeMillis();
                Statement getStatement = getSelectAllStatement(wfd, limit, "FILEPATH");
                ResultSet getResult =QueryExecutor.execute(WFSCassandraManager.getSession() , getStatement);
                returnList = getResult.all();
                if(limit == 1) {
                    WFSStats.addWFSOverallStat(DC.getServertype() , wfd.getStorage() ,wfd.getFolderName(), "WFS_CASSANDRA" , "GET_FILEPATH" , System.currentTimeMillis() - startTime);
                }else {
                    WFSStats.addWFSOverallStat(DC.getServertype() , wfd.getStorage() ,wfd.getFolderName(), "WFS_CASSANDRA" , "GET_FILEPATH_LIST" , System.currentTimeMillis() - startTime);
                }

                if(returnList == null || returnList.size() == 0){
                    return returnList;
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, GET_ERROR_MSG.apply("GET_FILEPATH", wfd), e);
                StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETLIST_FAILED.getErrorCode(),1);
                WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_GETLIST_FAILED);
                throw e;
            }
            return returnList;
        }

        /**
         * Lists rows whose folder name is less than the WFD's folder; a null folder gives an empty
         * list with no query. Unlike get, the stat label depends on how many rows came back rather
         * than on limit, and an empty result records no stat at all.
         */
        public static List<Row> getFolders(WFD wfd, int limit) throws Exception{
            List<Row> returnList = null;
            try
            {
                if(wfd.getFolderName() == null) return new ArrayList<>();
                long startTime = System.currentTimeMillis();
                Statement getStatement = getSelectAllStatement(wfd, limit, "FOLDER");
                ResultSet getResult =QueryExecutor.execute(WFSCassandraManager.getSession() , getStatement);
                returnList = getResult.all();

                if(returnList == null || returnList.size() == 0){
                   return returnList;
                }else if(returnList.size() == 1) {
                    WFSStats.addWFSOverallStat(DC.getServertype() , wfd.getStorage() ,wfd.getFolderName(), "WFS_CASSANDRA" , "GET_FOLDER" , System.currentTimeMillis() - startTime);
                }else {
                    WFSStats.addWFSOverallStat(DC.getServertype() , wfd.getStorage() ,wfd.getFolderName(), "WFS_CASSANDRA" , "GET_FOLDER_LIST" , System.currentTimeMillis() - startTime);
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, GET_ERROR_MSG.apply("GET_FOLDER", wfd), e);
                StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(),ComponentConstants.WFS_ENUM.WFS_CASSANDRA_GETLIST_FAILED.getErrorCode(),1);
                WFSStats.addErrorStats(WFSConstants.ErrorType.WFS_CASSANDRA_GETLIST_FAILED);
                throw e;
            }
            return returnList;
        }

        //Private Methods

        private static Statement getInsertStatement(WFD wfd, long clock) throws Exception{
                // CTIME is stored as the UUID parsed from tuuid. VALUE holds the serialized field
                // table from WFD.getData, which includes addlProp except the sign.
                Statement statement = QueryBuilder.insertInto(QueryBuilder.quote(KEYSPACE) ,QueryBuilder.quote(CFNAME)).
			value(WFSConstants.WFSFileMappingCF.STORAGE.name(), wfd.getStorage()).
			value(WFSConstants.WFSFileMappingCF.ENTITYID.name(), wfd.getEntityID()).
			value(WFSConstants.WFSFileMappingCF.FOLDERNAME.name(), wfd.getFolderName()).
			value(WFSConstants.WFSFileMappingCF.FILEPATH.name(), wfd.getSourcePath()).
			value(WFSConstants.WFSFileMappingCF.CTIME.name(), UUID.fromString(wfd.getTuuid())).
			value(WFSConstants.WFSFileMappingCF.VALUE.name(), wfd.toString());
                return statement;
        }

        /**
         * Binds all five key columns with equality, so the statement targets exactly one row.
         */
        private static Statement getDeleteStatement(WFD wfd){
                Delete.Selection selection = QueryBuilder.delete();
                Delete.Builder builder = selection.all();
                Delete del = builder.from(QueryBuilder.quote(KEYSPACE) ,QueryBuilder.quote(CFNAME));
                Delete.Where where = del.where(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.STORAGE.name(),  wfd.getStorage())).
			and(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.ENTITYID.name(),  wfd.getEntityID())).
			and(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.FOLDERNAME.name(),  wfd.getFolderName())).
			and(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.FILEPATH.name(),  wfd.getSourcePath())).
			and(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.CTIME.name(),  UUID.fromString(wfd.getTuuid())));
                return where;
        }

        /**
         * The token comparison selects the first row of the partition that follows the given
         * (storage, entityID) in token order. Passing the key of the row just returned therefore
         * moves on to the next partition.
         */
        private static Statement getCleanupStatement(String storage, String entityID){
                StringBuilder stmt = new StringBuilder();
                List<Object> values = new ArrayList<>();
		        stmt.append("SELECT * FROM \"").append(KEYSPACE).append("\".\"").append(CFNAME).append("\"");

        		if(storage != null && entityID!=null){
        		// partition key values are bound, not concatenated into the query
        		stmt.append(" WHERE token(storage,entityid) >token(?,?)");
        		values.add(storage);
        		values.add(entityID);
        		}
        		// LIMIT 1 applies whether or not the WHERE clause was added.
        		stmt.append(" LIMIT 1;");
                return new SimpleStatement(stmt.toString(), values.toArray());
        }

	/**
	 * Always restricts storage and entityID by equality, then narrows column by column in key
	 * order while values are present. When type is FOLDER, folder is compared with "less than" and
	 * path and ctime are ignored; otherwise folder is matched exactly. Path follows the same
	 * pattern with FILEPATH. A non-null tuuid adds ctime <= that UUID only after exact folder and
	 * path matches. Example: type null with folder, path and tuuid all set gives storage=,
	 * entityid=, foldername=, filepath=, ctime<=.
	 */
	private static Statement getSelectAllStatement(WFD wfd, int limit, String type) throws Exception{
                Select.Selection selection = QueryBuilder.select();
                Select.Builder builder = selection.all();
                Select select = builder.from(QueryBuilder.quote(KEYSPACE) ,QueryBuilder.quote(CFNAME));
                Select.Where where = select.where(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.STORAGE.name(),  wfd.getStorage()));
		        where = where.and(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.ENTITYID.name(),  wfd.getEntityID()));
		        if(wfd.getFolderName() != null){
                    if(type != null && type.equals("FOLDER")){
                        where=where.and(QueryBuilder.lt(WFSConstants.WFSFileMappingCF.FOLDERNAME.name(),  wfd.getFolderName()));
                    }else {
                        where = where.and(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.FOLDERNAME.name(), wfd.getFolderName()));
                        if(wfd.getSourcePath() != null){
                            if(type != null && type.equals("FILEPATH")){
                                where=where.and(QueryBuilder.lt(WFSConstants.WFSFileMappingCF.FILEPATH.name(),  wfd.getSourcePath()));
                            }else {
                                where = where.and(QueryBuilder.eq(WFSConstants.WFSFileMappingCF.FILEPATH.name(), wfd.getSourcePath()));
                                if(wfd.getTuuid() != null){
                                    where = where.and(QueryBuilder.lte(WFSConstants.WFSFileMappingCF.CTIME.name(), UUID.fromString(wfd.getTuuid())));
                                }
                            }
                        }
                    }
                }
            // Clamps the row limit to 1..1000: zero or negative becomes 1, and 5000 becomes 1000.
            if(limit <= 0){
                limit = 1;
            }else if(limit > 1000){
                limit = 1000;
            }
        	return where.limit(limit);
        }
}
