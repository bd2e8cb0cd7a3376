/* Stand-in for Google Play in-app billing (com.google.pay.*): a small local replacement for this project, not Google's code. */
package com.google.pay;

import org.json.JSONException;
import org.json.JSONObject;

/** One product of the store's catalog, from its JSON. */
public class SkuDetails {
	private final String json;
	private final JSONObject o;

	public SkuDetails(String json) throws JSONException {
		this.json = json;
		this.o = new JSONObject(json);
	}

	public String getSku() {
		return o.optString("productId");
	}

	public String getType() {
		return o.optString("type");
	}

	public String getPrice() {
		return o.optString("price");
	}

	public long getPriceAmountMicros() {
		return o.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return o.optString("price_currency_code");
	}

	public String getTitle() {
		return o.optString("title");
	}

	public String getDescription() {
		return o.optString("description");
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
