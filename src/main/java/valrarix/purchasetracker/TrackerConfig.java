/*
 * Holds the server address, project credentials and optional TLS material that PurchaseTracker
 * reads. Key and trust stores each come from one of three sources, chosen in the order byte array,
 * raw resource id, asset name, and are opened only when enabled is set. Passwords come from a
 * ValueProvider if set, otherwise from the fixed fields, and the trust password and store type
 * fall back to the key ones.
 */
package valrarix.purchasetracker;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

public class TrackerConfig {
	public interface ValueProvider {
		String getValue();
	}
	
	public int projectId;
	public String projectKey;
	public URI baseUri;
	
	public boolean allowAllHostnames;
	
	/**
	 * -1 means no raw resource; any id above -1 is tried when keyStoreBytes is null, and
	 * trustStoreResId works the same way.
	 */
	public int keyStoreResId = -1;
	public String keyStoreAssetName;
	public byte[] keyStoreBytes;
	public int trustStoreResId = -1;
	public String trustStoreAssetName;
	public byte[] trustStoreBytes;
	
	public String keyStorePassword;
	public String trustStorePassword;
	
	public ValueProvider keyPasswordProvider;
	public ValueProvider trustPasswordProvider;
	
	public String keyStoreTypeName;
	public String trustStoreTypeName;
	
	public boolean enabled;
	
	boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Returns a new stream the caller must close, or null when disabled, no source is set or the
	 * asset cannot be opened. A set byte array wins even over a resource id, and a missing
	 * resource id throws rather than returning null.
	 */
	InputStream openKeyStream(Context context) {
		InputStream keyStream = null;
		if (isEnabled()) {
			if (keyStoreBytes != null) {
				keyStream = new ByteArrayInputStream(keyStoreBytes);
			} else if (keyStoreResId > -1) {
				keyStream = context.getResources().openRawResource(keyStoreResId);
			} else if (!TextUtils.isEmpty(keyStoreAssetName)) {
				try {
					keyStream = context.getAssets().open(keyStoreAssetName);
				} catch (Exception ex) {}
			}
		}
		return keyStream;
	}
	
	InputStream openTrustStream(Context context) {
		InputStream trustStream = null;
		if (isEnabled()) {
			if (trustStoreBytes != null) {
				trustStream = new ByteArrayInputStream(trustStoreBytes);
			} else if (trustStoreResId > -1) {
				trustStream = context.getResources().openRawResource(trustStoreResId);
			} else if (!TextUtils.isEmpty(trustStoreAssetName)) {
				try {
					trustStream = context.getAssets().open(trustStoreAssetName);
				} catch (Exception ex) {}
			}
		}
		return trustStream;
	}
	
	String getKeyPassword() {
		if (!isEnabled())
			return null;
		
		return keyPasswordProvider != null ? keyPasswordProvider.getValue() : keyStorePassword;
	}
	/**
	 * For example, with no trust provider and an empty trustStorePassword, the key provider's
	 * value, or else keyStorePassword, is used for the trust store too. Returns null when
	 * disabled.
	 */
	String getTrustPassword() {
		if (!isEnabled())
			return null;
		
		return trustPasswordProvider != null ? trustPasswordProvider.getValue() : !TextUtils.isEmpty(trustStorePassword) ? trustStorePassword : getKeyPassword();
	}
	/**
	 * Unlike the password getters these ignore enabled; an empty name means
	 * KeyStore.getDefaultType(), and the trust type defaults to the key type.
	 */
	String getKeyStoreType() {
		return !TextUtils.isEmpty(keyStoreTypeName) ? keyStoreTypeName : KeyStore.getDefaultType();
	}
	String getTrustStoreType() {
		return !TextUtils.isEmpty(trustStoreTypeName) ? trustStoreTypeName : getKeyStoreType();
	}
}
