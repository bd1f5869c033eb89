package ncaa.logolwp;

import valrarix._engine30.BaseWallpaperService;

public class WallpaperService extends BaseWallpaperService<LogoWallpaper> {
	@Override
	protected LogoWallpaper createRenderer() {
		return new LogoWallpaper();
	}
}
