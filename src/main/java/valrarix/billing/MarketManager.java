/*
 * Keeps one billing session per listener in a static map and routes each public call to that
 * listener's session; an unregistered listener gets false, null or no action. A session either
 * drives a billing helper, whose setup, inventory and purchase callbacks come back to the session,
 * or, in debuggable builds with simulation on, fakes those callbacks on the main thread.
 * Successful setup triggers an inventory query, and owned SKUs are stored in shared preferences as
 * comma-joined lists. Flags guarded by the session's monitor keep queries and purchases from
 * overlapping, and register must come before the other calls.
 */
package valrarix.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import valrarix.billing.IntentUtils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketManager {

	/**
	 * Levels are compared against IntentUtils.logLevel; anything above LEVEL_NONE turns on helper
	 * logging, and only LEVEL_VERBOSE or above reaches Logger output.
	 */
	public static int						LEVEL_NONE		= 0;
	public static int						LEVEL_ERROR		= 1;
	public static int						LEVEL_WARNING	= 2;
	public static int						LEVEL_INFO		= 3;
	public static int						LEVEL_DEBUG		= 4;
	public static int						LEVEL_VERBOSE	= 5;

	/**
	 * Each new session copies subscriptionsEnabled and simulationMode in its constructor, so later
	 * changes do not reach existing sessions; getOwnedSkus still reads simulationMode directly.
	 */
	private static boolean					subscriptionsEnabled	= false;
	private static boolean					simulationMode			= false;
	/**
	 * Extra SKUs that getOwnedSkus puts ahead of the stored ones while simulationMode is set.
	 */
	private static ArrayList<String>		extraSkus				= new ArrayList<String>();
	private static Map<BillingListener, MarketSession>	markets					= new HashMap<BillingListener, MarketSession>();

	/**
	 * MODE_MULTI_PROCESS exists from Honeycomb on; older releases get mode 0, the private mode.
	 */
	@SuppressLint ("NewApi")
	private final static int				prefsMode				= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : 0);

	public static void setLogLevel(int level) {
		IntentUtils.logLevel = level;
	}

	/**
	 * The entry is removed before dispose, so later lookups for this listener miss; unknown
	 * listeners are ignored.
	 */
	public static void unregister(BillingListener listener) {
		if (markets.containsKey(listener) == true) {
			MarketSession session = markets.get(listener);
			markets.remove(listener);
			session.dispose();
		}
	}

	/**
	 * Registering the same listener twice keeps the first session and ignores the new context and
	 * key.
	 */
	public static void register(BillingListener listener, Context context, String key) {
		if (markets.containsKey(listener) == false) {
			MarketSession session = new MarketSession(listener, context, key);
			markets.put(listener, session);
		}
	}

	public static void disableSimulationMode(boolean value) {
		simulationMode = false;
	}

	public static boolean isLoggingEnabled() {
		return (IntentUtils.logLevel > LEVEL_NONE);
	}

	/**
	 * Returns true only when the listener has a live, non-simulated session and the helper reports
	 * the result as handled.
	 */
	public static boolean handleActivityResult(BillingListener listener, int requestCode, int resultCode, Intent data) {
		MarketSession session = markets.get(listener);
		if (session != null) {
			return session.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	/**
	 * Always buys as a non-subscription item. Returns false with no session or when the purchase
	 * could not start, and true once one was launched or simulated.
	 */
	public static boolean purchase(BillingListener listener, Activity activity, String sku) {
		MarketSession session = markets.get(listener);
		if (session != null) {
			return session.purchase(activity, sku);
		}
		return false;
	}

	/**
	 * Builds a fresh list from preferences on each call. Example in simulation mode with extraSkus
	 * [x] and stored "a,b," → [x, a, b]; no session → null.
	 */
	public static List<String> getOwnedSkus(BillingListener listener) {
		MarketSession session = markets.get(listener);
		if (session != null) {
			List<String> skus;
			if (simulationMode == false) {
				skus = session.getOwnedPurchases();
			} else {
				skus = new ArrayList<String>();
				for (String extra : extraSkus) {
					skus.add(extra);
				}
				for (String purchase : session.getOwnedPurchases()) {
					skus.add(purchase);
				}
			}
			return skus;
		}
		return null;
	}

	public static boolean canPurchase(BillingListener listener) {
		MarketSession session = markets.get(listener);
		if (session != null) {
			return session.canPurchase();
		}
		return false;
	}

	public static void refreshInventory(BillingListener listener) {
		MarketSession session = markets.get(listener);
		if (session != null) {
			session.refreshInventory();
		}
	}

	/**
	 * Implements all three helper callback interfaces itself, so each helper call passes this and
	 * the result comes back to one of the on...Finished methods.
	 */
	private static class MarketSession implements BillingHelper.SetupListener, BillingHelper.PurchaseListener, BillingHelper.InventoryListener {

		private final boolean		subscriptionsEnabled;
		private final boolean		simulation;
		private final Context		context;
		private final BillingHelper	helper;
		private final Handler		handler;
		private final BillingListener			listener;

		/**
		 * marketSupported mirrors the last setup result. queryInProgress covers a whole refresh
		 * and restoreInProgress only its first, in-app phase. purchaseInProgress runs from
		 * purchase launch until onPurchaseFinished.
		 */
		private boolean				marketSupported			= false;
		private boolean				disposed				= false;
		private boolean				setupFinished			= false;
		private boolean				queryInProgress			= false;
		private boolean				restoreInProgress		= false;
		protected boolean			purchaseInProgress		= false;
		protected boolean			subscriptionPurchase	= false;
		/**
		 * Holds the first-phase result of a two-phase query so the second phase can combine both
		 * successes; it is reset to null afterwards.
		 */
		protected BillingResult inventory = null;

	    public MarketSession(final BillingListener listener, Context context, String key) {
	    	this.listener = listener;
	    	this.subscriptionsEnabled = MarketManager.subscriptionsEnabled;
	    	// Simulation mode is only honoured for debuggable builds
	    	if ((context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
	    		this.simulation = MarketManager.simulationMode;
	    	} else {
	    		this.simulation = false;
	    	}
	    	// The session keeps the application context rather than the context passed in.
	    	this.context = context.getApplicationContext();
	    	// Tasks posted through this handler run on the main thread, whichever thread built the
	    	// session.
	    	this.handler = new Handler(context.getApplicationContext().getMainLooper());

	    	Logger.log("KF Market", "Register new market");

	    	if (this.simulation == false) {
	    		Logger.log("KF Market", "Create IabHelper");
	    		this.helper = new BillingHelper(context, key);
	    		helper.enableDebugLogging(isLoggingEnabled(), "KF Market");
	    	
	    		// Setup is deferred to a posted task so the constructor returns first; the
	    		// session's monitor is held while the helper starts.
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (MarketSession.this) {
							Logger.log("KF Market", "Begin IabHelper setup");
	
							try {
								helper.startSetup(subscriptionsEnabled, MarketSession.this);
							} catch (final Exception exception) {
								Logger.log("KF Market", "IabHelper setup failed, sending failure result");
								handler.post(new Runnable() {
									@Override
									public void run() {
										onSetupFinished(new BillingResult(6, exception.getMessage()));
									}
								});
							}
						}
					}
				});
	    	} else {
	    		this.helper = null;
	    		Logger.log("KF Market", "Market started in simulation mode");
	    		// Simulation reports the market as supported and never sets setupFinished;
	    		// canPurchase relies on the simulation flag instead.
	    		marketSupported = true;

	    		handler.post(new Runnable() {
					@Override
					public void run() {
						Logger.log("KF Market", "Simulated market send onBillingSupportedResponse() and onFirstRestoreTransactions()");
						listener.onSetupResult(marketSupported);
						listener.onMarketReady();

						// The nested post delivers the inventory callback in a later main-thread
						// turn than onSetupResult and onMarketReady.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Logger.log("KF Market", "Simulated market send onRestoreTransactionsResponse()");
								listener.onInventoryRefreshed(true);
							}
						});
					}
				});
	    	}
	    }

		/**
		 * Writes each SKU followed by a comma, e.g. [a, b] → "a,b,"; null or an empty list writes
		 * "". commit writes synchronously. Simulation uses its own key, so simulated purchases are
		 * stored apart from real ones.
		 */
		private void savePurchases(List<String> purchases) {
			String key = (simulation == false ? "market_pref_purchases" : "market_pref_simulation_purchases");
			String value = "";
			StringBuilder builder = new StringBuilder(value);
			if (purchases != null) {
				for (String purchase : purchases) {
					builder.append(purchase);
					builder.append(',');
				} 
			}
			value = builder.toString();

			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(key, value);
			editor.commit();
		}

		private boolean startPurchase(Activity activity, final String sku, final boolean subscription) {
			if (simulation == false) {
				boolean start = false;
				synchronized (this) {
					// Checks run in order: market supported and not disposed, subscription
					// allowed, then canPurchase. The first failing check is logged and the method
					// falls through to return false.
					if (marketSupported == true && disposed == false) {
						if (subscription == false || subscriptionsEnabled) {
							if (canPurchase() == true) {
								Logger.log("KF Market", "Begin purchase of item [" + sku + "]");
								start = true;
								// Setting purchaseInProgress under the lock makes canPurchase
								// false before notifyCanPurchase reports it, which blocks a second
								// purchase or a refresh.
								purchaseInProgress = true;
								subscriptionPurchase = subscription;
							} else {
								Logger.log("KF Market", "Failed to purchase item [" + sku + "], purchases not allowed");
							}
						} else {
							Logger.log("KF Market", "Failed to purchase subscription item [" + sku + "], subscriptions are not supported!");
						}
					} else {
						Logger.log("KF Market", "Failed to purchase item [" + sku + "], market not supported");
					}
				}

				if (start == true) {
					notifyCanPurchase();

					try {
						// A launch failure becomes a failed result posted to onPurchaseFinished,
						// which clears purchaseInProgress; true is still returned because the
						// attempt began.
						helper.launchPurchaseFlow(activity, sku, subscription, 2001, this);
					} catch (final Exception exception) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onPurchaseFinished(new BillingResult(6, exception.getMessage()), null);
							}
						});
					}
					return true;
				}
			} else {
				// Simulated purchases succeed only for SKUs not already stored; a repeat reports
				// success false, but the method still returns true.
				boolean success = false;
				Logger.log("KF Market", "Simulation purchase of item [" + sku + "]");
				if (subscription) {
					synchronized (this) {
						List<String> purchases = loadSubscriptions();
						if (purchases.contains(sku) == false) {
							purchases.add(sku);
							saveSubscriptions(purchases);
							success = true;
						}
					}
					listener.onPurchaseResult(sku, success);
					if (listener instanceof PurchaseResultListener) {
						Purchase purchase = null;
						try {
							// Builds purchase JSON from the package name, SKU and current time,
							// with an empty second argument; if construction throws, the listener
							// gets a null purchase.
							purchase = new Purchase("{\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis() +"}", "");
						} catch (Exception e) { }
						((PurchaseResultListener)listener).onPurchaseResult(purchase, success);
					}
				} else {
					synchronized (this) {
						List<String> purchases = loadPurchases();
						if (purchases.contains(sku) == false) {
							purchases.add(sku);
							savePurchases(purchases);
							success = true;
						}
					}
					listener.onPurchaseResult(sku, success);
					if (listener instanceof PurchaseResultListener) {
						Purchase purchase = null;
						try {
							purchase = new Purchase("{\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis() +"}", "");
						} catch (Exception e) { }
						((PurchaseResultListener)listener).onPurchaseResult(purchase, success);
					}
				}
				return true;
			}
			return false;
		}

		/**
		 * Same format as savePurchases, under the subscription keys.
		 */
		private void saveSubscriptions(List<String> purchases) {
			String key = (simulation == false ? "market_pref_subscription_purchases" : "market_pref_simulation_subscription_purchases");
			String value = "";
			StringBuilder builder = new StringBuilder(value);
			if (purchases != null) {
				for (String purchase : purchases) {
					builder.append(purchase);
					builder.append(',');
				} 
			}
			value = builder.toString();

			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(key, value);
			editor.commit();
		}

		private void notifyCanPurchase() {
			boolean canPurchase;
			synchronized (this) {
				// Same condition as canPurchase except that disposed is not checked; the listener
				// is called outside the lock.
				canPurchase = (simulation || (setupFinished && queryInProgress == false && purchaseInProgress == false));
			}
			listener.onCanPurchaseChanged(canPurchase);
		}

		/**
		 * Empty entries are dropped, so a stored "" gives an empty list and "a,,b," gives [a, b].
		 */
		private List<String> loadPurchases() {
			String key = (simulation == false ? "market_pref_purchases" : "market_pref_simulation_purchases");
			String value = getPrefs().getString(key, "");
			String[] values = value.split(",");
			List<String> purchases = new ArrayList<String>();
			for (int index = 0; index < values.length; ++index) {
				if (TextUtils.isEmpty(values[index]) == false) {
					purchases.add(values[index]);
				}
			}
			return purchases;
		}

		private List<String> loadSubscriptions() {
			String key = (simulation == false ? "market_pref_subscription_purchases" : "market_pref_simulation_subscription_purchases");
			String value = getPrefs().getString(key, "");
			String[] values = value.split(",");
			List<String> purchases = new ArrayList<String>();
			for (int index = 0; index < values.length; ++index) {
				if (TextUtils.isEmpty(values[index]) == false) {
					purchases.add(values[index]);
				}
			}
			return purchases;
		}

		private SharedPreferences getPrefs() {
			return context.getSharedPreferences("MarketPrefs", prefsMode);
		}

		/**
		 * Runs only once. removeCallbacksAndMessages(null) drops every task still pending on this
		 * session's handler, so no queued setup, query or simulated callback runs afterwards.
		 * Helper disposal errors are swallowed.
		 */
		public synchronized void dispose() {
			if (disposed == false) {
				Logger.log("KF Market", "Disposing of the market");
				handler.removeCallbacksAndMessages(null);
				if (simulation == false) {
					try {
						helper.dispose();
					} catch (Exception ignored) {}
				}
				disposed = true;
			}
		}

		/**
		 * Flags change under the lock and listener calls happen after it. On success, when no
		 * query or purchase is running, the query and its restore phase are marked as started
		 * before readiness is reported; then in-app inventory is requested.
		 */
		@Override
		public void onSetupFinished(BillingResult result) {
			boolean success;
			boolean notifyReady = false;
			boolean queryInventory = false;
			synchronized (this) {
				setupFinished = true;
				marketSupported = result.isSuccess();
				success = marketSupported;
				if (disposed == false && marketSupported == true) {
					notifyReady = true;
					if (queryInProgress == false && purchaseInProgress == false) {
						queryInProgress = true;
						restoreInProgress = true;
						queryInventory = true;
					}
				}
			}

			listener.onSetupResult(success);

			if (notifyReady == true) {
				listener.onMarketReady();
				if (queryInventory == true) {
					notifyCanPurchase();
					try {
						helper.queryInventoryAsync(true, false, this);
					} catch (final Exception exception) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onQueryInventoryFinished(new BillingResult(6, exception.getMessage()), null);
							}
						});
					}
				}
			}
		}

		/**
		 * With subscriptions enabled a refresh is two helper queries. The first (restoreInProgress
		 * set) stores in-app SKUs and starts the subscription query. The second stores
		 * subscription SKUs, clears queryInProgress and reports success only if both succeeded.
		 * Example: in-app ok, subscriptions fail → onInventoryRefreshed(false). Stored lists are
		 * replaced only on success; a successful result with null inventory clears them.
		 */
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			boolean notifyListener = false;
			boolean success = false;
			boolean querySubscriptions = false;

			if (subscriptionsEnabled) {
				synchronized (this) {
					if (restoreInProgress) {
						this.inventory = result;
						if (result.isSuccess()) {
							if (inventory != null) {
								savePurchases(inventory.getOwnedSkus());
							} else {
								savePurchases(null);
							}
						}
						restoreInProgress = false;
						querySubscriptions = true;
					} else {
						if (result.isSuccess()) {
							if (inventory != null) {
								saveSubscriptions(inventory.getOwnedSkus());
							} else {
								saveSubscriptions(null);
							}
						}
						queryInProgress = false;
						success = (this.inventory != null ? this.inventory.isSuccess() && result.isSuccess() : false);
	
						this.inventory = null;
						notifyListener = true;
					}
				}
				if (querySubscriptions == true) {
					try {
						helper.queryInventoryAsync(true, true, this);
					} catch (final Exception exception) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onQueryInventoryFinished(new BillingResult(6, exception.getMessage()), null);
							}
						});
					}
				}
				if (notifyListener == true) {
					notifyCanPurchase();
					listener.onInventoryRefreshed(success);
				}
			} else {
				// Single-phase path: both flags clear together, and the listener gets this query's
				// own success.
				synchronized (this) {
					if (result.isSuccess()) {
						if (inventory != null) {
							savePurchases(inventory.getOwnedSkus());
						} else {
							savePurchases(null);
						}
					}
					queryInProgress = false;
					restoreInProgress = false;
				}
				notifyCanPurchase();
				listener.onInventoryRefreshed(result.isSuccess());
			}
		}

		/**
		 * The SKU is recorded, in the list chosen by subscriptionPurchase, only on success with a
		 * purchase. Both purchase flags are reset whatever the outcome. sku stays null when no
		 * purchase came back, as after a launch exception.
		 */
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			String sku = null;
			synchronized (this) {
				if (result.isSuccess() && purchase != null) {
					if (subscriptionPurchase == true) {
						List<String> shoppingCart = loadSubscriptions();
						if (shoppingCart.contains(purchase.getSku()) == false) {
							shoppingCart.add(purchase.getSku());
							saveSubscriptions(shoppingCart);
						}
					} else {
						List<String> shoppingCart = loadPurchases();
						if (shoppingCart.contains(purchase.getSku()) == false) {
							shoppingCart.add(purchase.getSku());
							savePurchases(shoppingCart);
						}
					}
				}
				purchaseInProgress = false;
				subscriptionPurchase = false;
				if (purchase != null) {
					sku = purchase.getSku();
				}
			}
			notifyCanPurchase();
			listener.onPurchaseResult(sku, result.isSuccess());
			if (listener instanceof PurchaseResultListener) {
				((PurchaseResultListener)listener).onPurchaseResult(purchase, result.isSuccess());
			}
		}

		/**
		 * Helper exceptions are swallowed and reported as not handled.
		 */
		public synchronized boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			if (simulation == false && disposed == false) {
				try {
					return helper.handleActivityResult(requestCode, resultCode, data);
				} catch (Exception ignored) {
				}
			}
			return false;
		}

		public boolean purchase(Activity activity, String sku) {
			return startPurchase(activity, sku, false);
		}

		/**
		 * Example: setup finished but a refresh pending (queryInProgress true) → false; in
		 * simulation → true until disposed.
		 */
		public synchronized boolean canPurchase() {
			return (disposed == false && (simulation || (setupFinished && queryInProgress == false && purchaseInProgress == false)));
		}

		/**
		 * Reads preferences on each call, so the result reflects the last save, not live helper
		 * state.
		 */
		public synchronized List<String> getOwnedPurchases() {
			return loadPurchases();
		}

		/**
		 * A disposed session reports failure at once on the calling thread. Otherwise the real
		 * path checks the flags on the main thread and does nothing if setup has not finished or a
		 * query or purchase is running. Simulation reports success in a later turn.
		 */
		public void refreshInventory() {
			boolean success;
			synchronized (this) {
				success = disposed;
			}
			if (success == true) {
				listener.onInventoryRefreshed(false);
			} else if (simulation == false) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						boolean query = false;
						synchronized (MarketSession.this) {
							if (disposed == false && setupFinished == true) {
								if (queryInProgress == false && purchaseInProgress == false) {
									Logger.log("KF Market", "Begin market refreshInventory() query");
									query = true;
									queryInProgress = true;
									restoreInProgress = true;
								}
							}
						}
						if (query == true) {
							notifyCanPurchase();
							try	{
								helper.queryInventoryAsync(true, false, MarketSession.this);
							} catch (final Exception exception) {
								Logger.log("KF Market", "Failed to execute IabHelper.queryInventoryAsync()");
								handler.post(new Runnable() {
									@Override
									public void run() {
										onQueryInventoryFinished(new BillingResult(6, exception.getMessage()), null);
									}
								});
							}
						}
					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Logger.log("KF Market", "Simulation market refreshInventory() sending onRestoreTransactionsResponse()");
						listener.onInventoryRefreshed(true);
					}
				});
			}
		}
	}
}
