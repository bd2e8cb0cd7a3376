package com.zenranex.joy;

/**
 * One Google Play transaction: the SKU details, the platform order and what Google returned.
 */
public class TransInf {
	public String sku = "";
	public String title = "";
	public String description = "";
	public String type = "";
	public String price = "";
	public String priceAmountMicros = "";
	public String priceCurrencyCode = "";
	public String order = "";
	public String ext = "";
	public String googleOrder = "";
	public String googleSignature = "";
	public String googlePurchaseData = "";

	@Override
	public String toString() {
		return "TransInf{sku=" + sku + ", order=" + order + ", ext=" + ext + ", googleOrder=" + googleOrder
				+ ", price=" + priceAmountMicros + " " + priceCurrencyCode + "}";
	}
}
