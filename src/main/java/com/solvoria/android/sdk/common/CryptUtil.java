/*
 * Encrypts and decrypts text with AES in CBC mode under one 16-byte key per install. getKey makes
 * that key on first use, stores it Base64-encoded in private preferences and reads it back on
 * later calls. Both encrypt and decrypt need it, so Solvoria must be created first. Each encrypted
 * value is self-contained, because its IV travels with the cipher text in one Base64 string.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.solvoria.android.sdk.common.exception.CryptException;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the token and user id files. The key is made at random once per install and
 * kept in the app's private preferences. The key getters that Constants reads give nothing:
 * nothing reads those values. Nothing here reads Constants (this runs inside its initialiser).
 */
final class CryptUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PREFERENCES_NAME = "solvoria_crypt";
    private static final String PREFERENCE_KEY = "key";
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;

    private CryptUtil() {
    }

    /**
     * Returns Base64 text of a random IV followed by the cipher text.
     */
    static String encrypt(String text) throws CryptException {
        try {
            // A fresh IV on each call makes equal texts encrypt differently. It is stored in front
            // so decrypt needs nothing else.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] data = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
            // Example: a 5-byte text pads to one 16-byte block, giving 16 + 16 = 32 bytes, which
            // Base64 writes as 44 characters.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (CryptException e) {
            // Rethrown as is, so getKey's own message is not wrapped in the generic one.
            throw e;
        } catch (Exception e) {
            throw new CryptException("encrypt failure.", e);
        }
    }

    static String decrypt(String text) throws CryptException {
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            // Data of 16 bytes or fewer holds an IV and no cipher text, so it is rejected with its
            // own message.
            if (data.length <= IV_LENGTH) {
                throw new CryptException("decrypt failure: data too short.");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV and the rest is deciphered. Text encrypted under a key
            // that was since replaced in preferences cannot be recovered.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (CryptException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptException("decrypt failure.", e);
        }
    }

    /**
     * Synchronized so that two first calls cannot each make and store a different key.
     */
    private static synchronized SecretKeySpec getKey() throws CryptException {
        Solvoria solvoria = Solvoria.getInstance();
        if (solvoria == null) {
            throw new CryptException("Solvoria is not created.");
        }
        SharedPreferences preferences = solvoria.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stored = preferences.getString(PREFERENCE_KEY, null);
        byte[] key;
        if (stored == null) {
            key = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(key);
            // commit writes before returning, so the key is stored before anything is encrypted
            // with it.
            preferences.edit().putString(PREFERENCE_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        } else {
            key = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new SecretKeySpec(key, "AES");
    }

    static byte[] getSigningKey() {
        return null;
    }

    static String getKeyHeader() {
        return null;
    }

    static String getKeyFooter() {
        return null;
    }

    static String getChecksum() {
        return null;
    }

    static String getDigest() {
        return null;
    }

    static String getTokenSeed() {
        return null;
    }

    static String getTokenPrefix() {
        return null;
    }
}
