/*
 * A checked storage failure that carries its cause in the public error field beside the message.
 */
package com.misatix.modules.secureStorage.storage;

public class SecureStorageException extends Exception {
    public final SecureStorageServiceErrorCause error;

    public SecureStorageException(final String message, final SecureStorageServiceErrorCause error) {
        super(message);
        this.error = error;
    }
}
