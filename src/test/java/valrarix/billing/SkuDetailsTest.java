/*
 * Checks that SkuDetails reads its fields from the store's JSON, that a field missing from it
 * reads as an empty string, and that malformed JSON throws from the constructor.
 */
package valrarix.billing;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkuDetailsTest {

	@Test
	public void readsFieldsAndLeavesMissingOnesEmpty() throws JSONException {
		SkuDetails details = new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"Gold\"}");
		assertEquals("gold", details.getProductId());
		assertEquals("inapp", details.type);
		assertEquals("$1.99", details.price);
		assertEquals("Gold", details.title);
		assertEquals("", details.description);
	}

	@Test(expected = JSONException.class)
	public void malformedJsonThrows() throws JSONException {
		// The constructor throws JSONException itself, so no half-built object is ever returned.
		new SkuDetails("{productId:");
	}
}
