/*
 * Keeps a per-project list of purchase names for one user in shared preferences and syncs it with
 * an HTTP server on a background SyncWorker thread. recordPurchase either writes straight to local
 * storage (simulation) or hands the name to the worker's single pending slot. The worker then
 * obtains a token, posts the purchase, and replaces the stored list with the server's answer. The
 * worker and recordPurchase both lock the tracker object before touching stored purchases.
 * Simulated callbacks go through the main-thread handler, while worker callbacks run on the worker
 * thread itself.
 */
package valrarix.purchasetracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseTracker {
	/**
	 * Reads the comma-joined list back, splitting only on commas with no backslash before them and
	 * dropping empty pieces, so the trailing comma savePurchases writes yields no entry. For
	 * example the stored text "a\,b,c," gives ["a,b", "c"], and a missing key gives an empty list,
	 * never null.
	 */
	private List<String> getPurchases() {
		String runningPurchasesKey = simulation ? "purchasetracker_pref_simulation_purchases" : "purchasetracker_pref_purchases";
		String s = getPreferences().getString(runningPurchasesKey + "_" + config.projectId, "");
		String[] a = s.split("(?<!\\\\),");
		List<String> list = new ArrayList<String>();
		String strPart;
		for (int i = 0; i < a.length; i++) {
			strPart = a[i];
			if (!TextUtils.isEmpty(strPart))
				list.add(strPart.replaceAll("\\\\,", ",").replaceAll("\\\\\\\\", "\\"));
				
		}

		return list;
	}
	
	/**
	 * Overwrites the whole stored list for the current mode and project; each name is followed by
	 * a comma. With pending true, commas in names are escaped as "\," so getPurchases can split
	 * them back apart; server lists are written with pending false. A null list stores an empty
	 * string, which getPurchases reads as no purchases.
	 */
	private void savePurchases(List<String> list, boolean pending) {
		String runningPurchasesKey = simulation ? "purchasetracker_pref_simulation_purchases" : "purchasetracker_pref_purchases";
		
		String result = "";
		if (list != null) {
			for (String purchaseName : list) {
				result = pending 
					? result + purchaseName.replaceAll("\\\\", "\\\\").replaceAll(",", "\\\\,") + "," 
					: result + purchaseName + ",";
			}
		}
		
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(runningPurchasesKey + "_" + config.projectId, result);
		// commit writes synchronously, so a getPurchases call right after sees the new list.
		editor.commit();
	}
	
	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("PurchaseTrackerPrefs", TrackerConstants.defaultFlags);
	}
	/**
	 * Returns false once disposed, or outside simulation when the worker already holds an
	 * unfinished purchase; the network result then arrives later through onPurchaseChanged. In
	 * simulation the name is appended locally unless an equal one is stored, and the callback
	 * reports success even for a duplicate.
	 */
	public synchronized boolean recordPurchase(final String purchase) {
		if (disposed)
			return false;
		if (!simulation)
			return syncWorker.enqueuePurchase(purchase);
		
		List<String> purchases = getPurchases();
		boolean duplicate = false;
		if (purchases != null) {
			for (String s : purchases) {
				if (TextUtils.equals(s, purchase)) {
					duplicate = true;
					break;
				}
			}
		}
		
		if (!duplicate) {
			if (purchases == null)
				purchases = new ArrayList<String>();
			purchases.add(purchase);
			savePurchases(purchases, true);
		}
		
		// Posting through the main-looper handler means the simulated callback runs on the main
		// thread after this method returns, not inside the caller's stack.
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onPurchaseChanged(purchase, true);
			}
		});
		
		return true;
	}
	
   private Handler handler;
	
	private Context context;
	private SyncWorker syncWorker;
	private TrackerConfig config;
	private PurchaseListener listener;
	private boolean disposed;
	private boolean simulation;

	/**
	 * Starts the worker thread immediately with refreshRequested already set, so its first loop
	 * pass runs syncPurchases without any caller request. The worker gets its own references to
	 * config, context, listener and this tracker.
	 */
	public PurchaseTracker(Context context, TrackerConfig config, String userId, PurchaseListener listener) {
		this.context = context;
		this.config = config;
		this.listener = listener;
		this.handler = new Handler(context.getMainLooper());
		syncWorker = new SyncWorker();
		syncWorker.lock = new Object();
		syncWorker.config = config;
		syncWorker.context = context;
		syncWorker.listener = listener;
		syncWorker.userId = userId;
		syncWorker.tracker = this;
		syncWorker.refreshRequested = true;
		syncWorker.start();
	}

	private class SyncWorker extends Thread
	{
		/**
		 * Guards refreshRequested, pendingPurchase and stopRequested, which both callers' threads
		 * and run read and write; token and tokenStale are touched only on the worker thread.
		 */
		private Object lock;
		private boolean refreshRequested;
		private String pendingPurchase;
		private boolean stopRequested;
		
		private TrackerConfig config;
		private Context context;
		private PurchaseListener listener;
		
		private boolean tokenStale;
		private String userId;
		private String token;
		
		PurchaseTracker tracker;
		
		/**
		 * One-slot queue: a name is accepted only when the slot is empty, and notifyAll wakes run
		 * if it is waiting. The slot is cleared by addPurchase, not here, so a second call before
		 * the first finishes returns false.
		 */
		public boolean enqueuePurchase(String purchaseName) {
			synchronized (lock) {
				if (TextUtils.isEmpty(pendingPurchase)) {
					pendingPurchase = purchaseName;
					lock.notifyAll();
					return true;
				}
				return false;
			}
		}
		
		/**
		 * Returns the response body, or an empty string when uri is null or any step throws. For
		 * https with an enabled config, a custom TlsSocketFactory is installed only when a client
		 * key store or trust store actually loaded with a non-empty password.
		 */
		private String fetchUrl(URI uri) {
			String result = "";
			if (uri != null) {
				// The query carries the user token and signature, so it is left out of the log
				LogConfig.Logger.info("KF Purchase Tracker", "Open URL [" + uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + "]");
				try {
					HttpURLConnection httpConnection;
					if (TextUtils.equals((uri.getScheme().toLowerCase(Locale.ENGLISH)), "https")) {
						HttpsURLConnection httpsConnection = (HttpsURLConnection) uri.toURL().openConnection();
						httpConnection = httpsConnection;
						if (config.isEnabled()) {
							InputStream keyStream = config.openKeyStream(context);
							InputStream trustStream = config.openTrustStream(context);
							KeyManager[] keyManagers = null;
							KeyStore trustStore = null;
							String keyStorePassword = config.getKeyPassword();
							String trustStorePassword = config.getTrustPassword();
							
							if (keyStream != null && !TextUtils.isEmpty(keyStorePassword)) {
								KeyStore keyStore = KeyStore.getInstance(config.getKeyStoreType());
								keyStore.load(keyStream, keyStorePassword.toCharArray());
								KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
								keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
								keyManagers = keyManagerFactory.getKeyManagers();
							}
							
							if (trustStream != null && !TextUtils.isEmpty(trustStorePassword)) {
								trustStore = KeyStore.getInstance(config.getTrustStoreType());
								trustStore.load(trustStream, trustStorePassword.toCharArray());
							}
							
							if (keyManagers != null || trustStore != null) {
								TlsSocketFactory socketFactory = new TlsSocketFactory(keyManagers, trustStore, new SecureRandom());
								httpsConnection.setSSLSocketFactory(socketFactory);
							}
							
							if (keyStream != null) { 
								try {
									keyStream.close();
								} catch (Exception ex) {}
							}
							if (trustStream != null) { 
								try {
									trustStream.close();
								} catch (Exception ex) {}
							}
						}
						if (config.allowAllHostnames)
							httpsConnection.setHostnameVerifier(new AllowAllHostnameVerifier());
					} else {
						httpConnection = (HttpURLConnection) uri.toURL().openConnection();
					}
					
					httpConnection.setRequestMethod("GET");
					httpConnection.setDoInput(true);

					int responseCode = httpConnection.getResponseCode();
					String responseMessage = httpConnection.getResponseMessage();
					// A non-200 code is only logged here; for 4xx and 5xx codes getInputStream
					// then throws, the catch below swallows it and the method returns an empty
					// string.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						if (responseMessage != null)
							LogConfig.Logger.warn("KF Purchase Tracker", "http response: " + responseCode + " - " + responseMessage);
						else
							LogConfig.Logger.warn("KF Purchase Tracker", "http response: " + responseCode);
					}
					InputStream in = httpConnection.getInputStream();
					byte[] buffer = new byte[512];
					StringBuffer sb = new StringBuffer();
					int read;
					while ((read = in.read(buffer)) > 0) {
						String strBuffer = new String(buffer, 0, read, "UTF-8");
						sb.append(strBuffer);	
					}
					httpConnection.disconnect();
					result = sb.toString();
				} catch (Exception ex) {
					if (LogConfig.level >= LogLevel.DEBUG)
						ex.printStackTrace();
				}
				
			}
			return result;
		}
		
		/**
		 * Joins path onto the base URI's directory. The last base segment is dropped when the base
		 * path ends in "/" or that segment contains a dot: "/api/index.php" becomes "/api" and
		 * then "/api/get_user_purchase.php", while "/api" is kept whole. Returns null with no base
		 * URI or on a syntax error, which fetchUrl turns into an empty result.
		 */
		private URI buildUri(String path, String query) {
			URI result = null;
			URI baseUri = config.baseUri;
			
			try {
				if (baseUri != null) {
					String basePath = config.baseUri.getPath();
					if (!TextUtils.isEmpty(basePath)) {
						int index =basePath.lastIndexOf("/");
						int index2= basePath.lastIndexOf(".");
						if (index > -1 && (index == basePath.length() - 1 || index2 > index))
							basePath = basePath.substring(0, index);
					} else {
						basePath = "";
					}
					result = new URI(config.baseUri.getScheme(), config.baseUri.getUserInfo(), config.baseUri.getHost(), config.baseUri.getPort(), basePath + path, query, null);
				}
			} catch (URISyntaxException ex) {}
			return result;
		}
		
		/**
		 * Fetches the server's full list for the user and, on error code 0, replaces the stored
		 * list and reports dirty true. Error code 5 marks the token stale and sets
		 * refreshRequested so run calls this again on its next pass. Any other outcome, including
		 * no token or an empty response, leaves storage untouched and reports dirty false.
		 */
		private void syncPurchases() {
			boolean success = false;
			boolean dirty = false;
			refreshToken();
			
			String response = "";
			// With no user or no token from refreshToken the request is skipped and response stays
			// empty.
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
				String url = "/get_user_purchase.php";
				String[] params = new String[] { "user=" + userId, "projectid=" + config.projectId, "token=" + token };
				response = fetchUrl(buildUri(url, TextUtils.join("&", params)));
			}
			List<String> list = null;
			if (!TextUtils.isEmpty(response)) {
				list = new ArrayList<String>();
				LogConfig.Logger.info("KF Purchase Tracker", "Response [" + response + "]");
				try {
					JSONObject json = new JSONObject(response);
					int errorCode = json.getInt("errorCode");
	        		if (errorCode == 0) {
	        			JSONArray jsonArray = json.getJSONArray("purchases");
	        			for (int i = 0; i < jsonArray.length(); i++) {
	        				String purchase = jsonArray.getString(i);
	        				list.add(purchase);
	        			}
	        			success = true;
	        		} else if (errorCode == 5) {
	        			tokenStale = true;
	        			synchronized (lock) {
	        				refreshRequested = true;
	        			}
	        		} else {
	        			LogConfig.Logger.warn("KF Purchase Tracker", "Responsed with error code [" + errorCode + "]");
	        		}
				} catch (Exception ex) {
					if (LogConfig.level >= LogLevel.DEBUG)
						ex.printStackTrace();
				}

			}
			if (success) {
				// Locking the tracker serialises this write with recordPurchase, which is a
				// synchronized method on the same object.
				synchronized (tracker) {
					tracker.savePurchases(list, false);
				}
				dirty = true;
			}
			
			if (listener != null)
				listener.onSyncComplete(dirty);
		}
		
		/**
		 * Reuses the current token unless it is empty or marked stale; otherwise clears it and
		 * requests a new one signed with the project key. On any failure token stays empty, which
		 * makes syncPurchases and addPurchase skip their requests.
		 */
		private void refreshToken() {
			if (!tokenStale && !TextUtils.isEmpty(token))
				return;
			
			token = "";
			if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(config.projectKey))
				return;
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The signature is the lowercase hex SHA-1 of userId, projectId, projectKey and the
			// current UTC time to the hour, so the same inputs produce the same signature only
			// within one clock hour.
			String signStr = userId + config.projectId + config.projectKey + sdf.format(new Date());
			String signature = "";
			try {
				MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
				byte[] shaBytes = sha1Digest.digest(signStr.getBytes("UTF-8"));
				
				StringBuffer hexString = new StringBuffer();
				for (byte b : shaBytes) {
					hexString.append(String.format(Locale.ENGLISH, "%02X", b));
				}
				
				signature = hexString.toString().toLowerCase(Locale.ENGLISH);
			} catch (Exception ex) {
				if (LogConfig.level >= LogLevel.DEBUG)
					ex.printStackTrace();
			}
			
			if (!TextUtils.isEmpty(signature)) {
				String apiUrl = "/get_user_token.php";
				String[] querys = new String[] { "user=" + userId, "projectid=" + config.projectId, "signature=" + signature };
				String response = fetchUrl(buildUri(apiUrl, TextUtils.join("&", querys)));
				if (!TextUtils.isEmpty(response)) {
					// The body holds the token, so only its size is logged
					LogConfig.Logger.info("KF Purchase Tracker", "Response [" + response.length() + " chars]");
					try {
						JSONObject json = new JSONObject(response);
						int errorCode = json.getInt("errorCode");
						if (errorCode == 0) {
							token = json.getString("token");
							if (!TextUtils.isEmpty(token))
								tokenStale = false;
						} else if (errorCode == 6) {
							LogConfig.Logger.warn("KF Purchase Tracker", "Signature is invalid, delete existing purchases");
							synchronized (tracker) {
								tracker.savePurchases(null, false);
							}
						} else {
							LogConfig.Logger.warn("KF Purchase Tracker", "Responsed with error code [" + errorCode + "]");
						}
					} catch (Exception ex) {
						if (LogConfig.level >= LogLevel.DEBUG)
							ex.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Sends one purchase and reports success only when the server answered code 0 and its
		 * returned list contains that name; on code 0 the returned list replaces the stored one
		 * whether or not it contains the name.
		 */
		private void addPurchase(String purchase) {
			boolean refresh = false;
			boolean success = false;
			refreshToken();
			String apiUrl = "/set_user_purchase.php";
			String response = "";
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
				String[] querys = new String[] { "user=" + userId, "projectid=" + config.projectId, "purchase=" + purchase, "token=" + token };
				response = fetchUrl(buildUri(apiUrl, TextUtils.join("&", querys)));
			}
			List<String> list = null;
			if (!TextUtils.isEmpty(response)) {
				list = new ArrayList<String>();
				LogConfig.Logger.info("KF Purchase Tracker", "Response [" + response + "]");
				try {
					JSONObject json = new JSONObject(response);
					int errorCode = json.getInt("errorCode");
	        		if (errorCode == 0) {
	        			JSONArray jsonArray = json.getJSONArray("purchases");
	        			for (int i = 0; i < jsonArray.length(); i++) {
	        				String value = jsonArray.getString(i);
	        				list.add(value);
	        			}
	        			success = true;
	        		} else if (errorCode == 5) {
	        			tokenStale = true;
	        			refresh = true;
	        		} else {
	        			LogConfig.Logger.warn("KF Purchase Tracker", "Responsed with error code [" + errorCode + "]");
	        		}

				} catch (Exception ex) {
					if (LogConfig.level >= LogLevel.DEBUG)
						ex.printStackTrace();
				}

			} 
			
			if (success) {
				success = list.contains(purchase);
				synchronized (tracker) {
					tracker.savePurchases(list, false);
				}
			}
			
			// In every other case the slot is cleared, so a failed request is not retried and
			// enqueuePurchase accepts the next name.
			if (!refresh) {
				synchronized (lock) {
					pendingPurchase = "";
				}
			}
			
			if (listener != null)
				listener.onPurchaseChanged(purchase, success);
		}
		/**
		 * Each pass waits only when there is nothing to do, then copies the three flags under the
		 * lock and handles them outside it, so enqueuePurchase is never blocked by network calls.
		 * refreshRequested and stopRequested are reset on copy; pendingPurchase is left for
		 * addPurchase to clear. A pending purchase is sent before a requested sync on the same
		 * pass.
		 */
		public void run() {
			for (;;) {
				boolean refresh;
				boolean stop;
				String purchase;
				synchronized (lock) {
					if (!refreshRequested && !stopRequested && TextUtils.isEmpty(pendingPurchase)) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							
						}
					}
					refresh = refreshRequested;
					stop = stopRequested;
					purchase = pendingPurchase;
					refreshRequested = false;
					stopRequested = false;
				}
				if (stop)
					return;
				if (!TextUtils.isEmpty(purchase))
					addPurchase(purchase);
				if (refresh)
					syncPurchases();
			}
		}
	}
}
