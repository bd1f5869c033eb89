/*
 * Dialog that lets the user play, pause and install a raw sound resource. onCreate builds the
 * player and wires three buttons. Play toggles the player, and done releases it and closes the
 * dialog. Install either installs at once or, when the check refuses, marks a pending install that
 * onInstallCheckDone completes later. The pending flag is saved and restored with the dialog's
 * instance state.
 */
package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * Plays a raw ringtone resource and installs it through EngineUtils.installRingtone, optionally
 * gated by an InstallCheck.
 */
public class RingtonePreviewDialog extends AlertDialog{
	/**
	 * Returning false defers installation until onInstallCheckDone is called with the outcome.
	 */
	public interface InstallCheck {
		public boolean canInstall();
	}
	
	Context context;
	String fileName;
	int titleResId, resId, messageResId;
	
	InstallCheck installCheck = null;
	/**
	 * Set only when the install check refuses; the first onInstallCheckDone call clears it, so
	 * later calls do nothing.
	 */
	private boolean installPending = false;
	
	MediaPlayer player;
	
	//Constructors
	public RingtonePreviewDialog(Context context, String fileName, int resourceId, int titleResId, int messageResId){
		super(context);
		this.context = context;
		this.fileName = fileName;
		this.resId = resourceId;
		this.titleResId = titleResId;
		this.messageResId = messageResId;
		
		setTitle(titleResId);
		setView(LayoutInflater.from(this.context).inflate(ResourceIds.LayoutRes.ringtone_preview_dialog, null));
	
		setCancelable(true);
	}
	
	public void setInstallCheck(InstallCheck check) {
		installCheck = check;
	}
	
	/**
	 * Ignored unless an install is pending; when canInstall is false, the pending request is
	 * dropped rather than retried.
	 */
	public void onInstallCheckDone(boolean canInstall) {
		if(installPending) {
			installPending = false;
			if(canInstall) {
				EngineUtils.installRingtone(context, fileName, resId, titleResId, messageResId);
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		player.release();
		this.dismiss();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// However the dialog goes, by an outside tap or from code too, its player is released.
		player.release();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The player exists only after onCreate. Back, Done and onStop release it, and a released
		// player cannot be started again.
		player = MediaPlayer.create(context, resId);
		player.setLooping(false);
		
		((Button)findViewById(ResourceIds.IdRes.ringtone_preview_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Button b = (Button)v;
				// Sets the label to the preview string after pausing and to the stop string after
				// starting, so it names the action of the next tap.
				if( player.isPlaying() ){
					b.setText(ResourceIds.StringRes.ringtone_preview);
					player.pause();
				}else{
					b.setText(ResourceIds.StringRes.ringtone_stop);
					player.start();
				}
			}
		});
		
		((Button)findViewById(ResourceIds.IdRes.ringtone_install_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( installCheck != null && !installCheck.canInstall() ) {
					installPending = true;
				}else {
					EngineUtils.installRingtone(context, fileName, resId, titleResId, messageResId);
				}
			}
		});
		
		((Button)findViewById(ResourceIds.IdRes.ringtone_done_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				player.release();
				RingtonePreviewDialog.this.dismiss();
			}
		});
		

	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
		
		if( savedInstanceState != null ) {
			// Reads the pending flag under the same key that onSaveInstanceState writes, so a
			// deferred install carries over when the dialog is recreated.
			installPending = savedInstanceState.getBoolean( "SaveRequestInstallAndSet" );
		}
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		
		bundle.putBoolean( "SaveRequestInstallAndSet", installPending );
		
		return bundle;
	}
}
