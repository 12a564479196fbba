package com.quavetro.sdk.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EtvPurchase models In-App Billing purchase details.
 */
public class EtvPurchase {
	/**
	 * Values of purchaseState, to compare against getPurchaseState().
	 */
	public static final int PURCHASE_STATE_PURCHASED = 0;
	public static final int PURCHASE_STATE_CANCELLED = 1;
	public static final int PURCHASE_STATE_REFUNDED = 2;

	// -- All of the information we need to associate this purchase with an app user and to verify the integrity of the purchase.
	private String mType;
	private String mOrderId;
	private String mPackageName;
	private String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperToken;
	private String mPurchaseToken;
	private String mSignature;
	private String mPurchaseData;

	/**
	 * Only malformed JSON throws. Every field uses opt*, so a missing key yields an empty string
	 * or 0 instead of an exception.
	 */
	public EtvPurchase(String pType, String pSignature, String pPurchaseData) throws JSONException {
		mType = pType;
		mSignature = pSignature;
		// Kept exactly as received, because re-serializing the parsed object could change the text
		// the signature was computed over.
		mPurchaseData = pPurchaseData;

		JSONObject jsonObject = new JSONObject(mPurchaseData);
		mOrderId = jsonObject.optString("orderId");
		mSku = jsonObject.optString("productId");
		mPackageName = jsonObject.optString("packageName");
		// Milliseconds; a missing purchaseTime reads as 0.
		mPurchaseTime = jsonObject.optLong("purchaseTime");
		// A missing purchaseState reads as 0, which is the same value as PURCHASE_STATE_PURCHASED.
		mPurchaseState = jsonObject.optInt("purchaseState");
		mDeveloperToken = jsonObject.optString("developerPayload");
		// Prefers "token" and falls back to "purchaseToken". It is empty when neither is present.
		mPurchaseToken = jsonObject.optString("token", jsonObject.optString("purchaseToken"));
	}

	/**
	 * Return the product type.
	 * 
	 * @return Product type.
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Returns the unique identifier for this purchase.
	 * 
	 * @return Product ID or SKU.
	 */
	public String getSku() {
		return mSku;
	}

	/**
	 * Returns the purchase authentication signature for this purchase.
	 * 
	 * @return Signature used to authenticate purchase.
	 */
	public String getSignature() {
		return mSignature;
	}

	/**
	 * Returns an order ID that identifies this specific purchase.
	 * 
	 * @return Order ID
	 */
	public String getOrderId() {
		return mOrderId;
	}

	/**
	 * Returns the time the product was purchased, in milliseconds.
	 * 
	 * @return Time of purchase, in milliseconds.
	 */
	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	/**
	 * Returns the payment state for a purchase.
	 * 
	 * @return
	 *         Purchase state
	 */
	public int getPurchaseState() {
		return mPurchaseState;
	}

	/**
	 * Returns the developer data string for a purchase.
	 * 
	 * @return Developer data.
	 */
	public String getDeveloperToken() {
		return mDeveloperToken;
	}

	/**
	 * Returns the purchase token for this purchase.
	 * 
	 * @return Purchase token.
	 */
	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	/**
	 * Returns the package name of Android app that initiated this purchase.
	 * 
	 * @return Package name of Android app that initiated this purchase.
	 */
	public String getPackageName() {
		return mPackageName;
	}

	/**
	 * The unparsed purchase JSON, which is the text paired with getSignature().
	 */
	public String getPurchaseData() {
		return mPurchaseData;
	}

	@Override
	public String toString() {
		return String.format("Order %s: %s (%s)", mOrderId, mSku, mPurchaseToken);
	}
}
