/*
 * Checks that IntentUtils.createExplicitIntent gives an explicit intent only when the package
 * manager resolves exactly one service. Services are registered one at a time, so the same intent
 * is tried with zero, one and two matches; zero and two both give null.
 */
package valrarix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

	/**
	 * Only the service's package and class name are filled in, since the explicit intent's
	 * component is built from these two.
	 */
	private static ResolveInfo service(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = packageName;
		info.serviceInfo.name = name;
		return info;
	}

	@Test
	public void explicitOnlyWhenExactlyOneServiceAnswers() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.example.billing.BIND");
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		// Nothing is registered yet, so no service answers and the result is null.
		assertNull(IntentUtils.createExplicitIntent(context, intent));

		packages.addResolveInfoForIntent(intent, service("com.example.store", "com.example.store.BillingService"));
		Intent explicit = IntentUtils.createExplicitIntent(context, intent);
		// The component comes from the single match, and the action is carried over unchanged.
		assertEquals(new ComponentName("com.example.store", "com.example.store.BillingService"), explicit.getComponent());
		assertEquals("com.example.billing.BIND", explicit.getAction());

		packages.addResolveInfoForIntent(intent, service("com.example.other", "com.example.other.BillingService"));
		// A second matching service makes the choice ambiguous, so null is returned again.
		assertNull(IntentUtils.createExplicitIntent(context, intent));
	}
}
