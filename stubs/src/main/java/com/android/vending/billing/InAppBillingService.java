package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service: a store that lists the app's two products and
 * where nobody pays. Every buy is answered "user cancelled" and nothing is owned, unless a test
 * has called setPurchase: the next buy of that product then goes through, and the purchase is owned
 * (listed by getPurchases) until it is consumed. State is kept for the whole process.
 */
public class InAppBillingService implements IInAppBillingService {
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The products on sale: SKU, type, title, description, price, price in micro-units (USD).
	 */
	private static final String[][] PRODUCTS = {
		{ "com.quavetro.subscription.monthly.499", "subs", "Monthly subscription", "Unlimited channels", "$4.99", "4990000" },
		{ "android.test.purchased", "inapp", "Test purchase", "A test product", "$0.99", "990000" },
	};

	/**
	 * The SKU whose next buy goes through, or null.
	 */
	private static String sPurchasableSku;

	/**
	 * Owned purchases, each as type, purchase data (JSON) and purchase token.
	 */
	private static final ArrayList<String[]> sPurchases = new ArrayList<String[]>();

	private static int sOrderCount;

	/**
	 * Test hook, called by tests only: lets the next buy of pSku go through (null lets none) and
	 * forgets the purchases made so far.
	 */
	public static void setPurchase(String pSku) {
		sPurchasableSku = pSku;
		sPurchases.clear();
	}

	@Override
	public int isBillingSupported(int pApiVersion, String pPackageName, String pType) {
		return ("inapp".equals(pType) || "subs".equals(pType)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int pApiVersion, String pPackageName, String pType, Bundle pSkusBundle) {
		ArrayList<String> skus = pSkusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String[] product : PRODUCTS) {
			if (product[1].equals(pType) && skus.contains(product[0])) {
				Map<String, Object> detail = new HashMap<String, Object>();
				detail.put("productId", product[0]);
				detail.put("type", product[1]);
				detail.put("title", product[2]);
				detail.put("description", product[3]);
				detail.put("price", product[4]);
				detail.put("price_currency_code", "USD");
				detail.put("price_amount_micros", Integer.valueOf(product[5]));
				details.add(new JSONObject(detail).toString());
			}
		}
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/**
	 * A buy that goes through is owned at once. Its "BUY_INTENT" opens the purchase screen, whose
	 * intent carries the result the screen hands back to the buyer's activity.
	 */
	@Override
	public Bundle getBuyIntent(int pApiVersion, String pPackageName, String pSku, String pType, String pDeveloperPayload) {
		Bundle result = new Bundle();
		// The SKU need not be listed in PRODUCTS and may already be owned, whereas Google Play
		// refuses an unknown or owned item with an error code.
		if (!pSku.equals(sPurchasableSku)) {
			result.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
			return result;
		}
		sPurchasableSku = null;
		sOrderCount++;

		String token = "token." + sOrderCount;
		Map<String, Object> purchase = new HashMap<String, Object>();
		purchase.put("orderId", "order." + sOrderCount);
		purchase.put("packageName", pPackageName);
		purchase.put("productId", pSku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", pDeveloperPayload);
		purchase.put("purchaseToken", token);
		String purchaseData = new JSONObject(purchase).toString();
		sPurchases.add(new String[] { pType, purchaseData, token });

		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.putExtra(RESPONSE_CODE, RESULT_OK);
		screen.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		// The signature is empty, whereas Google Play sends a signature of the purchase data.
		screen.putExtra("INAPP_DATA_SIGNATURE", "");
		result.putInt(RESPONSE_CODE, RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), sOrderCount, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken) {
		// pContinuationToken is ignored and no INAPP_CONTINUATION_TOKEN is set, so every owned
		// purchase of the type comes in one answer.
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : sPurchases) {
			if (purchase[0].equals(pType)) {
				data.add(purchase[1]);
				signatures.add("");
			}
		}
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int pApiVersion, String pPackageName, String pPurchaseToken) {
		for (String[] purchase : sPurchases) {
			if (purchase[2].equals(pPurchaseToken)) {
				sPurchases.remove(purchase);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
