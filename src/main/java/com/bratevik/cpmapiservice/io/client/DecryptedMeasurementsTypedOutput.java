/*
 * Serves an encrypted measurements file as a Retrofit request body named measurements.json of type
 * application/json. It decrypts the file with the given password and salt only when Retrofit calls
 * writeTo. The decrypted bytes go straight into the request stream instead of a temporary file.
 */
package com.bratevik.cpmapiservice.io.client;

import android.support.annotation.NonNull;

import com.bratevik.libcommon.utils.encrypt.EncryptUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedOutput;

public class DecryptedMeasurementsTypedOutput implements TypedOutput {

    private final File mFile;
    private final String mPassword;
    private final String mSalt;

    public DecryptedMeasurementsTypedOutput(@NonNull File encryptedFile, @NonNull String password, @NonNull String salt) {
        // Existence is checked only at construction, not again when writeTo runs.
        if (!encryptedFile.exists()) {
            throw new IllegalArgumentException("Encrypted file is not exists");
        }

        mFile = encryptedFile;
        mPassword = password;
        mSalt = salt;
    }

    @Override
    public String fileName() {
        return "measurements.json";
    }

    @Override
    public String mimeType() {
        return "application/json";
    }

    @Override
    public long length() {
        // -1 tells Retrofit the length is unknown, since the decrypted size is not known before
        // decryption.
        return -1;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        EncryptUtils.decryptFile(mFile, out, mPassword, mSalt);
    }
}
