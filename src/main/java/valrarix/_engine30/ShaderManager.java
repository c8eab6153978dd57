/*
 * Compiles, caches and hands out GL shader programs by name, and falls back to a built-in default
 * program when a file cannot be read, compiled or linked, or when a name is unknown. createProgram
 * makes sure the default exists, then FindShader turns a resource path plus preamble lines into a
 * shader ID. FindShader reuses IDs already in shaderIDs; otherwise it reads the source through
 * loadShader, which inlines #include lines, and compiles it with CompileShader. Programs live in
 * programList, which getProgram reads through a one-entry cache of the last name. unload deletes
 * the programs and shaders, then rebuilds the default so lookups keep working.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.HashMap;

public final class ShaderManager
{
	
	private final static String DEFAULT_VS_NAME = "def_vs";
	private final static String DEFAULT_PS_NAME = "def_ps";
	private final static String DEFAULT_PROG_NAME = "def";
	
	private final static int VERTEX_SHADER = GLES20.GL_VERTEX_SHADER;
	private final static int FRAGMENT_SHADER = GLES20.GL_FRAGMENT_SHADER;
	private final static int COMPILE_STATUS = GLES20.GL_COMPILE_STATUS;
	
	/**
	 * One-entry cache for getProgram. unload clears it together with programList, so it cannot
	 * outlive the programs it points to.
	 */
	private String lastName = null;
	private ShaderProgram lastProgram = null;
	
	/**
	 * Program name to program. It also holds the default under "def", and getProgram adds unknown
	 * names mapped to that default.
	 */
	private HashMap<String, ShaderProgram> programList = new HashMap<String, ShaderProgram>();
	/**
	 * Shader key (path, then each preamble line after a ";") to compiled GL shader ID. The same
	 * file with the same preamble is compiled once and can be shared by several programs.
	 */
	private HashMap<String, Integer> shaderIDs = new HashMap<String, Integer>();

	/**
	 * Guards CreateDefaultShader; unload resets it so the default is rebuilt after the old one is
	 * deleted.
	 */
	private boolean defaultShaderCreated = false;
	
	public ShaderProgram createProgram( String name, String vsPath, String fsPath, String... paramPreamble )
	{
		ShaderProgram sp = null;
		
		// A duplicate name returns the existing program; the paths and preamble given in this call
		// are ignored.
		if( programList.containsKey( name ) )
		{
			SysLog.writeV( "ShaderManager: Already have a program with name: " + name );
			sp = programList.get( name );
		}
		else
		{
			// The default must exist before any custom shader is tried, because the catch below
			// looks up "def_vs" and "def_ps" in shaderIDs.
			if( !defaultShaderCreated )
			{
				CreateDefaultShader();
			}
			
			try
			{
				SysLog.writeV( "ShaderManager reading " + vsPath + ", " + fsPath );
				int vsID = FindShader( VERTEX_SHADER, vsPath, paramPreamble );
				int psID = FindShader( FRAGMENT_SHADER, fsPath, paramPreamble );
				
				sp = new ShaderProgram( vsID, psID );
				programList.put( name, sp );
			}
			catch( Exception e )
			{
				// A missing file, a compile error, or a link error thrown by the ShaderProgram
				// constructor all land here. The name is then bound to a new program linked from
				// the default shaders.
				SysLog.writeD( "CreateProgram: Error creating new ShaderProgram " + name + "!" );
				e.printStackTrace();
				
				SysLog.writeV( "CreateProgram: Creating from default!" );
				// Called with no preamble, so the keys are exactly "def_vs" and "def_ps", which
				// CreateDefaultShader stored; the cached IDs are returned and nothing is read from
				// resources.
				int vsID = FindShader( VERTEX_SHADER, DEFAULT_VS_NAME );
				int psID = FindShader( FRAGMENT_SHADER, DEFAULT_PS_NAME );
				
				sp = new ShaderProgram( vsID, psID );
				programList.put( name, sp );
			}
		}
		
		return sp;
	}
	
	public boolean isProgram( String name )
	{
		return programList.containsKey( name );
	}
	
	public ShaderProgram getProgram( String name )
	{
		ShaderProgram sp;
		
		// Reference comparison: only the same String object hits the cache. An equal but distinct
		// string falls through to the map lookup, which gives the same program.
		if( name == lastName )
		{
			sp = lastProgram;
		}
		else
		{
			try
			{
				sp = programList.get( name );
				// A missing entry is turned into an exception so it takes the same fallback path
				// as any other lookup failure.
				if( sp == null ) throw new Exception();
				lastProgram = sp;
				lastName = name;
			}
			catch( Exception e )
			{
				SysLog.writeD( "ERROR: couldn't find ShaderProgram: " + name );
				// The unknown name is stored mapped to the default program, so later lookups find
				// it directly and isProgram reports true for it.
				sp = programList.get( DEFAULT_PROG_NAME );
				programList.put( name, sp );
			}
		}
		
		return sp;
	}
	
	public void unload()
	{
		SysLog.writeV( "ShaderManager unloading all shaders" );
		
		for( ShaderProgram prog : programList.values() )
		{
			prog.unload();
		}
		
		defaultShaderCreated = false;
		programList.clear();
		lastName = null;
		lastProgram = null;
		
		// Shaders are deleted only after every program has been unloaded, because each program's
		// unload detaches its shaders first.
		for( int id : shaderIDs.values() )
		{
			GL20.gl.glDeleteShader( id );
		}
		shaderIDs.clear();
		
		// Rebuilt at once so that getProgram's fallback and createProgram's recovery path have a
		// default to use.
		CreateDefaultShader();
		
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Private
	//////////////////////////////////////////////////////////////////////////
	private int FindShader( int type, String path, String... paramPreamble ) throws RuntimeException
	{		
		int id;
		
		// Use the shader name + paramPreamble as the key
		String name = path;
		// Preamble lines go at the top of the source and also into the cache key. With path
		// "water" and preamble {"#define A", "#define B"}, the key is "water;#define A;#define B"
		// and the code starts "#define A\n#define B\n".
		String code = "";
		for( String preambleItem : paramPreamble )
		{		
			name = name + ";" + preambleItem;
			code = code + preambleItem + "\n";
		}
		
		Integer idInt = shaderIDs.get( name );
		
		if( idInt == null )
		{
			// couldn't find that shader, try to compile it
			try
			{
				// Any read failure, including a failing nested include, is rethrown as a
				// RuntimeException naming only the top-level path.
				code = code + loadShader( path );
			}
			catch( Exception e )
			{
				// failed to load file
				throw new RuntimeException( "ShaderManager: error loading " + path );
			}
			
			// A compile failure throws before the put, so nothing is cached and a later request
			// compiles again.
			id = CompileShader( type, code );
			shaderIDs.put( name, id );
		}
		else
		{
			id = idInt;
		}
		
		return id;
	}
	
	/**
	 * The default colours each fragment from its texture coordinate (x into red, y into blue,
	 * green and alpha fixed at 1) and never samples s_diffuse.
	 */
	private void CreateDefaultShader()
	{
		if( !defaultShaderCreated )
		{
			// Create the default shader to use when requests are made for shaders that don't exist
			final String defaultVS =
			"attribute vec4 a_position;  \n"+
			"attribute vec2 a_texcoord_0;  \n"+
			"varying vec2 v_texcoord_0;  \n"+
			"uniform mat4 u_mtx_modelviewproj;  \n"+
			"void main()  \n"+
			"{  \n"+
			"\tgl_Position = u_mtx_modelviewproj * a_position;  \n"+
			"\tv_texcoord_0 = a_texcoord_0;  \n"+
			"}  \n";
			
			final String defaultPS =
			"precision mediump float;  \n"+
			"varying vec2 v_texcoord_0;  \n"+
			"uniform sampler2D s_diffuse;  \n"+
			"void main()  \n"+
			"{  \n"+
			"\tgl_FragColor = vec4( v_texcoord_0.x, 1.0, v_texcoord_0.y, 1.0 );  \n"+
			"}  \n";
			
			int vsID = CompileShader( VERTEX_SHADER, defaultVS );
			int psID = CompileShader( FRAGMENT_SHADER, defaultPS );
			// Stored under fixed keys without a preamble suffix, matching how createProgram's
			// fallback calls FindShader.
			shaderIDs.put( DEFAULT_VS_NAME, vsID );
			shaderIDs.put( DEFAULT_PS_NAME, psID );
			
			ShaderProgram sp = new ShaderProgram( vsID, psID );
			programList.put( DEFAULT_PROG_NAME, sp );	
			
			defaultShaderCreated = true;
		}
	}
	
	/**
	 * Returns a compiled shader ID or throws; on a compile failure the created shader object is
	 * deleted first.
	 */
	private int CompileShader( int type, String code )
	{
		// Create the shader object
		int id = GL20.gl.glCreateShader( type );
		
		if ( id == 0 )
		{
			throw new RuntimeException( "ShaderManager: error creating the shader object." );
		}
		
		// Pass in the shader source.
		GL20.gl.glShaderSource( id, code );
		
		GL20.gl.glCompileShader( id );
		
		// Get the compilation status.
		IntBuffer resultBuffer = Utility.newIntBuffer( 1 );
		GL20.gl.glGetShaderiv( id, COMPILE_STATUS, resultBuffer );
		
		int compileResult = resultBuffer.get(0);
		
		// If the compilation failed, log the error and throw.
		if ( compileResult == 0)
		{
			SysLog.writeD( "ShaderManager: compile error log:\n" + GL20.gl.glGetShaderInfoLog( id ) );
			GL20.gl.glDeleteShader( id );
		
			throw new RuntimeException( "ShaderManager: error compiling the shader." );
		}
		
		return id;
	}
	
	/**
	 * Reads a shader resource line by line through AppContext.openResourceRaw and returns the text
	 * with each line ending in "\n".
	 */
	private String loadShader( String path ) throws Exception
	{		
		// Read in the shader
		InputStream inputStream = AppContext.openResourceRaw( path );
		BufferedReader inputReader = new BufferedReader( 
			new InputStreamReader( inputStream ), 4096 );
		
		String contents = "";
		
		// The reader is closed however the read ends, a failing nested include included.
		try
		{
			while( true )
			{
				String line = inputReader.readLine();
				if( line == null ) break;
				// looking for #include
				String[] tokens = line.split( "\\s" );
				// The directive is recognised only at the start of a line: a leading space or tab
				// makes the first token empty.
				if( tokens.length > 0 && tokens[ 0 ].contentEquals( "#include" ) )
				{
					// Chop off everything from the '.'
					String includePath = tokens[ 1 ];
					// For "#include common.glsl", everything from the first '.' is dropped and the
					// resource "common" is loaded.
					if( includePath.contains( "." ) ) includePath = includePath.split( "\\." )[ 0 ];
					try
					{
						// The included file's full text replaces the directive line, and includes
						// inside it are expanded in turn by recursion.
						line = loadShader( includePath );
					}
					catch( Exception e )
					{
						SysLog.writeD( "ShaderManager: error loading include file: " + includePath );
						throw e;
					}
				}
			
				contents += line + "\n";
			}
		}
		finally
		{
			inputReader.close();
		}
		
		return contents;
	}
	
}
