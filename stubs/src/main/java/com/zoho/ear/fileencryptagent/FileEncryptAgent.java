// Stand-in for the EAR file encryption agent (the key service cannot be had): AES with a key made from the token and the entity.
package com.zoho.ear.fileencryptagent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryptAgent {

    private static final FileEncryptAgent INSTANCE = new FileEncryptAgent();
    private static volatile String authToken;

    public static FileEncryptAgent getInstance() {
        return INSTANCE;
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }

    /**
     * The AES key of the entity under the token; none without an auth token.
     */
    public static SecretKeySpec key(String token, String entity) throws GeneralSecurityException {
        if (authToken == null || token == null) {
            throw new GeneralSecurityException("EAR agent has no auth token");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((token + "\n" + entity).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }

    /**
     * The stream writes a random IV, then the AES/CBC cipher text.
     */
    public OutputStream getEncryptOutputStream(String entityID, OutputStream out, boolean compress, String token) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(token, entityID), new IvParameterSpec(iv));
        out.write(iv);
        return new CipherOutputStream(out, cipher);
    }

    public InputStream getDecryptInputStream(String entityID, InputStream in, boolean compress, String token) throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(token, entityID), new IvParameterSpec(in.readNBytes(16)));
        return new CipherInputStream(in, cipher);
    }
}
