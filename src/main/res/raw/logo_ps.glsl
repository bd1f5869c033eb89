// logo_ps: the logo texture lit by the ambient and specular colours, its gloss adding highlight and reflection
precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_reflect;
uniform vec4 u_color_0; // ambient
uniform vec4 u_color_1; // specular
uniform float u_float_gloss;
varying vec2 v_texcoord_0;
varying vec3 v_normal;
varying vec3 v_light;
varying vec3 v_eye;

void main()
{
	vec3 n = normalize(v_normal);
	vec3 l = normalize(v_light);
	vec3 e = normalize(v_eye);
	vec4 base = texture2D(s_diffuse, v_texcoord_0);
	float diffuse = max(dot(n, l), 0.0);
	float highlight = pow(max(dot(n, normalize(l + e)), 0.0), 32.0) * u_float_gloss;
	vec3 r = reflect(-e, n);
	vec3 reflection = texture2D(s_reflect, r.xz * 0.5 + 0.5).rgb * u_float_gloss * 0.25;
	vec3 lit = base.rgb * u_color_0.rgb * (0.5 + 0.5 * diffuse);
	gl_FragColor = vec4(lit + u_color_1.rgb * highlight + reflection, base.a);
}
