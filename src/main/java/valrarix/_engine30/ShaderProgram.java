/*
 * Wraps one linked GL program and maps a fixed table of engine-wide argument slots, the ARG_
 * constants for vertex attributes, texture samplers and uniforms, to the locations this program
 * exposes. The constructor links the vertex and fragment shader IDs, then looks up each slot by
 * its GLSL variable name. Slots below NUM_ATTRIBUTES use attribute locations and the rest use
 * uniform locations; slots the program lacks stay null. The setAttribute, setUniform and setSample
 * methods index that table and skip absent slots without error, so a caller can feed any program
 * the same data. unbind disables the enabled attribute arrays, and unload deletes the program.
 */
package valrarix._engine30;

import android.opengl.GLES20;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ShaderProgram
{
	/**
	 * Slot indices. Each constant is an index into _argumentArray, and indices 0 to 14 are vertex
	 * attributes.
	 */
	public final static int ARG_ATTRIB_NONE			= -1;

	// Shader Attributes
	public final static int ARG_ATTRIB_POSITION		= 0;
	public final static int ARG_ATTRIB_NORMAL		= 1;
	public final static int ARG_ATTRIB_COLOR0		= 2;
	public final static int ARG_ATTRIB_TANGENT		= 3;
	public final static int ARG_ATTRIB_TEXCOORD0	= 4;
	public final static int ARG_ATTRIB_TEXCOORD1	= 5;
	public final static int ARG_ATTRIB_POSITION_BLEND		= 6;
	public final static int ARG_ATTRIB_NORMAL_BLEND		= 7;
	public final static int ARG_ATTRIB_TANGENT_BLEND		= 8;
	public final static int ARG_ATTRIB_INSTANCE_INDEX		= 9;
	public final static int ARG_ATTRIB_VEC2_POSITION		= 10;
	public final static int ARG_ATTRIB_FLOAT_POSITION		= 11;
	public final static int ARG_ATTRIB_FLOAT_SIZE			= 12;
	public final static int ARG_ATTRIB_SKININDEX			= 13;
	public final static int ARG_ATTRIB_SKINWEIGHT			= 14;

	// Shader Samplers
	public final static int ARG_SAMPLE_DIFFUSE			= 15;
	public final static int ARG_SAMPLE_NORMALS			= 16;
	public final static int ARG_SAMPLE_FLUID			= 17;
	public final static int ARG_SAMPLE_INTENSITY		= 18;
	public final static int ARG_SAMPLE_REFLECT			= 19;
	public final static int ARG_SAMPLE_DETAIL			= 20;
	public final static int ARG_SAMPLE_EX1				= 21;
	public final static int ARG_SAMPLE_EX2				= 22;
	
	// Shader Uniforms
	public final static int ARG_UNIFORM_MATRIX_MODEL			= 23;
	public final static int ARG_UNIFORM_MATRIX_VIEW				= 24;
	public final static int ARG_UNIFORM_MATRIX_MODELVIEW		= 25;
	public final static int ARG_UNIFORM_MATRIX_PROJECTION		= 26;
	public final static int ARG_UNIFORM_MATRIX_MODELVIEWPROJ	= 27;
	public final static int ARG_UNIFORM_MATRIX_MODEL_INVERSE	= 28;
	public final static int ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE 	= 29;
	public final static int ARG_UNIFORM_MATRIX_MISC 		= 30;
	public final static int ARG_UNIFORM_FLOAT_BLENDAMOUNT		= 31;
	public final static int ARG_UNIFORM_VEC3_TRANSLATION		= 32;
	public final static int ARG_UNIFORM_VEC3_OFFSET 			= 33;
	public final static int ARG_UNIFORM_VEC3_SCALE 				= 34;
	public final static int ARG_UNIFORM_FLOAT_ANGLE 			= 35;
	public final static int ARG_UNIFORM_FLOAT_DECAY 			= 36;
	public final static int ARG_UNIFORM_FLOAT_SIZE 				= 37;
	public final static int ARG_UNIFORM_FLOAT_SPEED 			= 38;
	public final static int ARG_UNIFORM_FLOAT_TIMEOFFSET 		= 39;
	public final static int ARG_UNIFORM_FLOAT_GLOSS 			= 40;
	public final static int ARG_UNIFORM_GRAVITY 				= 41;
	public final static int ARG_UNIFORM_COLOR0 					= 42;
	public final static int ARG_UNIFORM_COLOR1 					= 43;
	public final static int ARG_UNIFORM_COLOR2 					= 44;
	public final static int ARG_UNIFORM_COLOR3 					= 45;
	public final static int ARG_UNIFORM_VEC3_TEXELSIZE 			= 46;
	public final static int ARG_UNIFORM_VEC3_WIND 				= 47;
	public final static int ARG_UNIFORM_VEC3_DIRECTION 			= 48;
	public final static int ARG_UNIFORM_VEC2_SIZE 				= 49;
	public final static int ARG_UNIFORM_VEC4ARRAY_BONEQUAT		= 50;
	public final static int ARG_UNIFORM_VEC4ARRAY_BONEPOS		= 51;
	public final static int ARG_UNIFORM_VEC4_LIGHTSOURCE		= 52;
	public final static int ARG_UNIFORM_MATRIX_CAMERA_TEXTURE	= 53;

	// Shared Shader Samplers
	public final static int ARG_SAMPLE_CAMERA					= 54;
	
	/**
	 * Slots with an index below 15 (ARG_SAMPLE_DIFFUSE) are looked up as attributes and disabled
	 * by unbind; every other slot is a uniform.
	 */
	private final static int NUM_ATTRIBUTES = ARG_SAMPLE_DIFFUSE;
	/**
	 * Length of _argumentArray, one past ARG_SAMPLE_CAMERA (54); a new slot constant must stay
	 * below it.
	 */
	private final static int _NUM_ARGUMENTS = 55;
	
	/**
	 * Index i selects GL_TEXTUREi, so setSample accepts texture units 0 to 9 only.
	 */
	private final static int[] _textureUnits = new int[]
	{
		GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4,
		GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8, GLES20.GL_TEXTURE9
	};
	
	//////////////////////////////////////////////////////////////////////////
	// Private Inner Class
	//////////////////////////////////////////////////////////////////////////
	private class ArgumentData
	{
		/**
		 * Location returned by GL for the variable.
		 */
		public final int ID;
		/**
		 * Component count from getAttributeSize: 1, 2, 3, 4, or 16 for a 4x4 matrix.
		 */
		public final int size;
		
		public ArgumentData( String aName, int aID, int aSize )
		{
			ID = aID;
			size = aSize;
		}
	}
	
	/**
	 * Indexed by slot constant; null means this program has no such variable.
	 */
	private final ArgumentData[] _argumentArray = new ArgumentData[ _NUM_ARGUMENTS ];
	/**
	 * Holds one 4x4 matrix for the setUniform(Matrix4) path on SDK levels below 9.
	 */
	private final FloatBuffer _scratchBuffer = Utility.newFloatBuffer( 16 );
	/**
	 * -1 before linking, the GL program handle once linked, -2 after unload.
	 */
	private int _programID = -1;
	private final int _vsID;
	private final int _psID;
	
	public static void ShaderLog( String s )
	{
		SysLog.writeV( s );
	}
	
	//////////////////////////////////////////////////////////////////////////
	public ShaderProgram( int vsID, int psID )
	{
		// Linking has to come first, because fillArgumentArray queries locations on _programID.
		_programID = linkProgram( vsID, psID );
		_vsID = vsID;
		_psID = psID;
		fillArgumentArray();
	}
	
	public int getID()
	{
		return _programID;
	}
	
	public boolean hasArgument( int argName )
	{
		// argName must be 0 to 54; any other value throws ArrayIndexOutOfBoundsException.
		return _argumentArray[ argName ] != null;
	}
	
	public int getArgumentID( int argName )
	{
		ArgumentData arg = _argumentArray[ argName ];
		
		// -1 for an absent slot, the same value GL returns for an unknown variable.
		return ( arg == null ) ? -1 : arg.ID;
	}
	
	public void setAttribute( int attributeID, FloatBuffer buffer )
	{
		ArgumentData arg = _argumentArray[ attributeID ];
		
		if( arg != null )
		{
			// Reads floats from client memory with stride 0 (tightly packed), taking size
			// components per vertex; for example, a texcoord slot reads 2 floats per vertex.
			GL20.gl.glVertexAttribPointer( arg.ID, arg.size, GLES20.GL_FLOAT, false, 0, buffer );
			GL20.gl.glEnableVertexAttribArray( arg.ID );
		}
	}
	public void setAttribute( int attributeID, int vboID )
	{
		// Float, not normalised, tightly packed, starting at byte 0 of the buffer object.
		setAttribute( attributeID, vboID, GLES20.GL_FLOAT, false, 0, 0 );
	}
	public void setAttribute( int attributeID, int vboID, int type, boolean normalized )
	{
		setAttribute( attributeID, vboID, type, normalized, 0, 0 );
	}
	public void setAttribute( int attributeID, int vboID, int type, boolean normalized, int stride, int offset )
	{
		ArgumentData arg = _argumentArray[ attributeID ];
		
		if( arg != null )
		{
			// The buffer object stays bound to GL_ARRAY_BUFFER after the call, and offset is a
			// byte offset into it.
			GL20.gl.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vboID );
			GL20.gl.glVertexAttribPointer( arg.ID, arg.size, type, normalized, stride, offset );
			GL20.gl.glEnableVertexAttribArray( arg.ID );
		}
	}
	
	public void setUniformArray( int argumentID, FloatBuffer buffer, int arrayCount )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			// The slot's size picks the GL call. A size-4 slot such as
			// ARG_UNIFORM_VEC4ARRAY_BONEQUAT with arrayCount 20 uploads 80 floats starting at the
			// buffer's position.
			switch( arg.size )
			{
				case 1:
					GL20.gl.glUniform1fv( arg.ID, arrayCount, buffer );
					break;
				case 2:
					GL20.gl.glUniform2fv( arg.ID, arrayCount, buffer );
					break;
				case 3:
					GL20.gl.glUniform3fv( arg.ID, arrayCount, buffer );
					break;
				case 4:
					GL20.gl.glUniform4fv( arg.ID, arrayCount, buffer );
					break;
				case 16:
					GL20.gl.glUniformMatrix4fv( arg.ID, arrayCount, false, buffer );
					break;
			}
		}
	}
	
	public void setUniform( int argumentID, FloatBuffer buffer )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			// Same mapping as setUniformArray with a count of 1; for example, a size-3 slot reads
			// 3 floats from the buffer's current position.
			switch( arg.size )
			{
				case 1:
					GL20.gl.glUniform1fv( arg.ID, 1, buffer );
					break;
				case 2:
					GL20.gl.glUniform2fv( arg.ID, 1, buffer );
					break;
				case 3:
					GL20.gl.glUniform3fv( arg.ID, 1, buffer );
					break;
				case 4:
					GL20.gl.glUniform4fv( arg.ID, 1, buffer );
					break;
				case 16:
					GL20.gl.glUniformMatrix4fv( arg.ID, 1, false, buffer );
					break;
			}
		}
	}

	public void setUniform( int argumentID, Matrix4 mat )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			// Below SDK 9 the matrix array is copied into the scratch buffer. Otherwise the
			// matrix's own buffer is sent after being rewound to position 0. Neither path checks
			// the slot's size.
			if( Build.VERSION.SDK_INT < 9 )
			{
				Utility.putArrayToBuffer( mat._m, 0, _scratchBuffer, 16 );
				_scratchBuffer.position( 0 );
				GL20.gl.glUniformMatrix4fv( arg.ID, 1, false, _scratchBuffer );
			}
			else
			{
				FloatBuffer buffer = mat._mBuffer;
				buffer.position( 0 );
				GL20.gl.glUniformMatrix4fv( arg.ID, 1, false, buffer );
			}
		}
	}
	
	public void setUniform( int argumentID, Vector3 value )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			// Each scalar setter requires the slot's size to match its arity.
			// setUniform(ARG_UNIFORM_VEC2_SIZE, x, y) passes with size 2; the same call on
			// ARG_UNIFORM_VEC3_SCALE throws, since that slot's size is 3.
			if( 3 != arg.size )
			{
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
			GL20.gl.glUniform3f(arg.ID, value.x, value.y, value.z);
		}
	}
	
	public void setUniform( int argumentID, float x, float y )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			if( 2 != arg.size )
			{
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
			GL20.gl.glUniform2f(arg.ID, x, y);
		}
	}
	
	public void setUniform( int argumentID, float x, float y, float z )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			if( 3 != arg.size )
			{
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
			GL20.gl.glUniform3f(arg.ID, x, y, z);
		}
	}
	
	public void setUniform( int argumentID, float x, float y, float z, float a )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			if( 4 != arg.size )
			{
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
			GL20.gl.glUniform4f(arg.ID, x, y, z, a );
		}
	}
	
	public void setUniform( int argumentID, Vector4 value )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			if( 4 != arg.size )
			{
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
			GL20.gl.glUniform4f(arg.ID, value.x, value.y, value.z, value.a );
		}
	}
	
	public void setUniform( int argumentID, float value )
	{
		ArgumentData arg = _argumentArray[ argumentID ];
		
		if( arg != null )
		{
			if( 1 != arg.size )
			{
                throw new RuntimeException("ShaderProgram::setUniform size mismatch");
            }
			GL20.gl.glUniform1f(arg.ID, value);
		}
	}
	
	public void setSample( int samplerID, int textureUnit )
	{
		ArgumentData arg = _argumentArray[ samplerID ];
		
		if( arg != null )
		{
			// The chosen unit is left active, so a texture bound after this call attaches to it;
			// the sampler uniform receives the unit number, not the GL_TEXTUREi enum.
			GL20.gl.glActiveTexture( _textureUnits[ textureUnit ] );
			GL20.gl.glUniform1i( arg.ID, textureUnit );
		}
	}
	
	public void unbind()
	{		
		// disable loaded attribs
		int attribIndex;
		// Only the 15 attribute slots are walked, disabling those this program has.
		for( attribIndex = 0; attribIndex < NUM_ATTRIBUTES; attribIndex++ )
		{
			ArgumentData arg = _argumentArray[ attribIndex ];
			if( arg != null ) GL20.gl.glDisableVertexAttribArray( arg.ID );
		}
		
		// reset to texture unit 0
		GL20.gl.glActiveTexture( _textureUnits[ 0 ] );
	}
	
	public void unload()
	{
		// Only the program is deleted: the shader objects are left for ShaderManager.unload to
		// delete.
		GL20.gl.glDetachShader( _programID, _vsID );
		GL20.gl.glDetachShader( _programID, _psID );
		GL20.gl.glDeleteProgram( _programID );
		_programID = -2;
	}
	
	//////////////////////////////////////////////////////////////////////////
	private void fillArgumentArray()
	{
		// The strings must match the GLSL variable names exactly. The order does not matter, since
		// each call writes only its own slot.
		createArgData( ARG_ATTRIB_POSITION , "a_position" );
		createArgData( ARG_ATTRIB_VEC2_POSITION , "a_vec2_position" );
		createArgData( ARG_ATTRIB_FLOAT_POSITION, "a_float_position" );
		createArgData( ARG_ATTRIB_TEXCOORD0	, "a_texcoord_0" );
		createArgData( ARG_ATTRIB_TEXCOORD1	, "a_texcoord_1" );
		createArgData( ARG_ATTRIB_NORMAL , "a_normal" );
		createArgData( ARG_ATTRIB_COLOR0		, "a_color_0" );
		createArgData( ARG_ATTRIB_TANGENT , "a_tangent" );
		createArgData( ARG_ATTRIB_FLOAT_SIZE			, "a_float_size" );
		createArgData( ARG_ATTRIB_SKININDEX				, "a_skinindex" );
		createArgData( ARG_ATTRIB_SKINWEIGHT			, "a_skinweight" );
		
		createArgData( ARG_ATTRIB_POSITION_BLEND		, "a_position_blend" );
		createArgData( ARG_ATTRIB_NORMAL_BLEND			, "a_normal_blend" );
		createArgData( ARG_ATTRIB_TANGENT_BLEND 		, "a_tangent_blend" );
		createArgData( ARG_ATTRIB_INSTANCE_INDEX 		, "a_index" );
		
		// Create entries for the texture samplers
		createArgData( ARG_SAMPLE_DIFFUSE, "s_diffuse" );
		createArgData( ARG_SAMPLE_NORMALS, "s_normals" );
		createArgData( ARG_SAMPLE_FLUID, "s_fluid" );
		createArgData( ARG_SAMPLE_INTENSITY, "s_intensity" );
		createArgData( ARG_SAMPLE_REFLECT, "s_reflect" );
		createArgData( ARG_SAMPLE_DETAIL, "s_detail" );
		createArgData( ARG_SAMPLE_EX1, "s_ex1" );
		createArgData( ARG_SAMPLE_EX2, "s_ex2" );
		createArgData( ARG_UNIFORM_MATRIX_MODEL, "u_mtx_model" );
		createArgData( ARG_UNIFORM_MATRIX_VIEW, "u_mtx_view" );
		createArgData( ARG_UNIFORM_MATRIX_MODELVIEW, "u_mtx_modelview" );
		createArgData( ARG_UNIFORM_MATRIX_PROJECTION, "u_mtx_proj" );
		createArgData( ARG_UNIFORM_MATRIX_MODELVIEWPROJ, "u_mtx_modelviewproj" );
		createArgData( ARG_UNIFORM_MATRIX_MODEL_INVERSE, "u_mtx_model_inverse" );
		createArgData( ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, "u_mtx_modelview_inverse" );
		createArgData( ARG_UNIFORM_MATRIX_MISC, "u_mtx_misc" );
		createArgData( ARG_UNIFORM_FLOAT_BLENDAMOUNT, "u_float_blendamount" );
		createArgData( ARG_UNIFORM_VEC3_TRANSLATION, "u_vec3_translation" );
		createArgData( ARG_UNIFORM_VEC3_OFFSET, "u_vec3_offset" );
		createArgData( ARG_UNIFORM_VEC3_SCALE, "u_vec3_scale" );
		createArgData( ARG_UNIFORM_FLOAT_ANGLE, "u_float_angle" );
		createArgData( ARG_UNIFORM_FLOAT_SIZE, "u_float_size" );
		createArgData( ARG_UNIFORM_FLOAT_SPEED, "u_float_speed" );
		createArgData( ARG_UNIFORM_FLOAT_TIMEOFFSET, "u_float_timeoffset" );
		createArgData( ARG_UNIFORM_FLOAT_GLOSS, "u_float_gloss" );
		createArgData( ARG_UNIFORM_FLOAT_DECAY, "u_float_decay" );
		createArgData( ARG_UNIFORM_GRAVITY, "u_gravity" );
		createArgData( ARG_UNIFORM_COLOR0, "u_color_0" );
		createArgData( ARG_UNIFORM_COLOR1, "u_color_1" );
		createArgData( ARG_UNIFORM_COLOR2, "u_color_2" );
		createArgData( ARG_UNIFORM_COLOR3, "u_color_3" );
		createArgData( ARG_UNIFORM_VEC3_TEXELSIZE, "u_vec3_texelsize" );
		createArgData( ARG_UNIFORM_VEC3_WIND, "u_vec3_wind" );
		createArgData( ARG_UNIFORM_VEC3_DIRECTION, "u_vec3_direction" );
		createArgData( ARG_UNIFORM_VEC2_SIZE, "u_vec2_size" );	
		createArgData( ARG_UNIFORM_VEC4ARRAY_BONEQUAT, "u_vec4a_bonequat" );
		createArgData( ARG_UNIFORM_VEC4ARRAY_BONEPOS, "u_vec4a_bonepos" );
		createArgData( ARG_UNIFORM_VEC4_LIGHTSOURCE, "u_vec4_lightsource" );
		createArgData( ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, "u_mtx_camera_texture" );
		
		// Shared Shader Samplers
		createArgData( ARG_SAMPLE_CAMERA, "s_camera" );
	}
	
	/**
	 * Covers uniforms as well as attributes. Anything not listed gets 3: position, normal, the
	 * blend position and normal, the vec3 uniforms, u_gravity, and the samplers, whose size
	 * setSample never reads.
	 */
	private int getAttributeSize( int attributeID )
	{
		int size;
		
		switch( attributeID )
		{
			case( ARG_ATTRIB_TANGENT_BLEND ):
			case( ARG_ATTRIB_TANGENT ):
			case( ARG_ATTRIB_COLOR0 ):
			case( ARG_ATTRIB_SKININDEX ):
			case( ARG_ATTRIB_SKINWEIGHT ):
				size = 4;
				break;
			case( ARG_ATTRIB_TEXCOORD0 ):
			case( ARG_ATTRIB_TEXCOORD1 ):
			case( ARG_ATTRIB_VEC2_POSITION ):
			case( ARG_UNIFORM_VEC2_SIZE ):
				size = 2;
				break;
			case( ARG_ATTRIB_INSTANCE_INDEX ):
			case( ARG_ATTRIB_FLOAT_POSITION ):
			case( ARG_ATTRIB_FLOAT_SIZE ):
			case( ARG_UNIFORM_FLOAT_BLENDAMOUNT ):
			case( ARG_UNIFORM_FLOAT_ANGLE ):
			case( ARG_UNIFORM_FLOAT_DECAY ):
			case( ARG_UNIFORM_FLOAT_SIZE ):
			case( ARG_UNIFORM_FLOAT_SPEED ):
			case( ARG_UNIFORM_FLOAT_TIMEOFFSET ):
			case( ARG_UNIFORM_FLOAT_GLOSS ):
				size = 1;
				break;
			case( ARG_UNIFORM_MATRIX_MODEL ):
			case( ARG_UNIFORM_MATRIX_VIEW ):
			case( ARG_UNIFORM_MATRIX_MODELVIEW ):
			case( ARG_UNIFORM_MATRIX_PROJECTION ):
			case( ARG_UNIFORM_MATRIX_MODELVIEWPROJ ):
			case( ARG_UNIFORM_MATRIX_MODEL_INVERSE ):
			case( ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE ):
			case( ARG_UNIFORM_MATRIX_CAMERA_TEXTURE ):
			case( ARG_UNIFORM_MATRIX_MISC ):
				size = 16;
				break;
			case( ARG_UNIFORM_COLOR0 ):
			case( ARG_UNIFORM_COLOR1 ):
			case( ARG_UNIFORM_COLOR2 ):
			case( ARG_UNIFORM_COLOR3 ):
			case( ARG_UNIFORM_VEC4ARRAY_BONEQUAT ):
			case( ARG_UNIFORM_VEC4ARRAY_BONEPOS ):
			case( ARG_UNIFORM_VEC4_LIGHTSOURCE ):
				size = 4;
				break;
			default:
				size = 3;
				break;
		}
		
		return size;
	}
	
	private void createArgData( int argID, String varName )
	{
		int loc;
		
		// Both lookups run against the linked program, so this is only valid after linkProgram has
		// succeeded.
		if( argID < NUM_ATTRIBUTES )
		{
			loc = GL20.gl.glGetAttribLocation( _programID, varName );
		}
		else
		{
			loc = GL20.gl.glGetUniformLocation( _programID, varName );
		}
		
		if( loc == -1 )
		{
			// Written explicitly, so an absent variable always reads as null in hasArgument and
			// the setters.
			_argumentArray[ argID ] = null;
		}
		else
		{
			int size = getAttributeSize( argID );
			//name, ID, size
			_argumentArray[ argID ] = new ArgumentData( varName, loc, size );
		}
		
	}
	
	/**
	 * Links the two shaders into a new program and returns its handle. On link failure it logs the
	 * info log and deletes the program, and the exception propagates out of the constructor.
	 */
	private int linkProgram( int vsID, int psID )
	{
		// Create a program object and store the handle to it.
		int id = GL20.gl.glCreateProgram();
		
		if ( id == 0 )
		{
			throw new RuntimeException("Creating program didn't work");
		}
		
		GL20.gl.glAttachShader( id, vsID );
		GL20.gl.glAttachShader( id, psID );
		GL20.gl.glLinkProgram( id );
		
		// Get the link status.
		ByteBuffer resultBufferBytes = ByteBuffer.allocateDirect( 4 );
		// GL writes the status into this buffer, which is direct and in native byte order.
		resultBufferBytes.order( ByteOrder.nativeOrder() );
		IntBuffer resultBuffer = resultBufferBytes.asIntBuffer();
		
		GL20.gl.glGetProgramiv( id, GLES20.GL_LINK_STATUS, resultBuffer );
		
		int linkResult = resultBuffer.get( 0 );
		
		// If the link failed, log the error and throw.
		if ( linkResult == 0)
		{			
			GL20.gl.glGetProgramiv( id, GLES20.GL_INFO_LOG_LENGTH, resultBuffer );
			
			int size = resultBuffer.get( 0 );
			// The GL log length counts the terminating null, so a value of 1 or less means there
			// is nothing to log.
			if( size > 1 )
			{
				SysLog.writeD( "ERROR: Couldn't link program: " + GL20.gl.glGetProgramInfoLog( id ) );
			}
			// Deleting the program also detaches its shaders
			GL20.gl.glDeleteProgram( id );
			
			throw new RuntimeException("Creating program didn't work");
		}
		
		return id;
	}
}
