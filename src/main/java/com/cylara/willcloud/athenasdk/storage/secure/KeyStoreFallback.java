package com.cylara.willcloud.athenasdk.storage.secure;

import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;

/**
 * What SecureStore does when its key can no longer be used (for example after the lock screen
 * was removed): by default it drops the keys and the values they guarded, so the store starts over.
 */
public class KeyStoreFallback {

    /** @return true when the store may make a new key and go on */
    protected boolean onKeyInvalidated(Exception e, KeyStore keyStore, List<String> aliases, SharedPreferences prefs) {
        try {
            for (String alias : aliases) {
                if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
            }
            prefs.edit().clear().apply();
            return true;
        } catch (KeyStoreException ex) {
            return false;
        }
    }
}
