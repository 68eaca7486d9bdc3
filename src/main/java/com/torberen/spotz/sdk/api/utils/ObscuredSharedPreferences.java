/*
 * Keeps SharedPreferences values AES-CBC encrypted and Base64-encoded, while keys are written as
 * given. The constructor derives one key from the package name and the device's ANDROID_ID. The
 * put methods encrypt through encrypt and the get methods read through decrypt. Booleans travel as
 * their "true"/"false" strings, so putBoolean and getBoolean share the string path. Each crypto
 * failure is rethrown as IllegalStateException, so callers see no checked exceptions.
 */
package com.torberen.spotz.sdk.api.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are kept AES-encrypted at rest, with a key derived from the
 * package name and the device's ANDROID_ID. Keys stay readable.
 */
public class ObscuredSharedPreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One AES block; decrypt assumes each stored value begins with exactly this many IV bytes.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences delegate;
    private final SecretKeySpec secretKey;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        // The same package on the same device always yields the same seed, so values survive
        // restarts; values written under another seed will not decrypt.
        String seed = context.getPackageName() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes; only the first 16 are kept, which makes an AES-128 key.
            secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getString(String key, String defValue) {
        String stored = delegate.getString(key, null);
        // A missing key returns defValue without touching the cipher, but a present value that
        // fails to decrypt throws instead of falling back.
        return stored == null ? defValue : decrypt(stored);
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        // Boolean.parseBoolean is true only for "true" in any case, so any other stored text reads
        // as false rather than defValue.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        // Passing null to the editor's putString removes the entry; apply writes asynchronously,
        // so the change is visible in memory at once but reaches disk later.
        delegate.edit().putString(key, value == null ? null : encrypt(value)).apply();
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for every write means the same value encrypts to different stored
            // text each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The stored bytes are the IV followed by the ciphertext. For example, "true" pads to
            // 16 cipher bytes, giving 32 bytes and 44 Base64 characters.
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read back from the first 16 bytes and only the rest is decrypted; a wrong
            // key or altered bytes usually fail the padding check and surface as
            // IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
