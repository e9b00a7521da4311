/*
 * Robolectric tests of IAPProxy in ChipMaster against BillingServiceStandIn. It is registered so
 * that IabHelper's service lookup and bind find it, or it is left out to exercise the path without
 * billing. The tests follow purchase and consume outcomes through NativeCalls callbacks, and
 * follow inventory queries through the messages the proxy logs under the IAB tag.
 */
package com.cyderia.chipmaster;

import static com.cyderia.chipmaster.NativeCalls.awaitCall;
import static com.cyderia.chipmaster.NativeCalls.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeCalls.Iap.class)
public class IAPProxyTest {
    private static final String PRODUCT1 = "com.cyderia.chipmaster.product1";
    /**
     * Purchase JSON with the two fields Purchase reads, productId and purchaseToken.
     */
    private static final String PRODUCT1_DATA = "{\"productId\":\"" + PRODUCT1 + "\",\"purchaseToken\":\"token1\"}";

    private BillingServiceStandIn store;
    private ActivityController<ChipMaster> controller;

    /** Registers the billing stand-in where the package manager and bindService find it. */
    private void registerStore() {
        Application app = RuntimeEnvironment.getApplication();
        store = new BillingServiceStandIn(app);
        // The action and package must match the bind intent in IabHelper.startSetup, or
        // queryIntentServices finds nothing and setup reports billing unavailable.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // bindService for this intent then connects to the store's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    private ChipMaster launch() throws Exception {
        // Cleared before launching so only callbacks from this launch are counted.
        calls.clear();
        controller = Robolectric.buildActivity(ChipMaster.class).setup();
        // Waits until setup succeeds, or until more than one IAB message has been logged, which is
        // how the no-billing case ends the wait.
        NativeCalls.await(() -> IAPProxy.staticIsIapAvailable() || ShadowLog.getLogsForTag("IAB").size() > 1);
        return controller.get();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("IAB").stream().anyMatch(item -> item.msg.startsWith(text));
    }

    /** Inventory queries that succeeded: one runs after setup, then one for each consume request. */
    private static long inventoryQueries() {
        return ShadowLog.getLogsForTag("IAB").stream().filter(item -> item.msg.equals("Query inventory was successful.")).count();
    }

    @Test
    public void withoutBillingPurchaseAndConsumeEndInFailure() throws Exception {
        launch();
        assertFalse(IAPProxy.staticIsIapAvailable());
        // With setup failed, a purchase still gets its callback, reporting false.
        IAPProxy.staticPurchase(PRODUCT1);
        awaitCall("PurchaseCallBack false  ");
        IAPProxy.staticManualConsume();
        NativeCalls.await(() -> logged("Failed to query inventory"));
        assertTrue(logged("Failed to query inventory"));
    }

    @Test
    public void purchaseStartsTheBuyIntentAndRefusesUnpaidOrUnverifiedResults() throws Exception {
        registerStore();
        ChipMaster activity = launch();
        assertTrue(IAPProxy.staticIsIapAvailable());

        IAPProxy.staticPurchase(PRODUCT1);
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        // The proxy starts its purchases with request code 10001, and the result is sent back
        // under that code.
        assertEquals(10001, buy.requestCode);
        // The store's buy result is not marked paid at this point, so the purchase is reported as
        // false.
        activity.onActivityResult(10001, Activity.RESULT_OK, store.buyResult());
        assertTrue(logged("onActivityResult handled by IABUtil."));
        awaitCall("PurchaseCallBack false  ");

        calls.clear();
        // Marks the result as paid with data and a signature that do not verify against the app's
        // key, so the only callback is again false.
        store.setPaid(PRODUCT1_DATA, "c2lnbmF0dXJl");
        IAPProxy.staticPurchase(PRODUCT1);
        activity.onActivityResult(10001, Activity.RESULT_OK, store.buyResult());
        awaitCall("PurchaseCallBack false  ");
        assertEquals("[PurchaseCallBack false  ]", calls.toString());

        NativeCalls.await(() -> inventoryQueries() == 1);
        IAPProxy.staticPurchase(PRODUCT1);
        // RESULT_OK carrying response code 7 takes the problem-purchasing branch, and the test
        // expects the proxy to run a second inventory query afterwards.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        NativeCalls.await(() -> inventoryQueries() == 2);
        assertEquals(2, inventoryQueries());
    }

    @Test
    public void manualConsumeLeavesAnOwnedProductWhoseSignatureFails() throws Exception {
        registerStore();
        // The owned product's signature does not verify, so the inventory leaves it out and the
        // manual consume finds nothing to consume.
        store.setOwned(PRODUCT1, "token1", PRODUCT1_DATA, "c2lnbmF0dXJl");
        launch();
        NativeCalls.await(() -> inventoryQueries() == 1);
        IAPProxy.staticManualConsume();
        NativeCalls.await(() -> inventoryQueries() == 2);
        assertEquals(2, inventoryQueries());
        assertTrue(calls.isEmpty());
        // The token is still unconsumed, so the store accepts consuming it now and returns 0.
        assertEquals(0, store.consumePurchase(3, "", "token1"));
    }

    @Test
    public void destroyUnbindsAndLaterResultsAreNotHandled() throws Exception {
        registerStore();
        launch();
        controller.pause().stop().destroy();
        // Destroying the activity unbinds exactly one billing connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // After destroy, a result with the purchase request code is no longer claimed.
        assertFalse(IAPProxy.getInstance().onActivityResult(10001, Activity.RESULT_OK, new Intent()));
    }
}
