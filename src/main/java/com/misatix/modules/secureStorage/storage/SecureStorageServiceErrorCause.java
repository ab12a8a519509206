/*
 * Names each way a storage call can fail and pairs it with a fixed message. SecureStorageService
 * passes value() as the exception message together with the constant itself, as it does for
 * MASTER_KEY_FAILED and FAILED_TO_INIT.
 */
package com.misatix.modules.secureStorage.storage;

/**
 * Why a storage call failed. value() is the message the JS side receives.
 */
public enum SecureStorageServiceErrorCause {
    MASTER_KEY_FAILED("Failed to create the master key"),
    FAILED_TO_INIT("Failed to open the encrypted storage"),
    USER_CANCELED("User canceled the authentication"),
    AUTHENTICATION_FAILED("Authentication failed"),
    SENSOR_DISABLED("Biometric sensor is disabled");

    private final String message;
    SecureStorageServiceErrorCause(String message) {
        this.message = message;
    }

    public String value() {
        return this.message;
    }
}
