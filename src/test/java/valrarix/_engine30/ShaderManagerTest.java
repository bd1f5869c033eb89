/*
 * Tests ShaderManager building programs from raw shader files through AppResources. Built programs
 * are cached by name. Includes are resolved, and a missing source falls back to the sources of the
 * "def" program. Lookups of unknown names return "def", and programs built after unloadAll are the
 * ones handed out. ShadowGLES20 supplies each program's label and whether its handle is live.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix.host.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class ShaderManagerTest {
	private final ShaderManager shaders = new ShaderManager();

	@Before
	public void init() {
		// AppResources must be set up first, because shader sources are read as raw resources.
		AppResources.init(RuntimeEnvironment.getApplication());
	}

	private static String label(ShaderProgram program) {
		return ShadowGLES20.label(program.getProgramHandle());
	}

	@Test
	public void buildsFromRawFilesFallsBackToDefault() {
		ShaderProgram simple = shaders.createProgram("simple", "simple_vs", "simple_ps");
		// The label names the vertex file, then " + ", then the fragment file.
		assertTrue(label(simple).matches("simple_vs\\b.* \\+ simple_ps\\b.*"));
		assertSame(simple, shaders.getProgram("simple"));

		// huetint_vs only names simple_vs through #include: its attribute and matrix come from there
		ShaderProgram huetint = shaders.createProgram("huetint", "huetint_vs", "huetint_ps");
		// Uniforms 0 and 27 exist only because of the included file.
		assertTrue(label(huetint).startsWith("huetint_vs"));
		assertTrue(huetint.hasUniform(0));
		assertTrue(huetint.hasUniform(27));

		ShaderProgram def = shaders.getProgram("def");
		// A missing vertex source gives a new program built from def's sources: a different object
		// with the same label.
		ShaderProgram broken = shaders.createProgram("broken", "no_such_vs", "simple_ps");
		assertNotSame(def, broken);
		assertEquals(label(def), label(broken));
		assertSame(def, shaders.getProgram("no_such_program"));
	}

	@Test
	public void programsMadeAfterUnloadAllAreTheOnesReturned() {
		shaders.createProgram("simple", "simple_vs", "simple_ps");
		shaders.getProgram("simple");
		// After unloadAll, rebuilding under the same name must replace the cached program with one
		// whose handle is live.
		shaders.unloadAll();
		ShaderProgram again = shaders.createProgram("simple", "simple_vs", "simple_ps");
		assertSame(again, shaders.getProgram("simple"));
		assertTrue(ShadowGLES20.isLive(again.getProgramHandle()));
	}
}
