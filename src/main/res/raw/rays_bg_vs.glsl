// rays_bg_vs: the background's texture coordinate, and the noise coordinate moved by the noise offset
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_vec3_offset;
varying vec2 v_texcoord_0;
varying vec2 v_noise;

void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
	v_texcoord_0 = a_texcoord_0;
	v_noise = a_texcoord_0 + u_vec3_offset.xy;
}
