/*
 * Shows a how-to screen that sends the user to set this package's live wallpaper. It also has a
 * button for a developer page and, in free builds, an upgrade button. onCreate picks a layout by
 * live-wallpaper support and orientation and attaches click listeners, which read baseContext and
 * the protected product fields when clicked. The static helpers work without the activity:
 * launchLiveWallpaper opens the preview of a given wallpaper service on API 16 and up, and
 * otherwise falls back to the system chooser with an optional toast.
 */
package valrarix._engine30;

import java.util.List;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class WallpaperHowtoActivity extends Activity 
{
	public static void applyLiveWallpaper(Context baseContext, String packageName, String className, String message)
	{
		// className is appended to packageName, so it must be a relative name such as the one
		// getServiceClassName returns; package a.b with .WallpaperService gives
		// a.b.WallpaperService.
		launchLiveWallpaper(baseContext, packageName, packageName + className, message);
	}
	
	public static boolean isActivityAvailable(Context context, String activity)
	{
		Intent i = new Intent(activity);
		PackageManager pm = context.getPackageManager();
		// True when at least one activity resolves the action string as a default-category match.
		List<ResolveInfo> lri = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return (lri.size() > 0);
	}
	
	public static boolean isServiceRunning(Context baseContext, String packageName, String className)
	{
	    ActivityManager manager = (ActivityManager)baseContext.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the first 100 running services the system reports are checked.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100))
	    {
	        // A match needs the service's process name to equal packageName and its class name to
	        // equal className exactly, so className must be fully qualified here.
	        if (packageName.contentEquals(service.process) && service.service.getClassName().contentEquals(className))
	        {
	        	Log2.log("checkServiceRunning: Found running wallpaper service!");
	        	return true;
	        }
	    }
	    return false;
	}
	
	@SuppressLint("InlinedApi")
    public static void launchLiveWallpaper(Context baseContext, String packageName, String className, String message)
	{
		boolean failure = false;
		// The direct preview of a chosen wallpaper is only tried from API 16; older versions go
		// straight to the chooser.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				ComponentName wallpaper = new ComponentName(packageName, className);
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaper);
				// baseContext need not be an activity, and starting an activity from a
				// non-activity context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				baseContext.startActivity(intent);
			}
			catch(Exception e)
			{
				// Any exception from building or starting the intent, such as no handler for the
				// action, leads to the chooser instead.
				failure = true;
			}
		}
		else
		{
			failure = true;
		}
		
		// Fall back to the system live wallpaper chooser
		if(failure)
		{
			if(message != null)
			{
				Toast toast = Toast.makeText(baseContext, message, Toast.LENGTH_LONG);
				// The toast is centred and shifted down by 200 pixels.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, 200);
				toast.show();
			}
			
			Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			baseContext.startActivity(intent);
		}
	}
	
    /**
     * Relative class name of the wallpaper service, joined to the package name by
     * applyLiveWallpaper; a subclass can override it.
     */
    public String getServiceClassName()
    {
        return ".WallpaperService";
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
	        // The theme is set before any content view is inflated, so the layouts below pick it
	        // up.
	        setTheme(android.R.style.Theme_Holo_Dialog);
		}
		
        PackageManager packageManager = getPackageManager();
        // Support is assumed when the live-wallpaper feature is declared or when the chooser
        // action resolves.
        boolean upgradedOS = packageManager.hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
        if(isActivityAvailable(this, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
        {
            upgradedOS = true;
        }
        
	    // This call must come before setContentView, which fixes the window features.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(upgradedOS)
        {
        	int orientation = getResources().getConfiguration().orientation;
        	if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                setContentView(ResourceIds.LayoutRes.howto_landscape);
            }
        	else
        	{
                setContentView(ResourceIds.LayoutRes.howto);
        	}
	        
	        Button setWallpaper = (Button) findViewById(ResourceIds.IdRes.button_takeme);
	        takeMeListener = new SetWallpaperListener();
	        setWallpaper.setOnClickListener(takeMeListener);
	        
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	        {
	        	Log2.log("Detected SDK16+");
	        	// On API 16 and up the button opens the wallpaper's preview directly, so its label
	        	// changes to match.
	        	setWallpaper.setText(ResourceIds.StringRes.howto_setforme);
	        }
	        
	        Button otherProducts = (Button) findViewById(ResourceIds.IdRes.button_otherproducts);
	        developerListener = new DeveloperPageListener();
	        otherProducts.setOnClickListener(developerListener);
	        
	        Button upgrade = (Button) findViewById(ResourceIds.IdRes.button_upgrade);
	        // isFree and hasUpgradeActivity are read here, so they must be set before onCreate
	        // runs; paid builds hide the upgrade button.
	        if(isFree)
	        {
	            if(hasUpgradeActivity)
	            {
	                upgradeDirectListener = new UpgradeActivityListener();
	                upgrade.setOnClickListener(upgradeDirectListener);
	            }
	            else
	            {
	            	upgradeMarketListener = new MarketUpgradeListener();
	                upgrade.setOnClickListener(upgradeMarketListener);
	            }
	        }
	        else
	        {
	            upgrade.setVisibility(View.GONE);
	        }
	        
	        TextView description = (TextView) findViewById(ResourceIds.IdRes.howto_description);
	        if(isFree)
	        {
	            description.setText(ResourceIds.StringRes.howto_text1);
	        }
	        else
	        {
	            description.setText(ResourceIds.StringRes.howto_text1_paid);
	        }
        } 
        else 
        {
        	setContentView(ResourceIds.LayoutRes.howto_nosupport);
        }

        // This is assigned last; the listeners only use it on click, after onCreate has returned.
        baseContext = getBaseContext();
	}
    
    private class SetWallpaperListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Resources resources = baseContext.getResources();
            String message =
                    resources.getString(ResourceIds.StringRes.howto_toast1)
                    + " " + resources.getString(productNameRes)
                    + " " + resources.getString(ResourceIds.StringRes.howto_toast2);
            
            // getPackageName and getServiceClassName belong to the outer activity, so the launched
            // service is this package's own.
            WallpaperHowtoActivity.applyLiveWallpaper(baseContext, getPackageName(), getServiceClassName(), message);
        }
    }
    
    private class DeveloperPageListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Opens a fixed store developer page with an implicit view intent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			startActivity(intent);
		}
	}
    
    private class MarketUpgradeListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The store page is opened for appPackage, but only when upgradeActivity is non-null.
			if(upgradeActivity != null)
			{
				String marketUrl = "http://market.android.com/details?id=" + appPackage;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
				startActivity(intent);
			}
		}
	}

    private class UpgradeActivityListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Explicit intent to the configured upgrade activity class.
            Intent intent = new Intent(baseContext, upgradeActivity);
            startActivity(intent);
        }
    }
    
	/**
	 * Base context captured in onCreate for the listeners and the static helpers they call.
	 */
	Context baseContext;
	SetWallpaperListener takeMeListener;
	DeveloperPageListener developerListener;
	MarketUpgradeListener upgradeMarketListener;
	UpgradeActivityListener upgradeDirectListener;
	
    protected Class<? extends Activity> upgradeActivity;
    protected boolean isFree;
    protected boolean hasUpgradeActivity;
	protected String appPackage;
	protected int productNameRes;
}
