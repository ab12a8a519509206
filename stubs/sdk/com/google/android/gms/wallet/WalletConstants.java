/* Stand-in for the Google Pay API's WalletConstants (com.google.android.gms.wallet), which no registry serves. */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;

    private WalletConstants() {
    }
}
