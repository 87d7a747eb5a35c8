/*
 * Stand-in for the in-app billing helper's inventory (the store client is not part of this
 * project): the items the store says are owned and not yet consumed.
 */
package jp.co.norlelix.MCFAppFrame.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap;

	Inventory(Map<String, Purchase> owned) {
		mPurchaseMap = new HashMap<String, Purchase>(owned);
	}
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
