package valrarix.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stands in for Android's managed dialogs of Activity.showDialog(id, args) (test host only): Android
 * builds the dialog with onCreateDialog(id, args), while Robolectric's ShadowActivity calls
 * onCreateDialog(id) and drops args, so BasePreferenceActivity's ringtone preview (dialog 401)
 * would never open. Everything else is Robolectric's.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		try {
			Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
			create.setAccessible(true);
			Dialog dialog = (Dialog) create.invoke(activity, id, args);
			if (dialog == null)
				return false;
			dialog.show();
			return true;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
