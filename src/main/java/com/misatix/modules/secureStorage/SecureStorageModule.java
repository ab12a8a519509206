/*
 * Bridges a key-value secure store to React Native, with optional biometric gating on reads.
 * Writes and deletes go straight to the shared SecureStorageService singleton and turn its
 * SecureStorageException causes into string reject codes through
 * SecureStorageModuleException.from. Reads fetch a stored JSON string and pass it through
 * requestAuthenticationIfNeeded. Only that callback's onSuccess unwraps the string with
 * uncapContent and resolves it. Prompt texts and availability checks are handed to
 * AuthenticationPromptPresenter and DeviceAvailability.
 */
package com.misatix.modules.secureStorage;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.misatix.modules.secureStorage.authentication.AndroidAuthentication;
import com.misatix.modules.secureStorage.authentication.AuthPromptCallback;
import com.misatix.modules.secureStorage.authentication.AuthenticationPromptPresenter;
import com.misatix.modules.secureStorage.authentication.DeviceAvailability;
import com.misatix.modules.secureStorage.storage.SecureStorageException;
import com.misatix.modules.secureStorage.storage.SecureStorageService;
import com.misatix.modules.secureStorage.storage.SecureStorageServiceErrorCause;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureStorageModule extends ReactContextBaseJavaModule {
    public SecureStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Each module instance hands its context to the shared service, so the most recently
        // created instance's context is the one in use.
        SecureStorageService.shared.setContext(reactContext);
    }

    @Override
    public String getName() {
        return "SecureStorageModule";
    }

    @ReactMethod
    public void getItem(final String key, final Promise promise) {
        String encodeContent = SecureStorageService.shared.getItem(key);

        // A missing key resolves to null rather than rejecting, and no prompt is shown.
        if (encodeContent == null) {
            promise.resolve(null);
            return;
        }

        try {
            // The current activity must be a FragmentActivity, because the cast happens before
            // authentication starts. Each callback settles the promise with its own reject code:
            // failure gives "4", user cancel gives "6" and a disabled sensor gives "3".
            this.requestAuthenticationIfNeeded(
                    encodeContent,
                    (FragmentActivity) getCurrentActivity(),
                    new AuthPromptCallback() {
                        @Override public void onSuccess() {
                            try {
                                // Unwrapping runs only after authentication passes; a parse
                                // failure at this point rejects with code "1".
                                promise.resolve(SecureStorageModule.this.uncapContent(encodeContent));
                            } catch (Exception error) {
                                promise.reject(SecureStorageModuleException.FAILED_TO_PARSE.value(), error.getMessage(), error);
                            }
                        }
                        @Override public void onError() {
                            SecureStorageException error = new SecureStorageException(SecureStorageServiceErrorCause.AUTHENTICATION_FAILED.value(), SecureStorageServiceErrorCause.AUTHENTICATION_FAILED);
                            promise.reject(SecureStorageModuleException.BIOMETRY_FAILED.value(), error.getMessage(), error);
                        }
                        @Override public void onUserCancel() {
                            SecureStorageException error = new SecureStorageException(SecureStorageServiceErrorCause.USER_CANCELED.value(), SecureStorageServiceErrorCause.USER_CANCELED);
                            promise.reject(SecureStorageModuleException.PROMPT_CLOSED.value(), error.getMessage(), error);
                        }
                        @Override public void onSensorDisabled() {
                            SecureStorageException error = new SecureStorageException(SecureStorageServiceErrorCause.SENSOR_DISABLED.value(), SecureStorageServiceErrorCause.SENSOR_DISABLED);
                            promise.reject(SecureStorageModuleException.BIOMETRY_UNAVAILABLE.value(), error.getMessage(), error);
                        }
                    });
        } catch (JSONException error) {
            // The stored string was not a JSON object, so no prompt was shown and the read rejects
            // with "1".
            promise.reject(SecureStorageModuleException.FAILED_TO_PARSE.value(), error.getMessage(), error);
        }
    }

    @ReactMethod
    public void saveItem(String key, String value, final Promise promise) {
        // Same as saveItemWithConfig with no options, so the service receives a null map.
        this.saveItemWithConfig(key, value, null, promise);
    }

    @ReactMethod
    public void saveItemWithConfig(String key, String value, @Nullable final ReadableMap options, final Promise promise) {
        try {
            // The bridge map is converted to a plain HashMap, or null is passed when no options
            // were given.
            SecureStorageService.shared.setItem(
                    key,
                    value,
                    options != null ? options.toHashMap() : null,
                    this.getReactApplicationContext());
            promise.resolve("Success");
        } catch (SecureStorageException exception) {
            promise.reject(SecureStorageModuleException.from(exception.error).value(), exception.getMessage(), exception);
        }
    }

    @ReactMethod
    public void deleteItem(final String key, final Promise promise) {
        try {
            SecureStorageService.shared.deleteItem(key);
            promise.resolve(null);
        } catch (SecureStorageException exception) {
            promise.reject(SecureStorageModuleException.from(exception.error).value(), exception.getMessage(), exception);
        }
    }

    @ReactMethod
    public void deleteAll(final Promise promise) {
        try {
            SecureStorageService.shared.deleteAll();
            promise.resolve(null);
        } catch (SecureStorageException exception) {
            promise.reject(SecureStorageModuleException.from(exception.error).value(), exception.getMessage(), exception);
        }
    }

    @ReactMethod
    public void setLocalizedTexts(final String title, final String subtitle, final String negativeButton, final Promise promise) {
        // The texts are stored statically in the presenter, so they apply to every later prompt
        // until this is called again.
        AuthenticationPromptPresenter.setDefault(title, subtitle, negativeButton);
        promise.resolve(null);
    }

    @ReactMethod
    public void isBiometricAuthAvailable(final Promise promise) {
        final ReactApplicationContext context = this.getReactApplicationContext();
        // Biometrics count as available only when permissions are granted, strong biometrics are
        // supported, and at least one of face, iris or fingerprint is available. Evaluation stops
        // at the first false check, so missing permissions skip every other query.
        final boolean isAvailable = DeviceAvailability.isPermissionsGranted(context) &&
                DeviceAvailability.isStrongBiometricAuthAvailable(context) &&
                (
                        DeviceAvailability.isFaceAuthAvailable(context) ||
                                DeviceAvailability.isIrisAuthAvailable(context) ||
                                DeviceAvailability.isFingerprintAuthAvailable(context)
                );
        promise.resolve(isAvailable);
    }

    /**
     * Decides whether a stored entry needs a prompt from whether its JSON wrapper holds the access
     * attribute. With no attribute, onSuccess fires synchronously. With the attribute, both
     * fingerprint and strong biometric support are required, even when the attribute names None;
     * otherwise onError fires. Throws JSONException when the string is not a JSON object.
     */
    void requestAuthenticationIfNeeded(final String encodeContent, final FragmentActivity activity, final AuthPromptCallback callback) throws JSONException {
        if (encodeContent == null) {
            return;
        }
        final JSONObject content = new JSONObject(encodeContent);
        // Availability is checked against the current activity, while the prompt itself uses the
        // activity passed in.
        final Activity context = this.getReactApplicationContext().getCurrentActivity();

        if (content.has(SecureStorageService.ACCESS_ATTRIBUTE)) {
            if (DeviceAvailability.isFingerprintAuthAvailable(context) && DeviceAvailability.isStrongBiometricAuthAvailable(context)) {
                try {
                    // The attribute string must exactly match an AndroidAuthentication constant
                    // name, "None" or "Fingerprint". Any other value makes valueOf throw, which is
                    // caught and reported through onError.
                    AuthenticationPromptPresenter.presentRequiredAuthentication(
                            AndroidAuthentication.valueOf(content.getString(SecureStorageService.ACCESS_ATTRIBUTE)),
                            activity,
                            callback);
                } catch (Exception ignored) {
                    callback.onError();
                }
            } else {
                callback.onError();
            }
        } else {
            callback.onSuccess();
        }
    }

    /**
     * When the entry holds the encapsulation key, the string stored under that key is returned as
     * is. Otherwise the access attribute is removed and the rest of the object is returned
     * re-serialized, so callers never receive the gating marker.
     */
    String uncapContent(final String encodeContent) throws JSONException {
        final JSONObject content = new JSONObject(encodeContent);
        if (content.has(SecureStorageService.ENCAPSULATION_CONTENT_KEY)) {
            return content.getString(SecureStorageService.ENCAPSULATION_CONTENT_KEY);
        } else {
            content.remove(SecureStorageService.ACCESS_ATTRIBUTE);
            return content.toString();
        }
    }
}
