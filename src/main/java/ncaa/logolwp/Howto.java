package ncaa.logolwp;

import android.os.Bundle;

import valrarix._engine30.WallpaperHowtoActivity;

/**
 * The launcher: explains how to set the wallpaper. A paid app, so isFree stays false.
 */
public class Howto extends WallpaperHowtoActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		productNameRes = R.string.app_name;
		super.onCreate(savedInstanceState);
	}
}
