/* Stand-in for Google Pay (play-services-wallet), which no registry serves: a billing service that answers unpaid. */
package com.google.android.gms.wallet;

public class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
}
