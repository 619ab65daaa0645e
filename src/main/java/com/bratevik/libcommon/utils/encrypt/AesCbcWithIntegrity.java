/*
 * Encrypts a stream with two keys derived from one password and salt, and checks an HMAC-SHA256
 * over the IV and cipher text before decrypting. generateKeyFromPassword runs first, and encrypt
 * and decrypt need SecretKeys made from the same password and salt. encrypt streams through
 * AES-CBC, while decrypt buffers its whole input to check the tag.
 */
package com.bratevik.libcommon.utils.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based stream encryption: AES-CBC with an HMAC-SHA256 over IV and cipher text.
 * Stream format: 16 bytes IV, cipher text, 32 bytes MAC.
 */
public class AesCbcWithIntegrity {
    private static final int PBE_ITERATION_COUNT = 10000;
    private static final int AES_KEY_LENGTH_BITS = 128;
    private static final int HMAC_KEY_LENGTH_BITS = 256;
    private static final int IV_LENGTH_BYTES = 16;
    private static final int MAC_LENGTH_BYTES = 32;

    public static class SecretKeys {
        private final SecretKeySpec confidentialityKey;
        private final SecretKeySpec integrityKey;

        SecretKeys(SecretKeySpec confidentialityKey, SecretKeySpec integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    public static SecretKeys generateKeyFromPassword(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                PBE_ITERATION_COUNT, AES_KEY_LENGTH_BITS + HMAC_KEY_LENGTH_BITS);
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
        // PBKDF2 yields 128 + 256 = 384 bits, which is 48 bytes. Bytes 0..15 become the AES key
        // and bytes 16..47 the HMAC key, so the same password and salt always give the same pair.
        int aesLength = AES_KEY_LENGTH_BITS / 8;
        return new SecretKeys(new SecretKeySpec(Arrays.copyOfRange(keyBytes, 0, aesLength), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(keyBytes, aesLength, keyBytes.length), "HmacSHA256"));
    }

    public static void encrypt(InputStream plain, OutputStream cipherOut, SecretKeys keys)
            throws IOException, GeneralSecurityException {
        // A fresh random IV for each call, so the same plain text encrypts differently every time.
        // The IV is written in the clear and is the first input to the MAC.
        byte[] iv = new byte[IV_LENGTH_BYTES];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.integrityKey);
        mac.update(iv);
        cipherOut.write(iv);

        // Each cipher-text chunk written through write(b, off, len) goes to the MAC before being
        // forwarded, so the tag covers the bytes in stream order.
        OutputStream macOut = new NotClosableOutputStream(cipherOut) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                mac.update(b, off, len);
                out.write(b, off, len);
            }
        };
        // Closing the CipherOutputStream writes the last padded block, so the tag must be computed
        // and written only after this block.
        try (CipherOutputStream out = new CipherOutputStream(macOut, cipher)) {
            copy(plain, out);
        }
        cipherOut.write(mac.doFinal());
        cipherOut.flush();
    }

    /**
     * @return false, writing nothing, when the key is wrong or the data was altered.
     */
    public static boolean decrypt(InputStream cipherIn, OutputStream plainOut, SecretKeys keys)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copy(new NotClosableInputStream(cipherIn), buffer);
        byte[] data = buffer.toByteArray();
        // Under 48 bytes there is no room for both the IV and the tag. A stream from encrypt holds
        // at least 64 bytes, because padding always adds one block.
        if (data.length < IV_LENGTH_BYTES + MAC_LENGTH_BYTES) {
            return false;
        }
        // Example: 80 bytes give macStart 48. Bytes 0..47 (the IV plus 32 bytes of cipher text)
        // are checked against the tag in bytes 48..79.
        int macStart = data.length - MAC_LENGTH_BYTES;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.integrityKey);
        mac.update(data, 0, macStart);
        if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(data, macStart, data.length))) {
            return false;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(data, 0, IV_LENGTH_BYTES));
        // The cipher text runs from byte 16 up to macStart, 32 bytes in the example. doFinal
        // strips the padding, and the plain text is written in one piece.
        plainOut.write(cipher.doFinal(data, IV_LENGTH_BYTES, macStart - IV_LENGTH_BYTES));
        plainOut.flush();
        return true;
    }

    /**
     * Copies in chunks of up to 8192 bytes until read returns -1. Neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
    }
}
