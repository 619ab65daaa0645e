/*
 * Encrypts a stream into a file and decrypts a file into a stream with AesCbcWithIntegrity,
 * deriving the keys anew on each call from the two key strings. Each method opens its file itself
 * and closes it in finally, but leaves the caller's stream open. A missing file or a
 * GeneralSecurityException is logged through Timber instead of being thrown: encryptToFile then
 * returns normally and decryptFile returns false.
 */
package com.bratevik.libcommon.utils.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import lombok.SneakyThrows;
import timber.log.Timber;

public class EncryptUtils {
    @SneakyThrows
    public static void encryptToFile(final File encryptedOutput, final InputStream dataToEncrypt,
                                     final String encryptionKey, final String initializationKey) {
        FileOutputStream encryptedOutputStream = null;
        try {
            // The target file is created or truncated before any key work, so a later failure
            // leaves it empty or partly written.
            encryptedOutputStream = new FileOutputStream(encryptedOutput);
            AesCbcWithIntegrity.SecretKeys keys
                    = AesCbcWithIntegrity.generateKeyFromPassword(encryptionKey,
                                                                  initializationKey);
            AesCbcWithIntegrity.encrypt(dataToEncrypt, encryptedOutputStream, keys);
        } catch (FileNotFoundException | GeneralSecurityException e) {
            Timber.e(e, e.getMessage());
        } finally {
            if (encryptedOutputStream != null) {
                try {
                    encryptedOutputStream.close();
                } catch (IOException e) {
                    Timber.e(e, e.getMessage());
                }
            }
        }
    }

    @SneakyThrows
    public static boolean decryptFile(final File encryptedInput, final OutputStream dataOut,
                                      final String encryptionKey, final String initializationKey) {
        FileInputStream encryptedInStream = null;
        try {
            encryptedInStream = new FileInputStream(encryptedInput);
            AesCbcWithIntegrity.SecretKeys keys
                    = AesCbcWithIntegrity.generateKeyFromPassword(encryptionKey,
                                                                  initializationKey);

            // The finally block still runs after this return and closes the input file; dataOut is
            // left open.
            return AesCbcWithIntegrity.decrypt(encryptedInStream, dataOut, keys);

        } catch (FileNotFoundException | GeneralSecurityException e) {
            Timber.e(e, e.getMessage());
        } finally {
            if (encryptedInStream != null) {
                try {
                    encryptedInStream.close();
                } catch (IOException e) {
                    Timber.e(e, e.getMessage());
                }
            }
        }
        // Reached only after a caught FileNotFoundException or GeneralSecurityException.
        return false;
    }
}
