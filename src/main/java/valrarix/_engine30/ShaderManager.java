package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.HashMap;

/**
 * Loads, compiles and caches GLSL shaders and shader programs.
 * 
 */
public final class ShaderManager
{
	/**
	 * Caches the result of the last getProgram lookup to skip the map on repeated calls.
	 */
	private String lastProgramName = null;
	private ShaderProgram currentProgram = null;
	/**
	 * Maps a name to its program; failed names are also mapped to the default program.
	 */
	private HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>();
	/**
	 * Keys are the file name plus params, so the same file with different params compiles
	 * separately.
	 */
	private HashMap<String, Integer> shaderIds = new HashMap<String, Integer>();
	private boolean defaultsLoaded = false;


	/**
	 * Creates an OpenGL shader of the given shaderType and loads it from the
	 * given String. Throws a RuntimeException if it's unable to create or
	 * compile the shader.
	 * 
	 * @param shaderCode
	 *            The GLSL source code for the shader
	 * @param shaderType
	 *            The GL constant for the type of shader
	 * @return The returned GL shader ID
	 */
	private int compileShader(int shaderType, String shaderCode)
	{
		// glCreateShader returns 0 on failure.
		int shaderId = Gl.instance.createShader(shaderType);

		// Make sure that the shader was actually created in GL.
		if( shaderId == 0 )
		{
			throw new RuntimeException("ShaderManager: error creating the shader object.");
		}

		// Send the source to OpenGL and attempt to compile the shader
		Gl.instance.shaderSource(shaderId, shaderCode);
		Gl.instance.compileShader(shaderId);

		// Now let's check and see if we got any compile errors...
		IntBuffer intBuffer = EngineUtils.allocateIntBuffer(1);
		Gl.instance.getShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, intBuffer);
		if( intBuffer.get(0) == 0 )
		{
			// Something went wrong... Log the error and stop here.
			Log2.error("ShaderManager: compile error log:\n" + Gl.instance.getShaderInfoLog(shaderId));
			Gl.instance.deleteShader(shaderId);
			throw new RuntimeException("ShaderManager: error compiling the shader.");
		}

		return shaderId;
	}


	/**
	 * Creates an OpenGL shader of the given shaderType and loads it from the
	 * given raw resource, caching it by file name and parameters. Throws a
	 * RuntimeException if it's unable to load, create or compile the shader.
	 * 
	 * @param shaderType The GL constant for the type of shader
	 * @param shaderFile A GLSL shader file from the raw resources
	 * @param params Any other render parameters to pass in
	 * @return The GL shader ID
	 */
	private int loadShader(int shaderType, String shaderFile, String... params)
	{
		// Evaluate shader name...
		String uid = shaderFile;
		// Each param becomes a source line placed before the file. For example, "water" with
		// "#define FOG" gives the key "water;#define FOG" and the header "#define FOG\n".
		String header = "";
		for( String p : params )
		{
			uid += ";" + p;
			header += p + "\n";
		}

		// Do we have this one cached?
		Integer cachedId = shaderIds.get(uid);
		int shaderId;
		// Only compiled shaders are cached; a failed compile throws before reaching put.
		if( cachedId == null )
		{
			// Can't find it. Would be a good idea to load it.
			String shaderCode;
			try
			{
				shaderCode = header + readShaderSource(shaderFile);
			}
			catch(Exception e)
			{
				// The cause is not attached; the message names only the top-level file.
				throw new RuntimeException("ShaderManager: error loading " + shaderFile);
			}

			shaderId = compileShader(shaderType, shaderCode);
			shaderIds.put(uid, shaderId);
		}
		else {
			shaderId = cachedId;
		}

		return shaderId;
	}


	/**
	 * Reads a shader source from the raw resources, expanding any #include
	 * directives.
	 * 
	 * @param shaderFile
	 *            The name of the raw resource
	 * @return The file contents as a String object
	 */
	private String readShaderSource(String shaderFile) throws IOException
	{
		InputStream stream = AppResources.openRawByName(shaderFile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 4096);

		// Handle any #include directives
		String line;
		String data = "";
		while( (line = reader.readLine()) != null )
		{
			// Identify and handle the include directive
			String[] tokens = line.split("\\s");
			// An empty line still yields one empty token. The name must follow a single whitespace
			// character after the directive, or tokens[1] throws ArrayIndexOutOfBoundsException.
			if(	( tokens.length > 0 ) && ( tokens[0].contentEquals("#include") ) )
			{
				// #include takes a raw resource name; any extension is stripped.
				String importFileName = tokens[1];
				if( importFileName.contains(".") )
				{
					// Only text before the first dot is kept; for example, "common.glsl" becomes
					// the raw resource "common".
					importFileName = importFileName.split("\\.")[0];
				}
				try
				{
					// Included files are expanded recursively, and their text replaces the
					// directive line.
					line = readShaderSource(importFileName);
				}
				catch(Exception e) {
					Log2.error("ShaderManager: error loading include file: " + importFileName);
					throw e;
				}
			}

			data += line + "\n";
		}
		reader.close();

		return data;
	}


	private void loadDefaultShaders()
	{
		if( !defaultsLoaded )
		{
			// Load default vertex shader
			String defaultVert = "" +
			"attribute vec4 a_position;  \n" +
			"attribute vec2 a_texcoord_0;  \n" +
			"varying vec2 v_texcoord_0;  \n" +
			"uniform mat4 u_mtx_modelviewproj;  \n" +
			"void main()  \n" +
			"{  \n" +
			"\tgl_Position = u_mtx_modelviewproj * a_position;  \n" +
			"\tv_texcoord_0 = a_texcoord_0;  \n" +
			"}  \n";
			int shaderVs = compileShader(GLES20.GL_VERTEX_SHADER, defaultVert);

			// Load default fragment shader
			String defaultFrag = "" +
			"precision mediump float;  \n" +
			"varying vec2 v_texcoord_0;  \n" +
			"uniform sampler2D s_diffuse;  \n" +
			"void main()  \n" +
			"{  \n" +
			"\tgl_FragColor = vec4( v_texcoord_0.x, 1.0, v_texcoord_0.y, 1.0 );  \n" +
			"}  \n";
			
			int shaderFs = compileShader(GLES20.GL_FRAGMENT_SHADER, defaultFrag);

			// The fallback path in createProgram looks these keys up through loadShader without
			// params, so it must find them here instead of reading a file.
			shaderIds.put("def_vs", shaderVs);
			shaderIds.put("def_ps", shaderFs);

			ShaderProgram program = new ShaderProgram(shaderVs, shaderFs);
			programs.put("def", program);
			
			defaultsLoaded = true;
		}
	}


	public ShaderProgram getProgram(String name)
	{
		ShaderProgram ret;
		
		// This is a reference comparison, so an equal but distinct string goes through the map
		// lookup instead.
		if( name == lastProgramName )
		{
			ret = currentProgram;
		}
		else {
			try {
				ret = programs.get(name);
				if( ret == null )
				{
					throw new Exception();
				}
	
				currentProgram = ret;
				lastProgramName = name;
			}
			catch( Exception e )
			{
				// Use default
				Log2.error("ERROR: couldn't find ShaderProgram: " + name);
				ret = programs.get("def");
				// Later lookups of the missing name get the default without logging again;
				// lastProgramName is not updated.
				programs.put(name, ret);
			}
		}
		
		return ret;
	}


	public ShaderProgram createProgram(String name, String vertexShader, String fragmentShader, String... params)
	{
		ShaderProgram program;

		// An existing name returns the cached program; this call's shader files and params are
		// ignored.
		if( programs.containsKey(name) )
		{
			Log2.info("ShaderManager: Already have a program with name: " + name);
			program = programs.get(name);
		}
		else {
			// Create a default program in case we can't find it...
			if( !defaultsLoaded )
			{
				// Defaults must exist before the fallback below, which relies on their cached
				// shader keys.
				loadDefaultShaders();
			}

			try {
				Log2.info("ShaderManager reading " + vertexShader + ", " + fragmentShader);

				int shaderVs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader, params);
				int shaderFs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader, params);
	
				program = new ShaderProgram(shaderVs, shaderFs);
				programs.put(name, program);
			}
			catch( Exception e )
			{
				// Use default
				Log2.error("CreateProgram: Error creating new ShaderProgram " + name + "!");
				e.printStackTrace();
				Log2.info("CreateProgram: Creating from default!");
				
				// These hit the def_vs and def_ps cache entries, so no file is read.
				int shaderVs = loadShader(GLES20.GL_VERTEX_SHADER, "def_vs");
				int shaderFs = loadShader(GLES20.GL_FRAGMENT_SHADER, "def_ps");
	
				program = new ShaderProgram(shaderVs, shaderFs);
				programs.put(name, program);
			}
		}
		
		return program;
	}


	public void unloadAll()
	{
		Log2.info("ShaderManager unloading all shaders");

		for( ShaderProgram p : programs.values() )
		{
			// Programs are released before their shaders are deleted below.
			p.release();
		}
		
		// Force reload default shaders
		defaultsLoaded = false;

		programs.clear();
		lastProgramName = null;
		currentProgram = null;

		for( int id : shaderIds.values() )
		{
			// Each cached shader id is deleted once, even when several programs shared it.
			Gl.instance.deleteShader(id);
		}

		shaderIds.clear();
		// Recreates "def" right away so that lookups after unloading still have a fallback.
		loadDefaultShaders();
	}
}
