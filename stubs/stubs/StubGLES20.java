/*
 * Keeps its state in static fields guarded by the class lock: one name counter for every kind of
 * object, shader sources keyed by shader, and attached shaders keyed by program, which location()
 * reads to answer attribute and uniform lookups.
 */
package stubs;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's OpenGL ES 2.0 driver (a Robolectric shadow of GLES20, taking the
 * place of Robolectric's own ShadowGLES20). It draws nothing. It answers what the engine asks:
 * object names count up from 1, shaders compile and programs link, a program's attribute and
 * uniform locations exist for the names its shaders declare, the framebuffer is complete, and
 * glGetString/glGetIntegerv describe a plain ES 2.0 device. Calls it does not list do nothing.
 */
@Implements(GLES20.class)
public class StubGLES20
{
	private static final Pattern DECLARATION = Pattern.compile("\\b(attribute|uniform)\\s+\\w+\\s+(\\w+)");
	
	private static int nextName = 1;
	private static final HashMap<Integer, String> shaderSources = new HashMap<Integer, String>();
	private static final HashMap<Integer, List<Integer>> programShaders = new HashMap<Integer, List<Integer>>();
	
	private static synchronized void genNames(int n, IntBuffer names)
	{
		for (int i = 0; i < n; i++)
		{
			// A single counter feeds every object kind, so names never repeat across kinds, and
			// because the deletes do nothing, a name is never freed for reuse.
			names.put(names.position() + i, nextName++);
		}
	}
	
	@Implementation
	protected static void glGenBuffers(int n, IntBuffer buffers) { genNames(n, buffers); }
	
	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) { genNames(n, textures); }
	
	@Implementation
	protected static void glGenFramebuffers(int n, IntBuffer framebuffers) { genNames(n, framebuffers); }
	
	@Implementation
	protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) { genNames(n, renderbuffers); }
	
	@Implementation
	protected static synchronized int glCreateShader(int type) { return nextName++; }
	
	@Implementation
	protected static synchronized void glShaderSource(int shader, String source) { shaderSources.put(shader, source); }
	
	@Implementation
	protected static synchronized int glCreateProgram()
	{
		final int program = nextName++;
		programShaders.put(program, new ArrayList<Integer>());
		return program;
	}
	
	@Implementation
	protected static synchronized void glAttachShader(int program, int shader)
	{
		final List<Integer> shaders = programShaders.get(program);
		if (shaders != null)
		{
			shaders.add(shader);
		}
	}
	
	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params)
	{
		// Reports success for GL_COMPILE_STATUS and 0 for every other query, including
		// GL_INFO_LOG_LENGTH, where a real driver reports the log's length.
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
	}
	
	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params)
	{
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
	}
	
	@Implementation
	protected static String glGetShaderInfoLog(int shader) { return ""; }
	
	@Implementation
	protected static String glGetProgramInfoLog(int program) { return ""; }
	
	@Implementation
	protected static int glGetAttribLocation(int program, String name) { return location(program, "attribute", name); }
	
	@Implementation
	protected static int glGetUniformLocation(int program, String name) { return location(program, "uniform", name); }
	
	/**
	 * The declaration's place among the program's declarations of that kind, or -1.
	 */
	private static synchronized int location(int program, String kind, String name)
	{
		final List<Integer> shaders = programShaders.get(program);
		if (shaders == null)
		{
			return -1;
		}
		final List<String> names = new ArrayList<String>();
		for (int shader : shaders)
		{
			final Matcher matcher = DECLARATION.matcher(shaderSources.getOrDefault(shader, ""));
			while (matcher.find())
			{
				if (matcher.group(1).equals(kind) && !names.contains(matcher.group(2)))
				{
					names.add(matcher.group(2));
				}
			}
		}
		// Locations follow the order of first declaration across the attached shaders, counted
		// separately for attributes and uniforms. For example, "attribute vec3 a; attribute vec2
		// b;" gives b location 1. A real driver picks its own numbers and gives -1 for a declared
		// variable that the shaders never use.
		return names.indexOf(name);
	}
	
	@Implementation
	protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }
	
	@Implementation
	protected static int glGetError() { return GLES20.GL_NO_ERROR; }
	
	@Implementation
	protected static String glGetString(int name)
	{
		switch (name)
		{
			case GLES20.GL_VENDOR: return "stand-in";
			case GLES20.GL_RENDERER: return "stand-in renderer";
			case GLES20.GL_VERSION: return "OpenGL ES 2.0 stand-in";
			default: return "";
		}
	}
	
	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset)
	{
		// Gives 2048 for GL_MAX_TEXTURE_SIZE and 0 for any other query, whatever a real device
		// would report.
		params[offset] = (pname == GLES20.GL_MAX_TEXTURE_SIZE) ? 2048 : 0;
	}

	// Drawing and state calls: accepted and ignored.
	@Implementation protected static void glActiveTexture(int texture) {}
	@Implementation protected static void glBindBuffer(int target, int buffer) {}
	@Implementation protected static void glBindFramebuffer(int target, int framebuffer) {}
	@Implementation protected static void glBindRenderbuffer(int target, int renderbuffer) {}
	@Implementation protected static void glBindTexture(int target, int texture) {}
	@Implementation protected static void glBlendFunc(int sfactor, int dfactor) {}
	@Implementation protected static void glBufferData(int target, int size, Buffer data, int usage) {}
	@Implementation protected static void glClear(int mask) {}
	@Implementation protected static void glClearColor(float red, float green, float blue, float alpha) {}
	@Implementation protected static void glCompileShader(int shader) {}
	@Implementation protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {}
	@Implementation protected static void glDeleteBuffers(int n, IntBuffer buffers) {}
	@Implementation protected static void glDeleteFramebuffers(int n, IntBuffer framebuffers) {}
	@Implementation protected static void glDeleteProgram(int program) {}
	@Implementation protected static void glDeleteRenderbuffers(int n, IntBuffer renderbuffers) {}
	@Implementation protected static void glDeleteShader(int shader) {}
	@Implementation protected static void glDeleteTextures(int n, IntBuffer textures) {}
	@Implementation protected static void glDepthFunc(int func) {}
	@Implementation protected static void glDepthMask(boolean flag) {}
	@Implementation protected static void glDetachShader(int program, int shader) {}
	@Implementation protected static void glDisable(int cap) {}
	@Implementation protected static void glDisableVertexAttribArray(int index) {}
	@Implementation protected static void glDrawArrays(int mode, int first, int count) {}
	@Implementation protected static void glDrawElements(int mode, int count, int type, int offset) {}
	@Implementation protected static void glEnable(int cap) {}
	@Implementation protected static void glEnableVertexAttribArray(int index) {}
	@Implementation protected static void glFinish() {}
	@Implementation protected static void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {}
	@Implementation protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {}
	@Implementation protected static void glLinkProgram(int program) {}
	@Implementation protected static void glPixelStorei(int pname, int param) {}
	@Implementation protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {}
	@Implementation protected static void glRenderbufferStorage(int target, int internalformat, int width, int height) {}
	@Implementation protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {}
	@Implementation protected static void glTexParameterf(int target, int pname, float param) {}
	@Implementation protected static void glTexParameteri(int target, int pname, int param) {}
	@Implementation protected static void glUniform1f(int location, float x) {}
	@Implementation protected static void glUniform1fv(int location, int count, FloatBuffer v) {}
	@Implementation protected static void glUniform1i(int location, int x) {}
	@Implementation protected static void glUniform2f(int location, float x, float y) {}
	@Implementation protected static void glUniform2fv(int location, int count, FloatBuffer v) {}
	@Implementation protected static void glUniform3f(int location, float x, float y, float z) {}
	@Implementation protected static void glUniform3fv(int location, int count, FloatBuffer v) {}
	@Implementation protected static void glUniform4f(int location, float x, float y, float z, float w) {}
	@Implementation protected static void glUniform4fv(int location, int count, FloatBuffer v) {}
	@Implementation protected static void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {}
	@Implementation protected static void glUseProgram(int program) {}
	@Implementation protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {}
	@Implementation protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {}
	@Implementation protected static void glViewport(int x, int y, int width, int height) {}

	@Implementation
	protected static void _nativeClassInit() {}
}
