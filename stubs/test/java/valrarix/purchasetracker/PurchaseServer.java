package valrarix.purchasetracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the maker's purchase server that PurchaseTracker talks to: get_user_token.php,
 * set_user_purchase.php and get_user_purchase.php on 127.0.0.1 at a free port (getBaseUri() is
 * what TrackerConfig.baseUri is set to). It keeps purchases per user and project, in memory.
 * errorCode 0 ok, 5 stale token, 6 bad signature. It records only what a client sends it.
 */
public class PurchaseServer implements HttpHandler {

	private final HttpServer server;
	private final Map<Integer, String> projectKeys = new HashMap<Integer, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, List<String>> purchases = new HashMap<String, List<String>>();
	/** The paths asked for, in order. */
	public final List<String> calls = new ArrayList<String>();

	public PurchaseServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public void addProject(int projectId, String projectKey) {
		projectKeys.put(projectId, projectKey);
	}

	public URI getBaseUri() {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		calls.add(path);
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		for (String pair : (raw != null ? raw.split("&") : new String[0])) {
			int index = pair.indexOf('=');
			if (index > 0)
				query.put(pair.substring(0, index), pair.substring(index + 1));
		}
		String user = query.get("user");
		String projectId = query.get("projectid");
		String key = user + "/" + projectId;
		JSONObject json = new JSONObject();
		try {
			if (path.endsWith("/get_user_token.php")) {
				String projectKey = projectKeys.get(Integer.valueOf(projectId));
				String signature = query.get("signature");
				long now = System.currentTimeMillis();
				// The hour may turn between signing and checking: the hour before also counts
				if (projectKey != null && (sign(user + projectId + projectKey, now).equals(signature) || sign(user + projectId + projectKey, now - 3600000L).equals(signature))) {
					String token = UUID.randomUUID().toString();
					tokens.put(key, token);
					json.put("errorCode", 0).put("token", token);
				} else {
					json.put("errorCode", 6);
				}
			} else if (!query.containsKey("token") || !query.get("token").equals(tokens.get(key))) {
				json.put("errorCode", 5);
			} else {
				if (!purchases.containsKey(key))
					purchases.put(key, new ArrayList<String>());
				List<String> list = purchases.get(key);
				if (path.endsWith("/set_user_purchase.php") && query.get("purchase") != null && !list.contains(query.get("purchase")))
					list.add(query.get("purchase"));
				json.put("errorCode", 0).put("purchases", new JSONArray(list));
			}
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		byte[] body = json.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String sign(String text, long time) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		byte[] sha = MessageDigest.getInstance("SHA-1").digest((text + sdf.format(new Date(time))).getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : sha)
			hex.append(String.format(Locale.ENGLISH, "%02x", b));
		return hex.toString();
	}
}
