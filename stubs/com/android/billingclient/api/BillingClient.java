// Stand-in for the Play Billing library's BillingClient and its billing service, which are not
// served here. It answers unpaid: setup and queries succeed and nothing is owned, unless a test's
// own call to standInAnswers says otherwise.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static int setupResponseCode = BillingResponseCode.OK;
    private static int queryResponseCode = BillingResponseCode.OK;
    private static List<Purchase> ownedPurchases = new ArrayList<>();

    /** For tests only: what the stand-in service answers from now on. */
    public static void standInAnswers(int setupCode, int queryCode, Purchase... owned) {
        setupResponseCode = setupCode;
        queryResponseCode = queryCode;
        ownedPurchases = new ArrayList<>(Arrays.asList(owned));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Purchases are never made through the stand-in, so the listener is never called. */
    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private BillingClient() {
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(setupResponseCode));
    }

    /** Only in-app products are ever owned here; any other type has none. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = SkuType.INAPP.equals(skuType) ? new ArrayList<>(ownedPurchases) : new ArrayList<Purchase>();
        return new Purchase.PurchasesResult(new BillingResult(queryResponseCode), owned);
    }
}
