package valrarix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing service (the in-app billing helper MarketManager drives).
 * Setup succeeds and the inventory holds no paid SKU. A purchase flow ends unpaid (not OK, no
 * Purchase) unless a test's own call to grant() allowed that SKU first; a SKU bought that way is
 * then owned and listed by later inventory queries, as the store would. Grants and owned SKUs belong
 * to one application: a new application (the host makes one for each test) starts with none.
 * Results are posted to the main looper, as the service's callbacks arrive.
 */
public class BillingHelper {

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	private static final List<String>	granted	= new ArrayList<String>();
	private static final List<String>	owned	= new ArrayList<String>();
	private static Context				owner;

	private final Context	context;
	private final Handler	handler;
	private boolean			debug;
	private String			tag		= "BillingHelper";

	public BillingHelper(Context context, String key) {
		this.context = context.getApplicationContext();
		this.handler = new Handler(this.context.getMainLooper());
		own(this.context);
	}

	/**
	 * For tests only: lets the next purchase flow of this SKU in this context's application succeed.
	 */
	public static synchronized void grant(Context context, String sku) {
		own(context.getApplicationContext());
		granted.add(sku);
	}

	private static synchronized void own(Context application) {
		if (owner != application) {
			owner = application;
			granted.clear();
			owned.clear();
		}
	}

	public void enableDebugLogging(boolean enable, String tag) {
		this.debug = enable;
		this.tag = tag;
	}

	public void startSetup(boolean subscriptions, final SetupListener listener) {
		log("startSetup");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(new BillingResult(0, "OK"));
			}
		});
	}

	public void queryInventoryAsync(boolean details, boolean subscriptions, final InventoryListener listener) {
		final List<String> skus;
		synchronized (BillingHelper.class) {
			skus = (subscriptions ? new ArrayList<String>() : new ArrayList<String>(owned));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new BillingResult(0, "OK"), new Inventory(skus));
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, boolean subscription, int requestCode, final PurchaseListener listener) throws Exception {
		log("launchPurchaseFlow " + sku);
		boolean paid;
		synchronized (BillingHelper.class) {
			paid = granted.remove(sku);
			if (paid && owned.contains(sku) == false) {
				owned.add(sku);
			}
		}
		final BillingResult result = (paid ? new BillingResult(0, "OK") : new BillingResult(4, "Item unavailable"));
		final Purchase purchase = (paid ? new Purchase("{\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "") : null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(result, purchase);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}

	private void log(String message) {
		if (debug) {
			Log.d(tag, message);
		}
	}
}
