package com.misatix.modules.secureStorage.authentication;

public enum AuthenticationErrorStatusCode {
    /**
     * User interaction was canceled or denied
     */
    PROMPT_CLOSED,
    /**
     * Biometric sensor disabled (permanent lockout)
     */
    SENSOR_DISABLED,
    /**
     * Authentication locked out after too many failed attempts
     */
    FAILED_TO_AUTHENTICATE,
    /**
     * Other unexpected error
     */
    UNDEFINED;

    /** @see androidx.biometric.BiometricPrompt **/
    public static AuthenticationErrorStatusCode from(final int errorCode) {
        // ERROR_CANCELED counts as closed, so system cancellations look like user cancels.
        switch (errorCode) {
            case androidx.biometric.BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return AuthenticationErrorStatusCode.SENSOR_DISABLED;

            case androidx.biometric.BiometricPrompt.ERROR_CANCELED:
            case androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED:
            case androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                return AuthenticationErrorStatusCode.PROMPT_CLOSED;

            // A temporary lockout is an authentication failure, not a disabled sensor.
            case androidx.biometric.BiometricPrompt.ERROR_LOCKOUT:
                return AuthenticationErrorStatusCode.FAILED_TO_AUTHENTICATE;

            // Other codes, such as missing hardware, end up as onError in the presenter.
            default:
                return AuthenticationErrorStatusCode.UNDEFINED;
        }
    }
}
