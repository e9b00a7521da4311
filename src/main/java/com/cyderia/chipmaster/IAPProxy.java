/*
 * Bridges Google Play in-app billing to native game code through a single instance that the
 * activity creates. onCreate builds an IabHelper from the license key resource and starts setup;
 * on success it marks billing available and queries the inventory so leftover purchases are
 * consumed. Purchase starts the buy flow on the UI thread. Its result returns through the
 * activity's onActivityResult to the purchase listener, which reports to native code on the GL
 * thread and then consumes the item. onDestroy disposes the helper, and inventory results that
 * arrive afterwards are ignored.
 */
package com.cyderia.chipmaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cyderia.chipmaster.util.IabHelper;
import com.cyderia.chipmaster.util.IabResult;
import com.cyderia.chipmaster.util.Inventory;
import com.cyderia.chipmaster.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Suppresses the lint warning for String.format without an explicit Locale, which is used to build
 * SKU names.
 */
@SuppressLint("DefaultLocale")
public final class IAPProxy {
	// native method
	public native void PurchaseCallBack(boolean isSuccess, String errMsg, String sku);
	public native void ConsumeCallBack(boolean isSuccess, String errMsg, String sku);
	
	// singleton instance
	public static IAPProxy getInstance() {
		// Null until the public constructor has run.
		return _instance;
	}
	private static IAPProxy _instance = null;
	
	// static method
	public static boolean staticIsIapAvailable() {
		// These static wrappers throw NullPointerException if no instance exists, and
		// ManualConsume also needs onCreate to have created mHelper.
		return getInstance().IsIapAvailable();
	}
	public static void staticManualConsume() {
		getInstance().ManualConsume();
	}
	public static void staticPurchase(String sku) {
		getInstance().Purchase(sku);
	}
	
	private Cocos2dxActivity _activity;
	
	private IabHelper mHelper;
	/**
	 * Request code passed with every purchase flow and reused when a failed launch is handed back
	 * to the helper.
	 */
	private static final int REQUEST_CODE = 10001;
	/**
	 * For example, index 7 gives "com.cyderia.chipmaster.product7"; indices 1 to SKU_PRODUCT_MAX
	 * are scanned.
	 */
	private static final String SKU_PRODUCT_FORMAT = "com.cyderia.chipmaster.product%d";
	private static final int SKU_PRODUCT_MAX = 50;
	
	/**
	 * Written only by the setup callback; stays false until setup succeeds.
	 */
	private boolean isBillingAvailable = false;
	
	private IAPProxy() {
		// Unlike the public constructor, this one does not register the singleton.
		log("Do not create without parameter.");
	}
	
	public IAPProxy(Cocos2dxActivity activity) {
		// Java assertions run only when enabled; otherwise a second construction silently replaces
		// the singleton.
		assert activity != null;
		assert _instance == null;
		
		log("Created IAPProxy Instance!!");

		// set member variable
		_activity = activity;
		_instance = this;
	}
	
	public void log(String log) {
		Log.v("IAB", log);                                                      // Use tag name IAB
	}

	public void onCreate(Bundle savedInstanceState) {
		
		String base64EncodedPublicKey = _activity.getString(R.string.app_license_key);
		mHelper = new IabHelper(_activity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Runs once setup finishes; the inventory is queried only on success, because
			// ManualConsume uses mHelper straight away.
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					log("Problem setting up In-app Billing: " + result);
					// result
					isBillingAvailable = false;
				}
				else {
					// Hooray, IAB is fully set up
					log("In-app Billing setting up succeeded!");
					// result
					isBillingAvailable = true;
					
					// manual consume unconsumed products
					ManualConsume();
				}
			}
		});
	}
	
	public void onDestroy() {
		if (mHelper != null) mHelper.dispose();
		// With mHelper cleared, onActivityResult returns false and the inventory listener returns
		// early.
		mHelper = null;
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			log("onActivityResult handled by IABUtil.");
			return true;
		}
		return false;
	}
	
	public boolean IsIapAvailable() {
		return isBillingAvailable;
	}
	
	public void ManualConsume() {
		// Asynchronous; the results arrive in mGotInventoryListener.
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	public void Purchase(final String productId) {
		// Posted to the UI thread, so the caller returns before the flow starts.
		_activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
				log("Purchase started = " + productId);
				try {
					mHelper.launchPurchaseFlow(_activity, productId, REQUEST_CODE, mPurchaseFinishedListener, "");
				}
				catch(NullPointerException e) {
					// A NullPointerException, such as from a null mHelper after onDestroy, is only
					// logged.
					Log.i("#@#", "Billing  : NullPointerException " + e.getMessage());
				}
				catch(IllegalStateException e) {
					Log.i("#@#", "Billing  : IllegalStateException " + e.getMessage());
					mHelper.handleActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
				}
    		}
    	});
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure()) {
				log("failed purchasing: " + result);
				// Native callbacks are posted to the GL thread; a failure reports an empty message
				// and sku.
				IAPProxy.this._activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						PurchaseCallBack(false, "", "");
					}
				});
				if (result.getResponse() == 7)	// if already owned, consume contained products
					ManualConsume();
				return;
			}

			final String sku = purchase.getSku();
			log("Purchase succeeded: " + sku);
			
			IAPProxy.this._activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					PurchaseCallBack(true, "", sku);
				}
			});
			
			log("sending consume...");
			// Every successful purchase is consumed at once, so the same product can be bought
			// again.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			log("Query inventory finished.");
			// Ignores results that arrive after onDestroy has cleared the helper.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				log("Failed to query inventory: " + result);
				return;
			}

			log("Query inventory was successful.");

			// check for products
			String productId;
			Purchase p;
			// Only SKUs that match the format with indices 1 to 50 are looked up; any other owned
			// item is left unconsumed.
			for(int i = 1; i <= SKU_PRODUCT_MAX; ++i) {
				productId = String.format(SKU_PRODUCT_FORMAT, i);
				p = inventory.getPurchase(productId);
				if (p != null) {
					// Each owned product starts its own consume, and each result reaches
					// ConsumeCallBack separately.
					mHelper.consumeAsync(inventory.getPurchase(productId),
							mConsumeFinishedListener);
				}
			}
		}
	};
	

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				log("Consume succeeded: " + purchase.getSku());
				// Called directly on the listener's thread, not through runOnGLThread as
				// PurchaseCallBack is.
				IAPProxy.this.ConsumeCallBack(true, "", purchase.getSku());
			} else {
				log("Failed to Consume: " + purchase.getSku());
				IAPProxy.this.ConsumeCallBack(false, "Failed to Consume: " + purchase.getSku(), purchase.getSku());
			}
		}
	};
}
