/* Stand-in for the Google Pay API's PaymentDataRequest (com.google.android.gms.wallet), which no registry serves. */
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    final String json;

    private PaymentDataRequest(final String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(final String json) {
        if (json == null) {
            throw new NullPointerException("paymentDataRequestJson cannot be null!");
        }
        return new PaymentDataRequest(json);
    }
}
