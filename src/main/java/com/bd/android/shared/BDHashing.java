/*
 * Computes hex message digests of strings and files and a 31-based integer string hash. doMd5 and
 * file_md5 are thin wrappers that fix the algorithm to MD5 and pass through to make_hash or
 * file_digest. Those two pad the digest to twice its byte length in lowercase hex. On failure,
 * file_digest returns DIGEST_ERROR and make_hash returns an empty string, and both log through
 * BDUtils.
 */
package com.bd.android.shared;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class BDHashing {
    public static final String DIGEST_ERROR = "digesterror";
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    private static final String TAG = "BdCloudWrapper";

    /**
     * Source-only marker for parameters that take an algorithm name; it is gone at runtime, so it
     * enforces nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ALGORITHM {
    }

    public static String doMd5(String content) {
        return make_hash("MD5", content, false);
    }

    /**
     * Streams the file in 4096-byte blocks so large files are never loaded whole; any missing
     * algorithm or read failure yields DIGEST_ERROR rather than an exception.
     */
    private static String file_digest(@ALGORITHM String algorithm, String filePath) {
        byte[] buffer = new byte[4096];
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            is = new FileInputStream(new File(filePath));
            while (true) {
                int read = is.read(buffer);
                // A read of -1 marks end of stream; a 0-byte read also stops the loop.
                if (read <= 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
            // BigInteger(1, ...) treats the digest as unsigned, and the zero-padded width keeps
            // leading zero bytes; for MD5 the width is 32, so a digest beginning with byte 0x0a
            // still starts with "0a".
            return String.format("%0" + (digest.getDigestLength() * 2) + "x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException | IOException exception) {
            BDUtils.logDebugError(TAG, "Error file_digest in BDHashing for Alghoritm: " + algorithm + " error: " + exception.toString());
            return DIGEST_ERROR;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    BDUtils.logDebugError(TAG, "IOException: " + Log.getStackTraceString(e));
                }
            }
        }
    }

    public static String file_md5(String fileLocation) {
        return file_digest("MD5", fileLocation);
    }

    // Equivalent to hash * 31 + c for every character
    public static int hash_String(String string) {
        // Arithmetic wraps silently on overflow; for "ab": 0 -> 97 -> 97*31+98 = 3105, and an
        // empty string gives 0.
        int hash = 0;
        for (int i = 0; i < string.length(); i++) {
            hash = (hash << 5) - hash + string.charAt(i);
        }
        return hash;
    }

    /**
     * A null content throws a NullPointerException, which is not caught here.
     */
    public static String make_hash(@ALGORITHM String algorithm, String content, boolean uppercase) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(content.getBytes("UTF-8"));
            String hash = String.format("%0" + (digest.getDigestLength() * 2) + "x", new Object[]{new BigInteger(1, digest.digest())});
            // Uppercasing uses a fixed locale so the hex letters do not depend on the device's
            // language setting.
            return uppercase ? hash.toUpperCase(Locale.ENGLISH) : hash;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error make_hash in BDHashing for Alghoritm: ");
            sb.append(algorithm);
            sb.append(" error: ");
            sb.append(Log.getStackTraceString(exception));
            BDUtils.logDebugError(TAG, sb.toString());
            return "";
        }
    }
}
