/*
 * Stand-in for the in-app billing helper's purchase (the store client is not part of this
 * project): what the store answered for one bought item. No key signs it, so its signature is
 * empty.
 */
package jp.co.norlelix.MCFAppFrame.util;

public class Purchase {
	private final String mSku;
	private final String mOrderId;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String sku, String orderId, String originalJson, String signature) {
		mSku = sku;
		mOrderId = orderId;
		mOriginalJson = originalJson;
		mSignature = signature;
	}
	public String getSku() { return mSku; }
	public String getOrderId() { return mOrderId; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	@Override
	public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
