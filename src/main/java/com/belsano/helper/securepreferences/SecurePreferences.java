/*
 * Wraps one private SharedPreferences file. Each key name is stored as its SHA-256 hex digest, and
 * each value is stored as Base64 of a random 16-byte IV followed by the AES/CBC ciphertext. The
 * AES key is derived once in the constructor. getString and getLong decrypt on read. Writes go
 * through an Editor that encrypts each value and takes effect only on commit. A read falls back to
 * the caller's default whenever the entry is missing or cannot be decrypted.
 */
package com.belsano.helper.securepreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences 加密封装：键名保存为 SHA-256 十六进制，值用 AES/CBC 加密（随机 IV 放在密文前）后 Base64 保存。
 * AES 密钥由应用包名和 ANDROID_ID 经 SHA-256 得出，所以数据只能在本机本应用内读出。
 */
public class SecurePreferences {
    /**
     * PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes, so a 5-byte value becomes
     * 16 bytes, plus the 16-byte IV, which gives 32 bytes before Base64.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SharedPreferences mPrefs;
    private final SecretKeySpec mKey;

    public SecurePreferences(Context ctx, String fileName) {
        mPrefs = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // SHA-256 gives 32 bytes, so this is a 256-bit AES key; if the package name or ANDROID_ID
        // changes, values already stored no longer decrypt and reads return their defaults.
        mKey = new SecretKeySpec(sha256(ctx.getPackageName() + androidId), "AES");
    }

    public String getString(String key, String defValue) {
        // The lookup uses the hashed name, so only entries written through this class's Editor can
        // be found.
        String stored = mPrefs.getString(hashKey(key), null);
        if (stored == null) {
            return defValue;
        }
        try {
            return decrypt(stored);
        } catch (Exception e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        // Going through getString means a missing key and a failed decryption both arrive here as
        // null and take defValue; a non-numeric text does the same below.
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * 写入时加密的编辑器，commit 后生效
     */
    public class Editor {
        /**
         * One underlying editor per Editor instance; puts and removes collect there and are
         * written only when commit runs.
         */
        private final SharedPreferences.Editor mEditor = mPrefs.edit();

        public Editor putString(String key, String value) {
            // As with SharedPreferences, a null value removes the key.
            if (value == null) {
                return remove(key);
            }
            // encrypt draws a fresh IV on each call, so writing the same value twice stores two
            // different strings.
            mEditor.putString(hashKey(key), encrypt(value));
            return this;
        }

        public Editor putLong(String key, long value) {
            return putString(key, String.valueOf(value));
        }

        public Editor remove(String key) {
            mEditor.remove(hashKey(key));
            return this;
        }

        public boolean commit() {
            return mEditor.commit();
        }
    }

    /**
     * Each digest byte becomes two lowercase hex characters, so every stored key name is 64
     * characters long.
     */
    private static String hashKey(String key) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256(key)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is IV first, then ciphertext; decrypt depends on exactly this order and
            // the 16-byte IV length.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("加密失败", e);
        }
    }

    private String decrypt(String stored) throws Exception {
        byte[] in = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Takes the IV from the first 16 bytes and decrypts the remainder; input shorter than 16
        // bytes throws, which getString turns into the default.
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
