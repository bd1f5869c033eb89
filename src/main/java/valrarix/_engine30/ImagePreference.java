/*
 * A Preference that lets the user pick an image through the system chooser, optionally crop it in
 * a CropDialog, and store it in the app cache under a key that becomes the preference value.
 * onClick fires an ACTION_GET_CONTENT chooser through the ActivityLauncher, and the host must
 * forward the result to onActivityResult, which hands it to loadImageFromIntent. That method sorts
 * the URI into a file path, a content URI or a remote docs URI, then either copies it straight to
 * cache (aspectRatio 0) or decodes a bitmap for the editor, whose dismissal saves the crop.
 * saveImage is the shared last step for both routes.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ImagePreference extends Preference implements OnDismissListener, OnActivityResultListener {
	/**
	 * Non-null only while the crop dialog is open; onClick checks it so a second chooser cannot
	 * start during an edit, and the dismiss listener in showEditor clears it.
	 */
	protected CropDialog editorDialog;
	protected Drawable overlayImage;
	protected ProgressDialog progressDialog;

	/**
	 * Holds a cache key (the preference key or that key plus "_cstalt"), not a filesystem path.
	 */
	protected String imagePath;

	/**
	 * When set, used instead of dialogLayoutId to build the editor.
	 */
	protected View dialogView;
	/**
	 * Zero or less means the editor layout is looked up by the name "dialog_image_editor".
	 */
	protected int dialogLayoutId;
	protected int dialogTheme;
	protected String dialogTitle;
	/**
	 * Any value above 0 sends picks through the crop editor; 0 copies them to cache as they are.
	 */
	protected float aspectRatio;
	protected float minScale;
	protected boolean hideWindowTitle;
	
	/**
	 * Matched against the incoming code in onActivityResult; it stays 0 unless setRequestCode is
	 * called.
	 */
	protected int requestCode;
	protected String chooserTitle;
	protected String chooserToolTip;
	
	/**
	 * A deferred copy step; saveImage runs it only after deleting the old cache entries.
	 */
	protected interface ImageAction { public void apply(); }
	/**
	 * Lets the hosting screen start the chooser for this preference; onClick does nothing while
	 * none is set.
	 */
	public interface ActivityLauncher {
        public void startActivityForResult( Intent intent, int requestCode );
    }

	protected ActivityLauncher activityLauncher;
	
	protected ImagePreference(){
		super(null);
	}

	/**
	 * Reads the preferenceCustomImage attributes. Without an aspectRatio (0) picks are stored
	 * uncropped; minScale defaults to the crop frame's own 0.25.
	 */
	public ImagePreference( Context context, AttributeSet attrs ){
		super( context, attrs );
		TypedArray a = context.obtainStyledAttributes( attrs, ResourceIds.Styleable.preferenceCustomImage );
		aspectRatio     = a.getFloat( ResourceIds.Styleable.preferenceCustomImage_aspectRatio, 0f );
		minScale        = a.getFloat( ResourceIds.Styleable.preferenceCustomImage_minScale, 0.25f );
		dialogTitle     = a.getString( ResourceIds.Styleable.preferenceCustomImage_editorDialogTitle );
		dialogTheme     = a.getResourceId( ResourceIds.Styleable.preferenceCustomImage_editorDialogTheme, 0 );
		hideWindowTitle = a.getBoolean( ResourceIds.Styleable.preferenceCustomImage_editorDialogHideWindowTitle, false );
		chooserTitle    = a.getString( ResourceIds.Styleable.preferenceCustomImage_imageChooserTitle );
		chooserToolTip  = a.getString( ResourceIds.Styleable.preferenceCustomImage_imageChooserToolTip );
		overlayImage    = a.getDrawable( ResourceIds.Styleable.preferenceCustomImage_overlayImage );
		a.recycle();
	}

	/**
	 * A null source, as left by a failed decode, shows nothing and saves nothing. Callers include
	 * the background load thread, hence the hop to the UI thread; the cast requires the
	 * preference's context to be an Activity.
	 */
	private void showEditor( final String path, final Bitmap source ){
		if( source != null ){
			final Activity activity = (Activity)getContext();
			activity.runOnUiThread( new Runnable(){ @Override public void run() {
				// Closes any editor still open so only one dialog and one source bitmap exist at a
				// time.
				if( editorDialog != null ) editorDialog.dismiss();
				
				if( dialogView != null ){
					editorDialog = new CropDialog( activity, dialogView, overlayImage, hideWindowTitle, dialogTheme );
				} else {
					int dialogLayout = dialogLayoutId;
					if( dialogLayout <= 0 ){
						dialogLayout = getContext().getResources().getIdentifier("dialog_image_editor", "layout", getContext().getPackageName() );
					}
					editorDialog = new CropDialog( activity, dialogLayout, overlayImage, hideWindowTitle, dialogTheme );
				}
				editorDialog.setAspectRatio( aspectRatio );
				editorDialog.setTitle( dialogTitle );
				editorDialog.setMinScale( minScale );
				editorDialog.setSourceBitmap( source );
				// On dismissal a null result bitmap saves nothing and leaves the current image.
				// Otherwise the crop is written under the chosen key through saveImage.
				editorDialog.setOnDismissListener( new OnDismissListener() { @Override public void onDismiss( DialogInterface dialog ) {
					final Bitmap  bitmap = editorDialog.getResultBitmap();
					// The source bitmap is freed once editing ends, and the dialog's reference is
					// dropped so it does not keep the recycled bitmap.
					editorDialog.getSourceBitmap().recycle();
					editorDialog.setSourceBitmap( null );
					if( bitmap != null ){
						saveImage( path, new ImageAction(){ @Override public void apply() {
							ImageUtils.copyBitmapToCache(activity, bitmap, path);
						} });
					}
					// Clearing the field lets onClick open the chooser again.
					editorDialog = null;
				} });
				editorDialog.show();
			} });
		}
	}
	
	public String getImagePath() { return imagePath; }

	// Handle storage of values
	@Override protected Object onGetDefaultValue( TypedArray att, int index ){ // Getting default value
		String v = att.getString( index );
		// Without an XML default the value falls back to the key itself, which names the
		// unsuffixed cache entry.
		if( v == null ) v = getKey();
		return v;
	}

	@Override protected void onSetInitialValue( boolean restorePersistedValue, Object defaultValue ){ // Init value
		String imagePath = getImagePath();
		if( restorePersistedValue ){
			// The current imagePath, null before any set, is the fallback when nothing is
			// persisted.
			imagePath = getPersistedString( imagePath );
		} else {
			imagePath = (String)defaultValue;
			persistString( imagePath );
		}
		
		setImagePath( imagePath );
	}
	
	/**
	 * Returns the cache key the pick will be stored under, or null when the URI yields nothing
	 * usable or any step throws. A null intent or URI throws at the log call below and ends in the
	 * outer catch.
	 */
	public String loadImageFromIntent( final Intent data ){
		try {
			final Context context   = getContext();
			final Resources res     = context.getResources();
			final String myPackage  = context.getPackageName();
			final Uri uri  = data.getData();
			Log2.log( "Trying to open URI [" + uri.toString() + "]" );
			String path    = "";
			
			// Get path from the chooser
			final boolean isPicasa = TextUtils.equals(uri.getScheme(), "content")
									  && (uri.getHost() != null && uri.getHost().contains( "android" ) && uri.getHost().contains( "apps" ) && uri.getHost().contains( "docs" ));
			// Marks content that has to be read through a stream rather than from a file path.
			boolean isInternalImage = false;
			if( !isPicasa ){
					// Try to get a filepath
					String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
					final Cursor cursor = context.getContentResolver().query( uri, filePathColumn, null, null, null );
					if( cursor != null ){
						try {
							// Throws if the provider has no DATA column, and the outer catch then
							// returns null.
							int columnIndex = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
							cursor.moveToFirst();

							// SDK 18 and above: any content URI; SDK 17 and below: only gallery3d content URIs
							if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1
									? TextUtils.equals(uri.getScheme(), "content")
									: (TextUtils.equals(uri.getScheme(), "content") && uri.getHost().contains("gallery3d") && uri.getHost().contains("android".toLowerCase())) ){
								columnIndex = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DISPLAY_NAME );
								if( columnIndex != -1 ){
									isInternalImage = true;
								}
								path = "";
							} else { // Plain file path
								// On SDK 17 and below, content from hosts other than gallery3d is
								// read as a plain file path from the DATA column.
								path = cursor.getString( columnIndex );
								isInternalImage = false;
							}
						} finally {
							cursor.close();
						}
					} else if( uri == null || uri.toString().length() <= 0 ){
						path = "";
					} else {
						// With no cursor but a non-empty URI, the image is still loaded as
						// streamed content.
						path             = "";
						isInternalImage  = true;
					}
			} else {
				isInternalImage = false;
			}
			// A file route whose DATA column came back empty has nothing to load, so null is
			// returned and the stored value stays as it was.
			if( TextUtils.isEmpty( path ) && !isInternalImage && !isPicasa ){
				return null;
			}
			
			// Alternate between the key and its "_cstalt" variant so the stored value changes
			String useKey = getImagePath();
			// With no value yet, as without an XML default, the first pick takes the "_cstalt" key.
			if( useKey == null || !useKey.contains("_cstalt") ){
				// Example with key "bg": value null or "bg" gives "bg_cstalt"; value "bg_cstalt"
				// gives "bg".
				useKey = getKey() + "_cstalt";
			} else {
				useKey = getKey();
			}
			
			// Streamed and remote images are loaded on a worker thread behind a non-cancelable
			// progress dialog; registering this as its dismiss listener clears the field.
			if( isInternalImage || isPicasa ){
				if( progressDialog != null ) progressDialog.dismiss();
				progressDialog = new ProgressDialog( context );
				progressDialog.setOnDismissListener( this );
				progressDialog.setCancelable( false );
				progressDialog.setMessage( res.getString( res.getIdentifier("loading_dialog_message", "string", myPackage ) ) );
				progressDialog.setProgress( 0 );
				progressDialog.show();
				
				final String imageKey = useKey;
				// Three routes: docs URIs, content URIs and all others, each either decoded for
				// the editor or copied straight to cache. Decode errors are swallowed, leaving
				// bitmap null so showEditor does nothing.
				final Thread saveThread = new Thread( new Runnable(){ @Override public void run() {
					Bitmap bitmap = null;
					try {
						if( isPicasa ){
							if( aspectRatio > 0 ){
								try{
									bitmap = ImageUtils.decodeAssetUri(context, uri);
								} catch( Exception ex ){}
								showEditor( imageKey, bitmap );
							} else {
								saveImage( imageKey, new ImageAction(){ @Override public void apply() {
									ImageUtils.copyImageContentToCache(context, uri, imageKey);
								} });
							}
						} else {
							final String myHost = uri.getHost();
							if( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1
									? TextUtils.equals(uri.getScheme(), "content")
									: (TextUtils.equals(uri.getScheme(), "content") && myHost.contains("gallery3d") && myHost.contains("android".toLowerCase())) ){
								if( aspectRatio > 0 ){
									try{
										bitmap = ImageUtils.decodeStreamUri(context, uri);
									} catch( Exception ex ){}
									showEditor( imageKey, bitmap );
								} else {
									saveImage( imageKey, new ImageAction(){ @Override public void apply() {

										ImageUtils.copyImageFromContentResolverToCache( context, uri, imageKey );
									} });
								}
								
							} else {
								if( aspectRatio > 0 ){
									try{
										bitmap = ImageUtils.decodeUrl( uri );
									} catch( Exception ex ){}
									showEditor( imageKey, bitmap );
								} else {
									saveImage( imageKey, new ImageAction(){ @Override public void apply() {
										ImageUtils.copyImageUriToCache(context, uri, imageKey);
									} });
								}
							}
						}
					} catch( Exception ex ){
						Log2.log( "ERROR: Problem getting Picasa image result!" );
						ex.printStackTrace();
					} finally {
						// Runs on every route, so the progress dialog closes even when loading
						// throws.
						if( progressDialog != null ) progressDialog.dismiss();
					}
				} });
				// load image thread
				saveThread.start();
				
				// The key is returned at once; imagePath changes only when saveImage runs later on
				// the worker thread or after the editor closes.
				return imageKey;
			}
			
			// Save image key
			if( !( aspectRatio > 0 ) ){
				final String imgPath = path;
				final String imgKey  = useKey;
				saveImage( useKey, new ImageAction(){ @Override public void apply() {
					ImageUtils.copyImageToCache(context, imgPath, imgKey);
				} });
			} else {
				Bitmap bitmap  = null;
				try{
					bitmap  = ImageUtils.decodeFile( path );
				} catch( Exception ex ){}
				showEditor( useKey, bitmap );
			}
			return useKey;
		} catch( Exception ex ){
			Log2.log( "ERROR: Problem getting image result!" );
			ex.printStackTrace();
		}
		return null;
	}
	
	public void setRequestCode( int code ){
		requestCode = code;
	}
	
	public void setActivityLauncher( ActivityLauncher launcher ){
		activityLauncher = launcher;
	}
	
	public void setImagePath( String path ){
		imagePath = path;
	}
	
	/**
	 * Both cache variants are deleted before the copy, so the new file, stored under one of those
	 * two names, is not removed. A veto from callChangeListener leaves imagePath and the stored
	 * value unchanged, though both entries were already deleted.
	 */
	protected void saveImage( String imageKey, ImageAction saveImageAction ){
		final Context context   = getContext();
		ImageUtils.deleteCache( context, getKey() ); // Remove previous image
		ImageUtils.deleteCache( context, getKey() + "_cstalt" ); // Remove previous image (the altered one)
		if( saveImageAction != null ) saveImageAction.apply();
		if( callChangeListener( imageKey ) ){
			setImagePath( imageKey );
			if( shouldPersist() ) {
				persistString( imageKey );
			}
		}
	}
	
	@Override
	public boolean onActivityResult( int requestCode, int resultCode, Intent data ){
		// Only a matching request code with RESULT_OK is consumed; a cancelled chooser returns
		// false and keeps the current image. True is returned even if loading yields null.
		if( requestCode == this.requestCode && resultCode == Activity.RESULT_OK ){
			loadImageFromIntent( data );
			return true;
        }
		return false;
	}

	@Override protected void onClick() {
		if( editorDialog == null && activityLauncher != null ){
		            Intent intent = new Intent();
		            intent.setType("image/*");
		            intent.setAction(Intent.ACTION_GET_CONTENT);
		            activityLauncher.startActivityForResult( Intent.createChooser(intent, chooserTitle), requestCode );
			        if( !TextUtils.isEmpty( chooserToolTip ) ){
			        	Toast chooserTip = Toast.makeText( getContext(), chooserToolTip, Toast.LENGTH_LONG );
			        	// Centres the tip horizontally and vertically, shifted 200 pixels down and
			        	// by half the toast's default x offset.
			        	chooserTip.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, chooserTip.getXOffset() / 2, 200);
			        	chooserTip.show();
			        }
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the current progress dialog clears the field, so dismissal of an older one cannot
		// drop a newer reference.
		if( dialog == progressDialog ){
			progressDialog = null;
		}
	}
}
