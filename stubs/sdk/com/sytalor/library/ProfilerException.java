/* Stand-in for the profiling SDK's ProfilerException (com.sytalor.library), which no registry serves. */
package com.sytalor.library;

public class ProfilerException extends Exception {
    public ProfilerException(final String message) {
        super(message);
    }
}
