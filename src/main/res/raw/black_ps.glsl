// black_ps: solid black, the logo's silhouette that masks the rays behind it
precision mediump float;

void main()
{
	gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
}
