/*
 * Keeps string items encrypted on disk through one shared instance. setContext stores the
 * application context and drops the open preferences whenever that context changes. preferences()
 * then builds an AES256-GCM MasterKey and opens EncryptedSharedPreferences once, turning each
 * failure into a SecureStorageException with its cause. getItem swallows failures as null, while
 * the write and delete calls let them throw.
 */
package com.misatix.modules.secureStorage.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.misatix.modules.secureStorage.authentication.AndroidAuthentication;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items live in EncryptedSharedPreferences under a MasterKey, each as a JSON object holding the
 * value under ENCAPSULATION_CONTENT_KEY and, when saved with an access, its AndroidAuthentication
 * name under ACCESS_ATTRIBUTE.
 */
public class SecureStorageService {
    /**
     * A single instance for the process, so all callers share one context and one opened
     * preferences object.
     */
    public static final SecureStorageService shared = new SecureStorageService();
    public static final String ACCESS_ATTRIBUTE = "access";
    public static final String ENCAPSULATION_CONTENT_KEY = "content";
    private static final String PREFERENCES_NAME = "secure_storage";

    private Context context;
    private SharedPreferences preferences;

    /** Set when the module is created, so items can be read before any save in this process. */
    public synchronized void setContext(final Context context) {
        // Comparing application contexts by identity keeps the opened preferences across calls
        // from different activities. Storage is reopened only when the application context itself
        // changes. preferences() has no context of its own, so setContext must have run first.
        final Context application = context.getApplicationContext();
        if (application != this.context) {
            this.context = application;
            this.preferences = null;
        }
    }

    /** Null when nothing is stored under the key or the storage can't be opened. */
    public String getItem(final String key) {
        // Returns the whole JSON text that setItem stored, content and access together, not the
        // bare value. Open failures and any RuntimeException from reading also give null.
        try {
            return this.preferences().getString(key, null);
        } catch (SecureStorageException | RuntimeException error) {
            return null;
        }
    }

    public void setItem(final String key, final String value, final Map<String, Object> options, final Context context) throws SecureStorageException {
        this.setContext(context);
        final JSONObject content = new JSONObject();
        try {
            content.put(ENCAPSULATION_CONTENT_KEY, value);
            if (options != null && options.get(ACCESS_ATTRIBUTE) != null) {
                // An access string that names no constant makes valueOf throw
                // IllegalArgumentException, which escapes this method. For example, "Fingerprint"
                // passes but "fingerprint" does not.
                final SecureStorageAuthenticationType access = SecureStorageAuthenticationType.valueOf(options.get(ACCESS_ATTRIBUTE).toString());
                content.put(ACCESS_ATTRIBUTE, AndroidAuthentication.build(access).name());
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        // Storage is opened only after the content is built, so bad options fail before anything
        // is touched. apply() writes asynchronously and reports no disk error.
        this.preferences().edit().putString(key, content.toString()).apply();
    }

    public void deleteItem(final String key) throws SecureStorageException {
        this.preferences().edit().remove(key).apply();
    }

    public void deleteAll() throws SecureStorageException {
        this.preferences().edit().clear().apply();
    }

    /**
     * Synchronized with setContext, so a context change cannot interleave with opening. Once
     * opened, the same object is returned until setContext resets it.
     */
    private synchronized SharedPreferences preferences() throws SecureStorageException {
        if (this.preferences != null) {
            return this.preferences;
        }
        final MasterKey masterKey;
        try {
            masterKey = new MasterKey.Builder(this.context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
        } catch (GeneralSecurityException | IOException | RuntimeException error) {
            // The message is the cause's value(), so the caller gets both that text and the cause
            // constant.
            throw new SecureStorageException(SecureStorageServiceErrorCause.MASTER_KEY_FAILED.value(), SecureStorageServiceErrorCause.MASTER_KEY_FAILED);
        }
        try {
            // Keys are encrypted with deterministic AES256-SIV, so a key can still be looked up;
            // values use AES256-GCM.
            this.preferences = EncryptedSharedPreferences.create(
                    this.context,
                    PREFERENCES_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException | RuntimeException error) {
            throw new SecureStorageException(SecureStorageServiceErrorCause.FAILED_TO_INIT.value(), SecureStorageServiceErrorCause.FAILED_TO_INIT);
        }
        return this.preferences;
    }
}
