/*
 * Exposes one profiling attempt to React Native through three promise methods: start, finish and
 * cancel. startAttempt registers a listener built around its promise and then begins profiling, so
 * that promise is settled later by the listener's onBegin or onError callback rather than by
 * startAttempt itself. finishAttempt and cancelAttempt detach the listener before ending the
 * session and settle their own promises straight away. Profiler is used only through static calls,
 * so all three methods share one session and one listener slot.
 */
package com.misatix.modules.nethone;

import com.sytalor.library.Listener;
import com.sytalor.library.Profiler;
import com.sytalor.library.ProfilerException;
import com.sytalor.library.ProfilerOptions;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class NethoneManagerModule extends ReactContextBaseJavaModule {

    public NethoneManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NethoneManagerModule";
    }

    /**
     * Resolves with the request identifier once profiling begins, or rejects with the library's
     * error code and message; the success and cancel callbacks leave the promise untouched.
     */
    private Listener buildStartListener(Promise promise) {
        return new Listener() {
            @Override
            public void onSuccess(String uuidUser) {
            }

            @Override
            public void onBegin(String uuidRequest) {
                promise.resolve(uuidRequest);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                promise.reject(errorCode, errorMessage);
            }

            @Override
            public void onCancel() {
            }
        };
    }

    @ReactMethod
    public void startAttempt(ReadableMap extraRequestInfo, final Promise promise) {
        ProfilerOptions profilerOptions = new ProfilerOptions();

        Listener startListener = buildStartListener(promise);

        try {
            // The listener is set before begin so that the begin and error callbacks can reach
            // this promise.
            Profiler.setListener(startListener);
            Profiler.begin(profilerOptions);
        } catch (ProfilerException e) {
          promise.reject(e);
        }
    }

    @ReactMethod
    public void finishAttempt(final Promise promise) {
        try {
            Profiler.unsetListener();
            Profiler.finish();

            promise.resolve(null);
        } catch (ProfilerException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void cancelAttempt(final Promise promise) {
        try {
            Profiler.unsetListener();
            Profiler.cancel();
            promise.resolve(null);
        } catch (ProfilerException e) {
            promise.reject(e);
        }
    }
}
