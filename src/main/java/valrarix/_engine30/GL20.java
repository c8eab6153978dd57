/*
 * Wraps OpenGL ES 2.0 behind a single shared object. Every gl method forwards straight to GLES20
 * except glEnable and glDisable, which go through a per-thread map of capability flags and skip
 * calls that would not change anything. enumerate fills static fields for the texture size limit
 * and the extension list, and the getters return defaults until it has run on a bound context.
 * Because the flag cache only knows about calls made through this class, any state set through
 * GLES20 directly, or carried over from another context, must be followed by resetState.
 */
package valrarix._engine30;

import android.opengl.GLES20;
import android.util.SparseBooleanArray;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The engine's entry to OpenGL ES 2.0. GL20.gl forwards each call to android.opengl.GLES20 on the
 * render thread. Enable flags are cached per thread, so repeated glEnable/glDisable calls cost nothing; the
 * cache belongs to one context binding and resetState clears it. enumerate reads the limits and
 * extensions of the bound context.
 */
public class GL20
{
	/**
	 * The state lives in static fields, so this instance carries no data of its own and exists
	 * only so call sites can write GL20.gl.glClear and the like.
	 */
	public static final GL20 gl = new GL20();
	
	/**
	 * Copies of GLES20 values for the names callers use most; any other constant has to come from
	 * GLES20 itself.
	 */
	public static final int GL_BLEND = GLES20.GL_BLEND;
	public static final int GL_CLAMP_TO_EDGE = GLES20.GL_CLAMP_TO_EDGE;
	public static final int GL_COLOR_ATTACHMENT0 = GLES20.GL_COLOR_ATTACHMENT0;
	public static final int GL_COLOR_BUFFER_BIT = GLES20.GL_COLOR_BUFFER_BIT;
	public static final int GL_CULL_FACE = GLES20.GL_CULL_FACE;
	public static final int GL_DEPTH_ATTACHMENT = GLES20.GL_DEPTH_ATTACHMENT;
	public static final int GL_DEPTH_BUFFER_BIT = GLES20.GL_DEPTH_BUFFER_BIT;
	public static final int GL_DEPTH_TEST = GLES20.GL_DEPTH_TEST;
	public static final int GL_FRAMEBUFFER = GLES20.GL_FRAMEBUFFER;
	public static final int GL_FRAMEBUFFER_COMPLETE = GLES20.GL_FRAMEBUFFER_COMPLETE;
	public static final int GL_FRAMEBUFFER_UNSUPPORTED = GLES20.GL_FRAMEBUFFER_UNSUPPORTED;
	public static final int GL_LEQUAL = GLES20.GL_LEQUAL;
	public static final int GL_LINEAR = GLES20.GL_LINEAR;
	public static final int GL_NEAREST = GLES20.GL_NEAREST;
	public static final int GL_ONE = GLES20.GL_ONE;
	public static final int GL_ONE_MINUS_SRC_ALPHA = GLES20.GL_ONE_MINUS_SRC_ALPHA;
	public static final int GL_RENDERBUFFER = GLES20.GL_RENDERBUFFER;
	public static final int GL_RENDERER = GLES20.GL_RENDERER;
	public static final int GL_RGBA = GLES20.GL_RGBA;
	public static final int GL_SRC_ALPHA = GLES20.GL_SRC_ALPHA;
	public static final int GL_STENCIL_ATTACHMENT = GLES20.GL_STENCIL_ATTACHMENT;
	public static final int GL_TEXTURE_2D = GLES20.GL_TEXTURE_2D;
	public static final int GL_TEXTURE_MAG_FILTER = GLES20.GL_TEXTURE_MAG_FILTER;
	public static final int GL_TEXTURE_MIN_FILTER = GLES20.GL_TEXTURE_MIN_FILTER;
	public static final int GL_TEXTURE_WRAP_S = GLES20.GL_TEXTURE_WRAP_S;
	public static final int GL_TEXTURE_WRAP_T = GLES20.GL_TEXTURE_WRAP_T;
	public static final int GL_UNSIGNED_BYTE = GLES20.GL_UNSIGNED_BYTE;
	
	/**
	 * One cache per render thread, since each thread binds its own context.
	 */
	private static final ThreadLocal<SparseBooleanArray> capabilities = new ThreadLocal<SparseBooleanArray>()
	{
		// Runs the first time each thread calls get, so a new render thread starts with an empty
		// cache.
		@Override
		protected SparseBooleanArray initialValue()
		{
			return new SparseBooleanArray();
		}
	};
	/**
	 * Static and shared by all threads, so one enumerate call on any context sets it for the whole
	 * process.
	 */
	private static boolean enumerated = false;
	/**
	 * Keeps the TextureManager default until enumerate reads a positive limit.
	 */
	private static int textureDimensionMax = TextureManager.MAX_TEXTURE_DIMENSION_DEFAULT;
	/**
	 * Starts empty so extension checks return false before enumerate.
	 */
	private static String extensions = "";
	
	//==============================================================
	//	State
	//--------------------------------------------------------------
	
	/**
	 * Forgets the cached enable flags; called whenever the context or surface binding changes.
	 */
	public static void resetState()
	{
		// Clears only the calling thread's map; after that, the next glEnable or glDisable of each
		// capability always reaches GL.
		capabilities.get().clear();
	}
	
	/**
	 * Logs every pending GL error; returns the first one, or 0 when there was none.
	 */
	public static int checkGLError()
	{
		// Drains the whole error queue, since glGetError reports one flag per call.
		int first = GLES20.GL_NO_ERROR;
		for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError())
		{
			SysLog.writeD("GL error 0x%x", error);
			// For example, if GL_INVALID_ENUM and then GL_INVALID_OPERATION are pending, both are
			// logged and GL_INVALID_ENUM is returned.
			if (first == GLES20.GL_NO_ERROR)
			{
				first = error;
			}
		}
		return first;
	}
	
	/**
	 * Reads the renderer's limits and extensions; needs a bound context.
	 */
	public void enumerate()
	{
		// glGetIntegerv writes its answer into the array at index 0.
		final int[] value = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
		// A zero or negative answer, as with no current context, keeps the previous limit.
		if (value[0] > 0)
		{
			textureDimensionMax = value[0];
		}
		final String list = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		// glGetString can return null, so the list is normalised to an empty string to keep
		// contains from throwing.
		extensions = (list != null) ? list : "";
		enumerated = true;
		SysLog.writeV("GL20: " + GLES20.glGetString(GLES20.GL_RENDERER) + ", " + GLES20.glGetString(GLES20.GL_VERSION)
				+ ", max texture " + textureDimensionMax);
	}
	
	/**
	 * False until enumerate has run at least once in this process.
	 */
	public static boolean isEnumerated()
	{
		return enumerated;
	}
	
	public static int getTextureDimensionMax()
	{
		return textureDimensionMax;
	}
	
	/**
	 * The exponent of the largest texture side, e.g. 10 for 1024.
	 */
	public static int getTextureDimensionMaxPower()
	{
		return Utility.closestPowerOfTwo(textureDimensionMax);
	}
	
	/**
	 * The uncompressed formats every ES 2.0 context takes for glTexImage2D.
	 */
	public static boolean isTextureFormatSupported(int format)
	{
		// Compressed formats, such as the S3TC codes from DDSLoader, return false here because
		// they go through glCompressedTexImage2D.
		switch (format)
		{
			case GLES20.GL_ALPHA:
			case GLES20.GL_LUMINANCE:
			case GLES20.GL_LUMINANCE_ALPHA:
			case GLES20.GL_RGB:
			case GLES20.GL_RGBA:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isOESHalfFloatSupported()
	{
		// A substring search of the space-separated list; it is false until enumerate has filled
		// the list.
		return extensions.contains("GL_OES_vertex_half_float");
	}
	
	//==============================================================
	//	GLES20
	//--------------------------------------------------------------
	
	public void glEnable(int cap)
	{
		setCapability(cap, true);
	}
	
	public void glDisable(int cap)
	{
		setCapability(cap, false);
	}
	
	private void setCapability(int cap, boolean enable)
	{
		// Each thread reads its own map, so two render threads never share flags.
		final SparseBooleanArray known = capabilities.get();
		// indexOfKey separates an unknown capability from one cached as disabled, because get
		// returns false for both. For example, right after resetState, glDisable(GL_BLEND) finds
		// no key and still calls GL.
		if (known.indexOfKey(cap) >= 0 && known.get(cap) == enable)
		{
			return;
		}
		// The cache is written before the GL call, so it records the requested state whether or
		// not GL accepted it.
		known.put(cap, enable);
		if (enable)
			GLES20.glEnable(cap);
		else
			GLES20.glDisable(cap);
	}
	
	/**
	 * From here on each method forwards its arguments unchanged and adds no checks or caching.
	 */
	public void glActiveTexture(int texture) { GLES20.glActiveTexture(texture); }
	public void glAttachShader(int program, int shader) { GLES20.glAttachShader(program, shader); }
	public void glBindBuffer(int target, int buffer) { GLES20.glBindBuffer(target, buffer); }
	public void glBindFramebuffer(int target, int framebuffer) { GLES20.glBindFramebuffer(target, framebuffer); }
	public void glBindRenderbuffer(int target, int renderbuffer) { GLES20.glBindRenderbuffer(target, renderbuffer); }
	public void glBindTexture(int target, int texture) { GLES20.glBindTexture(target, texture); }
	public void glBlendFunc(int sfactor, int dfactor) { GLES20.glBlendFunc(sfactor, dfactor); }
	public void glBufferData(int target, int size, Buffer data, int usage) { GLES20.glBufferData(target, size, data, usage); }
	/**
	 * The result is compared with GL_FRAMEBUFFER_COMPLETE or GL_FRAMEBUFFER_UNSUPPORTED, both
	 * mirrored above.
	 */
	public int glCheckFramebufferStatus(int target) { return GLES20.glCheckFramebufferStatus(target); }
	public void glClear(int mask) { GLES20.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { GLES20.glClearColor(red, green, blue, alpha); }
	public void glCompileShader(int shader) { GLES20.glCompileShader(shader); }
	/**
	 * imageSize must match the data length, such as DDSLoader's block count times 8 or 16 bytes,
	 * and internalformat comes from getGLESFormat.
	 */
	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) { GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data); }
	public int glCreateProgram() { return GLES20.glCreateProgram(); }
	public int glCreateShader(int type) { return GLES20.glCreateShader(type); }
	/**
	 * The delete and gen calls read or write n names starting at the IntBuffer's current position.
	 */
	public void glDeleteBuffers(int n, IntBuffer buffers) { GLES20.glDeleteBuffers(n, buffers); }
	public void glDeleteFramebuffers(int n, IntBuffer framebuffers) { GLES20.glDeleteFramebuffers(n, framebuffers); }
	public void glDeleteProgram(int program) { GLES20.glDeleteProgram(program); }
	public void glDeleteRenderbuffers(int n, IntBuffer renderbuffers) { GLES20.glDeleteRenderbuffers(n, renderbuffers); }
	public void glDeleteShader(int shader) { GLES20.glDeleteShader(shader); }
	public void glDeleteTextures(int n, IntBuffer textures) { GLES20.glDeleteTextures(n, textures); }
	public void glDepthFunc(int func) { GLES20.glDepthFunc(func); }
	public void glDepthMask(boolean flag) { GLES20.glDepthMask(flag); }
	public void glDetachShader(int program, int shader) { GLES20.glDetachShader(program, shader); }
	public void glDisableVertexAttribArray(int index) { GLES20.glDisableVertexAttribArray(index); }
	public void glDrawArrays(int mode, int first, int count) { GLES20.glDrawArrays(mode, first, count); }
	/**
	 * This overload reads indices at the given byte offset in the bound element array buffer, not
	 * from client memory.
	 */
	public void glDrawElements(int mode, int count, int type, int offset) { GLES20.glDrawElements(mode, count, type, offset); }
	public void glEnableVertexAttribArray(int index) { GLES20.glEnableVertexAttribArray(index); }
	public void glFinish() { GLES20.glFinish(); }
	public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) { GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer); }
	public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) { GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level); }
	public void glGenBuffers(int n, IntBuffer buffers) { GLES20.glGenBuffers(n, buffers); }
	public void glGenFramebuffers(int n, IntBuffer framebuffers) { GLES20.glGenFramebuffers(n, framebuffers); }
	public void glGenRenderbuffers(int n, IntBuffer renderbuffers) { GLES20.glGenRenderbuffers(n, renderbuffers); }
	public void glGenTextures(int n, IntBuffer textures) { GLES20.glGenTextures(n, textures); }
	public int glGetAttribLocation(int program, String name) { return GLES20.glGetAttribLocation(program, name); }
	/**
	 * Each call consumes one error flag, so calling it directly leaves less for checkGLError to
	 * report.
	 */
	public int glGetError() { return GLES20.glGetError(); }
	public String glGetProgramInfoLog(int program) { return GLES20.glGetProgramInfoLog(program); }
	public void glGetProgramiv(int program, int pname, IntBuffer params) { GLES20.glGetProgramiv(program, pname, params); }
	public String glGetShaderInfoLog(int shader) { return GLES20.glGetShaderInfoLog(shader); }
	public void glGetShaderiv(int shader, int pname, IntBuffer params) { GLES20.glGetShaderiv(shader, pname, params); }
	public String glGetString(int name) { return GLES20.glGetString(name); }
	public int glGetUniformLocation(int program, String name) { return GLES20.glGetUniformLocation(program, name); }
	public void glLinkProgram(int program) { GLES20.glLinkProgram(program); }
	public void glPixelStorei(int pname, int param) { GLES20.glPixelStorei(pname, param); }
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) { GLES20.glReadPixels(x, y, width, height, format, type, pixels); }
	public void glRenderbufferStorage(int target, int internalformat, int width, int height) { GLES20.glRenderbufferStorage(target, internalformat, width, height); }
	public void glShaderSource(int shader, String string) { GLES20.glShaderSource(shader, string); }
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
	public void glTexParameterf(int target, int pname, float param) { GLES20.glTexParameterf(target, pname, param); }
	public void glTexParameteri(int target, int pname, int param) { GLES20.glTexParameteri(target, pname, param); }
	public void glUniform1f(int location, float x) { GLES20.glUniform1f(location, x); }
	/**
	 * The vector uniform calls read from the FloatBuffer's current position, which is why
	 * AnimPlayer rewinds its bone buffers to 0 after filling them.
	 */
	public void glUniform1fv(int location, int count, FloatBuffer v) { GLES20.glUniform1fv(location, count, v); }
	public void glUniform1i(int location, int x) { GLES20.glUniform1i(location, x); }
	public void glUniform2f(int location, float x, float y) { GLES20.glUniform2f(location, x, y); }
	public void glUniform2fv(int location, int count, FloatBuffer v) { GLES20.glUniform2fv(location, count, v); }
	public void glUniform3f(int location, float x, float y, float z) { GLES20.glUniform3f(location, x, y, z); }
	public void glUniform3fv(int location, int count, FloatBuffer v) { GLES20.glUniform3fv(location, count, v); }
	public void glUniform4f(int location, float x, float y, float z, float w) { GLES20.glUniform4f(location, x, y, z, w); }
	public void glUniform4fv(int location, int count, FloatBuffer v) { GLES20.glUniform4fv(location, count, v); }
	/**
	 * Matrix4._mBuffer is already column-major, and ES 2.0 requires transpose to be false.
	 */
	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) { GLES20.glUniformMatrix4fv(location, count, transpose, value); }
	public void glUseProgram(int program) { GLES20.glUseProgram(program); }
	/**
	 * Client-memory form: the attribute data is read from the Buffer's current position.
	 */
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) { GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr); }
	/**
	 * Buffer-object form: offset is a byte offset into the bound GL_ARRAY_BUFFER.
	 */
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) { GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset); }
	public void glViewport(int x, int y, int width, int height) { GLES20.glViewport(x, y, width, height); }
}
