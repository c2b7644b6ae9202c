/*
 * Hashes and checks passwords with scrypt, and encrypts and decrypts UTF-8 strings with RSA keys
 * passed around as Base64 text. A generated key pair is turned into Base64 strings, X.509 for the
 * public half and PKCS#8 for the private half. The encrypt and decrypt methods parse those strings
 * back into key objects on every call. So a string from convertPublicKeyToString feeds encrypt,
 * and one from convertPrivateKeyToString feeds decrypt. The instance field publicKey is only
 * stored and returned; none of the static methods read it.
 */
package com.selnenor.security;

import com.selnenor.configuration.Log;
import com.lambdaworks.crypto.SCryptUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Encryption {

    static Logger logger = LogManager.getLogger(Encryption.class.getName());

    private String publicKey;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Cost parameters are N=16384, r=8, p=1. Any exception is logged and null is returned, so
     * callers must be ready for a null hash.
     */
    public static String scryptUtilPassword(final String originalPassword) {
        String generatedSecuredPasswordHash = null;
        try {
            generatedSecuredPasswordHash = SCryptUtil.scrypt(originalPassword, 16384, 8, 1);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return generatedSecuredPasswordHash;
    }

    /**
     * Returns true only when SCryptUtil.check reports a match. A mismatch, or an exception such as
     * a malformed hash string, yields false, and only the exception case is logged.
     */
    public static Boolean scryptUtilPasswordValidator(String originalPassword, String generatedSecuredPasswordHash) {
        try {
            boolean matched = SCryptUtil.check(originalPassword, generatedSecuredPasswordHash);
            if(matched){
                return true;
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return false;
    }

    /**
     * Each call produces a new, independent 2048-bit pair.
     */
    protected static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair result = generator.generateKeyPair();
        return result;
    }

    /**
     * The bare "RSA" transformation takes the provider's default mode and padding, so decrypt must
     * run with the same defaults. With PKCS#1 v1.5 padding, a 2048-bit key (256 bytes) allows at
     * most 256 - 11 = 245 bytes of UTF-8 input.
     */
    public static byte[] encrypt(String message, String publicKeyString) throws Exception {
        PublicKey publicKey = convertStringToPublicKey(publicKeyString);
        Cipher encryptCipher = Cipher.getInstance("RSA");
        encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
        byte[] encryptedMessageBytes = encryptCipher.doFinal(messageBytes);
        return encryptedMessageBytes;
    }

    /**
     * The ciphertext must come from encrypt with the matching public key, or doFinal throws. The
     * recovered bytes are read back as UTF-8.
     */
    public static String decrypt(byte[] encryptedMessageBytes, String privateKeyString) throws Exception {
        PrivateKey privateKey = convertStringToPrivateKey(privateKeyString);
        Cipher decryptCipher = Cipher.getInstance("RSA");
        decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);

        byte[] decryptedMessageBytes = decryptCipher.doFinal(encryptedMessageBytes);
        String decryptedMessage = new String(decryptedMessageBytes, StandardCharsets.UTF_8);
        return decryptedMessage;
    }

    protected static String convertPublicKeyToString(KeyPair pair) {
        PublicKey publicKey = pair.getPublic();
        String result = Base64.getEncoder().encodeToString(publicKey.getEncoded());
        return result;
    }

    /**
     * Invalid Base64 makes the decoder throw IllegalArgumentException before the key factory runs.
     */
    protected static PublicKey convertStringToPublicKey(String publicKeyString) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey result = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyString)));
        return result;
    }

    protected static String convertPrivateKeyToString(KeyPair pair) {
        PrivateKey privateKey = pair.getPrivate();
        String result = Base64.getEncoder().encodeToString(privateKey.getEncoded());
        return result;

    }

    /**
     * The string must be Base64 of a PKCS#8 encoding, the format that convertPrivateKeyToString
     * produces.
     */
    protected static PrivateKey convertStringToPrivateKey(String privateKeyString) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey result = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyString)));
        return result;

    }

}
