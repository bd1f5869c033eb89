/*
 * Renders a live wallpaper showing a school's logo mesh over a background, with light rays, touch
 * trails and an optional lightning pulse. Preference changes only set flags (needsReload,
 * needsRebuild), and the next onDrawFrame acts on them by reloading resources and redrawing the
 * hue-tinted glowTarget. Each frame follows a fixed order. The background and a black logo
 * silhouette go into raysTarget, the rays pass turns that into sceneTarget, the logo and glow
 * layers go to the screen, and sceneTarget is blended on top. Surface callbacks create the render
 * targets, and onDestroy releases them along with the music player.
 */
package ncaa.logolwp;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.text.TextUtils;

import valrarix._engine30.AppResources;
import valrarix._engine30.Camera;
import valrarix._engine30.FrameTimer;
import valrarix._engine30.Gl;
import valrarix._engine30.Log2;
import valrarix._engine30.MathUtil;
import valrarix._engine30.RandomUtil;
import valrarix._engine30.RenderCallbacks;
import valrarix._engine30.RenderTarget;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.ShaderUser;
import valrarix._engine30.Vec3;
import valrarix._engine30.Vec4;

public final class LogoWallpaper extends RenderCallbacks implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Written by updateCamera and read by drawLogo as the eye-position uniform, so drawLogo must
	 * run after updateCamera in the same frame.
	 */
	private static Vec3 cameraPosition		= new Vec3();
	public static final Vec3 lightPosition	= new Vec3(35.0f, -50.0f, 25.0f);
	public static final Vec4 ambientColor	= Vec4.fromRgba(215, 215, 215, 255);
	public static final Vec4 specularColor	= Vec4.fromRgba(215, 215, 215, 255);
	
	private int musicResId;
	private boolean musicEnabled	= true;
	private boolean frozen			= false;
	private boolean schoolChanged;
	private boolean backgroundChanged;
	
	private float lightOffsetX		= 0.0f;
	private float lightOffsetY		= 0.0f;
	
	boolean pulsing					= false;
	float pulseTimer;
	
	/**
	 * Keyframes that updatePulse samples with the pulse progress pulseTimer / pulseDuration; the
	 * first and last entries are 0.0.
	 */
	private float pulseCurve[] = { 0.0f, 1.0f, 0.65f, 1.0f, 0.90f, 0.60f, 0.45f, 0.225f, 0.125f, 0.0f };
	private float pulseDuration = 1.5f;
	float pulseValue = 0.0f;
	
	/**
	 * Seconds left for the preview-only legal overlay; onSurfaceCreated resets it to 3, and the
	 * overlay is opaque until the last second.
	 */
	private float fadeTime = 3.0f;
	
	private boolean lightning;
	
	/**
	 * True when glowTarget must be redrawn by renderHueTint; it starts true because a new target
	 * holds nothing yet.
	 */
	private boolean needsRebuild = true;
	private long lastTapTime;
	/**
	 * Scratch vector: drawBackground fills it with the rays tag position before projecting it.
	 */
	private Vec3 rayOrigin = new Vec3();
	private Vec3 lookTarget = new Vec3();
	
	private MediaPlayer mediaPlayer;
	private boolean needsReload = false;
	private String meshName;
	private String logoName;
	private String sceneTextureName;
	private String vignetteTextureName;
	private String rayTextureName;
	/**
	 * The sentinel makes the first preference read count as a change for any other value, which is
	 * what fills meshName and logoName (or the background texture names).
	 */
	private String school			= "nobody";
	private String background		= "nobody";
	private String raysTag;
	private float elapsedTime;
	
	private final FrameTimer frameTimer	= new FrameTimer();
	
	/**
	 * tilt eases toward targetTilt, which onOffsetsChanged takes from the wallpaper x offset; 0.5
	 * puts the camera at x = 0.
	 */
	private float tilt					= 0.5f;
	private float targetTilt			= tilt;
	private float tiltSpeed				= 1.0f;
	
	private Camera camera				= new Camera(1);
	/**
	 * Both cameras keep an identity view, and orthoCamera also keeps an identity view-projection,
	 * so its quads are placed directly in clip coordinates.
	 */
	private Camera overlayCamera		= new Camera(0);
	private Camera orthoCamera			= new Camera(0);
	
	private RenderTarget glowTarget;
	private RenderTarget raysTarget;
	private RenderTarget sceneTarget;
	
	/**
	 * drawBackground writes these and drawRays reads rayScreenPosition, so drawBackground must run
	 * first in each frame.
	 */
	private final Vec4 raySource		= new Vec4();
	private final Vec4 rayScreenPosition	= new Vec4();
	
	/**
	 * Trail quad size factor from pref_trail: (value / 10) * 0.4, so "5.0" gives 0.2; 0 skips
	 * trail drawing entirely.
	 */
	private float trailStrength;
	private final Vec3 noiseOffset		= new Vec3();
	/**
	 * Ring buffer of touch points; z is remaining life, set to 1.0 on touch and reduced by delta
	 * each frame, and a point is drawn only while z > 0.
	 */
	private final Vec3[] trailPoints		= new Vec3[35];
	private int trailIndex;
	
	public LogoWallpaper() {
		Schools.init();
		
		SharedPreferences prefs = AppResources.getContext().getSharedPreferences("WallpaperPrefs", Global.PREFS_MODE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Passing "" rather than "pref_school" runs every branch of the listener, so school,
		// music, background and trail settings are all read once at construction.
		onSharedPreferenceChanged(prefs, "");
		
		for (int i = 0; i < trailPoints.length; ++i) {
			trailPoints[i] = new Vec3();
		}
		
		orthoCamera.getView().setIdentity();
		orthoCamera.getViewProjection().setIdentity();
		overlayCamera.getView().setIdentity();
	}
	
	private void updateResources() {
		if (needsReload) {
			loadResources();
		}
	}

	/**
	 * Blends sceneTarget's color texture over the full screen with the depth test off, then
	 * switches depth testing back on and blending off for later passes.
	 */
	private void drawScene() {
		renderer.resetIfNotIdentity();
		renderer.setCamera(orthoCamera);
		
		ShaderProgram sp = renderer.shaders.getProgram("simple");
		renderer.setShader(sp);
		sp.setSampler(15, 0);
		
		sceneTarget.bindColorTexture();
		
		Gl.instance.enable(GLES20.GL_BLEND);
		Gl.instance.disable(GLES20.GL_DEPTH_TEST);
		
		renderer.renderWith(renderer.meshes.get("plane_2x2"));
		Gl.instance.enable(GLES20.GL_DEPTH_TEST);
		Gl.instance.disable(GLES20.GL_BLEND);
	}
	
	/**
	 * Old textures are unloaded before their names change, since the names are derived: school "x"
	 * gives mesh_x and logo_x, and background "b" gives b_s, b_v and b_ray. The loads run on every
	 * reload, not just on changes, so a new GL context gets all resources again.
	 */
	private void loadResources() {
		if (schoolChanged) {
			renderer.textures.unloadTexture(logoName);
			meshName = "mesh_" + school;
			logoName = "logo_" + school;
			schoolChanged = false;
		}
		
		if (backgroundChanged) {
			renderer.textures.unloadTexture(sceneTextureName);
			renderer.textures.unloadTexture(vignetteTextureName);
			renderer.textures.unloadTexture(rayTextureName);

			sceneTextureName = background + "_s";
			vignetteTextureName = background + "_v";
			rayTextureName = background + "_ray";
			backgroundChanged = false;
		}
		
		renderer.textures.loadTexture(logoName, false, true);
		
		renderer.meshes.load(meshName);
		renderer.textures.loadTexture(sceneTextureName);
		renderer.textures.loadTexture(vignetteTextureName);
		renderer.textures.loadTexture(rayTextureName);
		
		renderer.meshes.load("bg_mesh");
		renderer.meshes.load("plane_rendertarget");
		renderer.textures.loadTexture("legal", false, true);
		
		needsReload = false;
	}
	
	/**
	 * Only a changed value marks the background for reload; it also selects the rays tag, and
	 * lightning is enabled only for the "light" background.
	 */
	private void applyBackgroundPref(SharedPreferences prefs) {
		String value = prefs.getString("pref_bg", AppResources.getStringById(R.string.pref_bg_default));
		
		if (!value.contentEquals(background)) {
			background = value;
			backgroundChanged = true;
			raysTag = "tag_rays_" + background;
			lightning = background.equals("light");
		}
	}
	
	/**
	 * Unregisters the listener that the constructor registered, then releases the player and any
	 * render targets that exist before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		AppResources.getContext().getSharedPreferences("WallpaperPrefs", Global.PREFS_MODE).unregisterOnSharedPreferenceChangeListener(this);
		
		if (mediaPlayer != null) {
			Log2.info("Destroying media player, onDestroy");
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (glowTarget != null) {
			glowTarget.release();
		}
		
		if (raysTarget != null) {
			raysTarget.release();
		}
		
		if (sceneTarget != null) {
			sceneTarget.release();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Converts a touch from pixels to normalized coordinates through MathUtil; z = 1.0 gives the
	 * point a full life.
	 */
	private void setTrailPoint(Vec3 point, float x, float y) {
		point.x = MathUtil.toNormalizedX(x, getWidth());
		point.y = MathUtil.toNormalizedY(y, getHeight());
		point.z = 1.0f;
	}
	
	/**
	 * Only drawLightning calls this, and only while lightning is on. For example, 0.75 s into the
	 * 1.5 s pulse samples the curve at 0.5. Once the timer passes the duration, pulsing stops and
	 * the timer resets, so startLightning can begin a new pulse.
	 */
	private void updatePulse(float delta) {
		if (pulsing) {
			pulseTimer += delta;
			pulseValue = MathUtil.interpolate(pulseTimer / pulseDuration, pulseCurve, true);
			
			if (pulseTimer > pulseDuration) {
				pulsing = false;
				pulseTimer = 0.0f;
			}
		}
	}
	
	private void drawLegalOverlay(float delta) {
		// Premultiplied blending with alpha = min(fadeTime, 1): at fadeTime 0.4 all four tint
		// components are 0.4. The quad is drawn with front-face culling, and back-face culling is
		// restored afterwards.
		if (isPreview() && !(fadeTime <= 0.0f)) {
			fadeTime -= delta;
			
			Gl.instance.enable(GLES20.GL_BLEND);
			Gl.instance.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			Gl.instance.cullFace(GLES20.GL_FRONT);
			renderer.setCamera(overlayCamera);
			
			renderer.resetIfNotIdentity();
			renderer.scale(0.35f, 0.125f, 1.0f);
			renderer.translate(0.0f, -0.73f, 0.0f);
			
			ShaderProgram sp = renderer.shaders.getProgram("tint");
			renderer.setShader(sp);
			
			float alpha = (fadeTime > 1.0f) ? 1.0f : fadeTime;
			sp.setUniform(42, alpha, alpha, alpha, alpha);
			sp.setSampler(15, 0);
			
			renderer.textures.bindTexture("legal");
			renderer.renderWith(renderer.meshes.get("plane_rendertarget"));
			Gl.instance.cullFace(GLES20.GL_BACK);
		}
	}
	
	private void drawBackground(float delta) {
		// The noise scrolls one full unit every 15 seconds and wraps, so y stays in [0, 1).
		noiseOffset.y += delta / 15.0f;
		
		if (noiseOffset.y >= 1.0f) {
			noiseOffset.y -= 1.0f;
		}
		
		// Only depth is cleared here. The logo mesh is drawn in black first so it occludes the ray
		// background drawn after it.
		renderer.bindTarget(raysTarget, GLES20.GL_DEPTH_BUFFER_BIT, true);
		ShaderProgram sp = renderer.shaders.getProgram("black");
		renderer.setShader(sp);
		
		renderer.resetIfNotIdentity();
		renderer.renderWith(renderer.meshes.get("mesh_" + school));

		sp = renderer.shaders.getProgram("rays_bg");
		renderer.setShader(sp);
		sp.setSampler(15, 0);
		renderer.textures.bindTexture(rayTextureName);
		sp.setSampler(20, 1);
		renderer.textures.bindTexture("ray_noise");
		
		sp.setUniform(33, noiseOffset);
		
		// With lightning on, the ray background follows the pulse and its random offsets;
		// otherwise it uses fixed full intensity.
		if (lightning) {
			sp.setUniform(42, pulseValue, pulseValue, pulseValue, pulseValue);
			sp.setUniform(32, lightOffsetX, lightOffsetY, 0.5f);
		} else {
			sp.setUniform(42, 1.0f, 1.0f, 1.0f, 1.0f);
			sp.setUniform(32, 0.0f, 0.0f, 1.0f);
		}
		
		renderer.renderWith(renderer.meshes.get("bg_mesh"));
		elapsedTime += delta;
		
		// Project the wobbling ray source into screen space
		renderer.meshes.get("bg_mesh").findTag(raysTag).getPosition(rayOrigin, 0);
		raySource.set(rayOrigin, 1.0f);
		// The source wobbles ±5 on x (period 4π ≈ 12.6 s) and ±3 on z (period 8π ≈ 25.1 s).
		raySource.x += (float) Math.cos(elapsedTime / 2.0f) * 5.0f;
		raySource.z += (float) Math.sin(elapsedTime / 4.0f) * 3.0f;
		renderer.applyTransform(raySource, rayScreenPosition);
		// The perspective divide gives normalized device coordinates, which drawRays maps into
		// 0..1.
		rayScreenPosition.divide(rayScreenPosition.w);
		
		// Additive blending with depth writes off, so overlapping trail quads brighten and don't
		// hide each other.
		if (trailStrength != 0.0f) {
			Gl.instance.enable(GLES20.GL_BLEND);
			Gl.instance.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			Gl.instance.depthMask(false);
			renderer.setCamera(orthoCamera);
			
			sp = renderer.shaders.getProgram("tint");
			renderer.setShader(sp);
			sp.setSampler(15, 0);
			renderer.textures.bindTexture("touch");
			
			ShaderUser mesh = renderer.meshes.get("plane_2x2");
			
			for (int i = 0; i < trailPoints.length; ++i) {
				Vec3 point = trailPoints[i];
				
				if (!(point.z <= 0.0f)) {
					renderer.resetIfNotIdentity();
					
					// Size shrinks as life decays: with trailStrength 0.2 and z 0.5 the quad is
					// scaled by 0.1.
					float size = trailStrength * point.z;
					
					if (isLandscape()) {
						renderer.scale(size, getAspectRatio() * size, size);
					} else {
						renderer.scale(size, size * getAspectRatio(), size);
					}
					
					renderer.translate(point.x, point.y, 0.9f);
					
					// A fresh point (z = 1) draws at brightness 0.5 and fades toward 0.
					float brightness = MathUtil.saturate(point.z / 2.0f);
					sp.setUniform(42, brightness, brightness, brightness, brightness);
					
					renderer.renderWith(mesh);
					// When frozen, delta is 0, so trail points stop aging.
					point.z -= delta;
				}
			}
			
			Gl.instance.depthMask(true);
			Gl.instance.disable(GLES20.GL_BLEND);
		}
	}
	
	private void drawRays(float delta) {
		// Reads raysTarget and writes sceneTarget. The ray position is remapped from -1..1 to
		// 0..1, so a source at the screen centre gives (0.5, 0.5).
		renderer.bindTarget(sceneTarget, 0, true);
		ShaderProgram rays = renderer.shaders.getProgram("rays");
		renderer.setShader(rays);

		rays.setUniform(32, rayScreenPosition.x * 0.5f + 0.5f, rayScreenPosition.y * 0.5f + 0.5f, 1.0f);
		rays.setUniform(42, 1.0f, 1.0f, 1.0f, 1.0f);
		rays.setUniform(37, 0.125f);
		rays.setSampler(15, 0);

		raysTarget.bindColorTexture();
		renderer.resetIfNotIdentity();
		renderer.setCamera(orthoCamera);
		
		renderer.renderWith(renderer.meshes.get("plane_2x2"));
		// Back on the default framebuffer with a fresh depth buffer for the logo pass.
		renderer.bindTarget(null, GLES20.GL_DEPTH_BUFFER_BIT, true);
	}
	
	private void updateCamera(float delta) {
		float fov = 65.0f;
		float z = 35.0f;
		float speed = delta * 2.0f * tiltSpeed;
		// Eases tilt toward targetTilt: at 30 fps with tiltSpeed 1, each frame closes 1/15 of the
		// remaining gap.
		tilt += speed * (targetTilt - tilt);
		
		cameraPosition.set(0.0f, -12.0f, 0.0f);
		
		if (isPortrait()) {
			cameraPosition.set(0.0f, -12.0f, 3.0f);
			fov = 45.0f;
			z = 18.0f;
		}
		
		// Maps tilt 0..1 to camera x from -z to +z: in landscape, 0 gives -35, 0.5 gives 0 and 1
		// gives 35.
		cameraPosition.setX(-z + (z * tilt * 2.0f));
		camera.setLookAt(cameraPosition.x, cameraPosition.y, cameraPosition.z, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f);
		camera.setPerspective(fov, 1.0f, 2000.0f);
		renderer.setCamera(camera);
	}

	/**
	 * Only builds or releases the looping player and never starts it; playback begins only through
	 * toggleMusic. MediaPlayer.create returns null on failure, so setLooping then throws, and the
	 * catch leaves mediaPlayer null.
	 */
	private void recreateMediaPlayer() {
		if (musicEnabled) {
			try {
				Log2.info("Instantiating media player, musicID = " + musicResId);
				
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				mediaPlayer = MediaPlayer.create(AppResources.getContext(), musicResId);
				mediaPlayer.setLooping(true);
			} catch (Exception e) {
				Log2.error("ERROR: Failed to create media player!");
				mediaPlayer = null;
			}
		} else if (mediaPlayer != null) {
			Log2.info("Destroying media player");
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onTouch(float x, float y, int pointer) {
		// Only pointer 0 counts toward the double tap, but every touch tries to start lightning
		// and records a trail point.
		if (pointer == 0) {
			// A second tap within 300 ms toggles the music
			long current = frameTimer.currentTime;
			if ((current - lastTapTime) < 300L) {
				toggleMusic();
			}
			lastTapTime = current;
		}
		
		startLightning();
		
		setTrailPoint(trailPoints[trailIndex], x, y);
		// Once all 35 slots are used, each new touch overwrites the oldest point.
		trailIndex = (trailIndex + 1) % trailPoints.length;
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset) {
		super.onOffsetsChanged(xOffset, yOffset);
		targetTilt = xOffset;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Nothing here restarts playback on resume; a double tap does that.
		if (musicEnabled && mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	/**
	 * A new school needs new mesh and logo resources and a re-tinted glow target, so all three
	 * flags are set.
	 */
	public void setSchool(String name) {
		if (!TextUtils.equals(name, school)) {
			school = name;
			schoolChanged = true;
			needsReload = true;
			needsRebuild = true;
		}
	}
	
	/**
	 * Draws glowTarget over bg_mesh, which is why renderHueTint must have filled it earlier in the
	 * frame. This is the only place the pulse advances.
	 */
	public void drawLightning(float delta) {
		renderer.resetIfNotIdentity();

		ShaderProgram sp;
		
		if (lightning) {
			sp = renderer.shaders.getProgram("lightning"); 
		} else {
			sp = renderer.shaders.getProgram("simple");
		}
		
		renderer.setShader(sp);
		sp.setSampler(15, 0);

		glowTarget.bindColorTexture();
		
		if (lightning) {
			updatePulse(delta);
			
			sp.setUniform(42, pulseValue, pulseValue, pulseValue, pulseValue);
			sp.setUniform(33, lightOffsetX, lightOffsetY, 0.0f);
		}
		
		renderer.renderWith(renderer.meshes.get("bg_mesh"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSurfaceCreated() {
		super.onSurfaceCreated();
		
		renderer.shaders.createProgram("simple", "simple_vs", "simple_ps");
		renderer.shaders.createProgram("tint", "simple_vs", "tint_ps");
		renderer.shaders.createProgram("logo", "logo_vs", "logo_ps");
		renderer.shaders.createProgram("black", "depth_vs", "black_ps");
		renderer.shaders.createProgram("rays_bg", "rays_bg_vs", "rays_bg_ps");
		renderer.shaders.createProgram("rays", "simple_vs", "rays_ps");
		renderer.shaders.createProgram("lightning", "lightning_vs", "lightning_ps");
		renderer.shaders.createProgram("huetint", "huetint_vs", "huetint_ps");
		
		Gl.instance.enable(GLES20.GL_CULL_FACE);
		Gl.instance.enable(GLES20.GL_DEPTH_TEST);
		Gl.instance.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		Gl.instance.clearColor(0.0f, 0.0f, 0.0f, 1.0f);
		
		// Created at a fixed 1024×1024 size, unlike the screen-sized targets made in
		// onSurfaceChanged.
		glowTarget = new RenderTarget(1024, 1024, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
		
		fadeTime = 3.0f;
		// A new surface means a new GL context, so textures and meshes are loaded again, the new
		// glow target is tinted again and the overlay is shown again.
		needsReload = true;
		needsRebuild = true;
	}
	
	@Override
	public void onDrawFrame() {
		frameTimer.update();
		float delta = frameTimer.deltaSeconds;
		
		if (frozen) {
			delta = 0.0f;
		}

		updateResources();
		
		// The legal overlay leaves blending on, so each frame starts by switching it off.
		Gl.instance.disable(GLES20.GL_BLEND);
		Gl.instance.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		
		renderHueTint();
		
		updateCamera(delta);
		drawBackground(delta);
		drawRays(delta);
		
		// drawBackground and drawRays switched to orthoCamera, so the perspective camera is set
		// again; the zero delta keeps tilt from easing twice in one frame.
		updateCamera(0.0f);
		drawLogo();
		drawLightning(delta);
		
		drawScene();
		drawLegalOverlay(delta);
	}

	@Override
	public float getFrameRate() {
		return 30.0f;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// School and music are read on every change, while a change to pref_school alone skips the
		// background and trail work.
		setSchool(prefs.getString("pref_school", AppResources.getStringById(R.string.pref_school_default)));
		loadMusicSettings();

		if (!TextUtils.equals(key, "pref_school")) {
			applyBackgroundPref(prefs);
			// For example, "10" gives (10 / 10) * 0.4 = 0.4.
			trailStrength = (Float.parseFloat(prefs.getString("pref_trail", "5.0")) / 10.0f) * 0.4f;
			needsReload = true;
			needsRebuild = true;
		}
	}
	
	@Override
	protected void onSurfaceChanged() {
		super.onSurfaceChanged();
		
		// Both targets are created together, so a non-null raysTarget means sceneTarget exists
		// too.
		if (raysTarget != null) {
			raysTarget.release();
			sceneTarget.release();
		}

		overlayCamera.setFrustum(-getAspectRatio(), getAspectRatio(), 1.0f, -1.0f, 0.0f, 1.0f);
		camera.setAspect(getAspectRatio());
		
		// Half screen resolution: a 1080×1920 surface gives 540×960 targets.
		raysTarget = new RenderTarget(getWidth() / 2, getHeight() / 2, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA, GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, 0);
		sceneTarget = new RenderTarget(getWidth() / 2, getHeight() / 2, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
	}
	
	public void loadMusicSettings() {
		SharedPreferences prefs = AppResources.getContext().getSharedPreferences("WallpaperPrefs", Global.PREFS_MODE);
		// The music resource follows the current school, so setSchool must run before this, as
		// onSharedPreferenceChanged does.
		musicResId = AppResources.getResourceId(WallpaperSettings.ringtoneKey(school), "raw");
		musicEnabled = prefs.getBoolean("pref_music", false);
		
		recreateMediaPlayer();
	}
	
	public void toggleMusic() {
		if (musicEnabled) {
			if (mediaPlayer == null) {
				Log2.info("ERROR: Media player is null!");
			} else {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				} else {
					mediaPlayer.start();
				}
			}
		}
	}
	
	private void startLightning() {
		// Ignored unless the background is "light", and while a pulse is already running, so taps
		// can't restart a pulse midway.
		if (!lightning || pulsing) {
			return;
		}
		
		// Each offset is drawn from the range 0.0 to 0.5.
		lightOffsetX = RandomUtil.randomRange(0.0f, 0.5f);
		lightOffsetY = RandomUtil.randomRange(0.0f, 0.5f);
		pulsing = true;
	}
	
	public void renderHueTint() {
		if (needsRebuild) {
			renderer.bindTarget(glowTarget, GLES20.GL_COLOR_BUFFER_BIT, true);
			
			renderer.resetIfNotIdentity();
			renderer.setCamera(orthoCamera);
			
			ShaderProgram sp = renderer.shaders.getProgram("huetint");
			renderer.setShader(sp);
			sp.setSampler(15, 0);
			renderer.textures.bindTexture(sceneTextureName);
			
			sp.setSampler(20, 1);
			renderer.textures.bindTexture(vignetteTextureName);
			
			Vec4 hsv = Schools.get(school).getColor();
			
			// Remaps the third color component from 0..1 to 0.5..1: 0 becomes 0.5 and 0.6 becomes
			// 0.8.
			hsv.z = hsv.z * 0.5f + 0.5f;
			sp.setUniform(42, hsv);
			renderer.renderWith(renderer.meshes.get("plane_rendertarget"));
			
			// Clears needsRebuild only after the target is drawn, so the work is repeated only
			// after a preference or surface change.
			renderer.bindTarget(null, 0, false);
			needsRebuild = false;
		}
	}
	
	/**
	 * Uses the cameraPosition from the most recent updateCamera call and the mesh and logo names
	 * resolved in loadResources.
	 */
	public void drawLogo() {
		renderer.resetIfNotIdentity();
		
		ShaderProgram sp = renderer.shaders.getProgram("logo");
		renderer.setShader(sp);

		rayOrigin.set(lightPosition);
		sp.setUniform(48, lightPosition);
		
		lookTarget.set(cameraPosition);
		sp.setUniform(32, cameraPosition);
		sp.setUniform(42, ambientColor);
		sp.setUniform(43, specularColor);
		sp.setUniform(40, Schools.getLogoUniform(school));
		sp.setSampler(15, 0);
		renderer.textures.bindTexture(logoName);
		sp.setSampler(19, 1);
		renderer.textures.bindTexture("bg_reflect");
		renderer.renderWith(renderer.meshes.get(meshName));
	}
}
