/*
 * Stand-in for the in-app billing helper (IabHelper); the store and its client are not part of
 * this project. It behaves as a store client whose store never sells: setup succeeds, a purchase
 * flow starts the store's purchase screen for a result, and that screen's answer, handed back
 * through the activity's onActivityResult, is reported as unpaid unless a test's own call to
 * setStoreSells(true) has made the store sell. A sold item stays owned until consumed. No key is
 * made or checked.
 */
package jp.co.norlelix.MCFAppFrame.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	/** The store's purchase screen that launchPurchaseFlow starts. */
	public static final String ACTION_PURCHASE = "jp.co.norlelix.MCFAppFrame.util.PURCHASE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	// The store's side: whether it sells, and what each user owns, outlive any one helper.
	private static boolean sStoreSells = false;
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static int sOrderCount = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	private boolean mPurchasing = false;
	private int mRequestCode;
	private String mPurchasingSku;
	private String mPurchasingPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** Only a test's own call makes the store sell; it never sells otherwise. */
	public static void setStoreSells(boolean sells) {
		sStoreSells = sells;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		if (mPurchasing)
			throw new IllegalStateException("Can't start launchPurchaseFlow because another purchase is in progress.");
		mPurchasing = true;
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingPayload = extraData;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra("sku", sku);
		intent.putExtra("itemType", itemType);
		act.startActivityForResult(intent, requestCode);
	}

	/** Takes the purchase screen's answer; false when it is not the answer this helper waits for. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mPurchasing || requestCode != mRequestCode)
			return false;
		mPurchasing = false;
		if (resultCode != Activity.RESULT_OK) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else if (!sStoreSells) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable."), null);
		} else {
			String orderId = "order." + (++sOrderCount);
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("orderId", orderId);
			info.put("productId", mPurchasingSku);
			info.put("developerPayload", mPurchasingPayload);
			Purchase purchase = new Purchase(mPurchasingSku, orderId, new JSONObject(info).toString(), "");
			sOwned.put(purchase.getSku(), purchase);
			mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/** The owned items; the store answers for all of them, whichever SKUs are named. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		checkSetupDone("queryInventory");
		return new Inventory(sOwned);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, consume(purchase));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		mHandler.post(new Runnable() {
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases)
					results.add(consume(purchase));
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	// A helper disposed before its consume runs no longer reaches the store: the item stays owned.
	private IabResult consume(Purchase purchase) {
		if (mDisposed)
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper was disposed.");
		if (sOwned.remove(purchase.getSku()) == null)
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}
}
