/*
 * Binds the Play billing service and relays its answers to listeners. initialize starts the bind,
 * and onServiceConnected checks in-app and subscription support before reporting exactly one of
 * connected or error. The query, purchase and consume calls use mService directly and answer on
 * the calling thread, so they need the connected callback first, since mService is null before it
 * and after a disconnect or deinitialize. purchase stores its listener, request code and type for
 * handleActivityResult, which the owning activity must call from its own activity-result handling.
 */
package com.quavetro.sdk.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.quavetro.sdk.EtvUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Buys the app's products through Google Play in-app billing (version 3), by binding its billing
 * service. The interaction listener hears when the service is connected, unusable or lost; the
 * other listeners get their answers on the calling thread, except a purchase's, which waits for
 * the purchase screen's result in handleActivityResult.
 */
public class EtvPurchaseManager {
	/**
	 * Hears one of connected or error for each connection, and disconnected when the system drops
	 * the bound service.
	 */
	public interface InteractionListener {
		/**
		 * Billing and subscriptions are supported; the queries can be made.
		 */
		void onPurchaseManagerConnected();

		/**
		 * Called synchronously from initialize when the bind fails, or later from
		 * onServiceConnected.
		 */
		void onPurchaseManagerError(ErrorReason pError);

		void onPurchaseManagerDisconnected();
	}

	public interface EtvPurchaseManagerPurchaseListener {
		/**
		 * @param pPurchase The purchase, or null when nothing was bought.
		 */
		void onPurchaseComplete(EtvPurchase pPurchase);
	}

	public interface EtvPurchaseManagerConsumeListener {
		/**
		 * Called only when the purchase was consumed.
		 */
		void onConsumeComplete(EtvPurchase pPurchase);
	}

	public interface EtvPurchaseManagerQueryInventoryListener {
		/**
		 * @param pProducts The products on sale by SKU, or null when the query failed.
		 */
		void onQueryComplete(Map<String, EtvProduct> pProducts);
	}

	public interface EtvPurchaseManagerQueryPurchasesListener {
		/**
		 * @param pPurchases The owned purchases by SKU, or null when the query failed.
		 */
		void onQueryComplete(Map<String, EtvPurchase> pPurchases);
	}

	/**
	 * Support is checked in declaration order, so BILLING_NOT_SUPPORTED hides a missing
	 * subscription support.
	 */
	public enum ErrorReason {
		BILLING_NOT_SUPPORTED,
		SUBSCRIPTIONS_NOT_SUPPORTED,
		/**
		 * The billing service could not be bound or did not answer.
		 */
		CONNECTION_FAILED
	}

	private static final String TAG = "EtvPurchaseManager";

	private static final int API_VERSION = 3;
	/**
	 * Zero is the billing API's success code; any other value is treated as a refusal.
	 */
	private static final int RESPONSE_OK = 0;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String TYPE_INAPP = "inapp";
	private static final String TYPE_SUBS = "subs";

	/**
	 * The products the app sells, by type.
	 */
	private static final String[] INAPP_SKUS = { "android.test.purchased" };
	private static final String[] SUBS_SKUS = { "com.quavetro.subscription.monthly.499" };

	private final Context mContext;
	private InteractionListener mInteractionListener;
	/**
	 * Null until onServiceConnected, and reset to null on disconnect and in deinitialize.
	 */
	private IInAppBillingService mService;
	/**
	 * Records whether bindService succeeded, so deinitialize unbinds only a live binding;
	 * unbinding an unbound connection throws IllegalArgumentException.
	 */
	private boolean mBound;

	/**
	 * Set while a purchase screen is open: handleActivityResult answers this listener.
	 */
	private EtvPurchaseManagerPurchaseListener mPurchaseListener;
	/**
	 * The request code lets handleActivityResult ignore results of other screens.
	 */
	private int mPurchaseRequestCode;
	/**
	 * The purchase result intent holds no product type, so the type of the product being bought is
	 * kept here for building the EtvPurchase.
	 */
	private String mPurchaseType;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName pName, IBinder pBinder) {
			mService = IInAppBillingService.Stub.asInterface(pBinder);
			String packageName = mContext.getPackageName();
			try {
				// In-app support is checked first; when it fails, subscription support is never
				// asked.
				if (mService.isBillingSupported(API_VERSION, packageName, TYPE_INAPP) != RESPONSE_OK) {
					mInteractionListener.onPurchaseManagerError(ErrorReason.BILLING_NOT_SUPPORTED);
				} else if (mService.isBillingSupported(API_VERSION, packageName, TYPE_SUBS) != RESPONSE_OK) {
					mInteractionListener.onPurchaseManagerError(ErrorReason.SUBSCRIPTIONS_NOT_SUPPORTED);
				} else {
					mInteractionListener.onPurchaseManagerConnected();
				}
			} catch (RemoteException e) {
				EtvUtils.e(TAG, "Billing service failed", e);
				mInteractionListener.onPurchaseManagerError(ErrorReason.CONNECTION_FAILED);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName pName) {
			// The system may reconnect later with BIND_AUTO_CREATE, calling onServiceConnected
			// again and repeating the support checks.
			mService = null;
			mInteractionListener.onPurchaseManagerDisconnected();
		}
	};

	public EtvPurchaseManager(Context pContext) {
		mContext = pContext;
	}

	/**
	 * Binds the billing service; the listener hears the outcome.
	 */
	public void initialize(InteractionListener pListener) {
		// Set before binding because a failed bind reports its error synchronously below.
		mInteractionListener = pListener;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Bind intents for services must name a package on recent Android versions, or bindService
		// throws.
		serviceIntent.setPackage("com.android.vending");
		mBound = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			mInteractionListener.onPurchaseManagerError(ErrorReason.CONNECTION_FAILED);
		}
	}

	public void deinitialize() {
		if (mBound) {
			// After unbindService, onServiceDisconnected is not called, so mService is cleared
			// here by hand.
			mContext.unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
	}

	/**
	 * Lists the app's products that are on sale.
	 */
	public void queryInventory(EtvPurchaseManagerQueryInventoryListener pListener) {
		Map<String, EtvProduct> products = new HashMap<String, EtvProduct>();
		try {
			// Short-circuit: subscriptions are queried only when the in-app query succeeded. Any
			// refusal or exception yields null rather than a partial map. Both types share one map
			// keyed by SKU.
			if (!querySkuDetails(TYPE_INAPP, INAPP_SKUS, products) || !querySkuDetails(TYPE_SUBS, SUBS_SKUS, products)) {
				products = null;
			}
		} catch (RemoteException | JSONException e) {
			EtvUtils.e(TAG, "Inventory query failed", e);
			products = null;
		}
		pListener.onQueryComplete(products);
	}

	/**
	 * Adds the details of the given SKUs of one type to pProducts.
	 *
	 * @return false when the service refused the query
	 */
	private boolean querySkuDetails(String pType, String[] pSkus, Map<String, EtvProduct> pProducts) throws RemoteException, JSONException {
		Bundle skus = new Bundle();
		// The billing API reads ITEM_ID_LIST as an ArrayList, hence the copy out of the fixed-size
		// Arrays.asList list.
		skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(pSkus)));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), pType, skus);
		if (details.getInt(RESPONSE_CODE) != RESPONSE_OK) {
			return false;
		}
		// Each entry is a JSON string; a JSONException from EtvProduct fails the whole inventory
		// query.
		for (String detail : details.getStringArrayList("DETAILS_LIST")) {
			EtvProduct product = new EtvProduct(detail);
			pProducts.put(product.getSku(), product);
		}
		return true;
	}

	/**
	 * Lists the purchases the user owns, of both types.
	 */
	public void queryPurchases(EtvPurchaseManagerQueryPurchasesListener pListener) {
		Map<String, EtvPurchase> purchases = new HashMap<String, EtvPurchase>();
		try {
			if (!queryPurchases(TYPE_INAPP, purchases) || !queryPurchases(TYPE_SUBS, purchases)) {
				purchases = null;
			}
		} catch (RemoteException | JSONException e) {
			EtvUtils.e(TAG, "Purchases query failed", e);
			purchases = null;
		}
		pListener.onQueryComplete(purchases);
	}

	/**
	 * Adds the owned purchases of one type to pPurchases.
	 *
	 * @return false when the service refused the query
	 */
	private boolean queryPurchases(String pType, Map<String, EtvPurchase> pPurchases) throws RemoteException, JSONException {
		// A null continuation token asks for the owned list from its start.
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), pType, null);
		if (owned.getInt(RESPONSE_CODE) != RESPONSE_OK) {
			return false;
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The data and signature lists are parallel: entry i of each belongs to the same purchase.
		for (int i = 0; i < data.size(); i++) {
			EtvPurchase purchase = new EtvPurchase(pType, signatures.get(i), data.get(i));
			pPurchases.put(purchase.getSku(), purchase);
		}
		return true;
	}

	/**
	 * Opens the purchase screen for the product, with pActivity receiving its result under
	 * pRequestCode (to be passed on to handleActivityResult). When the screen cannot be opened the
	 * listener hears null at once.
	 */
	public void purchase(EtvProduct pProduct, Activity pActivity, int pRequestCode, EtvPurchaseManagerPurchaseListener pListener) {
		try {
			// The developer payload is sent empty.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), pProduct.getSku(), pProduct.getType(), "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == RESPONSE_OK) {
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// State is stored before the screen opens so handleActivityResult can match the
				// result; if the launch throws, the reset below clears the listener again.
				mPurchaseListener = pListener;
				mPurchaseRequestCode = pRequestCode;
				mPurchaseType = pProduct.getType();
				pActivity.startIntentSenderForResult(buyIntent.getIntentSender(), pRequestCode, new Intent(), 0, 0, 0);
				return;
			}
			EtvUtils.w(TAG, String.format("Purchase of %s refused with response %d", pProduct.getSku(), response));
		} catch (RemoteException | IntentSender.SendIntentException e) {
			EtvUtils.e(TAG, "Purchase failed", e);
		}
		// Reached on a refused response or an exception; the listener hears null before purchase
		// returns.
		mPurchaseListener = null;
		pListener.onPurchaseComplete(null);
	}

	/**
	 * Hands the purchase screen's result to the waiting purchase listener.
	 *
	 * @return true if the result was the purchase screen's
	 */
	public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		// Returns false for results it did not start, so the caller can hand them to its own
		// handling.
		if (mPurchaseListener == null || pRequestCode != mPurchaseRequestCode) {
			return false;
		}
		EtvPurchaseManagerPurchaseListener listener = mPurchaseListener;
		// Cleared before the callback so a repeated result returns false and the listener may
		// start another purchase.
		mPurchaseListener = null;

		EtvPurchase purchase = null;
		// All three must hold; a cancelled screen gives RESULT_CANCELED, and a missing
		// RESPONSE_CODE reads as -1, both leading to a null purchase.
		if (pResultCode == Activity.RESULT_OK && pData != null && pData.getIntExtra(RESPONSE_CODE, -1) == RESPONSE_OK) {
			try {
				purchase = new EtvPurchase(mPurchaseType, pData.getStringExtra("INAPP_DATA_SIGNATURE"), pData.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (JSONException e) {
				EtvUtils.e(TAG, "Purchase data unreadable", e);
			}
		}
		listener.onPurchaseComplete(purchase);
		return true;
	}

	/**
	 * Uses up a purchase so that it can be bought again.
	 */
	public void consumePurchase(EtvPurchase pPurchase, EtvPurchaseManagerConsumeListener pListener) {
		try {
			// The listener hears only success; a refusal or RemoteException produces no callback
			// at all.
			if (mService.consumePurchase(API_VERSION, mContext.getPackageName(), pPurchase.getPurchaseToken()) == RESPONSE_OK) {
				pListener.onConsumeComplete(pPurchase);
			}
		} catch (RemoteException e) {
			EtvUtils.e(TAG, "Consumption failed", e);
		}
	}
}
