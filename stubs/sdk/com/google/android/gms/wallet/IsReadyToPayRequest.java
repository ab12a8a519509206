/* Stand-in for the Google Pay API's IsReadyToPayRequest (com.google.android.gms.wallet), which no registry serves. */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    final String json;

    private IsReadyToPayRequest(final String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(final String json) {
        if (json == null) {
            throw new NullPointerException("isReadyToPayRequestJson cannot be null!");
        }
        return new IsReadyToPayRequest(json);
    }
}
