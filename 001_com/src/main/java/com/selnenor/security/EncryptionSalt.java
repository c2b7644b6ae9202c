/*
 * Turns a string into Base64 Triple DES ciphertext and back, using the bytes of a caller-supplied
 * salt string as the key, and also produces random Base64 salts. A 16-byte salt from
 * generateRandomSalt encodes to 24 characters, which is the key length DESedeKeySpec needs. The
 * same salt must be given to encrypt and to decrypt. Every method catches its own exceptions, logs
 * the stack trace and returns null instead of throwing.
 */
package com.selnenor.security;

import com.selnenor.configuration.Log;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EncryptionSalt {
    static Logger logger = LogManager.getLogger(EncryptionSalt.class.getName());
    private static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
    private static final String UNICODE_FORMAT = "UTF8";
    private static final String DEFAULT_ALGORITHM = "SHA1PRNG";
    private static final String DEFAULT_PROVIDER = "SUN";

    public static String encrypt(String unencryptedString, String salt){
        String encryptedString = null;
        try{
            // DESedeKeySpec needs at least 24 key bytes and uses only the first 24, so a shorter
            // salt throws here and the method returns null. The salt's bytes come from the
            // platform default charset.
            KeySpec keySpec = new DESedeKeySpec(salt.getBytes());
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
            SecretKey key = secretKeyFactory.generateSecret(keySpec);
            // No mode or IV is given, so the provider's default DESede transformation is used, and
            // decrypt relies on that same default to reverse it.
            Cipher cipher = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plainText = unencryptedString.getBytes(UNICODE_FORMAT);
            byte[] encryptedText = cipher.doFinal(plainText);
            // Base64 turns the raw cipher bytes into text that can be stored or passed as a
            // string.
            encryptedString = new String(Base64.encodeBase64(encryptedText));
        }catch(Exception e){
            logger.error(Log.getAllStackTraces(e));
        }
        return encryptedString;
    }

    public static String decrypt(String encryptedString, String salt){
        String decryptedText= null;
        try{
            KeySpec keySpec = new DESedeKeySpec(salt.getBytes());
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
            SecretKey key = secretKeyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // This reverses the Base64 step of encrypt before the cipher runs.
            byte[] encryptedText = Base64.decodeBase64(encryptedString);
            byte[] plainText = cipher.doFinal(encryptedText);
            decryptedText = new String(plainText);
        }catch(Exception e){
            logger.error(Log.getAllStackTraces(e));
        }
        return decryptedText;
    }


    /**
     * Draws length random bytes from SHA1PRNG in the SUN provider and returns them as padded
     * standard Base64. For example, 10 bytes give 16 characters ending in ==. A null or negative
     * length fails inside the try, so the method logs the error and returns null.
     */
    public static String generateRandomSalt(Integer length) throws NoSuchAlgorithmException, NoSuchProviderException {
        String result = null;
        try{
            SecureRandom random = SecureRandom.getInstance(DEFAULT_ALGORITHM, DEFAULT_PROVIDER);
            byte[] saltBytes = new byte[length];
            random.nextBytes(saltBytes);
            result = java.util.Base64.getEncoder().encodeToString(saltBytes);
        }catch (Exception e){
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    public static String generateRandomSalt() throws NoSuchAlgorithmException, NoSuchProviderException {
        String result = null;
        try{
            SecureRandom random = SecureRandom.getInstance(DEFAULT_ALGORITHM, DEFAULT_PROVIDER);
            // 16 bytes form five full 3-byte groups plus one leftover byte, which encode to 24
            // Base64 characters ending in ==.
            byte[] saltBytes = new byte[16];
            random.nextBytes(saltBytes);
            result = java.util.Base64.getEncoder().encodeToString(saltBytes);
        }catch (Exception e){
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }
}
