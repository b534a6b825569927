/*
 * Holds one file record: storage and entity IDs, folder, source path, DFS path, block ID, size,
 * tuuid, scope, encryption and compression flags, ttl, type, version, last-modified time and a
 * table of additional properties. getData flattens these into a Hashtable of strings, and toString
 * serializes that table with HttpDataWraper. The String constructor reverses the process and
 * upgrades version 1 and version 3 records to version 2 as it reads them. Setters return this so
 * calls can be chained. The sign and the DFS service name live inside addlProp, and the sign is
 * left out of serialized data.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.UUID;

public class WFD {

    /**
     * Number of 100-nanosecond intervals between the UUID time epoch and the Unix epoch; it is
     * subtracted from a time-based UUID's timestamp to get Unix time.
     */
    private static final long NUM_100NS_INTERVALS_SINCE_UUID_EPOCH = 0x01b21dd213814000L;

    /**
     * Key names of the serialized table; they must match what stored records contain, or the
     * String constructor reads those fields as absent.
     */
    private static final String STORAGEID = "storageID";
    private static final String ENTITYID = "entityID";
    private static final String SOURCEPATH = "sourcePath";
    private static final String FOLDERNAME = "folderName";
    private static final String DFSFILEPATH = "dfsFilePath";
    private static final String BLOCKID = "blockID";
    private static final String SIZE = "size";
    private static final String TUUID = "tuuid";
    private static final String SCOPEID = "scopeID";
    private static final String ISENCRYPT = "isEncrypt";
    private static final String ISCOMPRESS = "isCompress";
    private static final String VERSION = "version";
    private static final String ADDLPROP = "addlProp";
    private static final String SERVICE_NAME = "serviceName";
    private static final String ISC_SIGN = "iscsign";

    private static final String TYPE = "type";
    private static final String LMTIME = "lastmodifiedtime";
    private static final String TTL = "ttl";

    private String storageID;
    private String entityID;
    private String sourcePath;
    private String folderName;
    private String dfsFilePath;
    private String tuuid;//ctime
    private String scopeID;//scope
    private String blockID;

    /**
     * 0 means unset; getLastModifiedTime then falls back to the time embedded in tuuid.
     */
    private long lastModifiedTime = 0;
    /**
     * 6*30*24*3600000 = 15,552,000,000 ms (180 days). The long literal keeps the product from
     * overflowing int.
     */
    private long ttl = 6 * 30 * 24 * 3600000l; //6 months
    private String type = "WFS";
    /**
     * New objects default to version 2, while the String constructor treats a missing version key
     * as 1.
     */
    private int version = 2;

    private long size = 0l;
    private boolean isEncrypt = false;
    private boolean isCompress = false;
    private Hashtable<String,String> addlProp = new Hashtable<>();

    /**
     * Only the two identifiers are set; every other field keeps its default, including version 2
     * and type WFS.
     */
    public WFD(String storageID, String entityID) {
        this.storageID = storageID;
        this.entityID = entityID;
    }

    @Deprecated
    public WFD(String storageID, String entityID, String sourcePath, String folderName, String dfsFilePath){
    	this.storageID = storageID;
        this.entityID = entityID;
        this.sourcePath = sourcePath;
        this.folderName = folderName;
        this.dfsFilePath = dfsFilePath;
    }

    @Deprecated
    public WFD(String storageID, String entityID, String sourcePath, String folderName, String dfsFilePath, String blockID, long size, String tuuid, String scopeID, boolean isEncrypt) {
        // Delegates with compression off and version 1, so objects built here are marked version
        // 1.
        this(storageID, entityID, sourcePath, folderName,  dfsFilePath, blockID, size, tuuid, scopeID, isEncrypt, false, 1);
    }

    @Deprecated
    public WFD(String storageID, String entityID, String sourcePath, String folderName, String dfsFilePath, String blockID, long size, String tuuid, String scopeID, boolean isEncrypt, boolean isCompressed, int version) {
        this.storageID = storageID;
        this.entityID = entityID;
        this.folderName = folderName;
        this.sourcePath = sourcePath;
        this.dfsFilePath = dfsFilePath;
        this.blockID = blockID;
        this.size = size;
        this.tuuid = tuuid;
        this.scopeID = scopeID;
        this.isEncrypt = isEncrypt;
        this.isCompress = isCompressed;
        this.version = version;
    }
    
    /**
     * When dataString is null or does not decode to a Hashtable, every field keeps its default and
     * the storage and entity IDs stay null. Missing keys leave the defaults for type, ttl, size,
     * flags and lastModifiedTime, but a missing version becomes 1, which triggers the upgrade
     * below. Malformed numbers make Long.parseLong or Integer.valueOf throw NumberFormatException.
     */
    public WFD(String dataString)
    {
        if(dataString != null && HttpDataWraper.getObject(dataString) != null &&  HttpDataWraper.getObject(dataString) instanceof Hashtable)
        {
            Hashtable<String,String> data = (Hashtable) HttpDataWraper.getObject(dataString);
            this.type = (data.get(TYPE) != null)? data.get(TYPE) : this.type;
            this.storageID = data.get(STORAGEID);
            this.entityID = data.get(ENTITYID);
            this.folderName = data.get(FOLDERNAME);
            this.sourcePath = data.get(SOURCEPATH);
            this.dfsFilePath = data.get(DFSFILEPATH);
            this.ttl = (data.get(TTL)!=null) ? Long.parseLong(data.get(TTL)) : this.ttl;
            this.blockID = data.get(BLOCKID);
            this.size = (data.get(SIZE) != null) ? Long.parseLong(data.get(SIZE)) : this.size;
            this.tuuid = data.get(TUUID);
            this.scopeID = data.get(SCOPEID);
            this.isEncrypt = (data.get(ISENCRYPT) != null) ? Boolean.parseBoolean(data.get(ISENCRYPT)) : this.isEncrypt; 
            this.isCompress = (data.get(ISCOMPRESS) != null ) ? Boolean.parseBoolean(data.get(ISCOMPRESS)) : this.isCompress;
            this.version = (data.get(VERSION) != null) ? Integer.valueOf(data.get(VERSION)): 1;
            // getData stores addlProp as its own serialized string inside the outer table, so it
            // is decoded a second time here.
            this.addlProp = (data.get(ADDLPROP) != null) ? (Hashtable)HttpDataWraper.getObject(data.get(ADDLPROP)): new Hashtable();            
            this.lastModifiedTime = (data.get(LMTIME) != null) ? Long.parseLong(data.get(LMTIME)) : this.lastModifiedTime;
            // Version 1 records gain a last-modified time of now and the default ttl when those
            // keys are absent, and are then stored as version 2.
            if(this.version == 1){
                if(data.get(TYPE) == null){
                    setType(type);
                }
                
                if(data.get(LMTIME) == null){
                    setLastModifiedTime(System.currentTimeMillis());
                }
                if(data.get(TTL) == null){
                    setTTL(ttl);
                }
                this.version = 2;
            }else if(this.version == 3){
                storageID = data.get("storageid");
                entityID = data.get("entityid");
                folderName = data.get("foldername");
                sourcePath = data.get("fileid");
                dfsFilePath = data.get("remotepath");
                blockID = data.get("storagelocation");
                this.version = 2;
            }
        }
    }

	/**
	 * Converts a time-based UUID's 100-nanosecond timestamp to Unix milliseconds by subtracting
	 * the epoch offset and dividing by 10,000. UUID.timestamp throws for UUIDs that are not
	 * time-based.
	 */
	private long getTimeFromUUID(String uuid){
		UUID tuuid = UUID.fromString(uuid);
		return (tuuid.timestamp() - NUM_100NS_INTERVALS_SINCE_UUID_EPOCH)/10000;
	}

    /**
     * NewWFSFileMappingCF stores this string in the VALUE column, and the String constructor
     * parses it back.
     */
    public String toString(){
        return HttpDataWraper.getString(getData());
    }

    /**
     * Storage and entity IDs, and type, are put unconditionally; a Hashtable rejects null values
     * with NullPointerException, so these must be non-null here. Optional strings are written only
     * when set. Numbers and flags are always written as strings. lastModifiedTime is written raw,
     * so an unset 0 stays 0 rather than taking the tuuid time.
     */
    public Hashtable<String,String> getData(){

        Hashtable<String,String> data = new Hashtable();

        data.put(STORAGEID, this.storageID);
        data.put(ENTITYID, this.entityID);
        if(this.sourcePath != null) {
            data.put(SOURCEPATH, this.sourcePath);
        }
        if(this.folderName != null){
            data.put(FOLDERNAME, this.folderName);
        }
        if(this.dfsFilePath != null){
            data.put(DFSFILEPATH, this.dfsFilePath);
        }
        data.put(SIZE, Long.toString(this.size));
        data.put(ISENCRYPT, Boolean.toString(this.isEncrypt));
        data.put(VERSION, String.valueOf(this.version));
        data.put(ISCOMPRESS, Boolean.toString(this.isCompress));
        if(this.blockID != null){
            data.put(BLOCKID, this.blockID);
        }
        if(this.tuuid != null) {
            data.put(TUUID, this.tuuid);
        }
        if(this.scopeID != null) {
            data.put(SCOPEID, this.scopeID);
        }
        data.put(TYPE, this.type);
        data.put(LMTIME, Long.toString(this.lastModifiedTime));
        data.put(TTL, Long.toString(this.ttl));

        // The sign is removed from a copy, so it never reaches serialized data while this object's
        // own addlProp keeps it.
        Hashtable addl = new Hashtable<String,String>(this.addlProp);
        addl.remove(ISC_SIGN);
        data.put(ADDLPROP, HttpDataWraper.getString(addl));

        return data;
    }

    public String getStorage(){
        return storageID;
    }

    public String getEntityID(){
        return entityID;
    }

    public String getSourcePath(){
        return this.sourcePath;
    }

    public String getFolderName(){
        return this.folderName;
    }

    /**
     * @return String
     */
    public String getStratusFilePath(){
        return this.getDfsFilePath();
    }

    /**
     * This method will return the DFSFilePath of the file
     *
     * @return DFSFilePath
     */
    public String getDfsFilePath(){
        return dfsFilePath;
    }

    public long getSize(){
        return this.size;
    }

    public WFD setSize(long size){
        this.size = size;
        return this;
    }

    public String getTuuid(){
        return this.tuuid;
    }

    public WFD setTuuid(String tuuid){
        this.tuuid = tuuid;
        return this;
    }

    public String getScopeID(){
        return this.scopeID;
    }

    public WFD setScopeID(String scopeID){
        this.scopeID = scopeID;
        return this;
    }

    public String getBucketName(){
        return getBlockID();
    }

    public String getBlockID(){
        return blockID;
    }

    public WFD setBucketName(String bucketName){
        return setBlockID(bucketName);
    }

    public WFD setBlockID(String blockID){
        this.blockID = blockID;
        return this;
    }

    public boolean isEncrypt(){
        return this.isEncrypt;
    }

    public WFD setEncrypt(boolean encrypt){
        this.isEncrypt = encrypt;
        return this;
    }

    public boolean isCompress(){
        return this.isCompress;
    }

    public WFD setCompress(boolean compress){
        this.isCompress = compress;
        return this;
    }

    public int getVersion(){
        return this.version;
    }

    public WFD setVersion(int version){
        this.version = version;
        return this;
    }

    public long getLastModifiedTime(){
        // A time never set (0) is the creation time of the time-based tuuid, where there is one.
        return lastModifiedTime > 0 || getTuuid() == null ? lastModifiedTime : getTimeFromUUID(getTuuid());
    }

    public WFD setLastModifiedTime(long lmTime){
        lastModifiedTime = lmTime;
        return this;
    }

    public String getType(){
        return this.type;
    }

    public WFD setType(String type){
        this.type = type;
        return this;
    }

    public long getTTL(){
        return this.ttl;
    }

    public WFD setSourcePath(String sourcePath){
        this.sourcePath = sourcePath;
        return this;
    }

    public WFD setFolderName(String folderName){
        this.folderName = folderName;
        return this;
    }
    /**
     * This method will set the given string value as the StratusFilePath of the file
     *
     * @param stratusFilePath
     * @return WFD
     */
    public WFD setStratusFilePath(String stratusFilePath){
        return setDFSFilePath(stratusFilePath);
    }

    /**
     * This method will set the given string value as the DFSFilePath of the file
     *
     * @param dfsFilePath
     * @return WFD
     */
    public WFD setDFSFilePath(String dfsFilePath){
        this.dfsFilePath = dfsFilePath;
        return this;
    }

    /**
     * This method will set the value for TTL
     *
     * @param ttl
     * @return WFD
     */
    public WFD setTTL(long ttl){
        //check for TTL
        if(ttl < 1000 * 3600){
            // Anything under one hour is raised to 3,600,000 ms; for example, setTTL(60000) stores
            // 3,600,000.
            ttl = 1000 * 3600;
        }
        this.ttl = ttl;
        return this;
    }

    /**
     * Returns the previous value for the key. Hashtable throws on a null key or value.
     */
    public String putAddlProp(String key, String value){
        return this.addlProp.put(key, value);
    }

    public String getAddlProp(String key){
        return this.addlProp.get(key);
    }

    public String removeAddlProp(String key){
        return this.addlProp.remove(key);
    }

    /**
     * Returns the live table, so changes made through it affect this WFD and what getData
     * serializes.
     */
    public Hashtable getAddlProp(){
        return this.addlProp;
    }

    /**
     * Merges the given entries into the existing table instead of replacing it.
     */
    public void putAddlProp(Hashtable addlProp){
        this.addlProp.putAll(addlProp);
    }

    private void clearAddlProp(){
        this.addlProp.clear();
    }

    /**
     * The service name is kept in addlProp under the serviceName key, so unlike the sign it is
     * included in serialized data.
     */
    public String getDFSServiceName(){
        return getAddlProp(SERVICE_NAME);
    }

    public void setDFSServiceName(String serviceName){
        putAddlProp(SERVICE_NAME, serviceName);
    }

    /**
     * The sign is kept in addlProp under the iscsign key, which getData strips, so it exists only
     * in memory.
     */
    public String getSign(){
        return getAddlProp(ISC_SIGN);
    }

    public void setSign(String iscSign){
        putAddlProp(ISC_SIGN, iscSign);
    }

    public void removeSign(){
        removeAddlProp(ISC_SIGN);
    }

}
