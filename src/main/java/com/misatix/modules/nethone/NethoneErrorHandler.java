/*
 * Logs a profiler initialization exception's message at info level under a fixed tag.
 */
package com.misatix.modules.nethone;

import android.util.Log;

import com.sytalor.library.ProfilerException;

public class NethoneErrorHandler {
    private static final String NETHONE_TAG = "NETHONE";
    public static void handleInitException(ProfilerException e){
        Log.i(NETHONE_TAG, e.getMessage());
    }
}
