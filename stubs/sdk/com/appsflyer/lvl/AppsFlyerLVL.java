/*
 * Stand-in for AppsFlyer's optional licence-verification module (com.appsflyer.lvl), which no
 * registry serves; AppsFlyer's classes refer to it. Being a licence check, it always refuses.
 */
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {
    private AppsFlyerLVL() {
    }

    public static void checkLicense(final long nonce, final Context context, final resultListener listener) {
        // Always fails at once; onLvlResult, the real check's success path, never fires.
        listener.onLvlFailure(new Exception("No licence verification on this device"));
    }

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception error);
    }
}
