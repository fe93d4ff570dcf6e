package com.cylara.willcloud.athenasdk.storage.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.cylara.willcloud.athenasdk.util.Logger;

import java.security.KeyStore;
import java.util.Collections;

import javax.crypto.KeyGenerator;

/**
 * The SDK's key in the Android key store, made on first use; the SharedPreferences file beside
 * it holds what the key guards.
 */
public class SecureStore {
    private static final String KEY_ALIAS = "athena_secure_key";
    private static final String PREFS = "athena_secure_store";
    private static KeyStoreFallback keyStoreFallback = new KeyStoreFallback();

    public static void setKeyStoreFallback(KeyStoreFallback fallback) {
        keyStoreFallback = fallback;
    }

    public static void init(Context context, KeyStoreFallback fallback) {
        keyStoreFallback = fallback;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            Logger.warn("No Android Key Store: " + e.getMessage());
            return;
        }
        try {
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.getKey(KEY_ALIAS, null);
                return;
            }
        } catch (Exception e) {
            if (!keyStoreFallback.onKeyInvalidated(e, keyStore, Collections.singletonList(KEY_ALIAS), prefs)) {
                return;
            }
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        } catch (Exception e) {
            Logger.error("Make Key Failed: " + e.getMessage());
        }
    }
}
