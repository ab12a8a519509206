/*
 * Stand-in for the Google Pay API's Wallet (com.google.android.gms.wallet), which no registry
 * serves. It is a payment service that holds no card, so it answers unpaid, unless a test's own
 * call to setTestCard gives the account one.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet {
    static String cardNetwork;
    static String cardDetails;

    private Wallet() {
    }

    /** For tests only: the card the account holds (null network: none). */
    public static synchronized void setTestCard(final String network, final String lastDigits) {
        cardNetwork = network;
        cardDetails = lastDigits;
    }

    /**
     * Keeps only the environment and ignores the activity, which the real client is bound to.
     */
    public static PaymentsClient getPaymentsClient(final Activity activity, final WalletOptions options) {
        return new PaymentsClient(options.environment);
    }

    public static final class WalletOptions {
        final int environment;

        private WalletOptions(final int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(final int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
