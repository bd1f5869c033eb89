/*
 * Callbacks a billing session sends to its owner: setup, readiness, inventory refresh, purchase
 * outcome and purchase availability.
 */
package valrarix.billing;

public interface BillingListener {

	void onSetupResult(boolean supported);
	void onMarketReady();
	void onInventoryRefreshed(boolean success);
	void onPurchaseResult(String sku, boolean success);
	void onCanPurchaseChanged(boolean canPurchase);

}
