/* Stand-in for the Google Pay API's PaymentData (com.google.android.gms.wallet), which no registry serves. */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";
    private final String json;

    PaymentData(final String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(final Intent intent) {
        final String json = intent.getStringExtra(EXTRA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
