package valrarix.host;

import android.opengl.ETC1;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stands in for the GPU behind android.opengl.GLES20 (test host only; listed in robolectric.properties).
 * Hands out object ids, reports shaders compiled, programs linked and framebuffers complete, gives a
 * location only to a name found in the program's shader sources, answers glGetString/glGetIntegerv,
 * and records each draw (program, framebuffer, index count, bound textures, the program's uniform
 * values) with its frame; a frame ends at eglSwapBuffers of the EGL stand-in. Calls not shadowed here do
 * nothing. State is static and starts afresh in each test (each has a new application). A lost context
 * (EGLContext.loseContext) takes its objects along, and the next one gives out names from 1 again.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
	/** One glDrawElements call as the GPU saw it. */
	public static final class Draw {
		public final int frame, program, framebuffer, count;
		/** textures: bound to units 0-9; sampled: those the program's samplers read. */
		public final int[] textures, sampled;
		public final Map<String, float[]> uniforms;

		Draw(int frame, int count) {
			this.frame = frame;
			this.program = ShadowGLES20.program;
			this.framebuffer = ShadowGLES20.framebuffer;
			this.count = count;
			this.textures = units.clone();
			this.uniforms = new HashMap<>(uniformValues(this.program));
			Matcher m = SAMPLER.matcher(sources(this.program));
			List<Integer> sampled = new ArrayList<>();
			while (m.find()) {
				float[] unit = uniforms.get(m.group(1));
				sampled.add(textures[unit == null ? 0 : (int) unit[0]]);
			}
			this.sampled = sampled.stream().mapToInt(Integer::intValue).toArray();
		}

		public boolean binds(int texture) {
			for (int t : textures) if (t == texture && t != 0) return true;
			return false;
		}
	}

	private static final Pattern SAMPLER = Pattern.compile("uniform\\s+sampler\\w*\\s+(\\w+)");

	private static final Map<Integer, int[]> integers = new HashMap<>();

	private static int nextId, program, framebuffer, activeUnit;
	private static int[] units = new int[10];
	private static final Set<Integer> live = new HashSet<>();
	private static final Map<Integer, String> sources = new HashMap<>();
	private static final Map<Integer, List<Integer>> attached = new HashMap<>();
	private static final Map<Integer, List<String>> locations = new HashMap<>();
	private static final Map<Integer, int[]> images = new HashMap<>();
	private static final Map<Integer, int[]> formats = new HashMap<>();
	private static int[] viewport = new int[4];
	private static final Map<Integer, Map<String, float[]>> values = new HashMap<>();
	private static final List<Draw> draws = new ArrayList<>();

	private static Object owner;
	private static int lost;

	/** The state belongs to one test: a new application means a new test. */
	private static synchronized void fresh() {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			reset();
		} else if (lost != EGLContext.getLostCount()) {
			newContext();
		}
	}

	public static synchronized void reset() {
		draws.clear();
		newContext();
	}

	/** A context's objects and bindings start empty. */
	private static void newContext() {
		lost = EGLContext.getLostCount();
		nextId = program = framebuffer = activeUnit = 0;
		units = new int[10];
		live.clear();
		sources.clear();
		attached.clear();
		locations.clear();
		values.clear();
		images.clear();
		formats.clear();
		viewport = new int[4];
		integers.clear();
		integers.put(GLES20.GL_MAX_TEXTURE_SIZE, new int[] {2048});
		integers.put(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, new int[] {1});
		integers.put(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, new int[] {ETC1.ETC1_RGB8_OES});
	}

	private static Map<String, float[]> uniformValues(int program) {
		return values.computeIfAbsent(program, k -> new HashMap<>());
	}

	private static synchronized int newId() {
		fresh();
		live.add(++nextId);
		return nextId;
	}

	private static void gen(int n, IntBuffer ids) {
		for (int i = 0; i < n; i++) ids.put(ids.position() + i, newId());
	}

	private static synchronized void delete(int n, IntBuffer ids) {
		for (int i = 0; i < n; i++) live.remove(ids.get(ids.position() + i));
	}

	private static synchronized void forget(int id) {
		live.remove(id);
	}

	// ---- questions a test asks ----

	/** Frames swapped so far (eglSwapBuffers of the EGL stand-in). */
	public static int frames() {
		return EGLContext.getSwapCount();
	}

	/** Waits until count more frames have been swapped; false after timeoutMs. */
	public static boolean awaitFrames(int count, long timeoutMs) throws InterruptedException {
		int target = frames() + count;
		long end = System.currentTimeMillis() + timeoutMs;
		while (frames() < target) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(5);
		}
		return true;
	}

	/** The draws recorded (the last 4096), oldest first. */
	public static synchronized List<Draw> draws() {
		fresh();
		return new ArrayList<>(draws);
	}

	/** The draws of the last frame swapped. */
	public static synchronized List<Draw> lastFrame() {
		fresh();
		List<Draw> frame = new ArrayList<>();
		for (Draw d : draws) if (d.frame == frames() - 1) frame.add(d);
		return frame;
	}

	/** The draws since the last swap. */
	public static synchronized List<Draw> currentFrame() {
		fresh();
		List<Draw> frame = new ArrayList<>();
		for (Draw d : draws) if (d.frame == frames()) frame.add(d);
		return frame;
	}

	public static synchronized boolean isLive(int id) {
		fresh();
		return live.contains(id);
	}

	/** Level 0 of a texture as uploaded: {width, height, ARGB colour at its centre (0 when not known)}, or null. */
	public static synchronized int[] image(int texture) {
		fresh();
		return images.get(texture);
	}

	/** A texture as glTexImage2D (level 0) and glTexParameteri/f set it: {internalformat, format, type, min filter, mag filter}. */
	public static synchronized int[] format(int texture) {
		fresh();
		return formats.get(texture);
	}

	/** The last glViewport: {x, y, width, height}. */
	public static synchronized int[] viewport() {
		fresh();
		return viewport.clone();
	}

	private static String sources(int program) {
		StringBuilder all = new StringBuilder();
		for (int shader : attached.getOrDefault(program, new ArrayList<>())) all.append(sources.getOrDefault(shader, "")).append('\n');
		return all.toString();
	}

	/** The first line of each of a program's shaders (the shader files name themselves there). */
	public static synchronized String label(int program) {
		fresh();
		StringBuilder label = new StringBuilder();
		for (int shader : attached.getOrDefault(program, new ArrayList<>())) {
			if (label.length() > 0) label.append(" + ");
			label.append(sources.getOrDefault(shader, "").split("\n", 2)[0].replaceFirst("^//\\s*", ""));
		}
		return label.toString();
	}

	/** Called by ShadowGLUtils: a bitmap's pixels go to the texture bound to the active unit. */
	static synchronized void upload(int level, int width, int height, int color) {
		if (level == 0) images.put(units[activeUnit], new int[] {width, height, color});
	}

	// ---- the GPU ----

	@Implementation
	protected static String glGetString(int name) {
		fresh();
		switch (name) {
			case GLES20.GL_VENDOR: return "Robolectric host";
			case GLES20.GL_RENDERER: return "ShadowGLES20";
			case GLES20.GL_VERSION: return "OpenGL ES 2.0";
			case GLES20.GL_EXTENSIONS: return "GL_OES_compressed_ETC1_RGB8_texture GL_OES_depth24";
			default: return null;
		}
	}

	@Implementation
	protected static synchronized void glGetIntegerv(int pname, IntBuffer params) {
		fresh();
		int[] v = integers.getOrDefault(pname, new int[1]);
		for (int i = 0; i < v.length && params.position() + i < params.limit(); i++) params.put(params.position() + i, v[i]);
	}

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) { gen(n, textures); }

	@Implementation
	protected static void glGenBuffers(int n, IntBuffer buffers) { gen(n, buffers); }

	@Implementation
	protected static void glGenFramebuffers(int n, IntBuffer framebuffers) { gen(n, framebuffers); }

	@Implementation
	protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) { gen(n, renderbuffers); }

	@Implementation
	protected static void glDeleteTextures(int n, IntBuffer textures) { delete(n, textures); }

	@Implementation
	protected static void glDeleteBuffers(int n, IntBuffer buffers) { delete(n, buffers); }

	@Implementation
	protected static void glDeleteFramebuffers(int n, IntBuffer framebuffers) { delete(n, framebuffers); }

	@Implementation
	protected static void glDeleteRenderbuffers(int n, IntBuffer renderbuffers) { delete(n, renderbuffers); }

	@Implementation
	protected static int glCheckFramebufferStatus(int target) {
		return GLES20.GL_FRAMEBUFFER_COMPLETE;
	}

	@Implementation
	protected static synchronized void glBindFramebuffer(int target, int fb) {
		framebuffer = fb;
	}

	@Implementation
	protected static synchronized void glActiveTexture(int texture) {
		activeUnit = texture - GLES20.GL_TEXTURE0;
	}

	@Implementation
	protected static synchronized void glBindTexture(int target, int texture) {
		units[activeUnit] = texture;
	}

	@Implementation
	protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
			int format, int type, java.nio.Buffer pixels) {
		upload(level, width, height, 0);
		if (level == 0) System.arraycopy(new int[] {internalformat, format, type}, 0, texture(), 0, 3);
	}

	private static synchronized int[] texture() {
		return formats.computeIfAbsent(units[activeUnit], k -> new int[5]);
	}

	@Implementation
	protected static void glTexParameteri(int target, int pname, int param) {
		if (pname == GLES20.GL_TEXTURE_MIN_FILTER || pname == GLES20.GL_TEXTURE_MAG_FILTER) texture()[pname == GLES20.GL_TEXTURE_MIN_FILTER ? 3 : 4] = param;
	}

	@Implementation
	protected static void glTexParameterf(int target, int pname, float param) { glTexParameteri(target, pname, (int) param); }

	@Implementation
	protected static synchronized void glViewport(int x, int y, int width, int height) {
		fresh();
		viewport = new int[] {x, y, width, height};
	}

	@Implementation
	protected static int glCreateShader(int type) { return newId(); }

	@Implementation
	protected static synchronized void glShaderSource(int shader, String source) {
		sources.put(shader, source);
	}

	@Implementation
	protected static synchronized void glGetShaderiv(int shader, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS && sources.containsKey(shader) ? 1 : 0);
	}

	@Implementation
	protected static void glDeleteShader(int shader) { forget(shader); }

	@Implementation
	protected static int glCreateProgram() { return newId(); }

	@Implementation
	protected static synchronized void glAttachShader(int program, int shader) {
		attached.computeIfAbsent(program, k -> new ArrayList<>()).add(shader);
	}

	@Implementation
	protected static synchronized void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS && attached.containsKey(program) ? 1 : 0);
	}

	@Implementation
	protected static void glDeleteProgram(int program) { forget(program); }

	@Implementation
	protected static synchronized void glUseProgram(int p) {
		program = p;
	}

	@Implementation
	protected static int glGetAttribLocation(int program, String name) { return location(program, name); }

	@Implementation
	protected static int glGetUniformLocation(int program, String name) { return location(program, name); }

	private static synchronized int location(int program, String name) {
		if (!Pattern.compile("\\b" + name + "\\b").matcher(sources(program)).find()) return -1;
		List<String> names = locations.computeIfAbsent(program, k -> new ArrayList<>());
		if (!names.contains(name)) names.add(name);
		return names.indexOf(name);
	}

	private static synchronized void set(int location, float... v) {
		List<String> names = locations.get(program);
		if (names != null && location >= 0 && location < names.size()) uniformValues(program).put(names.get(location), v);
	}

	@Implementation
	protected static void glUniform1f(int location, float x) { set(location, x); }

	@Implementation
	protected static void glUniform1i(int location, int x) { set(location, x); }

	@Implementation
	protected static void glUniform3f(int location, float x, float y, float z) { set(location, x, y, z); }

	@Implementation
	protected static void glUniform4f(int location, float x, float y, float z, float w) { set(location, x, y, z, w); }

	@Implementation
	protected static void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
		float[] m = new float[16 * count];
		value.duplicate().get(m);
		set(location, m);
	}

	@Implementation
	protected static synchronized void glDrawElements(int mode, int count, int type, int offset) {
		fresh();
		if (draws.size() == 4096) draws.remove(0);
		draws.add(new Draw(frames(), count));
	}
}
