/*
 * Decides on each launch whether to ask the user to rate the app, and shows that prompt.
 * appLaunched keeps a launch count and a first-launch time in the "apprater" preferences. Once
 * both the launch and day thresholds are met, it calls showRateDialog, which builds a dialog with
 * a message and three buttons. "Rate" opens the store page and "No thanks" store a flag that stops
 * all later prompts. "Remind" zeroes the counters so both thresholds start over. appLaunched
 * stores its arguments in static fields first, because the dialog reads appName from there.
 */
package valrarix._engine30;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks the user to rate the app once it has been launched often enough and installed long enough.
 **/
public class AppRater {
	
	/**
	 * Receives at most one callback per dialog, after the dialog has been dismissed; a null
	 * listener is accepted everywhere.
	 */
	public static interface RateListener {
		public abstract void onRateClicked();
		public abstract void onRemindClicked();
		public abstract void onNoThanksClicked();
	}
	
	/**
	 * Hold the values from the most recent appLaunched call; calling showRateDialog directly
	 * before any appLaunched shows the title with an empty name.
	 */
	private static int launchesUntilPrompt = 0;
	private static int daysUntilPrompt = 0;
	private static String appName = "";
	
	
	/**
	Call this method on every launch; it shows the "rate" dialog when it is due.
	 */	
	public static boolean appLaunched(Context mContext,
                                      String appName, int daysUntilPrompt, int launchesUntilPrompt){
		return appLaunched(mContext, appName, daysUntilPrompt, launchesUntilPrompt, null);
	}
	
	/**
	Call this method on every launch; it shows the "rate" dialog when it is due.
	 */
	public static boolean appLaunched(Context mContext,
	                                  String appName, int daysUntilPrompt, int launchesUntilPrompt, final RateListener listener){
		boolean appShown = false;
		// Both branches open the same "apprater" file; only the mode depends on the platform
		// level, with MODE_MULTI_PROCESS chosen from Honeycomb on.
		SharedPreferences prefs = mContext.getSharedPreferences(
				"apprater", Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
		// Once Rate or No thanks has stored this flag, launches are no longer counted and no
		// dialog is shown.
		if (prefs.getBoolean("dontshowagain", false)) { return false; }
		
		SharedPreferences.Editor editor = prefs.edit();

		AppRater.appName = appName;
		AppRater.daysUntilPrompt = daysUntilPrompt;
		AppRater.launchesUntilPrompt = launchesUntilPrompt;

		// Increment launch counts
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		// The stored count includes this launch, so the third launch stores 3; with
		// launchesUntilPrompt 0 or 1 the first launch already passes that test.
		editor.putLong("launch_count", launch_count);

		// Remember the date of the first launch
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no time is recorded yet, which is also the state clearCounters leaves, so
		// after Remind the day window restarts at the next launch.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= AppRater.launchesUntilPrompt) {
			// The 24L keeps the product in long arithmetic: daysUntilPrompt 3 gives 259,200,000 ms
			// added to the first-launch time.
			if (System.currentTimeMillis() >= date_firstLaunch + 
					(AppRater.daysUntilPrompt * 24L * 60 * 60 * 1000)){
                // The dialog gets this same editor before the commit below; its button handlers
                // put and commit their own changes on it later.
                showRateDialog(mContext, editor, listener);
				appShown=true;
			}
		}
				
		// A dialog closed without pressing a button leaves the counters past both thresholds, so
		// the prompt appears again on the next launch.
		editor.commit();
		return appShown;
	}
		
   /**
    * Stacks the message and three full-width buttons vertically; with a null editor the buttons
    * still work but nothing is saved.
    */
   public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor,
       final RateListener listener) {
       	
       	final Dialog dialog = new Dialog(mContext);
       	
       	final String packageName = mContext.getPackageName();

       	// Set the title
       	dialog.setTitle("Rate " + appName);
       	TextView title = (TextView) dialog.findViewById(android.R.id.title);
       	title.setSingleLine(false);

		final LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(mContext);
		tv.setText(mContext.getResources().getString(ResourceIds.StringRes.rate_enjoy) + " " + appName + " " + mContext.getResources().getString(ResourceIds.StringRes.rate_support));
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(7, 0, 7, 5);
		tv.setTextColor(Color.WHITE);
		tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(tv);

		// Rate button
		Button rateButton = new Button(mContext);
		rateButton.setText("Rate " + appName);
		rateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Builds the store link from this app's own package name.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + packageName)));
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				if(listener != null){
					listener.onRateClicked();
				}
			}
		});
		rateButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(rateButton);

		// Remind me later button
		Button remindButton = new Button(mContext);
		remindButton.setText(mContext.getResources().getString(ResourceIds.StringRes.rate_remind));
		remindButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Zeroing both keys means the launch count and the day window both start again.
				clearCounters(editor);
				dialog.dismiss();
				if(listener != null){
					listener.onRemindClicked();
				}
			}
		});
		remindButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(remindButton);

		// No, thanks button
		Button neverButton = new Button(mContext);
		neverButton.setText(mContext.getResources().getString(ResourceIds.StringRes.rate_no));
		neverButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (editor != null)
				{
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				if(listener != null){
					listener.onNoThanksClicked();
				}
			}
		});
		neverButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(neverButton);
		
		// Add the linear layout to the dialog	
		dialog.setContentView(layout);
       	
      	// Now that the dialog is fully constructed, show it
      	dialog.show();
   }


	/**
	 * Does nothing for a null editor; otherwise it writes both keys as 0 and commits at once.
	 */
	private static void clearCounters(SharedPreferences.Editor editor)
	{
		if (editor != null)
		{
			editor.putLong("launch_count", 0);
			editor.putLong("date_firstlaunch", 0);
			editor.commit();
		}
	}
}
