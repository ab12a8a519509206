/*
 * Reports the outcome of a biometric prompt back to the code that requested it.
 */
package com.misatix.modules.secureStorage.authentication;

public interface AuthPromptCallback {
    void onSuccess();
    void onError();
    void onUserCancel();
    void onSensorDisabled();
}
