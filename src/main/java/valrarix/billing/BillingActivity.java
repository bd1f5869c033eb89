/*
 * Base activity that ties one billing session to its own lifecycle. It registers itself with the
 * key from getPublicKey in onCreate, refreshes inventory on every resume, hands activity results
 * to the manager before super, and unregisters in onDestroy. The latest setup result is kept in
 * marketSupported.
 */
package valrarix.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BillingActivity extends Activity implements BillingListener {

	protected boolean marketSupported = false;

	@Override
	public void onSetupResult(boolean supported) {
		marketSupported = supported;
	}

	@Override
	protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (MarketManager.handleActivityResult(this, requestCode, resultCode, data) == true) {
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketManager.register(this, this, getPublicKey());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MarketManager.unregister(this);
	}

	protected abstract String getPublicKey();

	@Override
	protected void onResume() {
		super.onResume();
		MarketManager.refreshInventory(this);
	}

}
