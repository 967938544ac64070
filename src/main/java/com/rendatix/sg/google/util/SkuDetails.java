/*
 * Holds one product's details parsed from a JSON string, keeping the raw text for toString. Each
 * field is read with optString, so a missing key gives an empty string, while text that is not a
 * JSON object makes the constructor throw JSONException.
 */
package com.rendatix.sg.google.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails{
	String mItemType;
	String mSku;
	String mType;
	String mPrice;
	String mTitle;
	String mDescription;
	String mJson;
	String mCode;
	String mAmount;
	public SkuDetails(String data) throws JSONException{
		// The one-argument form tags the item as "inapp".
		this("inapp", data);
	}
	
	public SkuDetails(String itemType, String data) throws JSONException{
		mItemType = itemType;
		mJson = data;
		JSONObject o = new JSONObject(mJson);
		
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mCode = o.optString("price_currency_code");
		// Kept as text and given in micros, so "1990000" means 1.99 in the currency named by
		// mCode.
		mAmount = o.optString("price_amount_micros");
		mDescription = o.optString("description");
	}
	public String getAmount() {return mAmount;}
	public String getCode() {return mCode;}
	public String getDescription() {return mDescription;}
	public String getPrice() {return mPrice;}
	public String getSku() {return mSku;}
	public String getTitle() {return mTitle;}
	public String getType() {return mType;}
	
	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
	
}
