/*
 * Parses a product-details JSON string into fields and keeps the raw text for toString. Missing
 * keys become empty strings through optString, and malformed JSON makes the constructor throw
 * JSONException.
 */
package valrarix.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    String json;
    String type;
    String price;
    String title;
    String description;
    String productId;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() { return productId; }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
