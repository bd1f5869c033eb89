/*
 * Static helpers that the wallpaper tests import to drive the engine the way the system does and
 * to read back ShadowGLES20's record, plus a start test that prints one run. sampling turns
 * texture handles into drawable names by matching the centre colour of each uploaded image against
 * the centre pixel of every drawable. Those pixels are decoded once per name and cached. frames
 * blocks the calling test until the render thread has drawn more frames, so the helpers only see
 * the record once the frames are there.
 */
package ncaa.logolwp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import valrarix._engine30.ResourceIds;
import valrarix.host.ShadowGLES20;
import valrarix.host.ShadowGLES20.Draw;
import valrarix.host.ShadowWallpaperEngine;

/**
 * The start: runs the app in its host, Robolectric, with the stand-in GPU and EGL of stubs/test/java.
 * `mvn -B test -Dtest=WallpaperStart` opens the launcher and the settings, starts the wallpaper service,
 * drives an engine as the system would and prints what its frames drew. The wallpaper's tests drive it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
	/**
	 * The surface size that show reports; the tap tests compute clip-space positions from it.
	 */
	static final int WIDTH = 1080, HEIGHT = 1920;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// The same file that WallpaperSettings writes, so edits here reach the running engine.
		return context().getSharedPreferences(WallpaperSettings.PREFS_NAME, Global.PREFS_MODE);
	}

	/** What the system does with a new engine: surface made, sized 1080x1920, shown. */
	static Engine show(WallpaperService service, boolean preview) {
		Engine engine = service.onCreateEngine();
		((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(preview);
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void frames(int count) throws InterruptedException {
		// Fails the calling test if ShadowGLES20.awaitFrames reports false within 20000 ms.
		assertTrue("frames drawn", ShadowGLES20.awaitFrames(count, 20000));
	}

	static void touch(Engine engine, int action, float x, float y) {
		// Down time and event time are both 0; the event is recycled once the engine has handled
		// it.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	static void tap(Engine engine, float x, float y) {
		touch(engine, MotionEvent.ACTION_DOWN, x, y);
		touch(engine, MotionEvent.ACTION_UP, x, y);
	}

	/** The drawable whose centre colour a texture was given, else the texture's size. */
	static String image(int texture) {
		// The helper reads image[0] and image[1] as width and height and image[2] as the centre
		// colour; a missing image is named "texture n".
		int[] image = ShadowGLES20.image(texture);
		if (image == null) return "texture " + texture;
		for (java.lang.reflect.Field f : R.drawable.class.getFields()) {
			// A centre colour of zero never matches. When two drawables share a colour, whichever
			// getFields lists first wins.
			if (image[2] != 0 && image[2] == color(f.getName())) return f.getName();
		}
		return image[0] + "x" + image[1];
	}

	/**
	 * Centre pixel for each drawable name, filled on first use.
	 */
	private static final java.util.Map<String, Integer> colors = new java.util.HashMap<>();

	static int color(String drawable) {
		Integer known = colors.get(drawable);
		if (known != null) return known;
		int id = context().getResources().getIdentifier(drawable, "drawable", context().getPackageName());
		android.graphics.Bitmap bitmap = BitmapFactory.decodeResource(context().getResources(), id);
		colors.put(drawable, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		return colors.get(drawable);
	}

	/** The draws that sampled this drawable. */
	static List<Draw> sampling(String drawable, List<Draw> draws) {
		List<Draw> found = new ArrayList<>();
		for (Draw d : draws) {
			// A draw is added once even if it samples the drawable through several textures.
			for (int t : d.sampled) if (drawable.equals(image(t)) && !found.contains(d)) found.add(d);
		}
		return found;
	}

	/** Triangles in a mesh file of res/raw. */
	static int triangles(String mesh) throws Exception {
		int id = context().getResources().getIdentifier(mesh, "raw", context().getPackageName());
		BufferedReader reader = new BufferedReader(new InputStreamReader(context().getResources().openRawResource(id)));
		// Each line starting with "f " counts as one triangle.
		return (int) reader.lines().filter(l -> l.startsWith("f ")).count();
	}

	static String describe(Draw d) {
		StringBuilder textures = new StringBuilder();
		for (int t : d.sampled) textures.append(' ').append(image(t));
		// Drops each ":" segment up to the next "+" from the program label, and divides the index
		// count by 3 to get triangles.
		return String.format("  %-28s to %-6s %2d triangles, textures:%s", ShadowGLES20.label(d.program).replaceAll(":[^+]*", " ").trim(),
				d.framebuffer == 0 ? "screen" : "target", d.count / 3, textures);
	}

	@Test
	public void start() throws Exception {
		// The live-wallpaper feature is declared before the launcher activity opens.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
		Howto howto = Robolectric.setupActivity(Howto.class);
		System.out.println("launcher " + howto.getTitle() + ": "
				+ ((TextView) howto.findViewById(ResourceIds.IdRes.howto_description)).getText());
		PreferenceScreen screen = Robolectric.setupActivity(WallpaperSettings.class).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			System.out.println("settings: " + screen.getPreference(i).getTitle());
		}

		WallpaperService service = Robolectric.setupService(WallpaperService.class);
		Engine engine = show(service, false);
		frames(30);
		List<Draw> draws = ShadowGLES20.draws();
		System.out.println("wallpaper: school " + prefs().getString("pref_school", context().getString(R.string.pref_school_default))
				+ ", background " + prefs().getString("pref_bg", context().getString(R.string.pref_bg_default))
				+ ", " + WIDTH + "x" + HEIGHT + ", " + ShadowGLES20.frames() + " frames drawn");
		System.out.println("first frame:");
		// The first frame is the frame number of the earliest recorded draw.
		for (Draw d : draws) if (d.frame == draws.get(0).frame) System.out.println(describe(d));
		System.out.println("last frame:");
		for (Draw d : ShadowGLES20.lastFrame()) System.out.println(describe(d));

		// Tears down in the system's order: hidden, surface gone, engine destroyed, then service.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		service.onDestroy();
	}
}
