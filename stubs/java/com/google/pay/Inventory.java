/* Stand-in for Google Play in-app billing (com.google.pay.*): a small local replacement for this project, not Google's code. */
package com.google.pay;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases and their SKU details. */
public class Inventory {
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void add(Purchase purchase, SkuDetails skuDetails) {
		purchases.put(purchase.getSku(), purchase);
		if (skuDetails != null) {
			details.put(skuDetails.getSku(), skuDetails);
		}
	}

	public boolean hasDetails(String sku) {
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
