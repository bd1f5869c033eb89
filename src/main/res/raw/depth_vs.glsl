// depth_vs: position only, for the mask pass
attribute vec4 a_position;
uniform mat4 u_mtx_modelviewproj;

void main()
{
	gl_Position = u_mtx_modelviewproj * a_position;
}
