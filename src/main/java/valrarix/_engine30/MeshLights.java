/*
 * Extracts point lights from mesh data by colour. Each named bucket holds an RGB key, and
 * createFromData gathers into its own GL point buffer the positions of vertices whose colour is
 * within 16 of that key on every channel. Only buckets added with addBucket before createFromData
 * get buffers, and renderPoints draws one bucket. The nested LightController holds timed sequences
 * that step through bucket names and colours. update advances them, and render binds the lights
 * shader, texture and camera offset, then each sequence draws its current bucket or, in the
 * inverse variant, every other bucket.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MeshLights extends Mesh
{
	private class PointData
	{
		/**
		 * Holds the GL buffer handle and the point count of one bucket.
		 */
		int handle;
		int numPoints;
	}

	/**
	 * Only buckets that matched at least one vertex get an entry here.
	 */
	private HashMap<String, PointData> pointMap = new HashMap<String, PointData>();
	private HashMap<String, short[]> bucketMap = new HashMap<String, short[]>();
	
	public void addBucket(String name, int r, int g, int b)
	{
		// The first colour given for a name is kept, and later calls with that name are ignored.
		// Vertex channels are compared as 0 to 255.
		if (!bucketMap.containsKey(name))
			bucketMap.put(name, new short[] {(short)r, (short)g, (short)b});
	}

	@Override
	public synchronized void createFromData(Data data, boolean generateTangents)
	{
		Set<String> keys = bucketMap.keySet();
		for (String key : keys)
		{
			short[] bucketRGB = bucketMap.get(key);
			// The matching runs in two passes. The first pass, with a null destination, only
			// counts the matches so that the array can be sized exactly, and the second pass fills
			// it.
			int count = gatherMatches(null, data.positions, data.colors, data.getVertexCount(), bucketRGB);
			
			if (count > 0)
			{
				float[] dest = new float[count * 3];
				gatherMatches(dest, data.positions, data.colors, data.getVertexCount(), bucketRGB);
				
				// Create a buffer out of the gathered positions
				int pointBufferBytes = dest.length * 4;
				// The buffer is direct and in native byte order, as the GL upload reads it.
				ByteBuffer bb = ByteBuffer.allocateDirect(pointBufferBytes);
				bb.order(ByteOrder.nativeOrder());
				FloatBuffer fb = bb.asFloatBuffer();
				((Buffer) fb).position(0);
				fb.put(dest);
				((Buffer) fb).position(0);
				
				// Create a buffer handle
				ByteBuffer idBufferBytes = ByteBuffer.allocateDirect(1 * 4);
				idBufferBytes.order(ByteOrder.nativeOrder());
				IntBuffer idBuffer = idBufferBytes.asIntBuffer();
				GL20.gl.glGenBuffers(1, idBuffer);
				int handle = idBuffer.get(0);
				
				// Put the data into the buffer
				GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, handle);
				GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, pointBufferBytes, fb, GLES20.GL_STATIC_DRAW);
				GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				
				PointData pd = new PointData();
				pd.handle = handle;
				pd.numPoints = dest.length / 3;
				pointMap.put(key, pd);
			}
			
			// This is logged for every bucket, including those with zero matches, which get no
			// buffer.
			SysLog.writeV("MeshLights bucket " + key + " found " + count + " matches");
		}
	}
	
	/**
	 * Positions hold 3 floats per vertex and colours 4 bytes per vertex, of which the fourth is
	 * not read.
	 */
	private int gatherMatches(float[] bucketPos, float[] pos, byte[] color, int numElements, short[] bucketRGB)
	{
		short[] rgb = new short[3];
		int numMatches = 0;
		
		for (int i=0; i < numElements; i++)
		{
			int i3 = i * 3;
			int i4 = i * 4;
			
			// The mask with 0xFF makes a signed byte read as unsigned, so byte -1 becomes 255 and
			// not -1.
			rgb[0] = (short)(color[i4 + 0] & 0xFF);
			rgb[1] = (short)(color[i4 + 1] & 0xFF);
			rgb[2] = (short)(color[i4 + 2] & 0xFF);
			
			if (colorMatch(bucketRGB, rgb))
			{
				if (bucketPos != null)
				{
					int m3 = numMatches * 3;
					bucketPos[m3 + 0] = pos[i3 + 0];
					bucketPos[m3 + 1] = pos[i3 + 1];
					bucketPos[m3 + 2] = pos[i3 + 2];
				}
				
				numMatches++;
			}
		}
		
		return numMatches;
	}
	
	private boolean colorMatch(short[] bucket, short[] comp)
	{
		boolean match = true;
		
		for (int i=0; i < 3; i++)
		{
			final short BUFFER = 16;
			
			short adjComp = comp[i];
			
			// A channel matches only when it differs from the key by less than 16. For example, a
			// key of 200 accepts 185 to 215, and 216 fails because 200+16 <= 216.
			if (
					bucket[i] + BUFFER <= adjComp ||
					bucket[i] - BUFFER >= adjComp
			)
				match = false;
		}
		
		return match;
	}
	
	public void renderPoints(String name, ShaderProgram sp)
	{
		// An unknown name, or a bucket with no matches, draws nothing.
		PointData pd = pointMap.get(name);
		
		if (pd != null)
		{
			sp.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, pd.handle);
			GL20.gl.glDrawArrays(GLES20.GL_POINTS, 0, pd.numPoints);
			GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
	}
	
	public static class LightController
	{
		/**
		 * Sequences are updated and drawn in the order they were added.
		 */
		private ArrayList<Sequence> _sequences = new ArrayList<Sequence>();
		
		public void addSequence(float[] delays, Vector4[] colors, String[] names)
		{
			Sequence sequence = new Sequence(delays, colors, names);
			addSequence(sequence);
		}
		
		public void addSequenceInverse(float[] delays, Vector4[] colors, String[] names)
		{
			SequenceInverse sequenceInverse = new SequenceInverse(delays, colors, names);
			addSequence(sequenceInverse);
		}
		
		public void addSequence(Sequence sequence)
		{
			_sequences.add(sequence);
		}
		
		public void update(float timeDelta)
		{
			for (Sequence sequence: _sequences)
			{
				sequence.update(timeDelta);
			}
		}
		
		public void render(RenderManager rm, MeshLights m, String texName, float colorMult, float sizeMult)
		{
			render(rm, m, texName, colorMult, sizeMult, null);
		}

        public void render(RenderManager rm, MeshLights m, String texName, float colorMult, float sizeMult, Vector3 aTrans)
		{
			// State shared by all sequences is set once here, and each sequence then sets its own
			// size and colour before drawing.
			ShaderProgram sp = rm.shaderManager.getProgram("lights");
			
			rm.bind(sp);
			sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
			rm.texManager.bindTextureID(texName);
			rm.bindTransforms();
			sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, rm.getCamera().getPosition());

            // Without a translation, this uniform is left unchanged here.
            if (aTrans != null)
            {
                sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, aTrans);
            }

			for (Sequence sequence : _sequences)
			{
				sequence.render(sp, m, colorMult, sizeMult);
			}
		}
		
		/**
		 * The three arrays are parallel and indexed by _curIndex: step i shows bucket _names[i] in
		 * colour _colors[i] for _delays[i] time units.
		 */
		public class Sequence
		{
			private int _curIndex = 0;
			private float _curIndexTime = 0.0f;
			private float[] _delays;
			private Vector4[] _colors;
			private String[] _names;
			
			public Sequence(float[] delays, Vector4[] colors, String[] names)
			{
				_delays = delays;
				_colors = colors;
				_names = names;
			}
			
			public void render(ShaderProgram sp, MeshLights m, float colorMult, float sizeMult)
			{
				sp.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_SIZE, sizeMult);
				
				Vector4 col = _colors[_curIndex];
				// colorMult scales only the RGB channels; alpha is passed on unscaled.
				sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, col.x * colorMult, col.y * colorMult, col.z * colorMult, col.a);
				m.renderPoints(_names[_curIndex], sp);
			}
			
			public void update(float timeDelta)
			{
				// At most one step is advanced per call, and the leftover time carries over. For
				// example, with delays {1, 2}, index 0 and 0.8 elapsed, a delta of 0.5 gives 1.3 >
				// 1, so the index becomes 1 with 0.3 carried. Past the last step the index wraps
				// to 0.
				_curIndexTime += timeDelta;
				if (_curIndexTime > _delays[_curIndex])
				{
					_curIndexTime -= _delays[_curIndex];
					_curIndex += 1;
					if (_curIndex >= _delays.length)
						_curIndex = 0;
				}
			}
			
			public String getCurrentName()
			{
				return _names[_curIndex];
			}
			
			public Vector4 getCurrentColor()
			{
				return _colors[_curIndex];
			}
		}
		
		/**
		 * This class keeps its own index, timer and arrays, and its overrides read only these
		 * copies, not the inherited ones.
		 */
		public class SequenceInverse extends Sequence
		{
			private int _curIndex = 0;
			private float _curIndexTime = 0.0f;
			private float[] _delays;
			private Vector4[] _colors;
			private String[] _names;
			
			public SequenceInverse(float[] delays, Vector4[] colors, String[] names)
			{
				super(delays, colors, names);
				_delays = delays;
				_colors = colors;
				_names = names;
			}
			
			@Override
			public void render(ShaderProgram sp, MeshLights m, float colorMult, float sizeMult)
			{
				sp.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_SIZE, sizeMult);
				
				// The current step's colour is applied to all the other buckets.
				Vector4 col = _colors[_curIndex];
				sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, col.x * colorMult, col.y * colorMult, col.z * colorMult, col.a);
				
				// Draw every bucket except the current one
				for (int i=0; i < _names.length; i++)
				{
					if (i != _curIndex)
						m.renderPoints(_names[i], sp);
				}
			}
			
			@Override
			public void update(float timeDelta)
			{
				_curIndexTime += timeDelta;
				if (_curIndexTime > _delays[_curIndex])
				{
					_curIndexTime -= _delays[_curIndex];
					_curIndex += 1;
					if (_curIndex >= _delays.length)
						_curIndex = 0;
				}
			}
			
			@Override
			public String getCurrentName()
			{
				return _names[_curIndex];
			}
			
			@Override
			public Vector4 getCurrentColor()
			{
				return _colors[_curIndex];
			}
		}
	}
}
