// huetint_ps: the scene's brightness in the colour u_color_0 gives as hue, saturation, value, times the vignette
precision mediump float;
uniform sampler2D s_diffuse;
uniform sampler2D s_detail;
uniform vec4 u_color_0;
varying vec2 v_texcoord_0;

vec3 hsvToRgb(vec3 hsv)
{
	vec3 p = abs(fract(hsv.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
	return hsv.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), hsv.y);
}

void main()
{
	vec4 scene = texture2D(s_diffuse, v_texcoord_0);
	float brightness = dot(scene.rgb, vec3(0.299, 0.587, 0.114));
	vec3 vignette = texture2D(s_detail, v_texcoord_0).rgb;
	gl_FragColor = vec4(hsvToRgb(u_color_0.xyz) * brightness * vignette, 1.0);
}
