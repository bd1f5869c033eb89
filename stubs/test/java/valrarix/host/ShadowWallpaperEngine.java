package valrarix.host;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the wallpaper manager's preview flag of WallpaperService.Engine.isPreview() (test host
 * only; listed in robolectric.properties): no system attaches the engine here, so the real call would
 * find no attached wallpaper connection. An engine is not a preview unless a test says so.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
	private boolean preview;

	@Implementation
	protected boolean isPreview() {
		return preview;
	}

	/** What the wallpaper manager tells an engine it made for the live-wallpaper preview. */
	public void setPreview(boolean preview) {
		this.preview = preview;
	}
}
