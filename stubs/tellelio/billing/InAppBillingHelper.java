// Stand-in for the in-app billing helper of the private tellelio.billing library (and the store's
// billing service behind it), which are not available here. Setup succeeds, the inventory holds no
// purchase and every purchase flow answers unpaid. Results arrive later on the main thread, as
// from the real service. Only a test's own call to setPurchase can make it report a purchase;
// nothing in the app calls it.
package tellelio.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import tellelio.app.TriDChess.TriDChessActivity;

public class InAppBillingHelper {
	private static final Map<String, PurchaseRecord> purchases = new HashMap<String, PurchaseRecord>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface SetupFinishedCallback {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryCallback {
		void onInventoryReceived(BillingResult result, PurchaseInventory inventory);
	}

	public interface PurchaseFinishedCallback {
		void onPurchaseFinished(BillingResult result, PurchaseRecord purchase);
	}

	public InAppBillingHelper(String base64PublicKey, TriDChessActivity.AppContext host) {
	}

	// The stand-in logs nothing.
	public void setDebug(boolean[] debugFlags, String logTag) {
	}

	// For tests only: makes the store report sku as bought with this payload (null: not bought).
	public static void setPurchase(String sku, String payload) {
		synchronized (purchases) {
			if (payload == null)
				purchases.remove(sku);
			else
				purchases.put(sku, new PurchaseRecord(sku, payload));
		}
	}

	public void startSetup(final SetupFinishedCallback callback) {
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onSetupFinished(new BillingResult(true, "Setup successful"));
			}
		});
	}

	public void queryInventory(final InventoryCallback callback) {
		final PurchaseInventory inventory;
		synchronized (purchases) {
			inventory = new PurchaseInventory(purchases);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onInventoryReceived(new BillingResult(true, "Inventory refreshed"), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final PurchaseFinishedCallback callback, String developerPayload) {
		final PurchaseRecord purchase;
		synchronized (purchases) {
			purchase = purchases.get(sku);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (purchase == null)
					callback.onPurchaseFinished(new BillingResult(false, "Not paid"), null);
				else
					callback.onPurchaseFinished(new BillingResult(true, "Purchase successful"), purchase);
			}
		});
	}

	// No purchase screen is ever started, so no activity result belongs to billing.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
