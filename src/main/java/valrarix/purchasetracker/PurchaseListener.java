/*
 * Receives per-purchase results and sync completions; dirty is true only when a sync replaced the
 * stored list.
 */
package valrarix.purchasetracker;

public interface PurchaseListener {
	void onPurchaseChanged(String purchase, boolean success);
	void onSyncComplete(boolean dirty);
}
