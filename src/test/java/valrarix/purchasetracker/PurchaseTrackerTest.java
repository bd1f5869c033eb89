/*
 * Runs PurchaseTracker against a local PurchaseServer that knows project 7 with key "secret". The
 * tracker reports through its listener asynchronously, so each callback is pushed onto a blocking
 * queue and read with a ten-second timeout. Saved purchases are read straight from the tracker's
 * SharedPreferences. Each test gets a fresh server, stopped afterwards.
 */
package valrarix.purchasetracker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTrackerTest {

	/**
	 * The key ends with the project id 7 set in the config; its value lists SKUs, each followed by
	 * a comma, for example "gold,".
	 */
	private static final String SAVED = "purchasetracker_pref_purchases_7";
	/**
	 * A poll returns null after its timeout, so a missing callback fails the assertion instead of
	 * hanging the test.
	 */
	private final BlockingQueue<String> purchases = new LinkedBlockingQueue<String>();
	private final BlockingQueue<Boolean> syncs = new LinkedBlockingQueue<Boolean>();
	private PurchaseServer server;

	@Before
	public void startServer() throws Exception {
		server = new PurchaseServer();
		// A tracker made with any other key fails the server's signature check.
		server.addProject(7, "secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private PurchaseTracker tracker(String userId, String projectKey) {
		TrackerConfig config = new TrackerConfig();
		config.projectId = 7;
		config.projectKey = projectKey;
		config.baseUri = server.getBaseUri();
		return new PurchaseTracker(RuntimeEnvironment.getApplication(), config, userId, new PurchaseListener() {
			public void onPurchaseChanged(String purchase, boolean success) { purchases.add(purchase + " " + success); }
			public void onSyncComplete(boolean dirty) { syncs.add(dirty); }
		});
	}

	/**
	 * Opens the same preferences file, with the same flags, that the checks read saved purchases
	 * from.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PurchaseTrackerPrefs", TrackerConstants.defaultFlags);
	}

	@Test
	public void recordPurchaseIsSentSavedAndSyncedBack() throws Exception {
		PurchaseTracker tracker = tracker("alice", "secret");
		// Making a tracker starts a sync at once; it reports true here.
		assertEquals(true, syncs.poll(10, SECONDS));
		assertTrue(tracker.recordPurchase("gold"));
		assertEquals("gold true", purchases.poll(10, SECONDS));
		assertEquals("gold,", prefs().getString(SAVED, null));

		// A new tracker fetches the user's purchases from the server
		prefs().edit().clear().commit();
		// The saved list has been wiped, so "gold," can only come back from the server's record
		// for this user.
		tracker("alice", "secret");
		assertEquals(true, syncs.poll(10, SECONDS));
		assertEquals("gold,", prefs().getString(SAVED, null));
	}

	@Test
	public void badSignatureClearsSavedPurchases() throws Exception {
		// Seeds a saved purchase so the test can see that a rejected signature wipes it.
		prefs().edit().putString(SAVED, "gold,").commit();
		tracker("alice", "wrong").recordPurchase("silver");
		assertEquals("silver false", purchases.poll(10, SECONDS));
		assertEquals("", prefs().getString(SAVED, null));
		// The token request reaches the server, but the purchase itself is never sent.
		assertTrue(server.calls.contains("/get_user_token.php"));
		assertTrue(!server.calls.contains("/set_user_purchase.php"));
	}

	@Test
	public void keyAndTrustStoresOpenOnceEnabledFromWhatIsSet() {
		TrackerConfig config = new TrackerConfig();
		config.keyStoreBytes = new byte[] {1};
		config.enabled = true;
		// Key bytes are given and the config is enabled, so a key stream is opened from them.
		assertNotNull(config.openKeyStream(RuntimeEnvironment.getApplication()));
		// asset names alone are looked up among the assets (none here), not as raw resource 0
		config.keyStoreBytes = null;
		config.keyStoreAssetName = "client.p12";
		config.trustStoreAssetName = "trust.p12";
		// Asset names are set but no such assets exist, so both streams are null.
		assertNull(config.openKeyStream(RuntimeEnvironment.getApplication()));
		assertNull(config.openTrustStream(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void withoutUserIdNothingIsSent() throws Exception {
		// With a null user id the purchase fails at once, and the server receives no call.
		tracker(null, "secret").recordPurchase("gold");
		assertEquals("gold false", purchases.poll(10, SECONDS));
		assertTrue(server.calls.isEmpty());
	}
}
