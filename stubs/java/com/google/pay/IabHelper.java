/* Stand-in for Google Play in-app billing (com.google.pay.*): a small local replacement for this project, not Google's code. */
package com.google.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store of this device: SKU details come from the catalog file billing-catalog.json; the
 * purchase screen answers unpaid unless a test's own call to markPaid paid for that SKU; a paid
 * purchase stays owned, and is listed by queryInventoryAsync, until it is consumed. Every
 * asynchronous call answers on the main looper after it returns.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final String ACTION_PURCHASE = "com.google.pay.PURCHASE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QuerySkuDetailsFinishedListener {
		void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private static final Set<String> paid = new HashSet<String>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	/** The helper whose purchase screen is open. */
	private static IabHelper purchasing;

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean disposed;
	private String flowSku;
	private String flowPayload;
	private int flowRequestCode;
	private OnIabPurchaseFinishedListener flowListener;
	private Purchase flowPurchase;

	/**
	 * The public key is ignored, and purchases carry an empty signature that nothing checks,
	 * unlike the sample helper, which verifies each purchase's signature with that key.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Does nothing, where the sample helper turns on its debug log.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	/** A test's own call: the user pays for sku, at the open purchase screen or the next one for it. */
	public static synchronized void markPaid(String sku) {
		paid.add(sku);
		if (purchasing != null && sku.equals(purchasing.flowSku)) {
			purchasing.settle();
		}
	}

	/**
	 * Always answers OK on the main looper without binding to any billing service, unlike the
	 * sample helper.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** Answers with the catalog's details of the asked SKUs; fails when it knows none of them. */
	public void querySkuDetailsAsync(final List<String> skus, final String itemType,
			final QuerySkuDetailsFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Map<String, SkuDetails> catalog = catalog();
				List<SkuDetails> found = new ArrayList<SkuDetails>();
				for (String sku : skus) {
					SkuDetails details = catalog.get(sku);
					if (details != null && details.getType().equals(itemType)) {
						found.add(details);
					}
				}
				IabResult result = found.isEmpty()
						? new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unknown SKUs: " + skus)
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "OK");
				listener.onQuerySkuDetailsFinished(result, found);
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Map<String, SkuDetails> catalog = catalog();
				Inventory inventory = new Inventory();
				synchronized (IabHelper.class) {
					for (Purchase purchase : owned.values()) {
						inventory.add(purchase, catalog.get(purchase.getSku()));
					}
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** Opens the purchase screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		synchronized (IabHelper.class) {
			flowSku = sku;
			flowPayload = payload;
			flowRequestCode = requestCode;
			flowListener = listener;
			flowPurchase = null;
			purchasing = this;
		}
		// Starts a plain activity for this action instead of the store's buy intent. It does not
		// refuse a second flow while one is open, which the sample helper does by throwing.
		activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku)
				.putExtra("developerPayload", payload), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener;
		Purchase purchase;
		synchronized (IabHelper.class) {
			if (flowListener == null || requestCode != flowRequestCode) {
				return false;
			}
			if (paid.contains(flowSku)) {
				settle();
			}
			listener = flowListener;
			purchase = flowPurchase;
			flowListener = null;
			flowSku = null;
			purchasing = null;
		}
		if (purchase == null) {
			// An unpaid flow answers with the store's USER_CANCELED code even when the screen
			// returned OK, where the sample helper reports its own negative cancel code.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "unpaid"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, consume(purchase));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/**
	 * Calls made after dispose are not refused as in the sample helper, which throws; their
	 * answers are only dropped when they come due.
	 */
	public void dispose() {
		synchronized (IabHelper.class) {
			disposed = true;
			if (purchasing == this) {
				purchasing = null;
			}
		}
	}

	/** The open flow's SKU is paid: the store records the purchase as owned. */
	private void settle() {
		paid.remove(flowSku);
		try {
			JSONObject json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
					.put("packageName", context.getPackageName()).put("productId", flowSku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", flowPayload).put("purchaseToken", UUID.randomUUID().toString());
			flowPurchase = new Purchase("inapp", json.toString(), "");
			owned.put(flowSku, flowPurchase);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized IabResult consume(Purchase purchase) {
		Purchase current = owned.get(purchase.getSku());
		if (current == null || !current.getToken().equals(purchase.getToken())) {
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		}
		owned.remove(purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	private void post(final Runnable task) {
		main.post(new Runnable() {
			public void run() {
				if (!disposed) {
					task.run();
				}
			}
		});
	}

	private static Map<String, SkuDetails> catalog() {
		Map<String, SkuDetails> catalog = new LinkedHashMap<String, SkuDetails>();
		try (InputStream in = IabHelper.class.getResourceAsStream("/billing-catalog.json");
				Scanner scanner = new Scanner(in, "UTF-8")) {
			JSONArray products = new JSONArray(scanner.useDelimiter("\\A").next());
			for (int i = 0; i < products.length(); i++) {
				SkuDetails details = new SkuDetails(products.getJSONObject(i).toString());
				catalog.put(details.getSku(), details);
			}
		} catch (Exception e) {
			throw new IllegalStateException("billing-catalog.json unreadable", e);
		}
		return catalog;
	}
}
