/*
 * Wraps a Stratus storage client for one region and offers calls on bucket keys: upload and
 * download of files and streams, single and prefix deletes, existence checks and listing. One of
 * two constructors picks the auth scheme. The ISC one signs every request with a query parameter.
 * The OAuth one keeps a credential in oc, and every operation attaches oc to its request builder
 * when it is non-null. Each operation first checks that the storage handle exists, then logs its
 * outcome, and on failure records an error code through StratusStat before rethrowing. Get and put
 * streams are wrapped in FSInputStream, tagged with a label built by GET_OPR.
 */
package com.adventnet.wms.servercommon.stratus;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.fs.FSConstants;
import com.adventnet.wms.servercommon.components.fs.FSInputStream;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.util.FileUtil;
import com.zoho.stratus.sdk.Region;
import com.zoho.stratus.sdk.StratusStorage;
import com.zoho.stratus.sdk.StratusStorageBuilder;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.http.SdkRequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.rest.SdkAttribute;
import com.zoho.stratus.sdk.rest.model.DeleteObjectRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.ListObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ObjectListing;
import com.zoho.stratus.sdk.rest.model.ObjectSummary;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectResponse;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.rest.oauth2.Credential;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Closeable so callers can hold it in try-with-resources, and close releases the
 * underlying stratusStorage handle.
 */
class StratusClient implements Closeable {

    private static final Logger LOGGER = Logger.getLogger(StratusClient.class.getName());

    private Region region = null;
    private StratusStorage stratusStorage = null;
    /**
     * Null for ISC clients; for OAuth clients it carries the credential and is attached to every
     * request, so operations depend on the constructor having set it.
     */
    private RequestOverrideConfiguration oc = null;

    public StratusClient(Region region, String iscSign) {
        try {
            this.region = region;
            // The signer ignores the request attributes and only adds the iscsignature query
            // parameter, so the same signature value goes on every request this client sends.
            Signer customSigner = (request, attributes) -> request.putRawQueryParameter("iscsignature", iscSign);
            this.stratusStorage = StratusStorageBuilder.builder().forRegion(region).withRequestSigner(customSigner).build();
            LOGGER.log(Level.INFO, "SM-->[STRATUS]Stratus init for region:{0}, AuthType: ISC", new Object[]{region});
        } catch (Exception ex) {
            // Constructor failures are counted as INITIALIZE_FAILED and rethrown, so the caller
            // never receives a client without a storage handle.
            LOGGER.log(Level.SEVERE, "SM-->[EXCEPTION][STRATUS]Exception in init Stratus with ISC authtype, region:"+ region, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.INITIALIZE_FAILED);
            throw ex;
        }
    }

    public StratusClient(Region region, String clientid, String clientsecret, String refreshtoken) {
        try {
            this.region = region;
            // OAuth mode is chosen on the builder, but the credential itself is not set here; it
            // travels with each request through oc.
            this.stratusStorage = StratusStorageBuilder.builder().forRegion(region).useOAuth2().build();
            
            Credential userCredential = Credential.builder()
                    .clientId(clientid)
                    .clientSecret(clientsecret)
                    .refreshToken(refreshtoken)
                    .build();
            
            // Packs the credential into a per-request override configuration, which each operation
            // applies through overrideConfiguration when oc is non-null.
            oc = SdkRequestOverrideConfiguration.builder()
                        .putAttribute(SdkAttribute.CREDENTIAL, userCredential)
                        .build();
            LOGGER.log(Level.INFO, "SM-->[STRATUS] Stratus init for region:{0}, AuthType: Oauth", new Object[]{region});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[EXCEPTION][STRATUS]Exception in init Stratus with Oauth authtype, region:"+ region, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.INITIALIZE_FAILED);
            throw ex;
        }
    }

    @Override
    public void close() {
        try {
            // Closes only when a storage handle was built; a close failure is counted as
            // CLOSE_FAILED and rethrown, not swallowed.
            if (this.stratusStorage != null) {
                this.stratusStorage.close();
                LOGGER.log(Level.INFO, "SM-->[STRATUS] Stratus closed for region:{0}", new Object[]{region});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[EXCEPTION][STRATUS]Exception in close for region:"+ region, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.CLOSE_FAILED);
            throw ex;
        }
    }
    
    public void getObject(String bucketname,String filePath, File destFile) throws IOException{
    	try {
    		// The parent directory must exist before FileOutputStream opens destFile, because
    		// opening a file in a missing directory throws FileNotFoundException.
    		FileUtil.createDir(destFile.getParent());
    		long startTime = System.currentTimeMillis();
    		// Both streams are closed by try-with-resources, even when the copy fails midway; the
    		// loop copies single bytes until read returns -1 at end of stream.
    		try (InputStream inputStream = getObjectStream(bucketname, filePath); FileOutputStream outputStream = new FileOutputStream(destFile)) {
                int byteRead = -1;
                while ((byteRead = inputStream.read()) != -1)
                {
                    outputStream.write(byteRead);
                }
            }
    		// The measured time covers the remote request and the full local copy, not just the
    		// request.
    		long exe_time = System.currentTimeMillis() - startTime;
    		LOGGER.log(Level.INFO,"SM-->[STRATUS][GET] get stratus Object for Region:{0} , bucketName: {1} , objectName : {2} , TimeTaken: {3}",new Object[]{region, bucketname,filePath,exe_time});
		} catch (Exception ex) {
			// Logged and rethrown without a separate error count here; failures inside
			// getObjectStream have already recorded GET_FAILED before reaching this point.
			LOGGER.log(Level.SEVERE,"SM-->[EXCEPTION][STRATUS][GET] get stratus object for Region:"+ region + " , bucketName: " + bucketname + ", objectName : "+ filePath, ex);
			throw ex;
		}
    }
    
    /**
     * Builds the operation label for FSInputStream from bucket and stream type; for a bucket named
     * files and GETSTREAM it yields files_GETSTREAM.
     */
    private static final BiFunction<String,String,String> GET_OPR = (storage , streamType) ->{
        return new StringBuilder()
                   .append(storage)
                   .append("_")
                   .append(streamType)
                   .toString();
    };

    /**
     * Returns an open stream that the caller owns and must close; getObject does this through
     * try-with-resources.
     */
    public InputStream getObjectStream( String bucketname , String filePath ) throws IOException{
        try{
            // Precondition shared by every operation: without a storage handle it throws
            // IllegalStateException naming the bucket and key, which the catch below counts as
            // GET_FAILED.
            if (this.stratusStorage == null) {
                throw new IllegalStateException("[STRATUS NOT INITIALIZED][BUCKET][" + bucketname + "][FILEPATH][" + filePath + "]");
            }
            GetObjectRequest.Builder requestBuilder = GetObjectRequest.builder().bucketName(bucketname).key(filePath);
            if( oc != null ){
                requestBuilder.overrideConfiguration(oc);
            }
            GetObjectRequest request = requestBuilder.build();
            StratusObject stratusObject=stratusStorage.getObject(request);
            LOGGER.log(Level.INFO,"SM-->[STRATUS][GET] get stratus ObjectStream for Region:{0} , bucketName: {1} , objectName : {2} ",new Object[]{region, bucketname, filePath});
            // The content stream is wrapped with the server type, the STRATUS storage type and a
            // GETSTREAM label, so reads are attributed to this bucket.
            return new FSInputStream(DC.getServertype(), FSConstants.StorageType.STRATUS, GET_OPR.apply(bucketname, StratusConstants.StratusStats.GETSTREAM.name()), stratusObject.getContentStream());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"SM-->[EXCEPTION][STRATUS][GET] get stratus ObjectStream for Region:"+ region + " , bucketName: " + bucketname + ", objectName : "+ filePath, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.GET_FAILED);
            throw ex;
        }
    }
    
    /**
     * Opens the local file and delegates to putObjectStream; the file stream is closed whether the
     * upload returns or throws, and the error is logged again here before rethrowing.
     */
    public PutObjectResponse putObject(String bucketname,String filepath,long ttl,File file) throws Exception{
        try (InputStream in = new FileInputStream(file)){
            return putObjectStream(bucketname, filepath, ttl, in);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[EXCEPTION IN PUT STRATUS OBJECT][REGION][" + region + "][BUCKET][" + bucketname + "][FILEPATH][" + filepath + "]", e);
            throw e;
        } 
    }

    public PutObjectResponse putObjectStream( String bucketname, String filepath, long ttl, InputStream is ) throws Exception{
        PutObjectResponse response = null;
        // The caller's stream is wrapped with a PUTSTREAM label, and the wrapper is closed when
        // this method exits, on success or failure.
        try( InputStream fis = new FSInputStream(DC.getServertype(), FSConstants.StorageType.STRATUS, GET_OPR.apply(bucketname, StratusConstants.StratusStats.PUTSTREAM.name()), is) ){
            // Checked inside the try so that a missing handle still closes the wrapper and is
            // counted as PUT_FAILED.
            if( this.stratusStorage == null ){
                throw new IllegalStateException("[STRATUS NOT INITIALIZED][BUCKET][" + bucketname + "][FILEPATH][" + filepath + "]");
            }
            final long starttime = System.currentTimeMillis();
            // replaceExisting lets the upload overwrite an object already stored at this key, and
            // ttl is passed unchanged to expiresAfter.
            PutObjectRequest.Builder requestBuilder = PutObjectRequest.builder().bucketName(bucketname).key(filepath).contentByteStream(fis,false).expiresAfter(ttl).replaceExisting();
            if(oc != null){
                requestBuilder.overrideConfiguration(oc);
            }
            PutObjectRequest request = requestBuilder.build();
            response = this.stratusStorage.putObject(request);
            final long execTime = (System.currentTimeMillis() - starttime);
            LOGGER.log(Level.INFO,"SM-->[STRATUS][PUT] put stratus ObjectStream for Region:{0} , bucketName: {1} , objectName : {2}, exe_time : {3} ",
                    new Object[]{region,bucketname,filepath,execTime});
            return response;
        } catch (Exception ex) { 
            LOGGER.log(Level.SEVERE,"SM-->[EXCEPTION][STRATUS][PUT] put stratus ObjectStream for Region:"+ region + " , bucketName: " + bucketname + ", objectName : "+ filepath, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.PUT_FAILED);
            throw ex;
        } 
    }

    /**
     * Returns true whenever the delete call completes and throws on any failure, so it never
     * returns false.
     */
    public boolean deleteObject( String bucketname, String filepath ) throws Exception{
        try {
            if (this.stratusStorage == null) {
                throw new IllegalStateException("[STRATUS NOT INITIALIZED][BUCKET][" + bucketname + "][FILEPATH][" + filepath + "]");
            }
            final long starttime = System.currentTimeMillis();
            DeleteObjectRequest.Builder requestBuilder = DeleteObjectRequest.builder().bucketName(bucketname).key(filepath);
            if (oc != null) {
                requestBuilder.overrideConfiguration(oc);
            }
            DeleteObjectRequest request = requestBuilder.build();
            this.stratusStorage.deleteObject(request);
            final long execTime = (System.currentTimeMillis() - starttime);
            LOGGER.log(Level.INFO, "SM-->[STRATUS][DELETE] Delete stratus Object for Region:{0} , bucketName: {1} , objectName : {2}, exe_time : {3} ", new Object[]{region, bucketname, filepath, execTime});    
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"SM-->[EXCEPTION][STRATUS][DELETE] Delete stratus Object for Region:"+ region + " , bucketName: " + bucketname + ", objectName : "+ filepath, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.DELETE_FAILED);
            throw ex;
        } 
    }
    
    /**
     * Removes every object whose key starts with prefix in one request; like deleteObject it
     * returns true or throws, and failures count as DELETE_FAILED.
     */
    public boolean deleteObjects( String bucketname, String prefix ) throws Exception{
        try {
            if (this.stratusStorage == null) {
                throw new IllegalStateException("[STRATUS NOT INITIALIZED][BUCKET][" + bucketname + "][PREFIX][" + prefix + "]");
            }
            final long starttime = System.currentTimeMillis();
            DeleteObjectsRequest.Builder requestBuilder = DeleteObjectsRequest.builder().bucketName(bucketname).prefix(prefix);
            if (oc != null) {
                requestBuilder.overrideConfiguration(oc);
            }
            DeleteObjectsRequest request = requestBuilder.build();
            this.stratusStorage.deleteObjects(request);
            final long execTime = (System.currentTimeMillis() - starttime);
            LOGGER.log(Level.INFO, "SM-->[STRATUS][DELETE] Delete multiple stratus Objects for Region:{0} , bucketName: {1} , prefix : {2}, exe_time : {3} ", new Object[]{region, bucketname, prefix, execTime});    
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"SM-->[EXCEPTION][STRATUS][DELETE] Delete stratus Objects with prefix for Region:"+ region + " , bucketName: " + bucketname + ", prefix : "+ prefix, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.DELETE_FAILED);
            throw ex;
        } 
    }

    /**
     * Sends a head request instead of fetching content; an empty Optional gives false, while
     * errors are counted and rethrown rather than reported as false.
     */
    public boolean isFileExist(String bucketname, String filepath) throws Exception {
        try {
            if (this.stratusStorage == null) {
                throw new IllegalStateException("[STRATUS NOT INITIALIZED][BUCKET][" + bucketname + "][FILEPATH][" + filepath + "]");
            }
            HeadObjectRequest.Builder requestBuilder = HeadObjectRequest.builder().bucketName(bucketname).key(filepath);
            if( oc != null ){
                requestBuilder.overrideConfiguration(oc);
            }
            HeadObjectRequest headObjectRequest = requestBuilder.build();
            Optional <StratusObject> object = stratusStorage.headObject(headObjectRequest);
            return object.isPresent();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[EXCEPTION][STRATUS][ISFILEEXIST] Exception in isFileExist check in stratus, for Region:" + region + " , bucketName: " + bucketname + ", filepath : " + filepath, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.FILE_EXIST_FAILED);
            throw ex;
        }
    }

    /**
     * Makes a single listObjects call filtered by the folder path as a key prefix and returns that
     * listing's contents as given.
     */
    public List<ObjectSummary> getFilesList(String bucketname, String folderpath) throws Exception {
        try {
            if (this.stratusStorage == null) {
                throw new IllegalStateException("[STRATUS NOT INITIALIZED][BUCKET][" + bucketname + "][FILEPATH][" + folderpath + "]");
            }
            ListObjectsRequest.Builder requestBuilder = ListObjectsRequest.builder().bucketName(bucketname).prefix(folderpath);
            if( oc != null ){
                requestBuilder.overrideConfiguration(oc);
            }
            ListObjectsRequest request = requestBuilder.build();
            ObjectListing objl=stratusStorage.listObjects(request);
            return objl.getContents();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SM-->[EXCEPTION][STRATUS][GETFILESLIST] Exception in getFilesList in stratus, for Region:" + region + " , bucketName: " + bucketname + ", folderpath : " + folderpath, ex);
            StratusStat.recordError(ComponentConstants.STRATUS.LISTOBJECTS_FAILED);
            throw ex;
        }
    }
}
