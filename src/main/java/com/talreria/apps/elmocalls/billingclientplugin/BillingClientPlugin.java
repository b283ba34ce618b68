/*
 * Reports which one-time in-app products the user currently owns, delivering the result
 * asynchronously through callbacks. Callers use the shared instance, and the static mainActivity
 * must be set before queryPurchases, which builds a new BillingClient on it and replaces any
 * earlier one. Once the connection's setup finishes, the code reads the cached INAPP purchases and
 * keeps the SKUs in PURCHASED state. It then hands them to the success callback as an array. A
 * non-OK response, either at setup or from the query, goes to the failure callback instead.
 */
package com.talreria.apps.elmocalls.billingclientplugin;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class BillingClientPlugin {
    private final static BillingClientPlugin instance = new BillingClientPlugin();

    public static Activity mainActivity;

    private BillingClient billingClient;

    public static BillingClientPlugin getInstance() {
        return instance;
    }

    public interface BillingClientPluginQueryPurchasesCallback {
        void onPurchaseQueried(String[] aPurchaseSkus);
    }
    public interface BillingClientPluginQueryFailedCallback {
        void onPurchaseQueryFailed();
    }
    /**
     * Static, so each call overwrites the callbacks used by any query still in progress.
     */
    public static BillingClientPluginQueryPurchasesCallback queryPurchaseCallback;
    public static BillingClientPluginQueryFailedCallback queryFailedCallback;

    public void queryPurchases(BillingClientPluginQueryPurchasesCallback aQueryPurchaseCallback, BillingClientPluginQueryFailedCallback aQueryFailedCallback){
        queryPurchaseCallback = aQueryPurchaseCallback;
        queryFailedCallback = aQueryFailedCallback;

        // Purchase updates are ignored, because this class only reads purchases that already
        // exist.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        };

        // Pending purchases are enabled, so they can appear in the query and are filtered out
        // below by their state.
        billingClient = BillingClient.newBuilder(mainActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The query is only attempted after a successful setup; any other response code
                // takes the failure path at the bottom.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    int billingResponseCode;
                    // A synchronous read made inside the setup callback, so results arrive on
                    // whatever thread the library uses for that callback.
                    Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    billingResponseCode = queryAlreadyPurchasesResult.getResponseCode();

                    if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                        //Have purchases now check them
                        List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
                        List<String> purchaseSkus = new ArrayList<>();
                        for(Purchase purchase : alreadyPurchases){
                            purchase.getAccountIdentifiers();
                            // Only completed purchases count, so a list with one PURCHASED and one
                            // PENDING purchase yields a single SKU.
                            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                String currentPurchaseSku = purchase.getSku();
                                purchaseSkus.add(currentPurchaseSku);
                            }
                        }

                        if(queryPurchaseCallback != null){
                            // The array is sized exactly, so toArray fills and returns it, e.g.
                            // two SKUs give a length-2 array.
                            String[] skus = new String[purchaseSkus.size()];
                            skus = purchaseSkus.toArray(skus);
                            queryPurchaseCallback.onPurchaseQueried(skus);
                        }
                    }
                    else {
                        if(queryFailedCallback != null){
                            queryFailedCallback.onPurchaseQueryFailed();
                        }
                    }
                }
                else {
                    if(queryFailedCallback != null){
                        queryFailedCallback.onPurchaseQueryFailed();
                    }
                }
            }
            // Nothing reconnects here; a fresh connection is only made when queryPurchases is
            // called again.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        });
    }
}
