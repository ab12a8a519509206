/*
 * Shows an AndroidX biometric prompt for entries that require one and reports the result through
 * AuthPromptCallback. The title, subtitle and negative-button texts are static and shared by every
 * prompt, and setDefault replaces them for all later calls. presentRequiredAuthentication chooses
 * between showing a prompt and reporting success at once. The fingerprint path builds the prompt
 * on the UI thread and gives it its own background executor.
 */
package com.misatix.modules.secureStorage.authentication;

import android.util.Log;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.UiThreadUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthenticationPromptPresenter {
    private static String TITLE = "Biometric Authentication";
    private static String SUBTITLE = "Use biometric authentication to complete";
    private static String NEGATIVE_BUTTON = "Cancel";
    public static void setDefault(final String title, final String subtitle, final String negativeButton) {
        TITLE = title;
        SUBTITLE = subtitle;
        NEGATIVE_BUTTON = negativeButton;
    }
    public static void presentRequiredAuthentication(final AndroidAuthentication option, final FragmentActivity activity, final AuthPromptCallback callback) {
        // None succeeds synchronously on the caller's thread; Fingerprint returns at once and
        // reports later from the executor thread.
        switch (option) {
            case Fingerprint:
                AuthenticationPromptPresenter.presentFingerprintRequirement(activity, callback);
                break;
            case None:
                callback.onSuccess();
                break;
            default:break;
        }
    }

    private static void presentFingerprintRequirement(final FragmentActivity activity, final AuthPromptCallback callback) {
        // The BiometricPrompt is created and shown on the main thread, as the library expects.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each prompt gets a fresh single-thread executor, so the callback methods run
                    // off the UI thread. The executor is shut down after a terminal error or a
                    // success.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            final AuthenticationErrorStatusCode errorStatusCode = AuthenticationErrorStatusCode.from(errorCode);
                            // System-cancel, user-cancel and negative-button errors become
                            // onUserCancel, permanent lockout becomes onSensorDisabled, and
                            // temporary lockout or any other code becomes onError.
                            switch (errorStatusCode) {
                                case PROMPT_CLOSED:
                                    callback.onUserCancel();
                                    break;
                                case SENSOR_DISABLED:
                                    callback.onSensorDisabled();
                                    break;
                                default:
                                    callback.onError();
                                    break;
                            }
                            executor.shutdown();
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            callback.onSuccess();
                            executor.shutdown();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // An unrecognized biometric is not terminal: the prompt stays open for
                            // another try, so no callback is invoked and the executor keeps
                            // running.
                            Log.d("GROVER", "Authentication Unrecognized");
                        }
                    });

                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(TITLE)
                            .setSubtitle(SUBTITLE)
                            .setNegativeButtonText(NEGATIVE_BUTTON)
                            .build();
                    biometricPrompt.authenticate(promptInfo);
                } catch (Exception e) {
                    // Any exception while building or showing the prompt is reported as onError;
                    // for example, the builder rejects an empty title or an empty negative-button
                    // text.
                    callback.onError();
                }
            }
        });
    }
}
