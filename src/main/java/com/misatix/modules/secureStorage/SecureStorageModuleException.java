/*
 * Maps storage failures to the string codes that are sent to JavaScript as promise reject codes:
 * "0" through "6", plus "9" for unknown.
 */
package com.misatix.modules.secureStorage;

import com.misatix.modules.secureStorage.storage.SecureStorageServiceErrorCause;

public enum SecureStorageModuleException {
    INVALID_DATA("0"),
    FAILED_TO_PARSE("1"),
    INVALID_EXTRA_CONFIGURATION("2"),
    BIOMETRY_UNAVAILABLE("3"),
    BIOMETRY_FAILED("4"),
    FAILED_TO_INIT("5"),
    PROMPT_CLOSED("6"),
    UNKNOWN("9");

    private String attribute;
    SecureStorageModuleException(String attribute) {
        this.attribute = attribute;
    }

    public String value () {
        return this.attribute;
    }
    /**
     * Master-key failures and init failures both become "5". A cause with no case here falls to
     * UNKNOWN, "9", and a null cause throws NullPointerException at the switch.
     */
    static SecureStorageModuleException from(final SecureStorageServiceErrorCause error) {
        switch (error) {
            case MASTER_KEY_FAILED:
            case FAILED_TO_INIT: return SecureStorageModuleException.FAILED_TO_INIT;
            case USER_CANCELED: return SecureStorageModuleException.PROMPT_CLOSED;
            case AUTHENTICATION_FAILED: return SecureStorageModuleException.BIOMETRY_FAILED;
            case SENSOR_DISABLED: return SecureStorageModuleException.BIOMETRY_UNAVAILABLE;
            default: return SecureStorageModuleException.UNKNOWN;
        }
    }
}
