package com.google.android.gles_jni;

/**
 * STAND-IN for the device's GL 1.x binding, which the framework's EGL context handles create. The
 * engine only uses GLES20, so this holds nothing; it replaces the framework class on the test
 * classpath because the real one loads a native library.
 */
public class GLImpl
{
}
