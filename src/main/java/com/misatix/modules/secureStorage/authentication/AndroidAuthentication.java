/*
 * Chooses the prompt kind for a stored entry: no prompt or a fingerprint prompt.
 */
package com.misatix.modules.secureStorage.authentication;

import com.misatix.modules.secureStorage.storage.SecureStorageAuthenticationType;

public enum AndroidAuthentication {
    None,
    Fingerprint;

    /**
     * Only None maps to None; Fingerprint and every other type map to Fingerprint.
     */
    public static final AndroidAuthentication build(final SecureStorageAuthenticationType access) {
        switch (access) {
            case None: return None;
            case Fingerprint:
            default: return Fingerprint;
        }
    }
}
