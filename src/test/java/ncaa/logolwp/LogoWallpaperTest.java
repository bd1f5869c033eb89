/*
 * Runs the live wallpaper end to end and checks what ShadowGLES20 recorded frame by frame. Each
 * test builds the service through start, which also waits for the first frames. It then drives the
 * engine with preference edits, taps, drags, home-screen offsets and visibility or surface
 * changes. Before a change, a test notes ShadowGLES20.frames() as a mark, then filters later draws
 * with since, sampling and drawnBy, so its assertions only see frames drawn after the change. The
 * Before hook registers a short tune for every school and collects each MediaPlayer the app
 * creates. The After hook destroys whatever service is still set.
 */
package ncaa.logolwp;

import static ncaa.logolwp.WallpaperStart.context;
import static ncaa.logolwp.WallpaperStart.frames;
import static ncaa.logolwp.WallpaperStart.prefs;
import static ncaa.logolwp.WallpaperStart.sampling;
import static ncaa.logolwp.WallpaperStart.show;
import static ncaa.logolwp.WallpaperStart.tap;
import static ncaa.logolwp.WallpaperStart.touch;
import static ncaa.logolwp.WallpaperStart.triangles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import valrarix._engine30.Vec4;
import valrarix.host.ShadowGLES20;
import valrarix.host.ShadowGLES20.Draw;

/** The wallpaper, through the service as the system drives it (WallpaperStart) and the stand-in GPU's record. */
@RunWith(RobolectricTestRunner.class)
public class LogoWallpaperTest {
	/**
	 * Set by start; a test that destroys the service itself sets this to null so stop does not
	 * call onDestroy a second time.
	 */
	private WallpaperService service;
	/**
	 * Players in creation order, so last(players) is the one the app made most recently.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void tunesPlay() {
		for (String school : new String[] {"school1", "school2", "school3"}) {
			// MediaInfo(600, 0) gives each school's tune a 600 ms duration and no preparation
			// delay, so players built from these resource URIs can prepare.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ncaa.logolwp/" + tune(school)),
					new ShadowMediaPlayer.MediaInfo(600, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void stop() {
		if (service != null) service.onDestroy();
	}

	/**
	 * Waits for three frames before returning, so assertions right after start already have draws
	 * to look at.
	 */
	private Engine start(boolean preview) throws InterruptedException {
		service = Robolectric.setupService(WallpaperService.class);
		Engine engine = show(service, preview);
		frames(3);
		return engine;
	}

	private static int tune(String school) {
		// Resolves the raw resource named by WallpaperSettings.ringtoneKey; getIdentifier gives 0
		// if there is no such resource.
		return context().getResources().getIdentifier(WallpaperSettings.ringtoneKey(school), "raw", context().getPackageName());
	}

	/**
	 * Draws of this frame and later. A change made while frame n = frames() is drawn shows from frame n
	 * on, and is all there is from frame n + 1 on.
	 */
	private static List<Draw> since(int frame) {
		List<Draw> found = new ArrayList<>();
		// Scans the whole record, so its cost grows with the length of the test.
		for (Draw d : ShadowGLES20.draws()) if (d.frame >= frame) found.add(d);
		return found;
	}

	/** Waits until a drawable is no longer drawn. */
	private static void gone(String drawable) throws InterruptedException {
		// Polls one frame at a time for up to 15 s; the assertion fails if the drawable still
		// shows in the last frame when time runs out.
		long end = System.currentTimeMillis() + 15000;
		while (!sampling(drawable, ShadowGLES20.lastFrame()).isEmpty() && System.currentTimeMillis() < end) frames(1);
		assertTrue(drawable + " gone", sampling(drawable, ShadowGLES20.lastFrame()).isEmpty());
	}

	private static List<Draw> drawnBy(String shader, List<Draw> draws) {
		List<Draw> found = new ArrayList<>();
		// Matches by substring of the program's label, so "logo_ps" picks every program whose
		// label contains it.
		for (Draw d : draws) if (ShadowGLES20.label(d.program).contains(shader)) found.add(d);
		return found;
	}

	private static <T> T last(List<T> list) {
		// Fails with "drawn" instead of an index error when nothing matched.
		assertFalse("drawn", list.isEmpty());
		return list.get(list.size() - 1);
	}

	/** The hue tint colour: the school's hue and saturation, its value raised into 0.5..1. */
	private static float[] tint(String school) {
		Vec4 c = Schools.get(school).getColor();
		// Only z is changed: a colour of (0.6, 0.8, 0.2, 1) gives (0.6, 0.8, 0.6, 1), because 0.2
		// * 0.5 + 0.5 = 0.6.
		return new float[] {c.x, c.y, c.z * 0.5f + 0.5f, c.w};
	}

	private static float eyeX() {
		// The x of the logo's translation on the latest frame, which the camera tests treat as the
		// eye's sideways position.
		return last(drawnBy("logo_ps", ShadowGLES20.lastFrame())).uniforms.get("u_vec3_translation")[0];
	}

	private static void stillFor(long ms) throws InterruptedException {
		// The first 500 ms lets a frame already under way finish before the count is taken.
		Thread.sleep(500);
		int count = ShadowGLES20.frames();
		Thread.sleep(ms);
		assertEquals("no frames", count, ShadowGLES20.frames());
	}

	@Test
	public void drawsTheChosenSchoolAndBackground() throws Exception {
		// Written before start, so the very first frames already use school2 and the dark
		// background.
		prefs().edit().putString("pref_school", "school2").putString("pref_bg", "dark").commit();
		start(false);
		List<Draw> draws = ShadowGLES20.draws();

		Draw logo = last(sampling("logo_school2", draws));
		// Drawn straight to the screen, with three indices for each face line of the mesh file.
		assertEquals(0, logo.framebuffer);
		assertEquals(3 * triangles("mesh_school2"), logo.count);
		// The same logo draw also samples the reflection image.
		assertEquals(1, sampling("bg_reflect", List.of(logo)).size());
		assertFalse(sampling("dark_ray", draws).isEmpty());
		// The draw sampling dark_s also samples dark_v and carries the school's tint.
		Draw hueTint = last(sampling("dark_s", draws));
		assertEquals(1, sampling("dark_v", List.of(hueTint)).size());
		assertArrayEquals(tint("school2"), hueTint.uniforms.get("u_color_0"), 1e-6f);
		// Nothing from the unchosen school or the light background is drawn at any time.
		assertTrue(sampling("logo_school1", draws).isEmpty());
		assertTrue(sampling("light_ray", draws).isEmpty());
	}

	@Test
	public void touchLeavesAFadingTrailAndStartsOneLightningPulse() throws Exception {
		Engine engine = start(false);
		// the window that delivers touches to the engine takes them
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(engine, "mWindowFlags") & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// Before any touch the lightning colour's first channel is 0.
		assertEquals(0f, last(drawnBy("lightning_ps", ShadowGLES20.lastFrame())).uniforms.get("u_color_0")[0], 0f);

		int mark = ShadowGLES20.frames();
		tap(engine, 270, 480);
		frames(6);
		List<Draw> afterTap = since(mark);
		Draw flash = last(drawnBy("lightning_ps", afterTap));

		// a tap while the pulse runs starts none: the flash stays where it was
		tap(engine, 810, 1440);
		// The +1 skips the frame that may be under way when the second tap lands, since by the
		// rule of since a change is only complete from the next frame.
		mark = ShadowGLES20.frames() + 1;
		frames(3);
		// An unchanged offset together with a non-zero colour shows that the first pulse is still
		// running and that no second one started.
		assertArrayEquals(flash.uniforms.get("u_vec3_offset"), last(drawnBy("lightning_ps", since(mark))).uniforms.get("u_vec3_offset"), 0f);
		assertTrue(flash.uniforms.get("u_color_0")[0] > 0f);

		List<Draw> sprites = sampling("touch", afterTap);
		// The translation column of the sprite's matrix is the tap in clip space: x = 270 / 1080 *
		// 2 - 1 = -0.5 and y = 1 - 480 / 1920 * 2 = 0.5.
		float[] at = sprites.get(0).uniforms.get("u_mtx_modelviewproj");
		assertEquals(-0.5f, at[12], 1e-5f);
		assertEquals(0.5f, at[13], 1e-5f);
		// round on the 1080x1920 screen
		assertEquals(at[0] * WallpaperStart.WIDTH / WallpaperStart.HEIGHT, at[5], 1e-6f);
		// The first channel of the colour drops from the first sprite to the last, which is the
		// fade.
		assertTrue(last(sprites).uniforms.get("u_color_0")[0] < sprites.get(0).uniforms.get("u_color_0")[0]);
		gone("touch");
	}

	@Test
	public void doubleTapTogglesTheMusic() throws Exception {
		Engine engine = start(false);
		// Turned on after start, so the player is made by the live preference change.
		prefs().edit().putBoolean("pref_music", true).commit();
		MediaPlayer player = last(players);
		// a call the player's state does not allow puts it in ERROR, as on a device
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Hides the wallpaper, checks that no frame is drawn for 100 ms, then shows it again.
		engine.onVisibilityChanged(false);
		stillFor(100);
		engine.onVisibilityChanged(true);
		// the first frame after the pause moves the frame clock on; a double tap comes after it
		frames(1);

		// Two taps with no frame between them make a double tap, which starts the music.
		tap(engine, 540, 960);
		tap(engine, 540, 960);
		assertTrue(player.isPlaying());
		// The pause and the two frames keep the next tap from pairing with the earlier ones.
		Thread.sleep(400);
		frames(2);
		// A single tap leaves the music playing; the tap right after it completes a double tap
		// that pauses it.
		tap(engine, 540, 960);
		assertTrue(player.isPlaying());
		tap(engine, 540, 960);
		assertFalse(player.isPlaying());
	}

	@Test
	public void homeScreenOffsetsSweepTheCamera() throws Exception {
		Engine engine = start(false);
		assertEquals(0f, eyeX(), 1e-4f);
		// Offset 0.5 is the middle page and keeps the eye centred. Offset 0 moves it past -1 and
		// offset 1 past +1, each checked only after several frames.
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		frames(5);
		assertEquals(0f, eyeX(), 1e-4f);
		engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		frames(10);
		assertTrue(eyeX() < -1f);
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		frames(20);
		assertTrue(eyeX() > 1f);
	}

	@Test
	public void aDragScrollsThePreview() throws Exception {
		Engine engine = start(true);
		// In preview the offset of 0 does not move the eye.
		engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		frames(5);
		assertEquals(0f, eyeX(), 1e-4f);
		// Dragging leftwards from x 900 to 0 moves the eye to the right, past 1.
		touch(engine, MotionEvent.ACTION_DOWN, 900, 960);
		touch(engine, MotionEvent.ACTION_MOVE, 0, 960);
		frames(10);
		assertTrue(eyeX() > 1f);
	}

	@Test
	public void aNewSchoolAndMusicApplyLive() throws Exception {
		prefs().edit().putBoolean("pref_music", true).commit();
		// No school is written, so the first player loops school1's tune.
		start(false);
		MediaPlayer first = last(players);
		assertTrue(first.isLooping());
		assertEquals(tune("school1"), shadowOf(first).getSourceResId());

		int mark = ShadowGLES20.frames();
		// A school changed live swaps the mesh, the tint on the light background and the tune.
		prefs().edit().putString("pref_school", "school3").commit();
		frames(3);
		Draw logo = last(sampling("logo_school3", since(mark)));
		assertEquals(3 * triangles("mesh_school3"), logo.count);
		assertArrayEquals(tint("school3"), last(sampling("light_s", since(mark))).uniforms.get("u_color_0"), 1e-6f);
		MediaPlayer second = last(players);
		assertEquals(tune("school3"), shadowOf(second).getSourceResId());
		// The old player ends once its replacement exists.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		// Turning music off ends the current player and creates no new one, leaving two in all.
		prefs().edit().putBoolean("pref_music", false).commit();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertEquals(2, players.size());
	}

	@Test
	public void aNewBackgroundAndTrailApplyLive() throws Exception {
		Engine engine = start(false);
		int mark = ShadowGLES20.frames();
		// The tap comes right after the switch; changed is the first frame that is wholly dark.
		prefs().edit().putString("pref_bg", "dark").commit();
		tap(engine, 540, 960);
		int changed = ShadowGLES20.frames() + 1;
		frames(3);
		assertFalse(sampling("dark_ray", since(mark)).isEmpty());
		assertFalse(sampling("dark_s", since(mark)).isEmpty());
		assertFalse(sampling("touch", since(mark)).isEmpty());
		// From then on the light rays and the lightning are gone, and every ray draw is tinted
		// plain white.
		List<Draw> dark = since(changed);
		assertTrue(sampling("light_ray", dark).isEmpty());
		assertTrue(drawnBy("lightning_ps", dark).isEmpty());
		for (Draw d : drawnBy("rays_bg_ps", dark)) assertArrayEquals(new float[] {1f, 1f, 1f, 1f}, d.uniforms.get("u_color_0"), 0f);

		mark = ShadowGLES20.frames();
		// Back on light, a tap starts lightning again, and a trail of "0" leaves no touch sprites
		// from the next frame on.
		prefs().edit().putString("pref_bg", "light").putString("pref_trail", "0").commit();
		tap(engine, 540, 960);
		changed = ShadowGLES20.frames() + 1;
		frames(3);
		assertFalse(drawnBy("lightning_ps", since(mark)).isEmpty());
		assertTrue(sampling("touch", since(changed)).isEmpty());
	}

	@Test
	public void theLegalOverlayShowsForThreeSecondsInPreviewOnly() throws Exception {
		// The home-screen engine never draws the legal image.
		start(false);
		frames(5);
		assertTrue(sampling("legal", ShadowGLES20.draws()).isEmpty());

		long shown = System.currentTimeMillis();
		int mark = ShadowGLES20.frames();
		// A preview engine on the same service brings the overlay in.
		show(service, true);
		frames(3);
		assertFalse(sampling("legal", since(mark)).isEmpty());
		gone("legal");
		// At least 2800 ms pass between the preview being shown and the overlay disappearing.
		assertTrue(System.currentTimeMillis() - shown >= 2800);
		// The last draw of the overlay has alpha below 0.5, so it fades out before it goes.
		assertTrue(last(sampling("legal", since(mark))).uniforms.get("u_color_0")[3] < 0.5f);
	}

	@Test
	public void aLostContextIsBuiltAgain() throws Exception {
		start(false);
		int mark = ShadowGLES20.frames();
		// After the context is lost, the background and logo are drawn again within three frames.
		EGLContext.loseContext();
		frames(3);
		List<Draw> after = since(mark);
		assertFalse(sampling("light_s", after).isEmpty());
		assertFalse(sampling("logo_school1", after).isEmpty());
		// the new context's targets and textures are not deleted under the draws
		for (Draw d : ShadowGLES20.lastFrame()) {
			assertTrue(d.framebuffer == 0 || ShadowGLES20.isLive(d.framebuffer));
			for (int t : d.textures) assertTrue(t == 0 || ShadowGLES20.isLive(t));
		}
	}

	@Test
	public void aPreviewGoneBeforeItIsDrawnLeavesTheWallpaperDrawing() throws Exception {
		start(false);
		// the render thread waits while the preview comes and goes, so it never takes its surface
		Object renderLock = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "renderThread"), "renderLock");
		// Holding the lock blocks the render thread until the preview has been created and
		// destroyed.
		synchronized (renderLock) {
			Engine preview = show(service, true);
			preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		}
		// Passes only if the home-screen engine goes on producing frames.
		frames(3);
	}

	@Test
	public void visibilitySurfaceAndDestroyStopTheDrawing() throws Exception {
		prefs().edit().putBoolean("pref_music", true).commit();
		Engine engine = start(false);
		// Hidden, no frame is drawn for 300 ms; shown again, drawing resumes; with the surface
		// destroyed, it stops.
		engine.onVisibilityChanged(false);
		stillFor(300);
		engine.onVisibilityChanged(true);
		frames(3);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		stillFor(300);

		List<Integer> targets = new ArrayList<>();
		// Collects each distinct offscreen framebuffer used across the whole test; there must be
		// three.
		for (Draw d : ShadowGLES20.draws()) if (d.framebuffer != 0 && !targets.contains(d.framebuffer)) targets.add(d.framebuffer);
		assertEquals(3, targets.size());
		// Destroying the service deletes those targets and ends the player.
		service.onDestroy();
		service = null;
		for (int target : targets) assertFalse(ShadowGLES20.isLive(target));
		MediaPlayer player = last(players);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// A later school change makes no new player, so the service no longer reacts to preference
		// edits.
		prefs().edit().putString("pref_school", "school2").commit();
		assertEquals(player, last(players));
	}
}
