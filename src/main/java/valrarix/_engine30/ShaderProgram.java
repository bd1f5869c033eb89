/*
 * Links a vertex and a fragment shader into a GL program and caches, per numbered slot, the
 * location and component count of each attribute and uniform name the program uses. The
 * constructor links first and then resolves every name in registerSlots, since each lookup needs
 * the program handle. Setters take a slot number and do nothing when the program lacks that name.
 * Most of them throw when their value count differs from the slot's cached count. GL applies
 * uniform values to the program in use, so callers must make this program current first. release
 * deletes the program and leaves the handle at -2.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ShaderProgram {
	private class Uniform 
	{
		public Uniform(String name, int location, int size) 
		{
		    this.location = location;
			this.size = size;
		}
		
		/**
		 * Location returned by GL; never -1, since bindSlot stores null for that case.
		 */
		final public int location;
		/**
		 * Count from componentCount: for attributes it becomes the per-vertex size passed to
		 * vertexAttribPointer, for uniforms the count the setters check.
		 */
		final public int size;
	}
	
	/**
	 * Maps a unit number to its GL constant; setSampler indexes it directly, so only units 0 to 9
	 * work and a larger one throws ArrayIndexOutOfBoundsException.
	 */
	static private final int[] TEXTURE_UNITS =
		{GLES20.GL_TEXTURE0,
		 GLES20.GL_TEXTURE1,
		 GLES20.GL_TEXTURE2,
		 GLES20.GL_TEXTURE3,
		 GLES20.GL_TEXTURE4,
		 GLES20.GL_TEXTURE5,
		 GLES20.GL_TEXTURE6,
		 GLES20.GL_TEXTURE7,
		 GLES20.GL_TEXTURE8,
		 GLES20.GL_TEXTURE9};
	
	private final int vertexShader;
	private final int fragmentShader;
	
	/**
	 * Indexed by slot number 0 to 54, every one of which registerSlots resolves; a null entry
	 * means the program has no active variable of that name.
	 */
	private final Uniform[] uniforms = new Uniform[55];
	private int programHandle = -1;
	
	
	public ShaderProgram(int _vertexShader, int _fragmentShader)
	{
		programHandle = linkProgram(_vertexShader, _fragmentShader);
		vertexShader = _vertexShader;
		fragmentShader = _fragmentShader;
		
		registerSlots();
	}
	
	private void bindSlot(int slot, String name) {
		int location;
		
		// Slots below 15 are vertex attributes, the rest are uniforms
		if(slot < 15)
			location = Gl.instance.getAttribLocation(programHandle, name);
		else
			location = Gl.instance.getUniformLocation(programHandle, name);
		
		// GL returns -1 for a name the program lacks or does not use, so the slot is left null and
		// later calls on it are ignored.
		if(location == -1)
			uniforms[slot] = null;
		else
			uniforms[slot] = new Uniform(name, location, componentCount(slot));
	}
	
	private int componentCount(int slot)
	{
		// Slots not listed below keep 3, including samplers, u_mtx_misc, u_gravity and
		// u_vec3_translation; samplers and matrix uploads never check the count, and slots 32 and
		// 41 accept the three-value setters.
		int count = 3;
		
		switch (slot)
		{
		case 31: // u_float_blendamount
		case 35: // u_float_angle
		case 37: // u_float_size
		case 38: // u_float_speed
		case 39: // u_float_timeoffset
		case 40: // u_float_gloss
		case 36: // u_float_decay
		case 12: // a_float_size
		case 11: // a_float_position
		case 9:  // a_index
			count = 1;
			break;
			
		case 49: // u_vec2_size
		case 10: // a_vec2_position
		case 5:  // a_texcoord_1
		case 4:  // a_texcoord_0
			count = 2;
			break;
			
		case 33: // u_vec3_offset
		case 34: // u_vec3_scale
		case 46: // u_vec3_texelsize
		case 47: // u_vec3_wind
		case 48: // u_vec3_direction
		case 0:  // a_position
		case 1:  // a_normal
		case 6:  // a_position_blend
		case 7:  // a_normal_blend
			count = 3;
			break;
			
		case 2:  // a_color_0
		case 13: // a_skinindex
		case 14: // a_skinweight
		case 42: // u_color_0
		case 43: // u_color_1
		case 44: // u_color_2
		case 45: // u_color_3
		case 3:  // a_tangent
		case 8:  // a_tangent_blend
		case 52: // u_vec4_lightsource
		case 50: // u_vec4a_bonequat
		case 51: // u_vec4a_bonepos
			count = 4;
			break;
			
		case 23: // u_mtx_model
		case 24: // u_mtx_view
		case 25: // u_mtx_modelview
		case 26: // u_mtx_proj
		case 27: // u_mtx_modelviewproj
		case 28: // u_mtx_model_inverse
		case 29: // u_mtx_modelview_inverse
		case 53: // u_mtx_camera_texture
			count = 16;
			break;
		}
		
		return count;
	}
	
	private int linkProgram(int vertex_shader, int fragment_shader)
	{
		int program_handle = Gl.instance.createProgram();
		// createProgram returns 0 when GL cannot create a program object.
		if(program_handle == 0) 
			throw new RuntimeException("Creating program didn't work");
		
		Gl.instance.attachShader(program_handle, vertex_shader);
		Gl.instance.attachShader(program_handle, fragment_shader);
		Gl.instance.linkProgram(program_handle);
		
		// GL writes the query result into a direct buffer in native byte order; the single int is
		// reused for link status and then log length.
		final ByteBuffer bb = ByteBuffer.allocateDirect(4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer intBuffer = bb.asIntBuffer();		
		Gl.instance.getProgramiv(program_handle, GLES20.GL_LINK_STATUS, intBuffer);

		if(intBuffer.get(0) == 0)
		{
			Gl.instance.getProgramiv(program_handle, GLES20.GL_INFO_LOG_LENGTH, intBuffer);
			// The log length counts the terminating null, so a length of 1 means an empty log.
			if(intBuffer.get(0) > 1)
				Log2.error("ERROR: Couldn't link program: " + Gl.instance.getProgramInfoLog(program_handle));
			
			throw new RuntimeException("Creating program didn't work");
		}

		return program_handle;
	}
	
	private void registerSlots() {
		// Attributes
		bindSlot(0, "a_position");
		bindSlot(10, "a_vec2_position");
		bindSlot(11, "a_float_position");
		bindSlot(4, "a_texcoord_0");
		bindSlot(5, "a_texcoord_1");
		bindSlot(1, "a_normal");
		bindSlot(2, "a_color_0");
		bindSlot(3, "a_tangent");
		bindSlot(12, "a_float_size");
		bindSlot(13, "a_skinindex");
		bindSlot(14, "a_skinweight");
		bindSlot(6, "a_position_blend");
		bindSlot(7, "a_normal_blend");
		bindSlot(8, "a_tangent_blend");
		bindSlot(9, "a_index");
		
		// Samplers
		bindSlot(15, "s_diffuse");
		bindSlot(16, "s_normals");
		bindSlot(17, "s_fluid");
		bindSlot(18, "s_intensity");
		bindSlot(19, "s_reflect");
		bindSlot(20, "s_detail");
		bindSlot(21, "s_ex1");
		bindSlot(22, "s_ex2");
		bindSlot(54, "s_camera");
		
		// Matrix Uniforms
		bindSlot(23, "u_mtx_model");
		bindSlot(24, "u_mtx_view");
		bindSlot(25, "u_mtx_modelview");
		bindSlot(26, "u_mtx_proj");
		bindSlot(27, "u_mtx_modelviewproj");
		bindSlot(28, "u_mtx_model_inverse");
		bindSlot(29, "u_mtx_modelview_inverse");
		bindSlot(30, "u_mtx_misc");
		
		// Float Uniforms
		bindSlot(31, "u_float_blendamount");
		bindSlot(37, "u_float_size");
		bindSlot(38, "u_float_speed");
		bindSlot(39, "u_float_timeoffset");
		bindSlot(40, "u_float_gloss");
		bindSlot(35, "u_float_angle");
		bindSlot(36, "u_float_decay");
		
		// Colour uniforms
		bindSlot(41, "u_gravity");
		bindSlot(42, "u_color_0");
		bindSlot(43, "u_color_1");
		bindSlot(44, "u_color_2");
		bindSlot(45, "u_color_3");
		
		// Vector 3 uniforms
		bindSlot(32, "u_vec3_translation");
		bindSlot(33, "u_vec3_offset");
		bindSlot(34, "u_vec3_scale");
		bindSlot(46, "u_vec3_texelsize");
		bindSlot(47, "u_vec3_wind");
		bindSlot(48, "u_vec3_direction");

		// Vector uniforms
		bindSlot(49, "u_vec2_size");
		
		// Bones
		bindSlot(50,"u_vec4a_bonequat");
		bindSlot(51,"u_vec4a_bonepos");
		
		// Other
		bindSlot(52,"u_vec4_lightsource");
		bindSlot(53,"u_mtx_camera_texture");
	}
	
	public int getProgramHandle() 
	{
		return programHandle;
	}
	
	public void setUniform(int slot, float value) 
	{
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return; 
		
		// For example slot 31 (count 1) passes here, while slot 33 (count 3) throws.
		if (1 != uniform.size) 
			throw new RuntimeException("ShaderProgram::setUniform size mismatch");
		
		Gl.instance.uniform1f(uniform.location, value);
	}
	
	public void setUniform(int slot, float x, float y, float z) 
	{
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return; 
		
		if (3 != uniform.size) 
			throw new RuntimeException("ShaderProgram::setUniform size mismatch");
		
		Gl.instance.uniform3f(uniform.location, x, y, z);
	}
	
	public void setUniform(int slot, float x, float y, float z, float w) 
	{
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return; 
		
		if (4 != uniform.size) 
			throw new RuntimeException("ShaderProgram::setUniform size mismatch");
		
		Gl.instance.uniform4f(uniform.location, x, y, z, w);
	}
	
	public void setSampler(int slot, int textureUnit) 
	{
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return; 
		
		// The active unit and the sampler's value are the same number, so a texture bound after
		// this call lands on the unit the shader samples.
		Gl.instance.activeTexture(TEXTURE_UNITS[textureUnit]);
		Gl.instance.uniform1i(uniform.location, textureUnit);
	}
	
	public void setAttribute(int slot, int buffer, int dataType, boolean normalized, int stride, int offset)
	{
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return; 
		
		// vertexAttribPointer records whichever buffer is bound to GL_ARRAY_BUFFER at that moment,
		// so the bind must come first; offset is a byte offset into that buffer.
		Gl.instance.bindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
		Gl.instance.vertexAttribPointer(uniform.location, uniform.size, dataType, normalized, stride, offset);
		Gl.instance.enableVertexAttribArray(uniform.location);
	}
	
	public void setAttribute(int slot, int buffer, int dataType, boolean normalized) {
		// Stride 0 means the values are tightly packed, and offset 0 starts at the beginning of
		// the buffer.
		setAttribute(slot, buffer, dataType, normalized, 0, 0);
	}
	

	public void setUniform(int slot, Vec3 vec3) {
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return; 
		
		if (3 != uniform.size) 
			throw new RuntimeException("ShaderProgram::setUniform size mismatch");

		Gl.instance.uniform3f(uniform.location, vec3.x, vec3.y, vec3.z);
	}
	
	public void setUniform(int slot, Vec4 vec4) 
	{
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return; 
		
		if (4 != uniform.size) 
			throw new RuntimeException("ShaderProgram::setUniform size mismatch");
		
		Gl.instance.uniform4f(uniform.location, vec4.x, vec4.y, vec4.z, vec4.w);
	}
	
	public void setUniform(int slot, Matrix2 mat) {
		final Uniform uniform = uniforms[slot];
		if(uniform == null) return;
		
		// Rewinding makes the upload start at the first float whatever earlier reads left; no
		// count is checked, so one 4x4 matrix is sent for any slot.
		FloatBuffer fb = mat.buffer;
		((Buffer) fb).position(0);

		Gl.instance.uniformMatrix4fv(uniform.location, 1, false, fb);
	}
	
	public boolean hasUniform(int slot) {
		return uniforms[slot] != null;
	}
	
	public void unbindAll() {
		// Only slots 0 to 14 are attributes, so only those are disabled; texture unit 0 is made
		// active again afterwards.
		for(int i = 0; i < 15; i++) {
			if(hasUniform(i))
				Gl.instance.disableVertexAttribArray(uniforms[i].location);
		}
		
		Gl.instance.activeTexture(TEXTURE_UNITS[0]);
	}
	
	public void release() {
		Gl.instance.detachShader(programHandle, vertexShader);
		Gl.instance.detachShader(programHandle, fragmentShader);
		Gl.instance.deleteProgram(programHandle);

		// -2 marks a released program, distinct from the initial -1.
		programHandle = -2;
	}
}
