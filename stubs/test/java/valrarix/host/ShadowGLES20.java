package valrarix.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stands in for the GPU behind android.opengl.GLES20 (test host only; listed in robolectric.properties).
 * Hands out object ids, reports shaders compiled, programs linked and framebuffers complete, gives a
 * location only to a name found in the program's shader sources, answers glGetString/glGetIntegerv,
 * and records each draw (program, framebuffer, index buffer, bound textures, the program's uniform
 * values) per frame; a frame ends at eglSwapBuffers of the EGL stand-in. Calls not shadowed here do
 * nothing. State is static and reset after each test.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
	/** One glDrawElements call as the GPU saw it. */
	public static final class Draw {
		public final int frame, program, framebuffer, elements, count;
		public final int[] textures;
		public final Map<String, float[]> uniforms;

		Draw(int frame, int count) {
			this.frame = frame;
			this.program = program;
			this.framebuffer = framebuffer;
			this.elements = elementBuffer;
			this.count = count;
			this.textures = units.clone();
			this.uniforms = new HashMap<>(uniformValues(program));
		}

		public boolean binds(int texture) {
			for (int t : textures) if (t == texture && t != 0) return true;
			return false;
		}

		public String toString() {
			return "draw(program " + program + ", fb " + framebuffer + ", indices " + elements + "x" + count
					+ ", textures " + Arrays.toString(textures) + ")";
		}
	}

	/** Answers of glGetIntegerv; a test may change them. */
	public static final Map<Integer, int[]> integers = new HashMap<>();
	public static String extensions;

	private static int nextId, program, framebuffer, elementBuffer, activeUnit;
	private static int[] units = new int[10];
	private static final Set<Integer> live = new HashSet<>();
	private static final Map<Integer, String> sources = new HashMap<>();
	private static final Map<Integer, List<Integer>> attached = new HashMap<>();
	private static final Map<Integer, List<String>> locations = new HashMap<>();
	private static final Map<Integer, Map<String, float[]>> values = new HashMap<>();
	private static final List<Draw> draws = new ArrayList<>();

	static {
		reset();
	}

	@Resetter
	public static synchronized void reset() {
		nextId = program = framebuffer = elementBuffer = activeUnit = 0;
		units = new int[10];
		live.clear();
		sources.clear();
		attached.clear();
		locations.clear();
		values.clear();
		draws.clear();
		integers.clear();
		integers.put(GLES20.GL_MAX_TEXTURE_SIZE, new int[] {2048});
		integers.put(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, new int[] {1});
		integers.put(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, new int[] {0x8D64}); // ETC1_RGB8_OES
		extensions = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_depth24";
	}

	private static Map<String, float[]> uniformValues(int program) {
		return values.computeIfAbsent(program, k -> new HashMap<>());
	}

	private static synchronized int newId() {
		live.add(++nextId);
		return nextId;
	}

	private static void gen(int n, IntBuffer ids) {
		for (int i = 0; i < n; i++) ids.put(ids.position() + i, newId());
	}

	private static synchronized void delete(int n, IntBuffer ids) {
		for (int i = 0; i < n; i++) live.remove(ids.get(ids.position() + i));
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

	/** The draws of the last frame swapped. */
	public static synchronized List<Draw> lastFrame() {
		List<Draw> frame = new ArrayList<>();
		for (Draw d : draws) if (d.frame == frames() - 1) frame.add(d);
		return frame;
	}

	/** The draws since the last swap. */
	public static synchronized List<Draw> currentFrame() {
		List<Draw> frame = new ArrayList<>();
		for (Draw d : draws) if (d.frame == frames()) frame.add(d);
		return frame;
	}

	public static synchronized boolean isLive(int id) {
		return live.contains(id);
	}

	/** The value last given to a program's uniform, or null. */
	public static synchronized float[] uniform(int program, String name) {
		return uniformValues(program).get(name);
	}

	// ---- the GPU ----

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
			case GLES20.GL_VENDOR: return "Robolectric host";
			case GLES20.GL_RENDERER: return "ShadowGLES20";
			case GLES20.GL_VERSION: return "OpenGL ES 2.0";
			case GLES20.GL_EXTENSIONS: return extensions;
			default: return null;
		}
	}

	@Implementation
	protected static synchronized void glGetIntegerv(int pname, IntBuffer params) {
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
	protected static synchronized void glBindBuffer(int target, int buffer) {
		if (target == GLES20.GL_ELEMENT_ARRAY_BUFFER) elementBuffer = buffer;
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
	protected static String glGetShaderInfoLog(int shader) { return ""; }

	@Implementation
	protected static void glDeleteShader(int shader) { glDeleteProgram(shader); }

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
	protected static String glGetProgramInfoLog(int program) { return ""; }

	@Implementation
	protected static synchronized void glDeleteProgram(int program) {
		live.remove(program);
	}

	@Implementation
	protected static synchronized void glUseProgram(int p) {
		program = p;
	}

	@Implementation
	protected static int glGetAttribLocation(int program, String name) { return location(program, name); }

	@Implementation
	protected static int glGetUniformLocation(int program, String name) { return location(program, name); }

	private static synchronized int location(int program, String name) {
		Pattern word = Pattern.compile("\\b" + name + "\\b");
		for (int shader : attached.getOrDefault(program, new ArrayList<>())) {
			if (word.matcher(sources.getOrDefault(shader, "")).find()) {
				List<String> names = locations.computeIfAbsent(program, k -> new ArrayList<>());
				if (!names.contains(name)) names.add(name);
				return names.indexOf(name);
			}
		}
		return -1;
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
		int frame = frames();
		draws.removeIf(d -> d.frame < frame - 1);
		draws.add(new Draw(frame, count));
	}
}
