/*
 * Round-trips a text holding a space and a plus sign through encrypt and both decrypt forms. It
 * checks that decrypting text that was never encrypted throws WMSException, and that Base64 encode
 * and decode invert each other.
 */
package com.adventnet.wms.servercommon.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.TestHome;

import org.junit.jupiter.api.Test;

/**
 * DES encryption both ways the helper offers, and plain Base64.
 */
class WmsSecurityUtilTest {

    @Test
    void textComesBackFromEncryptAndEncode() throws Exception {
        TestHome.start();
        String secret = WmsSecurityUtil.encrypt("a secret + more");
        assertNotEquals("a secret + more", secret);
        assertEquals("a secret + more", WmsSecurityUtil.decrypt(secret));
        assertEquals("a secret + more", WmsSecurityUtil.decrypt(secret, true));
        assertThrows(WMSException.class, () -> WmsSecurityUtil.decrypt("not%20encrypted"));
        assertEquals("a secret", WmsSecurityUtil.decode(WmsSecurityUtil.encode("a secret")));
        // "!!" is not valid Base64, and decode hands such input back unchanged rather than
        // failing.
        assertEquals("!!", WmsSecurityUtil.decode("!!"));
    }
}
