package com.quavetro.sdk.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EtvProduct models In-App Billing product details.
 */
public class EtvProduct {
	/**
	 * The JSON text exactly as passed in; every field below is parsed from it.
	 */
	private String mRawData;

	// -- All of the information we need to display to the user.
	private String mSku;
	private String mType;
	private String mPrice;
	private String mTitle;
	private String mDescription;
	private String mCurrencyCode;
	private int mPriceMicros;

	/**
	 * Constructs a new instance of the product details object for a SKU using the raw JSON data.
	 * 
	 * @param pData
	 *            The raw JSON data that contains product details.
	 * @throws JSONException
	 *             Raw JSON data is malformed.
	 */
	public EtvProduct(String pData) throws JSONException {
		mRawData = pData;
		// getString and getInt throw JSONException when a key is missing, so all seven keys are
		// required. Malformed JSON fails here, before any parsed field is set.
		JSONObject jsonObject = new JSONObject(mRawData);
		mSku = jsonObject.getString("productId");
		mType = jsonObject.getString("type");
		mTitle = jsonObject.getString("title");
		mDescription = jsonObject.getString("description");
		mPrice = jsonObject.getString("price");
		mCurrencyCode = jsonObject.getString("price_currency_code");
		// Micro-units: 1,990,000 means 1.99 of the currency. As an int it holds at most
		// 2,147,483,647, which is about 2,147 units.
		mPriceMicros = jsonObject.getInt("price_amount_micros");
	}

	/**
	 * Returns the unique identifier for a SKU or product.
	 * 
	 * @return SKU or product ID.
	 */
	public String getSku() {
		return mSku;
	}

	/**
	 * Returns the product type.
	 * 
	 * @return Product type.
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Returns the product name or title.
	 * 
	 * @return Product name or title.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the product description.
	 * 
	 * @return Product description.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Returns the formatted prices of the item, including its currency sign.
	 * 
	 * @return Item price.
	 */
	public String getPrice() {
		return mPrice;
	}

	/**
	 * Returns the ISO 4217 currency code for price.
	 * 
	 * @return ISO 4217 currency code for price.
	 */
	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	/**
	 * Returns the price in micro-units, where 1,000,000 micro-units equal one unit of the currency.
	 * 
	 * @return Price in micro-units.
	 */
	public int getPriceMicros() {
		return mPriceMicros;
	}

	@Override
	public String toString() {
		// Reads as "type: title (sku): price".
		return String.format("%s: %s (%s): %s", mType, mTitle, mSku, mPrice);
	}
}
