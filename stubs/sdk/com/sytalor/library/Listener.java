/* Stand-in for the profiling SDK's Listener (com.sytalor.library), which no registry serves. */
package com.sytalor.library;

public interface Listener {
    void onSuccess(String uuidUser);

    void onBegin(String uuidRequest);

    void onError(String errorCode, String errorMessage);

    void onCancel();
}
