/*
 * Chooses the EGL config for an ES 2.0 window surface in two passes. The first pass asks for 8-bit
 * red, green and blue and at least a 16-bit depth buffer, and the second drops those sizes. Each
 * pass keeps only the first match EGL returns. If neither pass matches, it throws rather than
 * returning null.
 */
package valrarix._engine30;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2.0 window config with 8-bit colour channels and a depth buffer, falling back
 * to any ES 2.0 window config when the display has none.
 */
public class GL20ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	/**
	 * EGL10 has no constant for the ES 2.0 renderable bit, so its EGL 1.4 value is written out
	 * here.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	
	/**
	 * No alpha or stencil size is requested, so configs with or without them both match.
	 */
	private static final int[] CONFIG_SPEC = {
		EGL10.EGL_RED_SIZE, 8,
		EGL10.EGL_GREEN_SIZE, 8,
		EGL10.EGL_BLUE_SIZE, 8,
		EGL10.EGL_DEPTH_SIZE, 16,
		EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
		EGL10.EGL_NONE
	};
	
	private static final int[] CONFIG_SPEC_FALLBACK = {
		EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
		EGL10.EGL_NONE
	};
	
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		EGLConfig config = firstConfig(egl, display, CONFIG_SPEC);
		if (config == null)
		{
			SysLog.writeD("GL20ConfigChooser: no 8-bit config with depth, using any ES 2 window config");
			config = firstConfig(egl, display, CONFIG_SPEC_FALLBACK);
		}
		if (config == null)
		{
			// Throwing here stops surface creation with a clear message instead of passing a null
			// config on to EGL.
			throw new IllegalArgumentException("No OpenGL ES 2.0 window config");
		}
		return config;
	}
	
	private static EGLConfig firstConfig(EGL10 egl, EGLDisplay display, int[] spec)
	{
		final int[] count = new int[1];
		// Only one slot is filled, so only the first config in EGL's ordering is taken.
		final EGLConfig[] configs = new EGLConfig[1];
		// A failed call and an empty match both end up as null, which sends chooseConfig to the
		// next pass.
		if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] <= 0)
		{
			return null;
		}
		return configs[0];
	}
}
