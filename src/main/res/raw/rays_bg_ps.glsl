// rays_bg_ps: the ray texture times scrolling noise; at least z of u_vec3_translation bright, more near its xy by the pulse in u_color_0
precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_detail;
uniform vec4 u_color_0;
uniform vec3 u_vec3_translation;
varying vec2 v_texcoord_0;
varying vec2 v_noise;

void main()
{
	vec4 rays = texture2D(s_diffuse, v_texcoord_0);
	float noise = texture2D(s_detail, v_noise).r;
	float flash = u_color_0.r * max(0.0, 1.0 - distance(v_texcoord_0, u_vec3_translation.xy));
	gl_FragColor = rays * noise * max(u_vec3_translation.z, flash);
}
