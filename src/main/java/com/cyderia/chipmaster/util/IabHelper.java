/*
 * Binds Google Play's billing service, checks that version 3 in-app items are supported, and only
 * then stores the service for later calls. A purchase takes two steps. launchPurchaseFlow keeps
 * the request code and listener and starts Play's buy screen. Later, handleActivityResult matches
 * the returned result, verifies its signature and reports it once through finishPurchase.
 * Inventory queries and consumes run on their own threads, read the shared service field through
 * service() and post their results back through a main-looper Handler, while dispose unbinds and
 * clears the service and any pending purchase listener.
 */
package com.cyderia.chipmaster.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3): binds it, starts the buy flow, reads
 * its activity result, lists owned products and consumes them. Every purchase is checked against
 * the app's base64 RSA public key; one whose signature does not verify is refused. Asynchronous
 * work reports to its listener on the main thread.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are values the billing service returns; the negative codes below are set by
     * this class's own failure paths.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed as the API version to every service call; isBillingSupported must accept it before
     * setup succeeds.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which the service returns its code in a Bundle or Intent; every read defaults to
     * 0, so a missing key reads as OK.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Tied to the main looper so results from the worker threads in queryInventoryAsync and
     * consumeAsync reach their listeners on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile because worker threads read it while the binder callbacks write it; it is non-null
     * only after setup has both connected and confirmed billing support.
     */
    private volatile IInAppBillingService mService;
    /**
     * Kept so dispose can unbind the same connection; it stays set after a disconnect.
     */
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the one pending purchase flow; a new launch replaces both, and
     * a null listener means no flow is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept rather than the passed one, so bindService and
        // unbindService go through the same context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store's billing service.
        serviceIntent.setPackage("com.android.vending");
        // With no matching service the listener is called at once on the caller's thread and
        // nothing is bound, so dispose later has no connection to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // onServiceConnected runs on the main thread, so isBillingSupported here is a
                // blocking binder call on that thread.
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // A non-OK answer reaches the listener unchanged, for example 3 when billing is
                // unavailable.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                // Assigned only after the support check, so launchPurchaseFlow and service() keep
                // refusing until setup has fully succeeded.
                mService = billing;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Clearing the service makes later calls fail through service() or the null check
                // in launchPurchaseFlow; nothing rebinds here.
                mService = null;
            }
        };
        // The setup listener is answered from onServiceConnected, so it fires only once the bind
        // connects.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        // Nulling the connection after unbinding makes a second dispose skip the unbind.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener gone, handleActivityResult returns false for any result that arrives
        // after dispose.
        mPurchaseListener = null;
    }

    /**
     * The listener is kept before the setup check, so that an IllegalStateException here can be
     * answered with handleActivityResult(requestCode, RESULT_OK, null), which reports a failure.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        if (mService == null) throw new IllegalStateException("IAB helper is not set up.");
        try {
            logDebug("Constructing buy intent for " + sku);
            // A failure from getBuyIntent, a missing BUY_INTENT or a failed
            // startIntentSenderForResult is caught below and reported as
            // IABHELPER_SEND_INTENT_FAILED.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // finishPurchase clears the listener, so a later activity result with this request
                // code is ignored.
                finishPurchase(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The outcome returns through the Activity's onActivityResult under requestCode, and
            // it must be forwarded to handleActivityResult to finish the flow.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            finishPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    private void finishPurchase(IabResult result, Purchase purchase) {
        // Clearing the field before the call means each flow reports at most once, and a flow
        // launched from inside the callback keeps its own listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
    }

    /** Returns whether the result belonged to the pending purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller handle results that do not belong to the pending flow,
        // including a result for a flow whose launch already reported a failure.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        if (data == null) {
            finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // An absent RESPONSE_CODE reads as OK, so RESULT_OK with no code goes on to look for
        // purchase data.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Branches in order: a paid result is verified; RESULT_OK with another code, say 7,
        // reports 7; a cancel becomes IABHELPER_USER_CANCELLED; any other result code becomes
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data"), null);
                return true;
            }
            // Verification runs on the raw JSON string exactly as received, before parsing, so a
            // Purchase is built only from data whose signature matched.
            if (!verifyPurchase(purchaseData, signature)) {
                finishPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
                return true;
            }
            try {
                finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
            } catch (Exception e) {
                finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            finishPurchase(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            finishPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Lists the owned products whose signatures verify; the listener is called on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // A new thread is started for each query because getPurchases is a blocking binder call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Owned items come in pages: a null token asks for the first page, and each
                    // page's INAPP_CONTINUATION_TOKEN asks for the next until none is returned.
                    String continuationToken = null;
                    do {
                        Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(),
                                ITEM_TYPE_INAPP, continuationToken);
                        int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                        // Throwing sends a non-OK page to the catch below, so the listener sees
                        // IABHELPER_BAD_RESPONSE rather than the service's code.
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            throw new IllegalStateException("getPurchases response " + response);
                        }
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are paired by index: signatures.get(i) signs data.get(i).
                        for (int i = 0; i < data.size(); ++i) {
                            if (verifyPurchase(data.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(data.get(i)));
                            } else {
                                Log.w("IabHelper", "Purchase signature verification FAILED: " + data.get(i));
                            }
                        }
                        continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continuationToken != null);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                // Copied into a final local so the posted Runnable can capture it.
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /** Consumes the purchase by its token; the listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Consuming is a blocking binder call, so it runs on its own thread like the inventory
        // query.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    // The service's code becomes the result as is, so 0 means consumed and
                    // anything else is the service's failure code.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    // Exceptions, including service() failing before setup, are reported as
                    // IABHELPER_REMOTE_EXCEPTION.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming: " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private IInAppBillingService service() {
        // The volatile field is read once, so the null check and the returned value refer to the
        // same service even if a disconnect clears the field meanwhile.
        IInAppBillingService service = mService;
        if (service == null) throw new IllegalStateException("IAB helper is not set up.");
        return service;
    }

    /** Google Play signs purchase data with SHA1withRSA; the key is the app's base64 public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call; bad base64 in either argument, a bad
            // key or a signature that does not match all end as false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON string.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("IabHelper", "Purchase signature check failed: " + e);
            return false;
        }
    }
}
