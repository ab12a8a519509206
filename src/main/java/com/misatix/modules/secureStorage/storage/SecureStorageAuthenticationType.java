/*
 * The access kinds; setItem matches the JS text to a constant by its exact, case-sensitive name.
 */
package com.misatix.modules.secureStorage.storage;

/**
 * The access values the JS side may pass under "access".
 */
public enum SecureStorageAuthenticationType {
    None,
    Fingerprint
}
