// Stand-in for the EAR encryption agent (the key service cannot be had): Base64 AES/CBC text under a service's common key, made from the agent's auth token.
package com.zoho.ear.encryptagent;

import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class EncryptAgent {

    private static final EncryptAgent INSTANCE = new EncryptAgent();

    public static EncryptAgent getInstance() {
        return INSTANCE;
    }

    /**
     * The text is Base64 of the IV and the cipher text.
     */
    public String decryptWithCommonKey(String keyToken, String ownerService, String cipherText, boolean base64) throws Exception {
        byte[] data = Base64.getDecoder().decode(cipherText);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, FileEncryptAgent.key(keyToken, ownerService), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
    }
}
