/*
 * Reads stratus.properties from the conf folder under server.home and keeps the chosen
 * authentication type, plus the OAuth client id, secret and refresh token, in static fields
 * exposed by the getters. When the file is missing, unreadable or empty, the defaults stay in
 * place: ISC_SIGNATURE and null credentials.
 */
package com.adventnet.wms.servercommon.stratus;

import com.adventnet.wms.servercommon.components.fs.File;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class StratusConf {

    private static final Logger LOGGER = Logger.getLogger(StratusConf.class.getName());
    /**
     * Resolved once at class load from the server.home system property; if that property is unset,
     * string concatenation makes the path begin with the text null.
     */
    private static final String CONF_FILE = System.getProperty("server.home") + File.separator + "conf" + File.separator + "stratus.properties";
    private static Properties confProperties;

    private static StratusConstants.AuthenticationType authType = StratusConstants.AuthenticationType.ISC_SIGNATURE;
    private static String clientID = null;
    private static String clientSecret = null;
    private static String refreshToken = null;

    private static final String AUTHTYPE = "authenticationtype";
    private static final String CLIENTID = "clientid";
    private static final String CLIENTSECRET = "clientsecret";
    private static final String REFRESHTOKEN = "refreshtoken"; 
    
    public static void initialize() {
        long startTime = System.currentTimeMillis();
        confProperties = loadProperties(CONF_FILE);
        if (confProperties != null && confProperties.size() > 0) {
        	String authTypeStr = confProperties.getProperty(AUTHTYPE);
        	if (authTypeStr != null) {
        		// valueOf needs the exact constant name, such as OAUTH, and throws
        		// IllegalArgumentException for any other text; initialize does not catch it.
        		authType = StratusConstants.AuthenticationType.valueOf(authTypeStr);
        	}
			// Credentials are read, and the CONF_INIT success stat recorded, only in OAuth mode; a
			// key absent from the file leaves its field null.
			if (authType == StratusConstants.AuthenticationType.OAUTH) {
				clientID = confProperties.getProperty(CLIENTID);
				clientSecret = confProperties.getProperty(CLIENTSECRET);
				refreshToken = confProperties.getProperty(REFRESHTOKEN);
				StratusStat.oprStat(StratusConstants.StratusStats.CONF_INIT, StratusConstants.Status.SUCCESS, startTime);
			}
        }
    }

    public static String getClientId() {
		return clientID;
	}
    
    public static String getClientSecret() {
		return clientSecret;
	}
    
    public static String getRefreshToken() {
		return refreshToken;
	}
    
    public static StratusConstants.AuthenticationType getAuthenticationType() {
		return authType;
	}

    /**
     * Returns null after logging when the file cannot be opened or parsed, and initialize treats
     * that the same as an empty file.
     */
    private static Properties loadProperties(String filePath) {
        Properties properties = null;
        try (FileInputStream fi = new FileInputStream(new File(filePath))) {
            properties = new Properties();
            properties.load(fi);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SM-->[STRATUS][EXCEPTION] Exception in load Properties, FilePath : " + filePath, e);
        }
        return properties;
    }
}
