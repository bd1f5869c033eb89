// lightning_ps: the texture brightened by the pulse in u_color_0, most near the flash point u_vec3_offset.xy
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
uniform vec3 u_vec3_offset;
varying vec2 v_texcoord_0;

void main()
{
	float glow = max(0.0, 1.0 - 2.0 * distance(v_texcoord_0, u_vec3_offset.xy));
	gl_FragColor = texture2D(s_diffuse, v_texcoord_0) * (1.0 + 2.0 * glow * u_color_0);
}
