// Stand-in for a purchase record of the private tellelio.billing library, which is not available
// here: the product id and the developer payload given when the purchase was made.
package tellelio.billing;

public class PurchaseRecord {
	private final String sku;
	private final String payload;

	PurchaseRecord(String sku, String payload) {
		this.sku = sku;
		this.payload = payload;
	}

	public String getSku() {
		return sku;
	}

	public String getPayload() {
		return payload;
	}
}
