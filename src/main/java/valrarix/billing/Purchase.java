package valrarix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signs it; the SKU is the JSON's productId.
 */
public class Purchase {

	String json;
	String signature;
	String sku;

	public Purchase(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		sku = new JSONObject(json).optString("productId");
	}

	public String getSku() { return sku; }

	@Override
	public String toString() {
		return "Purchase:" + json;
	}
}
