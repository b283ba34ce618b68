// Stand-in for the Play Billing library's AccountIdentifiers, which is not served here. No
// purchase of the stand-in carries any, so it has no members.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private AccountIdentifiers() {
    }
}
