/*
 * The swap count is one static field, shared by all instances and never reset, so only the
 * difference between two getSwapCount readings means anything.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * STAND-IN for the device's EGL driver: the EGL10 that EGLContext.getEGL() returns. Robolectric
 * loads javax.microedition.khronos outside its sandbox, where its shadows don't reach, so this
 * class takes the framework's place on the test classpath instead. There is no GPU: it hands out
 * one display, one config and plain handles, every call succeeds, eglGetError answers
 * EGL_SUCCESS, and nothing is drawn. It only counts buffer swaps.
 */
public class EGLImpl implements EGL10
{
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLConfig CONFIG = new EGLConfig() {};
	private static int swapCount = 0;
	
	/** Frames presented so far. */
	public static synchronized int getSwapCount()
	{
		return swapCount;
	}
	
	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }
	
	public boolean eglInitialize(EGLDisplay display, int[] version)
	{
		if (version != null && version.length >= 2)
		{
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}
	
	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count)
	{
		if (configs != null && size > 0)
		{
			configs[0] = CONFIG;
		}
		// Reports one config whatever the attributes ask for; a real EGL reports how many configs
		// match.
		count[0] = 1;
		return true;
	}
	
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count)
	{
		return eglChooseConfig(display, null, configs, size, count);
	}
	
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs)
	{
		return new EGLContextImpl(1);
	}
	
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return new EGLSurface() {}; }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return new EGLSurface() {}; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return new EGLSurface() {}; }
	
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		synchronized (EGLImpl.class)
		{
			swapCount++;
		}
		return true;
	}
	
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public int eglGetError() { return EGL_SUCCESS; }
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return true; }
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { value[0] = 0; return true; }
	/**
	 * Gives EGL_NO_CONTEXT even after eglMakeCurrent, whereas a real EGL returns the calling
	 * thread's current context.
	 */
	public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
	public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { value[0] = 0; return true; }
	public String eglQueryString(EGLDisplay display, int name) { return "stand-in"; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { value[0] = 0; return true; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
