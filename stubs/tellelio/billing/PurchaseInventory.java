// Stand-in for the purchase inventory of the private tellelio.billing library, which is not
// available here: the purchases owned, by product id.
package tellelio.billing;

import java.util.HashMap;
import java.util.Map;

public class PurchaseInventory {
	private final Map<String, PurchaseRecord> purchases;

	PurchaseInventory(Map<String, PurchaseRecord> purchases) {
		this.purchases = new HashMap<String, PurchaseRecord>(purchases);
	}

	// null when the product is not owned.
	public PurchaseRecord getPurchase(String sku) {
		return purchases.get(sku);
	}
}
