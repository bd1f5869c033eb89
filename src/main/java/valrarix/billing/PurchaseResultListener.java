package valrarix.billing;

/**
 * A BillingListener that also implements this hears the Purchase itself (null when there is none).
 */
public interface PurchaseResultListener {

	void onPurchaseResult(Purchase purchase, boolean success);

}
