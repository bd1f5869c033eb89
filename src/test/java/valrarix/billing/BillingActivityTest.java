/*
 * Runs a BillingActivity subclass through Robolectric's activity lifecycle and checks the order of
 * its billing callbacks and the SKUs MarketManager reports as owned. StoreActivity logs each
 * listener callback as a short string in events, so whole sequences can be compared. BillingHelper
 * posts its results to the main looper, so every check follows an idle() of that looper. Tests run
 * in name order, and billing grants and owned SKUs are kept per application, so each test starts
 * owning nothing.
 */
package valrarix.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingActivityTest {

	/**
	 * Has both onPurchaseResult overloads: the SKU one is logged to events, while the Purchase one
	 * only keeps the last Purchase, which is null after an unpaid flow.
	 */
	public static class StoreActivity extends BillingActivity implements PurchaseResultListener {
		final List<String> events = new ArrayList<String>();
		Purchase purchase;

		@Override
		protected String getPublicKey() { return "key"; }
		/**
		 * Calls super before logging, because the first test reads marketSupported, which the base
		 * class keeps.
		 */
		@Override
		public void onSetupResult(boolean supported) { super.onSetupResult(supported); events.add("setup " + supported); }
		public void onMarketReady() { events.add("ready"); }
		public void onInventoryRefreshed(boolean success) { events.add("inventory " + success); }
		public void onPurchaseResult(String sku, boolean success) { events.add("purchase " + sku + " " + success); }
		public void onCanPurchaseChanged(boolean canPurchase) { events.add("can " + canPurchase); }
		public void onPurchaseResult(Purchase purchase, boolean success) { this.purchase = purchase; }
	}

	/**
	 * Creates the activity, then drains the main looper so the posted setup and inventory results
	 * arrive before the caller asserts.
	 */
	private static ActivityController<StoreActivity> open() {
		ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).create();
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	@Test
	public void sessionFollowsTheActivityLifecycle() {
		ActivityController<StoreActivity> controller = open();
		StoreActivity activity = controller.get();
		// Setup comes first, then ready, then purchasing turns off and back on around the
		// inventory query.
		assertEquals(Arrays.asList("setup true", "ready", "can false", "can true", "inventory true"), activity.events);
		// the purchase test before this one (by name) bought "gold"; a new application owns nothing
		assertTrue(MarketManager.getOwnedSkus(activity).isEmpty());
		assertTrue(activity.marketSupported);
		assertTrue(MarketManager.canPurchase(activity));

		activity.events.clear();
		// Resuming refreshes again, so the can false, can true, inventory true sequence repeats
		// without a new setup.
		controller.start().resume();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("can false", "can true", "inventory true"), activity.events);

		activity.events.clear();
		// Once the activity is destroyed, a refresh gives no callbacks and purchasing stays off.
		controller.pause().stop().destroy();
		MarketManager.refreshInventory(activity);
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.events.isEmpty());
		assertFalse(MarketManager.canPurchase(activity));
	}

	@Test
	public void purchaseIsPaidOnlyOnceTheStoreGrantsIt() {
		ActivityController<StoreActivity> controller = open();
		StoreActivity activity = controller.get();
		activity.events.clear();
		// true means the flow was started, not paid; with no grant it ends with a null SKU and no
		// Purchase.
		assertTrue(MarketManager.purchase(activity, activity, "gold"));
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("can false", "can true", "purchase null false"), activity.events);
		assertNull(activity.purchase);
		assertTrue(MarketManager.getOwnedSkus(activity).isEmpty());

		// A grant is used up by the next flow of that SKU, so only this one purchase is paid.
		BillingHelper.grant(activity, "gold");
		assertTrue(MarketManager.purchase(activity, activity, "gold"));
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.events.contains("purchase gold true"));
		assertEquals("gold", activity.purchase.getSku());
		assertEquals(Collections.singletonList("gold"), MarketManager.getOwnedSkus(activity));
		controller.destroy();

		// A new session: the saved purchase is there before and after its inventory query
		ActivityController<StoreActivity> next = Robolectric.buildActivity(StoreActivity.class).create();
		// Setup has not been delivered yet, so purchase is refused, but the gold bought in the
		// last session is already listed.
		assertFalse(MarketManager.purchase(next.get(), next.get(), "silver"));
		assertEquals(Collections.singletonList("gold"), MarketManager.getOwnedSkus(next.get()));
		shadowOf(getMainLooper()).idle();
		assertEquals(Collections.singletonList("gold"), MarketManager.getOwnedSkus(next.get()));
		next.destroy();

		// Built but never created, so the activity has no session: purchase is refused and the
		// owned list is null, not empty.
		StoreActivity stranger = Robolectric.buildActivity(StoreActivity.class).get();
		assertFalse(MarketManager.purchase(stranger, stranger, "gold"));
		assertNull(MarketManager.getOwnedSkus(stranger));
	}
}
