/*
 * Provides reversible string encryption with one static DES key, plus plain Base64 encode/decode
 * helpers. encrypt and decrypt call init lazily; init builds the key spec and key factory from
 * desKey and registers the "des_security" stats definition. Each encrypt or decrypt call then
 * counts one sample in that series. encrypt yields DES ciphertext as Base64 that is then
 * URL-encoded, and decrypt undoes these steps in reverse. decrypt can first try the encryption
 * agent's common-key decryption and falls back to local DES if that throws.
 */
package com.adventnet.wms.servercommon.util;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.tpcomponents.EARStatsUtil;
import com.zoho.ear.encryptagent.EncryptAgent;

import jakarta.xml.bind.DatatypeConverter;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class WmsSecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(WmsSecurityUtil.class.getName());

    private static SecretKeyFactory desKeyFactory = null;
    private static KeySpec desKeySpec = null;
    /**
     * This flag is checked without locking, so concurrent first calls may each run init, which
     * only reassigns the same spec and factory.
     */
    private static volatile boolean initialized = false;

    private static String desKey = "DES_KEY_PLACEHOLDER";
    /**
     * Token name and owner service that decryptUsingEar passes to the encryption agent for
     * common-key decryption.
     */
    private static String keyToken = "WMS-ACS_EAR_TOKEN";
    private static String keyTokenOwnerService = "wmsacs";

    //Encrypt
    public static String encrypt(String text) throws WMSException {
        if (!initialized) {
            init();
        }
        // Tags are passed servertype first, then cluster, matching the tag order declared for this
        // series in init.
        StatsDB.addData("des_security", DC.getServertype(), DC.getCluster(), "DES", "encryption", 1);
        try {
            SecretKey key = desKeyFactory.generateSecret(desKeySpec);
            Cipher desCipher = Cipher.getInstance("DES");
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cleartext = text.getBytes("UTF-8");
            byte[] ciphertext = desCipher.doFinal(cleartext);

            String cp = DatatypeConverter.printBase64Binary(ciphertext);
            // Base64 output may contain '+', '/' and '=', which URLEncoder turns into percent
            // escapes. For example, with the usual padded "DES" cipher, "abc" fills one 8-byte
            // block, giving 12 Base64 characters before escaping.
            return URLEncoder.encode(cp, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new WMSException("Unable to decrypt key :" + text);
    }
       
    //Decrypt
    public static String decrypt(String text) throws WMSException {
        return decrypt(text, false);
    }
    
    public static String decrypt(String text, boolean tryUsingEAR) throws WMSException {
        if (!initialized) {
            init();
        }
        StatsDB.addData("des_security", DC.getServertype(), DC.getCluster(), "DES", "decryption", 1);
        try {

            // When EAR succeeds, its result is returned directly, yet the DES decryption count
            // above has already been recorded.
            if(tryUsingEAR) {
                try {
                    return decryptUsingEar(text);
                } catch(Exception e) {
                    //ear decrytion failed, try with local decryption
                }
            }
            
            SecretKey key = desKeyFactory.generateSecret(desKeySpec);
            Cipher desCipher = Cipher.getInstance("DES");

            desCipher.init(Cipher.DECRYPT_MODE, key);
            
            // Reverses encrypt in order: URL-decode, Base64-decode, then DES-decrypt. A failure at
            // any step surfaces as a WMSException carrying the input and the cause text.
            String ciphertext = URLDecoder.decode(text , "UTF-8");
            byte[] cleartext = DatatypeConverter.parseBase64Binary(ciphertext);
            
            byte[] ctext = desCipher.doFinal(cleartext);
            return new String(ctext, "UTF-8");
            
        } catch( Exception e ){
            throw new WMSException("Unable to decrypt key : "+ text +" Exception : "+e);
        }
    }       
    public static String decryptUsingEar(String text) throws WMSException {
        long startTime = System.currentTimeMillis();
        try {
            String decryptedStr = EncryptAgent.getInstance().decryptWithCommonKey(keyToken, keyTokenOwnerService, text, true);
            // The elapsed time since startTime is recorded with the success or failure outcome
            // before returning or rethrowing.
            EARStatsUtil.addStats(EARStatsUtil.EARStatsConstants.DECRYPT_WITH_COMMON_KEY, startTime, true);
            return decryptedStr;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "VNR --> EAR, error decrypting using EAR, str = "+text, e);
            EARStatsUtil.addStats(EARStatsUtil.EARStatsConstants.DECRYPT_WITH_COMMON_KEY, startTime, false);
            throw new WMSException("unable to decrypt key using EAR, str="+text);
        }
    }

    public static boolean init() throws WMSException {
        try {
            desKeySpec = new DESKeySpec(desKey.getBytes("UTF-8"));
            desKeyFactory = SecretKeyFactory.getInstance("DES");
            initialized = true;
            Hashtable<String, String> defs = new Hashtable<String, String>();
            // Declares the des_security series with tags servertype, clustername, algorithm_type
            // and method and a count field. StatsDB is initialized only when loading this
            // definition returns true.
            defs.put("des_security", "[[\"qos\",\"qos_gridandsysteminfo\",\"\",\"des_security\",false],[\"servertype\",\"clustername\",\"algorithm_type\",\"method\"],[],[\"count\"]]");
            if(StatsConf.loadStatsKeyDef(defs)) {
                StatsDB.initialize();
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new WMSException("Unable to init WmsSecurityUtil");
        }
        return initialized;
    }

    public static String encode(String text) {
        try {
            // Encodes the UTF-8 bytes as standard Base64. On any exception, such as a null text,
            // the input is returned unchanged.
            return new String(Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while encrypting data. data : "+text, e);
            return text;
        }
    }

    public static String decode(String text) {
        try {
            // Invalid Base64 throws IllegalArgumentException, which is caught so the original text
            // comes back; the result alone cannot tell a failed decode from a successful one.
            // Decoded bytes become a String in the platform default charset.
            return new String(Base64.getDecoder().decode(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error while decrypting data. data : "+text, e);
            return text;
        }
    }
}
