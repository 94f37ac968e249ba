/* Stand-in for Google Pay (play-services-wallet), which no registry serves: a billing service that answers unpaid. */
package com.google.android.gms.wallet;

import android.app.Activity;

public class Wallet {
    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    /** The stand-in has one environment, so the options hold nothing. */
    public static class WalletOptions {
        public static class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
