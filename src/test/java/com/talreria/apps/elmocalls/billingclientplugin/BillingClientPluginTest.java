/*
 * Checks how BillingClientPlugin.queryPurchases reports owned SKUs under Robolectric. Each test
 * sets the billing client's setup and query answers with standInAnswers, runs query, then inspects
 * what the two callbacks recorded. Those answers are static, so the after-hook resets them to OK
 * with nothing owned.
 */
package com.talreria.apps.elmocalls.billingclientplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientPluginTest {
    /**
     * Holds each array the success callback receives, in call order; JUnit builds a fresh instance
     * per test, so it starts empty.
     */
    private final List<String[]> queried = new ArrayList<>();
    private int failures;

    @Before
    public void setUp() {
        // mainActivity is static, so each test sets a newly built activity before querying.
        BillingClientPlugin.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void unpaid() {
        BillingClient.standInAnswers(BillingResponseCode.OK, BillingResponseCode.OK);
    }

    private void query() {
        BillingClientPlugin.getInstance().queryPurchases(queried::add, () -> failures++);
    }

    @Test
    public void nothingOwnedGivesAnEmptyArray() {
        query();

        assertEquals(1, queried.size());
        assertArrayEquals(new String[0], queried.get(0));
        assertEquals(0, failures);
    }

    @Test
    public void onlyPurchasedSkusAreReportedNotPendingOnes() {
        BillingClient.standInAnswers(BillingResponseCode.OK, BillingResponseCode.OK,
                new Purchase("full_game", Purchase.PurchaseState.PURCHASED),
                new Purchase("bonus_pack", Purchase.PurchaseState.PENDING));

        query();

        assertArrayEquals(new String[]{"full_game"}, queried.get(0));
    }

    @Test
    public void failedSetupOrQueryFiresOnFailed() {
        // The first query fails at setup and the second at the query itself. Each adds one failure
        // and no array, so failures ends at 2.
        BillingClient.standInAnswers(BillingResponseCode.ERROR, BillingResponseCode.OK);
        query();
        BillingClient.standInAnswers(BillingResponseCode.OK, BillingResponseCode.ERROR);
        query();

        assertEquals(2, failures);
        assertEquals(0, queried.size());
    }
}
