/*
 * Stand-in for the profiling SDK's Profiler (com.sytalor.library), which no registry serves.
 * It keeps the life of one attempt: begin starts it under a new request id, finish and cancel end it.
 */
package com.sytalor.library;

import android.content.Context;

import java.util.UUID;

public final class Profiler {
    private static Context context;
    private static Listener listener;
    private static String attempt;

    private Profiler() {
    }

    public static synchronized void initialize(final Context appContext) throws ProfilerException {
        if (context != null) {
            throw new ProfilerException("Profiler is already initialized");
        }
        context = appContext.getApplicationContext();
    }

    public static synchronized void setListener(final Listener newListener) {
        listener = newListener;
    }

    public static synchronized void unsetListener() {
        listener = null;
    }

    public static synchronized void begin(final ProfilerOptions options) throws ProfilerException {
        if (context == null) {
            throw new ProfilerException("Profiler is not initialized");
        }
        attempt = UUID.randomUUID().toString();
        if (listener != null) {
            listener.onBegin(attempt);
        }
    }

    public static synchronized void finish() throws ProfilerException {
        final String finished = end("finish");
        if (listener != null) {
            listener.onSuccess(finished);
        }
    }

    public static synchronized void cancel() throws ProfilerException {
        end("cancel");
        if (listener != null) {
            listener.onCancel();
        }
    }

    private static String end(final String action) throws ProfilerException {
        if (attempt == null) {
            throw new ProfilerException("No attempt is running to " + action);
        }
        final String ended = attempt;
        attempt = null;
        return ended;
    }
}
