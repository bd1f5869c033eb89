// rays_ps: radial rays, the texture summed in fading steps toward the point u_vec3_translation.xy; u_float_size sets the reach
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
uniform vec3 u_vec3_translation;
uniform float u_float_size;
varying vec2 v_texcoord_0;

void main()
{
	vec2 step = (u_vec3_translation.xy - v_texcoord_0) * u_float_size;
	vec2 uv = v_texcoord_0;
	vec4 sum = vec4(0.0);
	float weight = 1.0;
	for (int i = 0; i < 8; i++)
	{
		sum += texture2D(s_diffuse, uv) * weight;
		uv += step;
		weight *= 0.9;
	}
	// 5.7 is the sum of the eight weights
	gl_FragColor = sum * u_color_0 * u_vec3_translation.z / 5.7;
}
