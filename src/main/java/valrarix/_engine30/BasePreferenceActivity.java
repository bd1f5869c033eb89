/*
 * Preference screen base that connects image-picking preferences and ringtone preview dialogs to
 * the activity. Loading a preference resource walks the whole tree. Each ImagePreference gets this
 * activity as its launcher, its own request code and a place in the result listener list, and
 * onActivityResult offers every result to those listeners first. A successful pick with request
 * code 1 is then resolved to a file path or content URI, optionally cropped in a CropDialog,
 * copied into the image cache and recorded in the picker preference's SharedPreferences. Tone
 * preference clicks open a RingtonePreviewDialog, which is tracked in toneDialogs until it is
 * dismissed.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.util.ArrayList;

public abstract class BasePreferenceActivity extends PreferenceActivity implements ImagePreference.ActivityLauncher {
	protected Context context;
	protected Dialog progressDialog = null;
	/**
	 * Created lazily on the first registration and null until then, which onActivityResult checks
	 * before iterating.
	 */
	protected ArrayList<PreferenceManager.OnActivityResultListener> activityResultListeners = null;
	/**
	 * Request codes for bound preferences are handed out from here upward, so the first
	 * ImagePreference found gets 500 and the next 501; these stay clear of the fixed code 1 that
	 * onActivityResult treats as an image pick.
	 */
	private int nextRequestCode = 500;
	protected final ArrayList<RingtonePreviewDialog> toneDialogs = new ArrayList<RingtonePreviewDialog>();
	/**
	 * Preference whose key names the stored image and whose SharedPreferences receive it; read by
	 * savePreferenceValue and onActivityResult.
	 */
	private Preference pickerPreference = null;
	private Uri pickedUri;
	/**
	 * Crop target ratio; any value above 0 routes a picked image through the crop editor, while 0
	 * copies it unchanged.
	 */
	private float aspectRatio = 0;
	/**
	 * Dialog title resource; 0 or below makes showImageEditor look up the
	 * dialog_image_editor_title string by name instead.
	 */
	private int titleResId = 0;
	private float minScale = 0.25f;
	
	/**
	 * Synchronized on the activity, like the dispatch loop in onActivityResult, so the list is not
	 * changed while results are being handed out. Null listeners are ignored and a listener
	 * already present is not added twice.
	 */
	protected synchronized void addActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
		if (listener != null) {
			if (activityResultListeners == null)
				activityResultListeners = new ArrayList<PreferenceManager.OnActivityResultListener>();

			if (!activityResultListeners.contains(listener))
				activityResultListeners.add(listener);
		}
	};

	/**
	 * Consulted through ToneDismissListener.canInstall as the dialog's install check; subclasses
	 * can override it, and the default returns true.
	 */
	protected boolean shouldKeepDialog(RingtonePreviewDialog ringtonePreviewDialog) {
		return true;
	}

	/**
	 * Bound to one preview dialog: it drops that dialog from toneDialogs once the same dialog is
	 * dismissed, and answers the dialog's install check by asking shouldKeepDialog.
	 */
	private class ToneDismissListener implements DialogInterface.OnDismissListener, RingtonePreviewDialog.InstallCheck {
		private final RingtonePreviewDialog tone;

		public ToneDismissListener(RingtonePreviewDialog tone) {
			this.tone = tone;
		}

		@Override
		public boolean canInstall() {
			return shouldKeepDialog(tone);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Identity comparison, so a dismiss reported for any other dialog leaves the list
			// untouched.
			if (dialog == tone)
				toneDialogs.remove(tone);
		}
	}

	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		super.addPreferencesFromResource(preferencesResId);

		// Binding runs after every added resource, so preferences from later resources are bound
		// too; preferences bound earlier are walked again and receive fresh request codes, while
		// the listener list stays free of duplicates.
		bindPreferences(getPreferenceScreen());
	}

	/**
	 * Synchronized so two callers never receive the same code; codes only grow and are never
	 * handed back.
	 */
	public synchronized int allocateRequestCode() {
		int requestCode = nextRequestCode;
		nextRequestCode++;
		return requestCode;
	}

	/**
	 * Depth-first walk: nested PreferenceGroups are recursed into, so an ImagePreference at any
	 * depth gets a launcher, a request code and a listener slot.
	 */
	private void bindPreferences(PreferenceGroup parent) {
		if (parent != null) {
			int count = parent.getPreferenceCount();

			for (int p = 0; p < count; p++) {
				Preference pref = parent.getPreference(p);

				if (pref != null) {
					if (pref instanceof ImagePreference) {
						((ImagePreference)pref).setActivityLauncher(this);
						((ImagePreference)pref).setRequestCode(allocateRequestCode());
						addActivityResultListener((ImagePreference)pref);
					}

					if (pref instanceof PreferenceGroup)
						bindPreferences((PreferenceGroup) pref);
				}
			}
		}
	}

	private interface ImageSaveCallback {
		public void save();
	}
	
	protected abstract SharedPreferences getGlobalPrefs();

	
	/**
	 * A null bitmap, as left when decoding failed, shows nothing and saves nothing. The dialog is
	 * built on the UI thread because callers include the background loader thread in
	 * onActivityResult.
	 */
	private void showImageEditor(final String prefValue, final Bitmap bitmap) {
		if (bitmap != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int dialogTitleId = titleResId;
					
					if (dialogTitleId <= 0)
						dialogTitleId = context.getResources().getIdentifier("dialog_image_editor_title", "string", context.getPackageName());
					
					
					final CropDialog cropDialog = new CropDialog(
							context);
					cropDialog.setAspectRatio(aspectRatio);
					cropDialog.setTitle(dialogTitleId);
					cropDialog.setMinScale(minScale);
					cropDialog.setSourceBitmap(bitmap);
					// On dismiss the source bitmap is recycled and detached, then the cropped
					// result, if any, is saved under prefValue; a dismiss with no result leaves
					// the old image and preference value as they were.
					cropDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							final Bitmap resultBitmap = cropDialog.getResultBitmap();
							cropDialog.getSourceBitmap().recycle();
							cropDialog.setSourceBitmap(null);
							
							if (resultBitmap != null) {
								savePreferenceValue(prefValue, new ImageSaveCallback() {
									@Override
									public void save() {
										ImageUtils.copyBitmapToCache(context, resultBitmap, prefValue);
									}
								});
							}
						}
					});

					cropDialog.show();
				}
			});
		}
	}
	
	/**
	 * Deletes the cache entries for both the plain key and the _cstalt key before the callback
	 * writes the new image, then stores newValue under the preference key. newValue is one of
	 * those two names, so the preference ends up naming the cache entry just written. commit()
	 * writes synchronously, which suits callers on the background loader thread.
	 */
	private void savePreferenceValue(final String newValue, ImageSaveCallback saveCallback) {
		ImageUtils.deleteCache(context, pickerPreference.getKey());
		ImageUtils.deleteCache(context, pickerPreference.getKey() + "_cstalt");
		
		if (saveCallback != null)
			saveCallback.save();
		
		SharedPreferences.Editor editor = pickerPreference.getSharedPreferences().edit();
		
		editor.putString(pickerPreference.getKey(), newValue);
		editor.commit();
	}
	
	/**
	 * Attached to a tone preference, it carries the file name and three resource ids to the
	 * preview dialog; setTone lets one listener be pointed at a different tone.
	 */
	public class ToneClickListener implements Preference.OnPreferenceClickListener {

		String fileName;
		int toneResId;
		int displayNameId;
		int messageId;

		public ToneClickListener(String fileName, int toneResId, int displayNameId, int messageId) {
			setTone(fileName, toneResId, displayNameId, messageId);
		}

		public void setTone(String fileName, int toneResId, int displayNameId, int messageId) {
			this.fileName = fileName;
			this.toneResId = toneResId;
			this.displayNameId = displayNameId;
			this.messageId = messageId;
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// showDialog(int, Bundle) only exists from API 8, so older versions build the dialog
			// directly, and it is then not tracked in toneDialogs.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				RingtonePreviewDialog dialog = new RingtonePreviewDialog(context, fileName, toneResId, displayNameId,
						messageId);
				dialog.setOwnerActivity(BasePreferenceActivity.this);
				dialog.show();
			} else {
				Bundle data = new Bundle();

				data.putString("internalFileName", fileName);
				data.putInt("toneResourceID", toneResId);
				data.putInt("toneDisplayNameID", displayNameId);
				data.putInt("toneSetMessageID", messageId);

				// Removing the managed dialog first forces onCreateDialog to run again with this
				// bundle; without it the activity would reshow the dialog built for the previously
				// clicked tone.
				removeDialog(401);
				showDialog(401, data);
			}

			return true;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Listeners are asked in registration order, and one returning true stops the loop; the
		// image-pick handling below runs whatever the listeners answered.
		synchronized (this) {
			if (activityResultListeners != null)
				for (PreferenceManager.OnActivityResultListener listener : activityResultListeners)
					if (listener.onActivityResult(requestCode, resultCode, data))
						break;
		}
		// Any exception below, including one from a missing intent or URI, is caught by the outer
		// catch and only logged.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			boolean contentUriValid = false;
			boolean validPicasaUri = false;
			
			try {
				String filePath = "";
				pickedUri = data.getData();
				
				if (TextUtils.equals(pickedUri.getScheme(), "content")) {
					String host = pickedUri.getHost();
					
					// documents provider URIs are read through the content resolver
					contentUriValid = (host!=null && host.contains("android") && host. contains("apps") && host.contains("docs"));
				}
				
				// Other URIs are looked up in MediaStore for a local file path. A null cursor with
				// a non-empty URI still counts as a valid remote URI; query errors are swallowed
				// and leave both flags false and the path empty, so nothing is saved.
				if (!contentUriValid) {
					String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
					Cursor cursor = context.getContentResolver().query(pickedUri, proj, null, null, null);
					

					try {
						if (cursor != null) {

							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
								String host = pickedUri.getHost();
								
								// Up to Jelly Bean MR1 only gallery3d content URIs count as
								// remote; on later versions every content URI does. Any other URI
								// takes its file path from the DATA column.
								if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? TextUtils.equals(pickedUri.getScheme(), "content") && host.contains("gallery3d") && host.contains("android") : TextUtils.equals(pickedUri.getScheme(), "content")) {
									if (cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)!=-1)
										validPicasaUri = true;
								} else
									filePath = cursor.getString(columnIndex);
						} else if (pickedUri != null) {
							if (pickedUri.toString().length() > 0)
								validPicasaUri = true;
						}
					} catch (Exception e) {
					} finally {
						if (cursor != null)
							cursor.close();
					}
				}

				Log2.log("Got image URI [" + pickedUri + "], resolved to [" + filePath + "], valid URI [" + validPicasaUri
						+ "], content resolver URI [" + contentUriValid + "]");
				
				SharedPreferences prefs = pickerPreference.getSharedPreferences();
				
				if(prefs == null) {
					Log2.warn("ERROR: Preferences was null!  Did you fail to override getGlobalPrefs?");
					
					return;
				}
				
				if (pickerPreference != null) {
					if (!TextUtils.isEmpty(filePath) || validPicasaUri || contentUriValid) {
						// alternate between the plain key and the "_cstalt" key so the stored value always changes
						final String previousValue = prefs.getString(pickerPreference.getKey(), "");
						String storeKey = pickerPreference.getKey();
						
						// Example: with key photo, a stored value of photo gives photo_cstalt, and
						// a stored photo_cstalt gives photo again, so the two cache names take
						// turns.
						if (!previousValue.contains("_cstalt"))
							storeKey += "_cstalt";
						
						final String savedKey = storeKey;
						final boolean docsUri = contentUriValid;
						final String pathCopy = filePath;
						
						// Plain file paths are handled on this thread; a positive aspectRatio sends
						// the image through the crop editor first, otherwise the file is copied as
						// is.
						if (!contentUriValid && !validPicasaUri) {
							// The bitmap stays null if decoding throws, and showImageEditor then
							// does nothing.
							if (aspectRatio > 0 ) {
								Bitmap bitmap = null;
								try {
									bitmap = ImageUtils.decodeFile(pathCopy);
								} catch (Exception e) { }
								showImageEditor(savedKey, bitmap);
							} else 
								savePreferenceValue(savedKey, new ImageSaveCallback() {
									@Override
									public void save() {
										ImageUtils.copyImageToCache(context, pathCopy, savedKey);
									}
								});
						} else {
							// An earlier spinner is dismissed before a new one replaces it.
							// Provider and remote images are decoded or copied on a new thread;
							// the spinner cannot be cancelled and is dismissed by that thread when
							// it ends, including after a caught failure.
							if (progressDialog != null)
								progressDialog.dismiss();

							ProgressDialog dialog = new ProgressDialog(context);
							dialog.setCancelable(false);
							dialog.setMessage(AppResources.getResources().getString(ResourceIds.StringRes.loading_dialog_message));
							dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog = dialog;

							progressDialog.show();

							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (docsUri) {
											if (aspectRatio > 0) {
												Bitmap bitmap = null;
												try {
													bitmap = ImageUtils.decodeAssetUri(context, pickedUri);
												} catch (Exception e) { }
												showImageEditor(savedKey, bitmap);
											} else
												savePreferenceValue(savedKey, new ImageSaveCallback() {
													@Override
													public void save() {
														ImageUtils.copyImageContentToCache(context, pickedUri, savedKey);
													}
												});
										} else {
											String host = pickedUri.getHost();
											// Same version and host test as the cursor check
											// above: gallery or content images are read through
											// the content resolver stream, and anything else is
											// read from the URI directly.
											if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? TextUtils.equals(pickedUri.getScheme(), "content") && host.contains("gallery3d") && host.contains("android") : TextUtils.equals(pickedUri.getScheme(), "content")) {
												if (aspectRatio > 0) {
													Bitmap bitmap = null;
													try {
														bitmap = ImageUtils.decodeStreamUri(context, pickedUri);
													} catch (Exception e) { }
													showImageEditor(savedKey, bitmap);
												} else
													savePreferenceValue(savedKey, new ImageSaveCallback() {
														@Override
														public void save() {
															ImageUtils.copyImageFromContentResolverToCache(context, pickedUri, savedKey);
														}
													});
											} else {
												if (aspectRatio > 0) {
													Bitmap bitmap = null;
													try {
														bitmap = ImageUtils.decodeUrl(pickedUri);
													} catch (Exception e) { }
													showImageEditor(savedKey, bitmap);
												} else
													savePreferenceValue(savedKey, new ImageSaveCallback() {
														@Override
														public void save() {
															ImageUtils.copyImageUriToCache(context, pickedUri, savedKey);
														}
													});
											}
										}
									} catch (Exception e) {
										Log2.log("ERROR: Problem getting Picasa image result!");
										e.printStackTrace();
									}

									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}
								}
							}).start();
						}
					}
				}
			} catch (Exception e) {
				Log2.log("ERROR: Problem getting image result!");
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppResources.init(this);
		super.onCreate(savedInstanceState);
		context = this;
	}

	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id, Bundle data) {
		if (id == 401) {
			String fileResource = data.getString("internalFileName");
			int toneResourceID = data.getInt("toneResourceID");
			int toneDisplayNameID = data.getInt("toneDisplayNameID");
			int toneSetMessageID = data.getInt("toneSetMessageID");

			RingtonePreviewDialog dialog = new RingtonePreviewDialog(context, fileResource, toneResourceID, toneDisplayNameID,
					toneSetMessageID);
			ToneDismissListener listener = new ToneDismissListener(dialog);
			dialog.setOnDismissListener(listener);
			dialog.setInstallCheck(listener);
			toneDialogs.add(dialog);
			return dialog;
		} else
			return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes a spinner still showing when the activity is destroyed, for example while the
		// loader thread is still running.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
