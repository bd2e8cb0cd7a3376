/* Stand-in for Google Play in-app billing (com.google.pay.*): a small local replacement for this project, not Google's code. */
package com.google.pay;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store records it: its JSON and signature. */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final JSONObject o;

	public Purchase(String itemType, String originalJson, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		this.o = new JSONObject(originalJson);
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return o.optString("orderId");
	}

	public String getSku() {
		return o.optString("productId");
	}

	public String getDeveloperPayload() {
		return o.optString("developerPayload");
	}

	public String getToken() {
		return o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
