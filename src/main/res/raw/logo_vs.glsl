// logo_vs: world-space normal, light and eye directions for the logo's lighting
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelviewproj;
uniform mat4 u_mtx_model;
uniform vec3 u_vec3_direction;   // light position
uniform vec3 u_vec3_translation; // camera position
varying vec2 v_texcoord_0;
varying vec3 v_normal;
varying vec3 v_light;
varying vec3 v_eye;

void main()
{
	vec4 world = u_mtx_model * a_position;
	gl_Position = u_mtx_modelviewproj * a_position;
	v_texcoord_0 = a_texcoord_0;
	v_normal = (u_mtx_model * vec4(a_normal, 0.0)).xyz;
	v_light = u_vec3_direction - world.xyz;
	v_eye = u_vec3_translation - world.xyz;
}
