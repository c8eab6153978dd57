/*
 * Uploads mesh data as one interleaved vertex buffer plus a buffer of short indices, and binds
 * them for drawing. createFromData lays out per-attribute byte offsets and the stride through
 * setVertexStride, converts the vertices to half floats when the device supports them, and uploads
 * both buffers. renderFrame_setup then points each shader attribute at the requested frame's slice
 * of the vertex buffer, using those offsets and the frame count recorded at creation, and binds
 * the index buffer. Frames are read one after another, each numElements vertices long.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class MeshInterleaved extends Mesh {
	/**
	 * Set at the end of createFromData; getLastFrame returns this value minus one.
	 */
	private int frameCount;

	private int bufInterleavedHandle;
	private int vertexStride = 0;
	/**
	 * These are byte offsets inside one vertex, and -1 marks an attribute the data did not have.
	 */
	private int offsetPos = -1;
	private int offsetNorm = -1;
	private int offsetUV = -1;
	private int offsetColor = -1;
	private int offsetSkinWeight = -1;
	private int offsetSkinIndex = -1;
	private int offsetTan = -1;
	

	@Override
	public synchronized void createFromData(Data data, boolean generateTangents)
	{
		meshName = (data.name != null) ? data.name : "CreatedFromData";
		tags = data.tags;
		numElements = data.getVertexCount();
		
		// Tangents are generated before setVertexStride runs, so that data.tangents is non-null
		// and room for them is reserved.
		if (generateTangents && data.tangents == null)
		{
			SysLog.writeV("  - No tangents in data, generating");
			data.createTangents();
		}
		
		// Create the buffer objects
		IntBuffer buffers = Utility.newIntBuffer(2);
		// The first handle becomes the index buffer and the second the interleaved vertex buffer.
		GL20.gl.glGenBuffers(2, buffers);
		bufIndexHandle = buffers.get(0);
		bufInterleavedHandle = buffers.get(1);
		
		// This flag sets both the element size used in setVertexStride and whether the vertices
		// are converted below.
		boolean isFloat16 = GL20.gl.isOESHalfFloatSupported();
		// GL_HALF_FLOAT_OES : GL_FLOAT
		floatType = isFloat16 ? 36193 : GLES20.GL_FLOAT;
		
		setVertexStride(data, generateTangents, isFloat16);
		
		// Put the vertices in a native byte buffer.
		float[] vertexArray = data.getInterleavedVertices(true);
		Buffer vertexes;
		int vertexBufferSize;
		
		if (isFloat16)
		{
			// Each half float takes two bytes, so 300 floats take 600 bytes instead of 1200.
			vertexBufferSize = vertexArray.length * 2;
			ShortBuffer _vertexes = Utility.newShortBuffer(vertexArray.length);
			
			for (int i=0; i < vertexArray.length; i++)
			{
				_vertexes.put(Utility.convertFloat32toFloat16(vertexArray[i]));
			}
			
			vertexes = _vertexes;
		}
		else
		{
			vertexBufferSize = vertexArray.length * 4;
			FloatBuffer _vertexes = Utility.newFloatBuffer(vertexArray.length);
			Utility.putArrayToBuffer(vertexArray, 0, _vertexes, vertexArray.length);
			vertexes = _vertexes;
		}
		
		// Create the main STATIC_DRAW vertex buffers
		vertexes.position(0);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufInterleavedHandle);
		GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferSize, vertexes, GLES20.GL_STATIC_DRAW);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		
		// Indices are stored as shorts, two bytes each, which is where the byte size passed to
		// glBufferData comes from.
		ShortBuffer indexes = Utility.newShortBuffer(data.indices.length);
		indexes.put(data.indices);
		indexes.position(0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, data.indices.length * 2, indexes, GLES20.GL_STATIC_DRAW);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		frameCount = data.framesCount;
		// The capacity equals data.indices.length, so this is the index count.
		numIndices = indexes.capacity();
	}
	
	@Override
	public void renderFrame_setup(ShaderProgram prog, int frameNum, int blendFrame, float blendAmount)
	{
		// A frame outside the range is logged and replaced with frame 0, so no attribute points
		// past the frames.
		if (frameNum >= frameCount || frameNum < 0)
		{
			SysLog.writeD("ERROR: InterleavedMeshMesh.renderFrame (" + meshName + ") given a frameNum outside of frames.length: " + frameNum);
			frameNum = 0;
		}
		
		// This is the byte offset of the frame's first vertex. For example, 100 vertices with a
		// 32-byte stride give 100 * 2 * 32 = 6400 for frame 2.
		final int offsetFrame = (numElements * frameNum) * vertexStride;
		
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, bufInterleavedHandle, floatType, false, vertexStride, offsetFrame + offsetPos);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_NORMAL, bufInterleavedHandle, floatType, false, vertexStride, offsetFrame + offsetNorm);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufInterleavedHandle, floatType, false, vertexStride, offsetFrame + offsetUV);
		
		// Optional attributes are bound only when their offset is positive; absent ones stay at
		// -1.
		if (offsetColor > 0)
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_COLOR0, bufInterleavedHandle, floatType, false, vertexStride, offsetFrame + offsetColor);
		
		if (offsetSkinIndex > 0)
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_SKININDEX, bufInterleavedHandle, floatType, false, vertexStride, offsetFrame + offsetSkinIndex);
		
		if (offsetSkinWeight > 0)
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_SKINWEIGHT, bufInterleavedHandle, floatType, false, vertexStride, offsetFrame + offsetSkinWeight);
		
		if (offsetTan > 0)
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_TANGENT, bufInterleavedHandle, floatType, false, vertexStride, offsetFrame + offsetTan);
		
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
	}
	
	
	@Override
	public void renderFrame_skinSetup(ShaderProgram prog, AnimPlayer ap)
	{
		// The bone quaternion and position arrays are uploaded only when the player reports at
		// least one bone.
		int numBones = ap.getBufferNumBones();

		if (numBones > 0)
		{
			prog.setUniformArray(ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEQUAT, ap.getCurrentQuatBuffer(), numBones);
			prog.setUniformArray(ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEPOS, ap.getCurrentPosBuffer(), numBones);
		}
	}


	@Override
	public int getLastFrame()
	{
		return frameCount - 1;
	}
	
	/**
	 * Attributes are laid out in a fixed order: position, normal, texcoord, colour, skin index,
	 * skin weight and tangent. Each present attribute takes its component count times 2 or 4
	 * bytes. For example, half floats with only position, normal and UV give offsets 0, 6 and 12
	 * and a stride of 16.
	 */
	private void setVertexStride(Data data, boolean isGenTangentIncluded, boolean isReducedPrecision)
	{
		vertexStride = 0;
		
		int precisionMult = (isReducedPrecision) ? 2 : 4;
		
		if (data.positions != null)
		{
			offsetPos = vertexStride;
			vertexStride += 3 * precisionMult;
		}
		
		if (data.normals != null)
		{
			offsetNorm = vertexStride;
			vertexStride += 3 * precisionMult;
		}
		
		if (data.texcoords != null)
		{
			offsetUV = vertexStride;
			vertexStride += 2 * precisionMult;
		}
		
		if (data.colors != null)
		{
			offsetColor = vertexStride;
			vertexStride += 4 * precisionMult;
		}
		
		if (data.skinIndexes != null)
		{
			offsetSkinIndex = vertexStride;
			vertexStride += 4 * precisionMult;
		}
		
		if (data.skinWeights != null)
		{
			offsetSkinWeight = vertexStride;
			vertexStride += 4 * precisionMult;
		}
		
		if (data.tangents != null)
		{
			offsetTan = vertexStride;
			vertexStride += 4 * precisionMult;
		}
	}
}
