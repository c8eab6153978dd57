/*
 * Loads model data from a binary "BMDL" or text "TMDL" stream into Mesh.Data, can derive tangents
 * or an interleaved float array from that data, uploads it to OpenGL ES buffers and draws it. load
 * reads the four-byte magic, rewinds the stream and passes it to loadBinary or loadText, which
 * each fill one Data object. createFromData then gives each animation frame its own position,
 * normal and tangent buffers, while texcoord, color, skin and index buffers are shared by all
 * frames. Tags hold per-frame position, up and forward vectors under lowercase names, and a shared
 * origin tag is returned when a lookup fails. Drawing runs renderFrame_setup, renderFrame_render
 * and renderFrame_clear in that order, and unload deletes the buffers.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Holds the GL buffer names and counts set by createFromData, which the render and unload methods
 * read. createFromData, unload, renderFrame and both renderFrameBlend methods are synchronized on
 * the instance; render, renderSkinned, renderPoints and the renderFrame_ steps are not.
 */
public class Mesh {
	/**
	 * One Frame per animation frame, created by createFromData with data.framesCount entries. It
	 * is null until then, so getLastFrame and the render methods need createFromData to have run
	 * with a nonzero vertex count.
	 */
	protected Frame[] frames;

	//name of the model, to help with debugging, like an object "toString"
	public String meshName;
	
	/**
	 * Highest valid frame number: with 3 frames it returns 2.
	 */
	public int getLastFrame() {
		return frames.length - 1;
	}
	/**
	 * Holder that the loaders fill and createFromData consumes. Its tangent generation,
	 * interleaving and triangle reordering edit its arrays in place.
	 */
	public static class Data {
		//define a class, that makes it easy to pass everything along to create the mesh
		public String name; //the name of this mesh (and it's associated tags), for debugging
		public LinkedHashMap<String, Tag> tags; //the tags associated with this mesh, may be null if none
		/**
		 * Three floats per vertex, frame-major: all of frame 0's vertices, then all of frame 1's,
		 * and so on. Frame f of a mesh with n vertices starts at f * n * 3.
		 */
		public final float[] positions;
		/**
		 * Three signed bytes per vertex per frame, in the same frame-major order as positions; the
		 * loaders scale unit components by 127.
		 */
		public final byte[] normals;
		/**
		 * Four signed bytes per vertex per frame: xyz then handedness, each scaled by 127. Null
		 * unless the file had tangents or createTangents built them.
		 */
		public byte[] tangents;
		/**
		 * Two floats per vertex, stored once and shared by every frame.
		 */
		public final float[] texcoords;
		/**
		 * Skin indexes and the skinWeights below hold four bytes per vertex, shared by all frames.
		 * Both are null when the model has no skin data.
		 */
		public byte[] skinIndexes;
		public byte[] skinWeights;
		/**
		 * Four bytes per vertex, shared by all frames and read as unsigned 0..255; null when the
		 * model has no colors.
		 */
		public final byte[] colors;
		/**
		 * Three vertex numbers per triangle, counted within one frame's vertex range.
		 */
		public final short[] indices;
		/**
		 * Number of animation frames. It is the divisor in getVertexCount, so it must be at least
		 * 1.
		 */
		public final int framesCount;
		
		/**
		 * Stores the given arrays by reference, so in-place edits made here also change the
		 * caller's arrays. The loaders set name and tags afterwards.
		 */
		public Data(float[] _positions, byte[] _normals, byte[] _tangents, byte[] _skinIndexes, byte[] _skinWeights,
				   float[] _texcoords, byte[] _colors, short[] _indices, int _framesCount) {
			positions = _positions;
			normals = _normals;
			tangents = _tangents;
			skinIndexes = _skinIndexes;
			skinWeights = _skinWeights;
			texcoords = _texcoords;
			colors = _colors;
			indices = _indices;
			framesCount = _framesCount;
		}

		/**
		 * Records which normals flag built interleavedVertices, so getInterleavedVertices can tell
		 * whether the cache matches a request.
		 */
		private boolean interleavedNormals;
		private float[] interleavedVertices; //cached vertex data, may be null if not created
		/**
		 * Builds one float array holding every frame's vertices in sequence. Each vertex is a
		 * position, an optional normal and a texcoord, then a color, skin index, skin weight and
		 * tangent for each of those arrays that exists. Example: normals, texcoords and colors
		 * only give 3+3+2+4 = 12 floats per vertex. Per-frame arrays are read at v and shared
		 * arrays at vTC.
		 */
		public void interleave(boolean normals) {
			//prepare interleaved vertices
			int bufSize = 0;
			bufSize += positions.length;
			if (normals) {
				bufSize += this.normals.length;
			}
			// Texcoords, colors and skin arrays are stored once but written for every frame, so
			// their length is multiplied by framesCount. Tangents are already stored per frame.
			bufSize += texcoords.length * framesCount;
			if (this.colors != null)
				bufSize += this.colors.length * framesCount;
			if (this.skinIndexes != null)
				bufSize += this.skinIndexes.length * framesCount;
			if (this.skinWeights != null)
				bufSize += this.skinWeights.length * framesCount;
			if (this.tangents != null)
				bufSize += this.tangents.length;
			interleavedVertices = new float[bufSize];
			float[] fBuf = interleavedVertices;
			Vector3 v3 = new Vector3();
			int vTC;
			// Number of vertices in one frame; used to wrap the running vertex number onto the
			// shared per-vertex arrays.
			int tcNumVert = this.getVertexCount();
			int vNumToWrite = getVertexCount() * framesCount;
			int fIndex = 0;
			// v counts across all frames, so positions[v * 3] walks straight through the
			// frame-major positions array.
			for (int v=0; v < vNumToWrite; v++) {
				fBuf[fIndex++] = this.positions[v * 3 + 0];
				fBuf[fIndex++] = this.positions[v * 3 + 1];
				fBuf[fIndex++] = this.positions[v * 3 + 2];
				
				// The byte normal is copied into v3 and normalized there, so the 127 scale of the
				// stored bytes does not reach the output.
				if (normals) {
					v3.set(this.normals[v * 3], this.normals[v * 3 + 1], this.normals[v * 3 + 2]);
					v3.normalize();
					
					fBuf[fIndex++] = v3.x;
					fBuf[fIndex++] = v3.y;
					fBuf[fIndex++] = v3.z;
				}
				
				// Example: with 10 vertices per frame, v = 13 is vertex 3 of frame 1, so
				// texcoords, colors and skin data come from slot 3.
				vTC = v % tcNumVert;
				fBuf[fIndex++] = texcoords[vTC * 2 + 0];
				fBuf[fIndex++] = texcoords[vTC * 2 + 1];
				
				if (this.colors != null) {
					// Each byte is masked to 0..255 before the division, so a stored -1 (0xFF)
					// becomes 1.0 instead of a negative value.
					fBuf[fIndex++] = (float)(this.colors[vTC * 4 + 0] & 0xFF) / 255.0f;
					fBuf[fIndex++] = (float)(this.colors[vTC * 4 + 1] & 0xFF) / 255.0f;
					fBuf[fIndex++] = (float)(this.colors[vTC * 4 + 2] & 0xFF) / 255.0f;
					fBuf[fIndex++] = (float)(this.colors[vTC * 4 + 3] & 0xFF) / 255.0f;
				}
				
				if (this.skinIndexes != null) {
					// Skin indexes are copied as signed byte values without scaling, so a stored 5
					// becomes 5.0f.
					fBuf[fIndex++] = this.skinIndexes[vTC * 4 + 0];
					fBuf[fIndex++] = this.skinIndexes[vTC * 4 + 1];
					fBuf[fIndex++] = this.skinIndexes[vTC * 4 + 2];
					fBuf[fIndex++] = this.skinIndexes[vTC * 4 + 3];
				}
				
				if (this.skinWeights != null) {
					// Weights use the same unsigned 0..255 to 0..1 mapping as colors.
					fBuf[fIndex++] = (float)(this.skinWeights[vTC * 4 + 0] & 0xFF) / 255.0f;
					fBuf[fIndex++] = (float)(this.skinWeights[vTC * 4 + 1] & 0xFF) / 255.0f;
					fBuf[fIndex++] = (float)(this.skinWeights[vTC * 4 + 2] & 0xFF) / 255.0f;
					fBuf[fIndex++] = (float)(this.skinWeights[vTC * 4 + 3] & 0xFF) / 255.0f;
				}

				if (this.tangents != null) {
					// Tangents are stored per frame, so they are indexed with v. Signed values are
					// divided by 127, so 127 gives 1.0 and -127 gives -1.0.
					fBuf[fIndex++] = (float)(this.tangents[v * 4 + 0]) / 127.0f;
					fBuf[fIndex++] = (float)(this.tangents[v * 4 + 1]) / 127.0f;
					fBuf[fIndex++] = (float)(this.tangents[v * 4 + 2]) / 127.0f;
					fBuf[fIndex++] = (float)(this.tangents[v * 4 + 3]) / 127.0f;
				}
			}
			
			// The flag is set only after the array is filled, so it always describes the layout
			// just written.
			interleavedNormals = normals;
		}

		/**
		 * For each frame, adds a tangent and a bitangent from every triangle to each of its three
		 * corners. Each vertex's sum is then made perpendicular to that frame's normal and packed
		 * into four bytes. Any existing tangents array is replaced with numVert * 4 * framesCount
		 * bytes. Texcoords are the same for all frames; only positions and normals change per
		 * frame, and normals must be non-null.
		 */
		public void createTangents() {
			int numVert = getVertexCount(), numTri = indices.length / 3;
			// The scratch sums are allocated once and cleared for each frame, so a frame's sums
			// hold only its own triangles.
			float[] tempTangent = new float[numVert * 3];
			float[] tempBiTangent = new float[numVert * 3];
			tangents = new byte[numVert * 4 * framesCount];
			for (int fnum=0; fnum < framesCount; fnum++) {
				Arrays.fill(tempTangent, 0);
				Arrays.fill(tempBiTangent, 0);
				for (int i=0; i < numTri; i++) {
					// srcOffset fnum * 3 * numVert selects frame fnum's positions. destOffset is 0
					// because the scratch sums hold only one frame.
					tangentsForTriangleList(tempTangent, tempBiTangent, positions, texcoords, 0, fnum * 3 * numVert, indices[i * 3 + 0], indices[i * 3 + 1], indices[i * 3 + 2]);
				}
				for (int i=0; i < numVert; i++) {
					// Destination fnum * numVert + i addresses this frame's slot in tangents and
					// normals; source i addresses the scratch sums.
					normalizeTangentsList(tangents, tempTangent, tempBiTangent, normals, fnum * numVert + i, i);
				}
			}
		}

		/**
		 * Static scratch vectors shared by every call of normalizeTangentsList, so tangent
		 * generation must not run on two threads at once.
		 */
		private static final Vector3 ntl_N = new Vector3();
		private static final Vector3 ntl_T = new Vector3();
		/**
		 * Finds the triangle's directions of increasing u (tangent) and increasing v (bitangent)
		 * from its two edges out of corner a and their texcoord differences, then adds both to all
		 * three corners' sums.
		 */
		private static void tangentsForTriangleList(float[] destTan, float[] destBiTan, float[] pos, float[] uv, int destOffset, int srcOffset, int aIndex, int bIndex, int cIndex) {
			final float x1 = pos[bIndex * 3 + srcOffset + 0] - pos[aIndex * 3 + srcOffset + 0];
			final float x2 = pos[cIndex * 3 + srcOffset + 0] - pos[aIndex * 3 + srcOffset + 0];
			final float y1 = pos[bIndex * 3 + srcOffset + 1] - pos[aIndex * 3 + srcOffset + 1];
			final float y2 = pos[cIndex * 3 + srcOffset + 1] - pos[aIndex * 3 + srcOffset + 1];
			final float z1 = pos[bIndex * 3 + srcOffset + 2] - pos[aIndex * 3 + srcOffset + 2];
			final float z2 = pos[cIndex * 3 + srcOffset + 2] - pos[aIndex * 3 + srcOffset + 2];
			
			final float s1 = uv[bIndex * 2 + 0] - uv[aIndex * 2 + 0];
			final float s2 = uv[cIndex * 2 + 0] - uv[aIndex * 2 + 0];
			final float t1 = uv[bIndex * 2 + 1] - uv[aIndex * 2 + 1];
			final float t2 = uv[cIndex * 2 + 1] - uv[aIndex * 2 + 1];
			// Determinant of the 2x2 texcoord-difference matrix; r = 1/coef solves for the two
			// directions. Example: corners (0,0,0), (1,0,0), (0,1,0) with uv (0,0), (1,0), (0,1)
			// give s1=1, t1=0, s2=0, t2=1 and coef 1, so the tangent is (1,0,0) and the bitangent
			// (0,1,0).
			final float coef = s1 * t2 - s2 * t1;
			final float sx;
			final float sy;
			final float sz;
			final float tx;
			final float ty;
			final float tz;
			if (coef != 0) {
				final float r = 1.0f / coef;
				sx = r * ((x1 * t2) + (x2 * -t1));
				sy = r * ((y1 * t2) + (y2 * -t1));
				sz = r * ((z1 * t2) + (z2 * -t1));
				tx = r * ((x1 * -s2) + (x2 * s1));
				ty = r * ((y1 * -s2) + (y2 * s1));
				tz = r * ((z1 * -s2) + (z2 * s1));
			} else {
				// A zero determinant means the corners' texcoords are collinear or repeated. The
				// triangle then adds nothing, and no division by zero occurs.
				sx = sy = sz = 0;
				tx = ty = tz = 0;
			}
			// Adding rather than assigning combines every triangle that shares a vertex;
			// normalizeTangentsList later removes the length.
			destTan[aIndex * 3 + destOffset + 0] += sx; destTan[aIndex * 3 + destOffset + 1] += sy; destTan[aIndex * 3 + destOffset + 2] += sz;
			destTan[bIndex * 3 + destOffset + 0] += sx; destTan[bIndex * 3 + destOffset + 1] += sy; destTan[bIndex * 3 + destOffset + 2] += sz;
			destTan[cIndex * 3 + destOffset + 0] += sx; destTan[cIndex * 3 + destOffset + 1] += sy; destTan[cIndex * 3 + destOffset + 2] += sz;
			
			destBiTan[aIndex * 3 + destOffset + 0] += tx; destBiTan[aIndex * 3 + destOffset + 1] += ty; destBiTan[aIndex * 3 + destOffset + 2] += tz;
			destBiTan[bIndex * 3 + destOffset + 0] += tx; destBiTan[bIndex * 3 + destOffset + 1] += ty; destBiTan[bIndex * 3 + destOffset + 2] += tz;
			destBiTan[cIndex * 3 + destOffset + 0] += tx; destBiTan[cIndex * 3 + destOffset + 1] += ty; destBiTan[cIndex * 3 + destOffset + 2] += tz;
		}
		/**
		 * Turns the summed tangent into a unit tangent perpendicular to the normal. Handedness is
		 * +1 or -1, depending on whether the summed bitangent agrees with N x T. Normals are stored
		 * per frame like the tangents, so the normal is read at the destination vertex.
		 */
		private static void normalizeTangentsList(byte[] destTan, float[] tan, float[] biTan, byte[] normal, int destOffset, int srcOffset) {
			int srcOffset3 = srcOffset * 3;
			int destOffset4 = destOffset * 4;
			int normalOffset3 = destOffset * 3;
		    // Gram-Schmidt orthogonalize
		    ntl_N.set(normal[normalOffset3 + 0], normal[normalOffset3 + 1], normal[normalOffset3 + 2]); ntl_N.normalize(); //n
		    ntl_T.set(tan[srcOffset3 + 0], tan[srcOffset3 + 1], tan[srcOffset3 + 2]); //tangent
		    float dot = ntl_N.dotProduct(ntl_T); //diff
		    // Removes the part of T that lies along N (T minus N times N.T), leaving a tangent
		    // perpendicular to the normal. This scales ntl_N, which is why the normal is read
		    // again below.
		    ntl_N.multiply(dot); ntl_T.subtract(ntl_N);
		    ntl_T.normalize();
		    
		    // Calculate handedness
		    ntl_N.set(normal[normalOffset3 + 0], normal[normalOffset3 + 1], normal[normalOffset3 + 2]); ntl_N.normalize(); //now using n
		    // Replaces ntl_N with the cross product of the normal and the new tangent, which is
		    // the bitangent direction the tangent implies.
		    Vector3.crossProduct(ntl_N, ntl_N, ntl_T);
			// A negative dot product means the summed bitangent points against N x T, as mirrored
			// texcoords produce; the sign goes into the fourth byte.
			float handedness = (ntl_N.dotProduct(biTan[srcOffset3 + 0], biTan[srcOffset3 + 1], biTan[srcOffset3 + 2]) < 0.0f ? -1.0f : 1.0f);
			// Unit components times 127 fit a signed byte, and handedness becomes 127 or -127.
			destTan[destOffset4 + 0] = (byte)(ntl_T.x * 127.0f); destTan[destOffset4 + 1] = (byte)(ntl_T.y * 127.0f); destTan[destOffset4 + 2] = (byte)(ntl_T.z * 127.0f); destTan[destOffset4 + 3] = (byte)(handedness * 127.0f);
		}

		public int getTriangleCount() {
			return indices.length / 3;
		}
		public int getVertexCount() {
			// Example: 2 frames of 4 vertices hold 24 position floats, and 24 / 3 / 2 = 4.
			return positions.length / 3 / framesCount;
		}
		/**
		 * Reads the frame count of the TAG_CENTROID tag. tags must be non-null and contain that
		 * key, or this throws NullPointerException.
		 */
		public int getTagFramesCount() {
			Tag tag = tags.get(TAG_CENTROID);
			return tag.numFrames;
		}
		
		/**
		 * Returns the cache when it was built with the same normals flag; only a first call or a
		 * change of the flag runs interleave. The returned array is the cache itself, not a copy.
		 */
		public float[] getInterleavedVertices(boolean normals) {
			if (interleavedVertices == null || normals != interleavedNormals) {
				interleave(normals);
			}
			return interleavedVertices;
		}
		/**
		 * Compares every pair of triangle slots i2 < i1 with Utility.compareTriangleOnAxis and
		 * swaps the pair when the result matches the requested direction. A swap changes which
		 * triangle sits at slot i1 for the rest of that inner loop. Cost is quadratic: 100
		 * triangles take 4950 comparisons. Only indices move; vertex data stays where it is.
		 */
		public void sortTriangles(int centerCoord, boolean ascending) {
			for (int i1 = 0; i1 < getTriangleCount(); i1++) {
				for (int i2 = 0; i2 < i1; i2++) {
					boolean larger = Utility.compareTriangleOnAxis(this, centerCoord, i2, i1);
					// With ascending, a swap happens when the comparison returns true; otherwise
					// it happens when the comparison returns false.
					if ((ascending && larger) || (!ascending && !larger)) {
						swapTriangleIndices(i2, i1);
					}
				}
			}
		}
		/**
		 * Swaps the three index slots of two triangles; triangle 2 occupies slots 6, 7 and 8.
		 */
		public void swapTriangleIndices(int triNum1, int triNum2) {
			triNum1 *= 3;
			triNum2 *= 3;
			short tempSR0 = indices[triNum1 + 0], tempSR1 = indices[triNum1 + 1], tempSR2 = indices[triNum1 + 2];
			indices[triNum1 + 0] = indices[triNum2 + 0]; indices[triNum1 + 1] = indices[triNum2 + 1]; indices[triNum1 + 2] = indices[triNum2 + 2];
			indices[triNum2 + 0] = tempSR0; indices[triNum2 + 1] = tempSR1; indices[triNum2 + 2] = tempSR2;
		}
		
		/**
		 * Exchanges where two vertices are stored while keeping the drawn geometry. Every index
		 * naming A is renamed to B and vice versa, then colors, texcoords and each frame's
		 * positions and normals are swapped to match. This method does not touch tangents or skin
		 * arrays.
		 */
		public void swapVertexIndices(int vertNumA, int vertNumB) {
			int i;
			// The else-if keeps a slot just renamed from A to B from being renamed back in the
			// same step.
			for (i=0; i < indices.length; i++) {
				if (indices[i] == vertNumA)
					indices[i] = (short)vertNumB;
				else if (indices[i] == vertNumB)
					indices[i] = (short)vertNumA;
			}
			
			if (colors != null) {
				byte tempR, tempG, tempB, tempA;
				int dataSize = 4;
				int a = vertNumA * dataSize, b = vertNumB * dataSize;
				tempR = colors[a + 0];
				tempG = colors[a + 1];
				tempB = colors[a + 2];
				tempA = colors[a + 3];
				colors[a + 0] = colors[b + 0];
				colors[a + 1] = colors[b + 1];
				colors[a + 2] = colors[b + 2];
				colors[a + 3] = colors[b + 3];
				colors[b + 0] = tempR;
				colors[b + 1] = tempG;
				colors[b + 2] = tempB;
				colors[b + 3] = tempA;
			}
			
			if (texcoords != null) {
				float tempU, tempV;
				int dataSize = 2;
				int a = vertNumA * dataSize, b = vertNumB * dataSize;
				tempU = texcoords[a + 0];
				tempV = texcoords[a + 1];
				texcoords[a + 0] = texcoords[b + 0];
				texcoords[a + 1] = texcoords[b + 1];
				texcoords[b + 0] = tempU;
				texcoords[b + 1] = tempV;
			}
			
			{ int frame, numFrames, vertsPerFrame;
				if (positions != null) {
					float tempX, tempY, tempZ;
					numFrames = framesCount; vertsPerFrame = this.getVertexCount();
					for (frame=0; frame < numFrames; frame++) {
						int dataSize = 3;
						// Example: with 10 vertices per frame, frame 1 starts at float 30, so
						// vertex 2 of that frame sits at 36.
						int frameOffset = frame * vertsPerFrame * dataSize;
						int a = vertNumA * dataSize + frameOffset, b = vertNumB * dataSize + frameOffset;
						tempX = positions[a + 0];
						tempY = positions[a + 1];
						tempZ = positions[a + 2];
						positions[a + 0] = positions[b + 0];
						positions[a + 1] = positions[b + 1];
						positions[a + 2] = positions[b + 2];
						positions[b + 0] = tempX;
						positions[b + 1] = tempY;
						positions[b + 2] = tempZ;
					}
				}
					
				if (normals != null) {
					byte tempX, tempY, tempZ;
					numFrames = framesCount; vertsPerFrame = this.getVertexCount();
					for (frame=0; frame < numFrames; frame++) {
						int dataSize = 3;
						int frameOffset = frame * vertsPerFrame * dataSize;
						int a = vertNumA * dataSize + frameOffset, b = vertNumB * dataSize + frameOffset;
						tempX = normals[a + 0];
						tempY = normals[a + 1];
						tempZ = normals[a + 2];
						normals[a + 0] = normals[b + 0];
						normals[a + 1] = normals[b + 1];
						normals[a + 2] = normals[b + 2];
						normals[b + 0] = tempX;
						normals[b + 1] = tempY;
						normals[b + 2] = tempZ;
					}
				}
			}
		}
	}
	
	/**
	 * Per-frame position, up and forward vectors, three floats each per frame. The loaders fill
	 * them through the protected add methods, and rotation and position values for animation are
	 * derived from them on first use.
	 */
	public static class Tag {
		private String tagName;
		public final int numFrames;
		private final float[] position;
		private final float[] normUp;
		private final float[] normForward;
		
		/**
		 * Built together by createAnimData on the first getAnimQuat or getAnimPos call, and kept
		 * after that.
		 */
		private Vector4[] animQuat = null;
		private Vector4[] animPos = null;
		/**
		 * Allocated on first use and reused by getPosition(Vector4, int), so that method allocates
		 * no Vector3 after its first call.
		 */
		private Vector3 getPosScratch;
		
		/**
		 * All three arrays start as zeros, so a frame never passed to an add method reads as
		 * (0,0,0).
		 */
		public Tag(int aNumFrames) {
			numFrames = aNumFrames;
			position = new float[numFrames * 3];
			normUp = new float[numFrames * 3];
			normForward = new float[numFrames * 3];
		}
		
		@Override
		public String toString() { return toString(0); }
		/**
		 * Formats one frame's position, up and forward values for logging. frameNum is not
		 * range-checked here, so an out-of-range frame throws ArrayIndexOutOfBoundsException.
		 */
		public String toString(int frameNum) {
			StringBuffer ret = new StringBuffer();
			float px, py, pz;
			float nx, ny, nz;
			float fx, fy, fz;
			px = position[frameNum * 3 + 0];
			py = position[frameNum * 3 + 1];
			pz = position[frameNum * 3 + 2];
			nx = normUp[frameNum * 3 + 0];
			ny = normUp[frameNum * 3 + 1];
			nz = normUp[frameNum * 3 + 2];
			fx = normForward[frameNum * 3 + 0];
			fy = normForward[frameNum * 3 + 1];
			fz = normForward[frameNum * 3 + 2];
			ret.append("Tag Pos ");
			ret.append(px); ret.append(" "); ret.append(py); ret.append(" "); ret.append(pz);
			ret.append("   Up: ");
			ret.append(nx); ret.append(" "); ret.append(ny); ret.append(" "); ret.append(nz);
			ret.append("   Fw: ");
			ret.append(fx); ret.append(" "); ret.append(fy); ret.append(" "); ret.append(fz);
			return ret.toString();
		}
		public Vector3 getPosition() { return getPosition(0); }
		public Vector3 getPosition(int frameNum) { Vector3 ret = new Vector3(); getPosition(ret, frameNum); return ret; }
		/**
		 * A frameNum2 of -1 selects the single-frame path of getValueForFrame.
		 */
		public void getPosition(Vector3 dest, int frameNum)  { getValueForFrame(dest, frameNum, (-1), 0, position); }
		/**
		 * Copies the position into dest with w set to 1, so it acts as a point.
		 */
		public void getPosition(Vector4 dest, int frameNum)  {
			if (getPosScratch == null)
				getPosScratch = new Vector3();
			getValueForFrame(getPosScratch, frameNum, (-1), 0, position);
			dest.set(getPosScratch.x, getPosScratch.y, getPosScratch.z, 1);
		}
		/**
		 * Blends linearly between two frames: pct 0 gives frameNum1 and pct 1 gives frameNum2.
		 */
		public void getPosition(Vector3 dest, int frameNum1, int frameNum2, float pct)  { getValueForFrame(dest, frameNum1, frameNum2, pct, position); }
		public Vector3 getForward() { return getForward(0); }
		public Vector3 getNormal() { return getNormal(0); }
		public Vector3 getForward(int frameNum) { Vector3 ret = new Vector3(); getForward(ret, frameNum); return ret; }
		public Vector3 getNormal(int frameNum) { Vector3 ret = new Vector3(); getNormal(ret, frameNum); return ret; }
		public void getNormal(Vector3 dest, int frameNum)  { getValueForFrame(dest, frameNum, (-1), 0, normUp); }
		public void getNormal(Vector3 dest, int frameNum1, int frameNum2, float pct)  { getValueForFrame(dest, frameNum1, frameNum2, pct, normUp); }
		public void getForward(Vector3 dest, int frameNum)  { getValueForFrame(dest, frameNum, (-1), 0, normForward); }
		public void getForward(Vector3 dest, int frameNum1, int frameNum2, float pct)  { getValueForFrame(dest, frameNum1, frameNum2, pct, normForward); }
		/**
		 * Writes one frame's value, or a linear blend of two frames, into dest. Invalid input
		 * writes (0,0,1) and logs instead of throwing.
		 */
		private void getValueForFrame(Vector3 dest, int frameNum1, int frameNum2, float pct, float[] valueList) {
			float v1, v2, v3;
			// Checks frameNum1 against the array length: with 4 frames, valid numbers are 0 to 3.
			if (frameNum1 * 3 >= valueList.length || frameNum1 < 0) {
				SysLog.writeD("ERROR: Tried to get tag value on invalid frame " + frameNum1);
				v1 = v2 = 0;
				v3 = 1;
			}
			else if (pct < 0.001 || frameNum2 == (-1)) {
				// Reached for pct below 0.001 as well as for frameNum2 == -1. A tiny or negative
				// pct therefore returns frameNum1 unblended, without checking frameNum2.
				v1 = valueList[frameNum1 * 3 + 0];
				v2 = valueList[frameNum1 * 3 + 1];
				v3 = valueList[frameNum1 * 3 + 2];
			} else if (frameNum2 * 3 >= valueList.length || frameNum2 < 0 || pct > 1 || pct < 0) {
				// Only reached with pct at or above 0.001, so this branch catches a bad frameNum2
				// and a pct above 1.
				SysLog.writeD("ERROR: Tried to get tag value with invalid blend info!  blendNum=" + frameNum2 + " blendAmount=" + pct);
				v1 = v2 = 0;
				v3 = 1;
			} else {
				// Interpolates each component linearly without renormalizing, so blended up or
				// forward vectors can be shorter than 1. Example: start 0, end 4 and pct 0.25 give
				// 1.
				float v1_blendStart = valueList[frameNum1 * 3 + 0];
				float v2_blendStart = valueList[frameNum1 * 3 + 1];
				float v3_blendStart = valueList[frameNum1 * 3 + 2];
				float v1_blendEnd = valueList[frameNum2 * 3 + 0];
				float v2_blendEnd = valueList[frameNum2 * 3 + 1];
				float v3_blendEnd = valueList[frameNum2 * 3 + 2];
				v1 = v1_blendStart * (1 - pct) + v1_blendEnd * pct;
				v2 = v2_blendStart * (1 - pct) + v2_blendEnd * pct;
				v3 = v3_blendStart * (1 - pct) + v3_blendEnd * pct;
			}
			dest.set(v1, v2, v3);
		}
		public String getName() { return tagName; }
		
		/***
		 * Protected Methods
		 *  These methods are used to fill in the tag while its mesh data is loaded.
		 */
		protected void addPosition(float x, float y, float z, int frameNum)  { int fNum3 = frameNum * 3; position[fNum3 + 0] = x; position[fNum3 + 1] = y; position[fNum3 + 2] = z; }
		/**
		 * As in addPosition, frameNum selects a slot of three floats, and any earlier values there
		 * are overwritten.
		 */
		protected void addNormUp(float x, float y, float z, int frameNum)  { int fNum3 = frameNum * 3; normUp[fNum3 + 0] = x; normUp[fNum3 + 1] = y; normUp[fNum3 + 2] = z; }
		protected void addNormForward(float x, float y, float z, int frameNum)  { int fNum3 = frameNum * 3; normForward[fNum3 + 0] = x; normForward[fNum3 + 1] = y; normForward[fNum3 + 2] = z; }
		protected void setName(String aName) { tagName = aName; }
		
		/**
		 * Returns the stored Vector4, not a copy, so changing it changes later results. An
		 * out-of-range frame is logged and falls back to frame 0.
		 */
		public Vector4 getAnimQuat(int frameNum) {
			Vector4 ret;
			if (animQuat == null)
				createAnimData();
			if (frameNum < 0 || frameNum >= animQuat.length) {
				SysLog.writeD("ERROR: animQuat for invalid frame: " + frameNum + ", " + tagName);
				ret = animQuat[0];
			}
			else
				ret = animQuat[frameNum];
			return ret;
		}
		/**
		 * Interpolates spherically between the two frames' quaternions through Quaternion.slerp.
		 * Invalid frames fall back to frame 0, as in getAnimQuat.
		 */
		public void calcAnimQuat(Vector4 dest, int frame1, int frame2, float percent) { 
			Vector4 q1 = getAnimQuat(frame1);
			Vector4 q2 = getAnimQuat(frame2);
			Quaternion.slerp(dest, q1, q2, percent);
		}
		/**
		 * Same lazy build and fallback as getAnimQuat, returning the stored point with w = 1.
		 */
		public Vector4 getAnimPos(int frameNum) {
			Vector4 ret;
			if (animPos == null)
				createAnimData();
			if (frameNum < 0 || frameNum >= animPos.length) {
				SysLog.writeD("ERROR: animPos for invalid frame: " + frameNum + ", " + tagName);
				ret = animPos[0];
			}
			else
				ret = animPos[frameNum];
			return ret;
		}
		/**
		 * For each frame, takes the cross product of forward and up as a third axis, turns the
		 * three axes into a quaternion and normalizes it, then stores the position as a point.
		 * Both arrays are rebuilt together, so either getter can trigger this.
		 */
		private void createAnimData() {
			animQuat = new Vector4[numFrames];
			animPos = new Vector4[numFrames];
			Vector3 v1 = new Vector3(), v2 = new Vector3(), v3 = new Vector3();
			for (int frame=0; frame < numFrames; frame++) {
				getForward(v2, frame);
				getNormal(v3, frame);
				Vector3.crossProduct(v1, v2, v3);
				animQuat[frame] = new Vector4();
				Quaternion.fromAxes(animQuat[frame], v1, v2, v3);
				Quaternion.normalize(animQuat[frame]);
				
				animPos[frame] = new Vector4();
				getPosition(animPos[frame], frame);
			}
		}
	}
	/**
	 * GL buffer names for one animation frame. 0 means no buffer; bufTangentHandle stays 0 when
	 * tangents were not requested.
	 */
	protected class Frame {
		public int bufVertexHandle = 0;
		public int bufNormalHandle = 0;
		public int bufTangentHandle = 0;
	}
	
	/**
	 * Taken from Data.tags by createFromData. It is null when the model had no tags, a case that
	 * hasTag, getTag and getTagNames each handle.
	 */
	protected LinkedHashMap<String, Tag> tags = null;
	
	/**
	 * Lookup keys. Both loaders store tag keys in lowercase, so these match only lowercase names.
	 */
	public static final String TAG_XYZ_MAX = "tag_xyz_max";
	public static final String TAG_XYZ_MIN = "tag_xyz_min";
	public static final String TAG_CENTROID = "tag_centroid";
	
	/**
	 * Fallback tag shared by every Mesh and built by the first constructor call: one frame,
	 * position at the origin, up along +Z, forward along +X.
	 */
	private static Tag tagOrigin = null;
	
	/**
	 * Returns null rather than an empty array for a null or empty map. Names come out in map
	 * order, which for the loaders' LinkedHashMap is file order.
	 */
	public static String[] getTagNames(AbstractMap<String, Tag> source) {
		if (source == null || source.size() == 0)
			return null;

		Set<String> keys = source.keySet();
		String[] rVal = keys.toArray(new String[keys.size()]);
		return rVal;
	}
	
	public String[] getTagNames() {
		return getTagNames(tags);
	}

	/**
	 * Matching is case-sensitive against stored names, using the lowercased search string. With
	 * no tags the list is empty.
	 */
	public static Tag[] getTagList(AbstractMap<String, Tag> source, String containsStr, boolean sort) {
		// Every name contains the empty string, so "" selects all tags.
		String searchStr = containsStr.toLowerCase(Locale.ENGLISH);
		String[] names = getTagNames(source);
		if (names == null)
			return new Tag[0];
		if (sort)
			Arrays.sort(names);
		// Matches are counted first so the result array has the exact size, then a second pass
		// fills it in the same order.
		int tagCount = 0;
		for (String tagName : names) {
			if (tagName.contains(searchStr))
				tagCount++;
		}
		Tag[] rVal = new Tag[tagCount];
		int rValCount = 0;
		for (int nameNum = 0; nameNum < names.length; nameNum++) {
			String tagName = names[nameNum];
			if (tagName.contains(searchStr)) {
				rVal[rValCount++] = source.get(tagName);
			}
		}
		return rVal;
	}
	/**
	 * All tags, in map order, unsorted.
	 */
	public Tag[] getTagList() {
		return getTagList(tags, "", false);
	}
	public Tag[] getTagList(String containsStr, boolean sort) {
		return getTagList(tags, containsStr, sort);
	}
	/**
	 * Sorted by name through Arrays.sort.
	 */
	public Tag[] getTagList(String containsStr) {
		return getTagList(tags, containsStr, true);
	}

	/**
	 * Set by createFromData. numIndices is the index count passed to glDrawElements, numElements
	 * is the per-frame vertex count used by renderPoints, and numTriangles is the triangle count.
	 */
	protected int numIndices;
	protected int numElements;
	protected int numTriangles;
	
	/**
	 * Buffer names shared by all frames, 0 until created. Texcoords and colors are private; the
	 * rest are visible to subclasses.
	 */
	protected int bufIndexHandle = 0;
	protected int bufSkinIndexHandle = 0;
	protected int bufSkinWeightHandle = 0;
	private int bufTCHandle = 0;
	private int bufColorHandle = 0;
	
	/**
	 * Component type of the position and texcoord attributes: GL_FLOAT, or the half-float value
	 * chosen in createFromData.
	 */
	protected int floatType = GLES20.GL_FLOAT;

	/**
	 * Builds the shared origin tag on first construction, so getTag always has a fallback to
	 * return.
	 */
	public Mesh() {
		if (tagOrigin == null) {
			tagOrigin = new Tag(1);
			tagOrigin.addPosition(0, 0, 0, 0);
			tagOrigin.addNormUp(0, 0, 1, 0);
			tagOrigin.addNormForward(1, 0, 0, 0);
		}
	}
	
	/**
	 * Lowercases the name first to match the lowercase keys. A null tagName throws
	 * NullPointerException here when tags exist.
	 */
	public boolean hasTag(String tagName) {
		return tags != null && tags.containsKey(tagName.toLowerCase(Locale.ENGLISH));
	}
	
	/**
	 * Returns the shared origin tag, with a log entry, when the mesh has no tags, the name is
	 * unknown or the lookup throws, so callers get a non-null Tag.
	 */
	public Tag getTag(String tagName) {
		Tag rVal = null;
		if (tags == null) {
			SysLog.writeD("ERROR: Attempted to acquire tag, but model " + this.meshName + " has no tags: " + tagName);
			rVal = Mesh.tagOrigin;
		} else {
			// A null tagName makes toLowerCase throw. The empty catch leaves rVal null, so the
			// fallback below still applies.
			try {
				rVal = tags.get(tagName.toLowerCase(Locale.ENGLISH));
			} catch (Exception e) {
			}
			if (rVal == null) {
				SysLog.writeD("Couldn't find tag in model " + this.meshName + ": " + tagName);
				rVal = Mesh.tagOrigin;
			}
		}
		
		return rVal;
	}
	
	/**
	 * Deletes each frame's normal, vertex and tangent buffers, then the index, texcoord, color
	 * and skin buffers. Names never generated are 0, which GL ignores.
	 */
	public synchronized void unload() {
		// Three native-order ints are enough for the largest batch of names deleted below.
		// position(0) is reset before each glDeleteBuffers so GL reads from the start.
		ByteBuffer bBuf = ByteBuffer.allocateDirect(3 * 4);
		bBuf.order(ByteOrder.nativeOrder());
		IntBuffer buf = bBuf.asIntBuffer();
		
		int loop;
		// frames is null before createFromData, so unloading before that deletes only the shared
		// names.
		if (this.frames != null) {
			for (loop=0; loop < this.frames.length; loop++) {
				buf.put(0, this.frames[loop].bufNormalHandle);
				buf.put(1, this.frames[loop].bufVertexHandle);
				buf.put(2, this.frames[loop].bufTangentHandle);
				buf.position(0);
				GL20.gl.glDeleteBuffers(3, buf);
			}
		}
		
		buf.put(0, bufIndexHandle);
		buf.put(1, bufTCHandle);
		buf.put(2, bufColorHandle);
		buf.position(0);
		GL20.gl.glDeleteBuffers(3, buf);
		// Only two names are deleted here. The third slot still holds bufColorHandle, but the
		// count of 2 keeps it from being deleted twice.
		buf.put(0, bufSkinIndexHandle);
		buf.put(1, bufSkinWeightHandle);
		buf.position(0);
		GL20.gl.glDeleteBuffers(2, buf);
	}
	
	/**
	 * Returns null when the stream can't be read, when its first four bytes are neither "TMDL" nor
	 * "BMDL", or when the chosen loader fails. Otherwise it sets the result's name to modelName.
	 */
	public static Data load(String modelName, InputStream inStream) {
		Data ret = null;
		boolean binaryEncoding;
		try {
			byte[] encoding = new byte[4];
			// A stream shorter than four bytes leaves zeros in encoding, and zeros match neither
			// magic value.
			inStream.read(encoding, 0, encoding.length);
			if (encoding[0] == 'T' && encoding[1] == 'M' && encoding[2] == 'D' && encoding[3] == 'L')
				binaryEncoding = false;
			else if (encoding[0] == 'B' && encoding[1] == 'M' && encoding[2] == 'D' && encoding[3] == 'L')
				binaryEncoding = true;
			else {
				SysLog.writeD("MeshManager: ERROR, encoding tag is neither binary nor text: " + modelName);
				return ret;
			}
			// Both loaders expect the stream at its start: the binary loader skips the magic
			// itself and the text loader parses it as the version line. A stream that can't reset
			// throws here, and load returns null.
			inStream.reset();
		} catch (Exception e) {
			SysLog.writeD("MeshManager: ERROR reading " + modelName);
			return ret;
		}
		
		if (binaryEncoding)
			ret = loadBinary(inStream);
		else
			ret = loadText(inStream);
		
		if (ret != null)
			ret.name = modelName;
		return ret;
	}
	
	/**
	 * Reads a big-endian chunked layout. A header holds the version, the frame count and, from
	 * version 11, a separate tag frame count. Chunks follow in this order: WIND, TEXT, optional
	 * COLR, optional SKIN, VERT, NORM, then from version 5 an optional TANG (version 10 and later)
	 * and TAGS. Each chunk is a 4-byte size, a 4-byte name, an element count and 8 skipped bytes
	 * before its data. Any mismatch or read error returns null.
	 */
	private static Data loadBinary(InputStream inStream) {
		Data ret = null;
		
		final byte[] cBuf = new byte[4];
		DataInputStream inData;

		float[] verts = null;
		byte[] norms = null, tans = null;
		byte[] color = null;
		short[] indices = null;
		float[] tcs = null;
		byte[] skinIndices = null, skinWeights = null;
		byte[] skinData = null;
		
		LinkedHashMap<String, Tag> tags = new LinkedHashMap<String, Tag>();
		
		// Defaults that remain only if the header read fails before setting them.
		int modelVersion = 0, numFrames = 1, numTagFrames = 1;

		try {
			inData = new DataInputStream(inStream);
			// DataInputStream reads ints and floats big-endian.
			inData.skip(4); //skip "BMDL"
			modelVersion = inData.readInt();
			inData.readInt();
			numFrames = inData.readInt();
			numTagFrames = numFrames;
			// Both branches consume the same 12 bytes after numFrames; version 11 and later read
			// the first 4 of them as numTagFrames.
			if (modelVersion >= 11) { //separate tag frame count
				numTagFrames = inData.readInt();
				inData.skip(8);
			} else {
				inData.skip(12);
			}
			inData.skip(4); //skip data size
			inData.readFully(cBuf, 0, 4);
			
			//winding BEGIN
			if (cBuf[0] != 'W' || cBuf[1] != 'I' || cBuf[2] != 'N' || cBuf[3] != 'D') {
				SysLog.writeD(" - invalid chunk tag: " + cBuf + ", expected WIND");
				throw new Exception();
			}
			
			// The count is in triangles, three indices each.
			int numIndices = inData.readInt() * 3;
			indices = new short[numIndices];
			inData.skip(8);
			
			int totalSize = numIndices * 2;
			byte[] cArray = new byte[totalSize];
			inData.readFully(cArray);
			
			int valueIndex = 0, cPtr = 0;
			while (valueIndex < indices.length) {
				// Signed big-endian 16-bit value: the high byte keeps its sign and the low byte is
				// masked. Example: bytes 0x01 0x02 give 258.
				int tempInt = (cArray[cPtr + 0] << 8) + (cArray[cPtr + 1] & 0xFF);
				indices[valueIndex] = (short)tempInt;
				valueIndex += 1;
				cPtr += 2;
			}
			
			//skip data size
			inData.skip(4);
			inData.readFully(cBuf, 0, 4);
			
			//texcoords;
			if (cBuf[0] != 'T' || cBuf[1] != 'E' || cBuf[2] != 'X' || cBuf[3] != 'T') {
				SysLog.writeD(" - invalid chunk tag: " + cBuf + ", expected TEXT");
				throw new Exception();
			}
			
			// The count is in vertices, two floats each.
			int numElements = inData.readInt();
			tcs = new float[numElements * 2];
			
			inData.skip(8);
			totalSize = numElements * 2 * 4;
			cArray = new byte[totalSize];
			inData.readFully(cArray);
			
			valueIndex = 0;
			cPtr = 0;
			while (valueIndex < tcs.length) {
				// Assembles four big-endian bytes into an int and reinterprets its bits as a
				// float; each lower byte is masked so sign extension can't spill into the higher
				// bits.
				float tempFloat = Float.intBitsToFloat(
							(cArray[cPtr + 0] << 24)
						| 	(cArray[cPtr + 1] & 0xFF) << 16
						| 	(cArray[cPtr + 2] & 0xFF) << 8
						| 	(cArray[cPtr + 3]) & 0xFF);
				tcs[valueIndex] = tempFloat;
				
				valueIndex += 1;
				cPtr += 4;
			}
			
			//skip data size tag
			inData.skip(4);
			//read new tag, either "COLR" or "VERT"
			inData.readFully(cBuf, 0, 4);
			
			// COLR and SKIN are optional. When present, each reads the next chunk name, so the
			// following check sees the chunk after it.
			if (cBuf[0] == 'C' && cBuf[1] == 'O' && cBuf[2] == 'L' && cBuf[3] == 'R') {
				int colrSize = inData.readInt();
				color = new byte[colrSize * 4];
				inData.skip(8);
				
				inData.readFully(color);
				
				//skip data size tag
				inData.skip(4);
				//read new tag, should be "VERT"
				inData.readFully(cBuf, 0, 4);
			}
			
			if(cBuf[0] == 'S' && cBuf[1] == 'K' && cBuf[2] == 'I' && cBuf[3] == 'N') {
				int skinSize = inData.readInt();
				skinData = new byte[skinSize * 8];
				SysLog.writeV("  - contains skin data");
				
				inData.skip(8);
				
				inData.readFully(skinData);
				
				skinIndices = new byte[(skinSize * 4)];
				skinWeights = new byte[(skinSize * 4)];
				
				for(int i = 0; i < skinData.length; i+=8) {
					// Each vertex has 8 bytes, four skin indexes then four weights, and each
					// output array gets half of them, so input offset i maps to output offset i /
					// 2. Example: i = 8 is vertex 1, written at 4..7.
					int writePos = i/2;
					
					skinIndices[writePos] = skinData[i];
					skinIndices[writePos + 1] = skinData[i + 1];
					skinIndices[writePos + 2] = skinData[i + 2];
					skinIndices[writePos + 3] = skinData[i + 3];
					
					skinWeights[writePos] = skinData[i + 4];
					skinWeights[writePos + 1] = skinData[i + 5];
					skinWeights[writePos + 2] = skinData[i + 6];
					skinWeights[writePos + 3] = skinData[i + 7];
				}
				
				//skip data size tag
				inData.skip(4);
				//read new tag, should be "VERT"
				inData.readFully(cBuf, 0, 4);
			}
			
			//verts
			if (cBuf[0] != 'V' || cBuf[1] != 'E' || cBuf[2] != 'R' || cBuf[3] != 'T') {
				SysLog.writeD(" - invalid chunk tag: " + cBuf + ", expected VERT");
				throw new Exception();
			}
			
			// verts holds every frame: totalVerts * numFrames * 3 floats.
			int totalVerts = inData.readInt();
			verts = new float[totalVerts * numFrames * 3];
			
			float positionScale;
			// Before version 9 the scale is an int followed by 4 skipped bytes, and 0 is replaced
			// by 128. From version 9 it is a float.
			if (modelVersion < 9) {
				positionScale = inData.readInt();
				if (positionScale == 0)
					positionScale = 128;
				inData.skip(4);
			} else {
				positionScale = inData.readFloat();
			}
			
			totalSize = totalVerts * 3 * 2 * numFrames; //2 is from short size, not num dimensions
			cArray = new byte[totalSize];
			inData.readFully(cArray);
			
			valueIndex = 0;
			cPtr = 0;
			while (valueIndex < verts.length) {
				// Same signed 16-bit decode as the indices, divided by positionScale. Example:
				// bytes 0x00 0x80 give 128, which with scale 128 is 1.0.
				int tempInt = (cArray[cPtr + 0] << 8) + (cArray[cPtr + 1] & 0xFF);
				verts[valueIndex] = tempInt / positionScale;
				valueIndex += 1;
				cPtr += 2;
			}
			
			//skip data size
			inData.skip(4);
			inData.readFully(cBuf, 0, 4);
			
			//normals;
			if (cBuf[0] != 'N' || cBuf[1] != 'O' || cBuf[2] != 'R' || cBuf[3] != 'M') {
				SysLog.writeD(" - invalid chunk tag: " + cBuf + ", expected NORM");
				throw new Exception();
			}
			
			// Normal bytes are copied as stored, three per vertex per frame.
			norms = new byte[inData.readInt() * 3 * numFrames];
			inData.skip(8);
			inData.readFully(norms);
			
			//version 5 and later models have tags
			if (modelVersion >= 5) {
				inData.skip(4);
				inData.readFully(cBuf, 0, 4);
				
				// The tangent chunk is recognised only from version 10. It then reads the next
				// chunk name so that TAGS is checked next.
				if (modelVersion >= 10 && cBuf[0] == 'T' && cBuf[1] == 'A' && cBuf[2] == 'N' && cBuf[3] == 'G') {
					SysLog.writeV("  - contains tangents");
					int numTangents = inData.readInt();
					tans = new byte[numTangents * 4 * numFrames];
					inData.skip(8);
					inData.readFully(tans);
					
					inData.skip(4);
					inData.readFully(cBuf, 0, 4);
				}
				
				//tags
				if (cBuf[0] != 'T' || cBuf[1] != 'A' || cBuf[2] != 'G' || cBuf[3] != 'S') {
					SysLog.writeD(" - invalid chunk tag: " + new String(cBuf) + ", expected TAGS");
					throw new Exception();
				}
				
				// Once the version is 5 or higher, tags are required, and any other chunk name
				// here aborts the load.
				final int numTags = inData.readInt();
				inData.skip(8);
				
				int arraySize;
				// Per frame, version 8 and later store position, up and forward (9 floats);
				// earlier versions store position and up (6 floats).
				if (modelVersion >= 8)
					arraySize = 9;
				else
					arraySize = 6;
				// One tag's data for all tag frames is read at once and decoded through a
				// ByteBuffer, which is big-endian by default like the stream.
				byte[] tempArray = new byte[arraySize * 4 * numTagFrames];
				ByteBuffer tempBuf = ByteBuffer.wrap(tempArray);
				
				int tagNum;
				byte[] nameArray = new byte[16];
				for (tagNum=0; tagNum < numTags; tagNum++) {
					Tag curTag = new Tag(numTagFrames);
					
					inData.readFully(nameArray, 0, 16);
					inData.readFully(tempArray, 0, tempArray.length);
					tempBuf.position(0);	
					
					float x, y, z;
					for (int frame=0; frame < numTagFrames; frame++) {
						x = tempBuf.getFloat();
						y = tempBuf.getFloat();
						z = tempBuf.getFloat();
						curTag.addPosition(x, y, z, frame);
						x = tempBuf.getFloat();
						y = tempBuf.getFloat();
						z = tempBuf.getFloat();
						curTag.addNormUp(x, y, z, frame);
						// Before version 8, x, y and z still hold the up vector, so forward is set
						// equal to up.
						if (modelVersion >= 8) {
							x = tempBuf.getFloat();
							y = tempBuf.getFloat();
							z = tempBuf.getFloat();
						}
						curTag.addNormForward(x, y, z, frame);
					}
					// Names are 16 bytes, and trim strips spaces and any padding characters at or
					// below space. The stored name and the map key are both lowercase.
					String sName = new String(nameArray).trim();
					curTag.setName(sName.toLowerCase(Locale.ENGLISH));
					tags.put(sName.toLowerCase(Locale.ENGLISH), curTag);
				}
			}
			// ret.tags stays null when the file had no tags.
			ret = new Data(verts, norms, tans, skinIndices, skinWeights, tcs, color, indices, numFrames);
			
			if (tags.size() > 0)
				ret.tags = tags;
		} catch (Exception e) {
			SysLog.writeD(" - ERROR reading model!");
			ret = null;
		}
		
		return ret;
	}

	/**
	 * Parses a line-based text format after lowercasing it. A header line holding a keyword
	 * (vertex, normal, tangent, skindata, tc, color, winding or tag) sets tout, the kind of the
	 * data lines that follow. tmdl, numframes and numtagframes lines set the version and the
	 * counts. Data lines with more than two fields are written at running offsets, and their first
	 * field is ignored. Any parse or index error logs the line and returns null.
	 */
	private static Data loadText(InputStream inStream) {
		Data ret = null;
		
		int v = 0, n = 0, t = 0, i = 0, tag = 0;
		int cm = 0, tout = 0, tanOut = 0, skinOut = 0;

		byte[] cmBuf = null;
		float[] vertBuf = null;
		byte[] normBuf = null;
		float[] tcBuf = null;
		short[] iBuf = null;
		byte[] skinIndBuf = null;
		byte[] skinWeightBuf = null;
		byte[] tanBuf = null;
		
		LinkedHashMap<String, Tag> tags = new LinkedHashMap<String, Tag>();
		int numFrames = 1, numTagFrames = 1;
		Tag curTag = null;
		String curLine = "";
		int lineNum = 0;
		try {
			// available() is taken as the whole length and a single read fills the buffer, so the
			// stream must have all its bytes available at once.
			byte[] streamData = new byte[inStream.available()];
			inStream.read(streamData);
			String sData = new String(streamData, "ascii");
			// Lowercasing the whole text makes keyword tests and tag names lowercase, matching
			// getTag's lowercased lookups.
			sData = sData.toLowerCase(Locale.ENGLISH);
			String[] lines = sData.split("\n");
			int modelVersion = 0;
			
			for (int lineIndex=0; lineIndex < lines.length; lineIndex++) {
				lineNum += 1;
				curLine = lines[lineIndex].trim();
				// Fields are split on single whitespace characters, so values must be separated by
				// exactly one space or tab; trim has already removed a trailing carriage return.
				String[] segs = curLine.split("\\s");
				// Tests run in order and use contains, so a line matches the first keyword it
				// holds anywhere. numframes must come before the vertex, normal and tangent
				// headers, because their buffers are sized with the numFrames in effect at that
				// moment.
				if (curLine.contains("vertex")) {
					// Allocated only at the first header, so later vertex headers, for further
					// frames, keep appending at v.
					if (vertBuf == null) {
						vertBuf = new float[Integer.parseInt(segs[1]) * 3 * numFrames];
					}
					//read vertices
					tout = 1;
				} else if (curLine.contains("normal")) {
					//read normals
					if (normBuf == null) {
						normBuf = new byte[Integer.parseInt(segs[1]) * 3 * numFrames];
					}
					tout = 4;
				} else if (curLine.contains("tangent")) {
					if (tanBuf == null) {
						tanBuf = new byte[Integer.parseInt(segs[1]) * 4 * numFrames];
					}
					tout = 7;
				} else if (curLine.contains("skindata")) {
					int skinDataSize = Integer.parseInt(segs[1]);
					if (skinWeightBuf == null) {
						skinWeightBuf = new byte[skinDataSize * 4];	
					}
					if (skinIndBuf == null) {
						skinIndBuf = new byte[skinDataSize * 4];
					}
					tout = 8;
				} else if (curLine.contains("tc")) {
					tcBuf = new float[Integer.parseInt(segs[1]) * 2];
					tout = 2;
				} else if (curLine.contains("color")) {
					cmBuf = new byte[Integer.parseInt(segs[1]) * 4];
					tout = 3;
				} else if (curLine.contains("winding")) {
					iBuf = new short[Integer.parseInt(segs[1]) * 3];
					tout = 5;
				} else if (curLine.contains("tmdl")) {
					modelVersion = Integer.parseInt(segs[1]);
				} else if (curLine.contains("numframes")) {
					numFrames = Integer.parseInt(segs[1]);
				} else if (curLine.contains("numtagframes")) {
					numTagFrames = Integer.parseInt(segs[1]);
				} else if (curLine.contains("tag")) {
					tout = 6;
					String tagName = "";
					for (int nameCount=1; nameCount < segs.length; nameCount++) {
						if (!tagName.contentEquals("")) {
							tagName += " ";
						}
						tagName += segs[nameCount];
					}
					curTag = new Tag(numTagFrames);
					curTag.setName(tagName);
					tags.put(tagName, curTag);
					tag = 0;
				} else if (curLine.contains("frame")) {
					//new frame - could be for any of the extra data...
				} else if (segs.length > 2) {
					// Each case reads fixed field positions, so a line with too few fields throws
					// and fails the whole load.
					switch (tout) {
					case 1:
						vertBuf[v] = Float.parseFloat(segs[1]);
						vertBuf[v+1] = Float.parseFloat(segs[2]);
						vertBuf[v+2] = Float.parseFloat(segs[3]);
						v += 3;
						break;
					case 2:
						tcBuf[t] = Float.parseFloat(segs[1]);
						tcBuf[t+1] = Float.parseFloat(segs[2]);
						t += 2;
						break;
					case 3:
						// Parsed as short then cast, so 255 is stored as byte -1 and reads back as
						// 255 through the & 0xFF in interleave.
						short r = Short.parseShort(segs[1]);
						short g = Short.parseShort(segs[2]);
						short b = Short.parseShort(segs[3]);
						short a = Short.parseShort(segs[4]);
						cmBuf[cm] = (byte)r;
						cmBuf[cm+1] = (byte)g;
						cmBuf[cm+2] = (byte)b;
						cmBuf[cm+3] = (byte)a;
						cm += 4;
						break;
					case 4:
						// Float components are multiplied by 127 and truncated toward zero: 1.0
						// gives 127 and -0.5 gives -63.
						normBuf[n] = (byte)(Float.parseFloat(segs[1]) * 127);
						normBuf[n+1] = (byte)(Float.parseFloat(segs[2]) * 127);
						normBuf[n+2] = (byte)(Float.parseFloat(segs[3]) * 127);
						n += 3;
						break;
					case 5:
						iBuf[i] = Short.parseShort(segs[1]);
						iBuf[i+1] = Short.parseShort(segs[2]);
						iBuf[i+2] = Short.parseShort(segs[3]);
						i += 3;
						break;
					case 6:
						float px = Float.parseFloat(segs[1]);
						float py = Float.parseFloat(segs[2]);
						float pz = Float.parseFloat(segs[3]);
						float ux = Float.parseFloat(segs[4]);
						float uy = Float.parseFloat(segs[5]);
						float uz = Float.parseFloat(segs[6]);
						curTag.addPosition(px, py, pz, tag);
						curTag.addNormUp(ux, uy, uz, tag);
						// Before version 8, forward copies up, as in the binary loader.
						if (modelVersion >= 8) {
							float fx = Float.parseFloat(segs[7]);
							float fy = Float.parseFloat(segs[8]);
							float fz = Float.parseFloat(segs[9]);
							curTag.addNormForward(fx, fy, fz, tag);
						} else
							curTag.addNormForward(ux, uy, uz, tag);
						tag += 1;
						break;
					case 7:
						tanBuf[tanOut] = (byte)(Float.parseFloat(segs[1]) * 127);
						tanBuf[tanOut+1] = (byte)(Float.parseFloat(segs[2]) * 127);
						tanBuf[tanOut+2] = (byte)(Float.parseFloat(segs[3]) * 127);
						tanBuf[tanOut+3] = (byte)(Float.parseFloat(segs[4]) * 127);
						tanOut += 4;
					break;
					case 8:
						// Indexes go through Byte.parseByte, which limits them to -128..127.
						// Weights go through Short then byte, so 0..255 fit.
						skinIndBuf[skinOut] = Byte.parseByte(segs[1]);
						skinIndBuf[skinOut + 1] = Byte.parseByte(segs[2]);
						skinIndBuf[skinOut + 2] = Byte.parseByte(segs[3]);
						skinIndBuf[skinOut + 3] = Byte.parseByte(segs[4]);
						// A weight of 255 becomes byte -1 and maps back to 1.0 in interleave.
						skinWeightBuf[skinOut] = (byte) Short.parseShort(segs[5]);
						skinWeightBuf[skinOut + 1] = (byte) Short.parseShort(segs[6]);
						skinWeightBuf[skinOut + 2] = (byte) Short.parseShort(segs[7]);
						skinWeightBuf[skinOut + 3] = (byte) Short.parseShort(segs[8]);
						skinOut += 4;
					}
				}
			}
			
			// Checked only with assertions enabled: texcoord pairs must equal vertices per frame,
			// and normals per frame must match too. Example: 2 frames of 4 vertices give v = 24, n
			// = 24 and t = 8, and 8 / 2 = 24 / 2 / 3 = 4.
			assert (t / 2 == v / numFrames / 3);
			assert (t / 2 == n / numFrames / 3);
			assert (t == tcBuf.length);
			ret = new Data(vertBuf, normBuf, tanBuf, skinIndBuf, skinWeightBuf, tcBuf, cmBuf, iBuf, numFrames);
			
			if (tags.size() > 0)
				ret.tags = tags;
		} catch (Exception e) {
			// lineNum counts from 1 and curLine is the trimmed, lowercased text of the failing
			// line.
			SysLog.writeD("ERROR reading model, line " + lineNum + ", " + curLine);
			ret = null;
		}
		
		return ret;
	}

	/** 
	 * Takes a model data object and creates the frame buffer handle info for use in future rendering.
	 */
	public synchronized void createFromData(Data data, boolean generateTangents) {
		// Tags, counts and name are set even when the method returns early for an empty mesh.
		this.tags = data.tags;
		int numVertices, numIndices, vertFrames;
		numIndices = data.indices.length;
		this.numTriangles = numIndices / 3;
		this.numElements = data.getVertexCount();
		this.meshName = data.name != null ? data.name : "CreatedFromData";
		
		// With no vertices nothing is uploaded, and frames keeps its previous value.
		if (this.numElements == 0)
			return;
			
		this.frames = new Frame[data.framesCount];
		numVertices = this.numElements;
		int bufSizeCoord2D = numVertices * 2, bufSizeCoord3D = numVertices * 3, bufSizeCoord4D = numVertices * 4;

		// Half floats need both the OES extension and isHalfFloatAllowed. They halve position and
		// texcoord storage: two bytes per component instead of four.
		boolean useHalfFloat = GL20.gl.isOESHalfFloatSupported() && isHalfFloatAllowed();
		
		if (useHalfFloat)
			floatType = 36193; //GL_HALF_FLOAT_OES
		else
			floatType = GLES20.GL_FLOAT;
		
		// Byte sizes per buffer. Example with 100 vertices: positions take 600 bytes as half
		// floats or 1200 as floats, normals 300, colors, tangents and skin arrays 400 each;
		// indices take two bytes each.
		int bufSizeVert = bufSizeCoord3D * (useHalfFloat ? 2 : 4), bufSizeNorm = bufSizeCoord3D, bufSizeTC = bufSizeCoord2D * (useHalfFloat ? 2 : 4), bufSizeColor = bufSizeCoord4D, bufSizeTangent = bufSizeCoord4D, bufSizeSkinIndex = bufSizeCoord4D, bufSizeSkinWeight = bufSizeCoord4D,
			bufSizeIndex = numIndices * 2;
		
		// Sized for one frame's positions, three per vertex, which also fits the two texcoords per
		// vertex converted later.
		short[] float16Values = null;
		if (useHalfFloat)
			float16Values = new short[bufSizeCoord3D];
		
		ByteBuffer tempBBuf;
		// Tangents are generated only when requested and missing. With generateTangents false,
		// tangents already in the data are not uploaded.
		if (generateTangents && data.tangents == null) {
			SysLog.writeV("  - No tangents in data, generating");
			data.createTangents();
		}
		
		FloatBuffer tempFBuf;
		
		//frames
		tempBBuf = ByteBuffer.allocateDirect(2 * 4);
		// Eight bytes hold two native-order ints, so buf can receive two generated buffer names at
		// once.
		tempBBuf.order(ByteOrder.nativeOrder());
		// The vertex and normal staging buffers are reused by every frame and overwritten on each
		// pass.
		ByteBuffer bufVertexDirect = ByteBuffer.allocateDirect(bufSizeVert);
		bufVertexDirect.order(ByteOrder.nativeOrder());
		ByteBuffer bufNormalDirect = ByteBuffer.allocateDirect(bufSizeNorm);
		bufNormalDirect.order(ByteOrder.nativeOrder());
		
		IntBuffer buf = tempBBuf.asIntBuffer();
		for (vertFrames=0; vertFrames < data.framesCount; vertFrames++) {
			frames[vertFrames] = new Frame();
			Frame f = frames[vertFrames];
			if (useHalfFloat) {
				int start = vertFrames * bufSizeCoord3D, end = start + bufSizeCoord3D, valueIndex = 0;
				for (int i = start; i < end; i++) {
					float16Values[valueIndex++] = Utility.convertFloat32toFloat16(data.positions[i]);
				}
				// A fresh view starts at byte 0 on each frame, so the previous frame's data is
				// replaced.
				ShortBuffer shortBuf = bufVertexDirect.asShortBuffer();
				shortBuf.put(float16Values, 0, bufSizeCoord3D);
			} else {
				tempFBuf = bufVertexDirect.asFloatBuffer();
				tempFBuf.put(data.positions, vertFrames * bufSizeCoord3D, bufSizeCoord3D);
			}
			
			bufVertexDirect.position(0);
			// put advances the buffer's position. The following position(0) rewinds it for the
			// upload and for the next frame.
			bufNormalDirect.put(data.normals, vertFrames * bufSizeCoord3D, bufSizeCoord3D);
			
			bufNormalDirect.position(0);
			// Two names per frame: slot 0 for positions and slot 1 for normals.
			GL20.gl.glGenBuffers(2, buf);
			f.bufVertexHandle = buf.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, f.bufVertexHandle);
			GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, bufSizeVert, bufVertexDirect, GLES20.GL_STATIC_DRAW);
			f.bufNormalHandle = buf.get(1);
			GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, f.bufNormalHandle);
			GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, bufSizeNorm, bufNormalDirect, GLES20.GL_STATIC_DRAW);
			
			// Offset vertFrames * bufSizeCoord4D selects this frame's four tangent bytes per
			// vertex.
			if (generateTangents) {
				ByteBuffer bufTangentDirect = ByteBuffer.allocateDirect(bufSizeTangent);
				bufTangentDirect.order(ByteOrder.nativeOrder());
				bufTangentDirect.put(data.tangents, vertFrames * bufSizeCoord4D, bufSizeCoord4D);
				
				bufTangentDirect.position(0);
				GL20.gl.glGenBuffers(1, buf);
				f.bufTangentHandle = buf.get(0);
				GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, f.bufTangentHandle);
				GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, bufSizeTangent, bufTangentDirect, GLES20.GL_STATIC_DRAW);
			}
		}
		
		//texture coords
		ByteBuffer bufTCDirect = Utility.newByteBuffer(bufSizeTC);
		
		// Texcoords are shared, so they are converted and uploaded once, after the frame loop.
		if (useHalfFloat) {
			int i, end = data.texcoords.length;
			for (i = 0; i < end; i++) {
				float16Values[i] = Utility.convertFloat32toFloat16(data.texcoords[i]);
			}
			ShortBuffer tCBufFloat16 = bufTCDirect.asShortBuffer();
			tCBufFloat16.put(float16Values, 0, end);
		} else {
			FloatBuffer tCBuf = bufTCDirect.asFloatBuffer();
			tCBuf.put(data.texcoords);
		}
		
		bufTCDirect.position(0);
		
		//indices
		ShortBuffer sBuf;
		ByteBuffer bufIndexDirect = ByteBuffer.allocateDirect(bufSizeIndex);
		bufIndexDirect.order(ByteOrder.nativeOrder());
		sBuf = bufIndexDirect.asShortBuffer();
		sBuf.clear();
		sBuf.put(data.indices);
		sBuf.position(0);
		// Equals data.indices.length, since the capacity is bufSizeIndex / 2.
		this.numIndices = sBuf.capacity();
		
		//upload
		GL20.gl.glGenBuffers(2, buf);
		// The index buffer takes slot 0 and texcoords take slot 1 of the same glGenBuffers call.
		bufIndexHandle = buf.get(0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufSizeIndex, sBuf, GLES20.GL_STATIC_DRAW);
		
		bufTCHandle = buf.get(1);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufTCHandle);
		GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, bufSizeTC, bufTCDirect, GLES20.GL_STATIC_DRAW);
		
		// Colors, skin indexes and skin weights are uploaded only when present. Otherwise their
		// names stay 0, and renderFrame_setup skips the color attribute.
		if (data.colors != null) {
			ByteBuffer bufColorDirect = ByteBuffer.allocateDirect(bufSizeColor);
			bufColorDirect.order(ByteOrder.nativeOrder());
			bufColorDirect.clear();
			bufColorDirect.put(data.colors);
			bufColorDirect.position(0);
			
			GL20.gl.glGenBuffers(1, buf);
			bufColorHandle = buf.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufColorHandle);
			GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufSizeColor, bufColorDirect, GLES20.GL_STATIC_DRAW);
		}
		
		if(data.skinIndexes != null) {
			ByteBuffer bufSkinIndexDirect = ByteBuffer.allocateDirect(bufSizeSkinIndex);
			bufSkinIndexDirect.order(ByteOrder.nativeOrder());
			bufSkinIndexDirect.clear();
			bufSkinIndexDirect.put(data.skinIndexes);
			bufSkinIndexDirect.position(0);
			
			GL20.gl.glGenBuffers(1, buf);
			bufSkinIndexHandle = buf.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufSkinIndexHandle);
			GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufSizeSkinIndex, bufSkinIndexDirect, GLES20.GL_STATIC_DRAW);
		}
		
		if(data.skinWeights != null) {
			ByteBuffer bufSkinWeightDirect = ByteBuffer.allocateDirect(bufSizeSkinWeight);
			bufSkinWeightDirect.order(ByteOrder.nativeOrder());
			bufSkinWeightDirect.clear();
			bufSkinWeightDirect.put(data.skinWeights);
			bufSkinWeightDirect.position(0);
			
			GL20.gl.glGenBuffers(1, buf);
			bufSkinWeightHandle = buf.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufSkinWeightHandle);
			GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufSizeSkinWeight, bufSkinWeightDirect, GLES20.GL_STATIC_DRAW);
		}
		
		// Leaves no buffer bound on either target, so later GL calls can't write into these
		// buffers.
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	/**
	 * A subclass can override this to return false, which makes createFromData use GL_FLOAT even
	 * where half floats are supported.
	 */
	protected boolean isHalfFloatAllowed() {
		return true;
	}

	/**
	 * Draws each vertex of one frame as a point without the index buffer. It binds positions,
	 * normals and colors but not texcoords, and frameNum is not range-checked here.
	 */
	public void renderPoints(ShaderProgram prog, int frameNum) {
		Frame f = frames[frameNum];
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, f.bufVertexHandle, floatType, false);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_NORMAL, f.bufNormalHandle, GLES20.GL_BYTE, true);
		if (bufColorHandle > 0)
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_COLOR0, bufColorHandle, GLES20.GL_UNSIGNED_BYTE, true);
		// numElements is the per-frame vertex count set in createFromData.
		GL20.gl.glDrawArrays(GLES20.GL_POINTS, 0, numElements);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Draws frame 0 without blending.
	 */
	public void render(ShaderProgram prog) {
		renderFrame(prog, 0);
	}
	
	/**
	 * Binds frame 0, then the skin uniforms and attributes, before drawing, so glDrawElements sees
	 * both.
	 */
	public void renderSkinned(ShaderProgram prog, AnimPlayer ap) {
		renderFrame_setup(prog, 0, -1, 0.0f);
		renderFrame_skinSetup(prog, ap);
		renderFrame_render();
		renderFrame_clear();
	}
	/**
	 * Setup must come before render, because renderFrame_render draws from the index buffer that
	 * setup binds.
	 */
	public synchronized void renderFrame(ShaderProgram prog, int frameNum) {
		renderFrame_setup(prog, frameNum, -1, 0.0f);
		renderFrame_render();
		renderFrame_clear();
	}
	/**
	 * Takes the current frame, blend frame and blend amount from the AnimPlayer.
	 */
	public synchronized void renderFrameBlend(ShaderProgram prog, AnimPlayer ap) {
		renderFrameBlend(prog, ap.getCurrentFrame(), ap.getBlendFrame(), ap.getBlendFrameAmount());
	}
	public synchronized void renderFrameBlend(ShaderProgram prog, int frameNum, int blendFrame, float blendAmount) {
		renderFrame_setup(prog, frameNum, blendFrame, blendAmount);
		renderFrame_render();
		renderFrame_clear();
	}
	
	/**
	 * Binds the bone arrays and skin attributes only when the AnimPlayer reports bones; with no
	 * bones, this method binds nothing.
	 */
	public void renderFrame_skinSetup(ShaderProgram prog, AnimPlayer ap) {
		int numBones = ap.getBufferNumBones();
		
		if(numBones > 0) {
			//joint rotation and position uniforms, then skin index and weight attributes
			prog.setUniformArray(ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEQUAT, ap.getCurrentQuatBuffer(), numBones);
			prog.setUniformArray(ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEPOS, ap.getCurrentPosBuffer(), numBones);
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_SKININDEX, bufSkinIndexHandle, GLES20.GL_UNSIGNED_BYTE, false);
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_SKINWEIGHT, bufSkinWeightHandle, GLES20.GL_UNSIGNED_BYTE, true);
		}
	}
	
	/**
	 * Binds one frame's attributes. When blendFrame is not -1 and the shader has the blend
	 * position input, it also binds a second frame and the blend amount. It then binds the index
	 * buffer. An out-of-range frameNum, or a blendFrame at or past the frame count, is logged and
	 * replaced with 0.
	 */
	public void renderFrame_setup(ShaderProgram prog, int frameNum, int blendFrame, float blendAmount) {
		if (frameNum >= frames.length || frameNum < 0) {
			SysLog.writeD("ERROR: Mesh.renderFrame (" + meshName + ") given a frameNum outside of frames.length: " + frameNum);
			frameNum = 0;
		}
		if (blendFrame >= frames.length) {
			SysLog.writeD("ERROR: Mesh.renderFrame (" + meshName + ") given a blendFrame outside of frames.length: " + blendFrame);
			blendFrame = 0;
		}
		Frame f = frames[frameNum];
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, f.bufVertexHandle, floatType, false);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_NORMAL, f.bufNormalHandle, GLES20.GL_BYTE, true);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufTCHandle, floatType, false);
		// Buffer names are 0 when never generated, so the > 0 checks skip colors and tangents that
		// were not uploaded.
		if (bufColorHandle > 0)
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_COLOR0, bufColorHandle, GLES20.GL_UNSIGNED_BYTE, true);
		if (f.bufTangentHandle > 0)
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_TANGENT, f.bufTangentHandle, GLES20.GL_BYTE, true);

		//blend frame
		if (blendFrame != -1 && prog.hasArgument(ShaderProgram.ARG_ATTRIB_POSITION_BLEND)) {
			// Example: with 4 frames, a blendFrame of 5 was replaced by 0 above, so frame 0
			// becomes the blend target.
			Frame b = frames[blendFrame];
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION_BLEND, b.bufVertexHandle, floatType, false);
			prog.setAttribute(ShaderProgram.ARG_ATTRIB_NORMAL_BLEND, b.bufNormalHandle, GLES20.GL_BYTE, true);
			if (b.bufTangentHandle > 0)
				prog.setAttribute(ShaderProgram.ARG_ATTRIB_TANGENT_BLEND, b.bufTangentHandle, GLES20.GL_BYTE, true);
			prog.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_BLENDAMOUNT, blendAmount); 
		}

		//bind indices
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
	}
	
	/**
	 * Draws numIndices unsigned shorts, starting at offset 0, from the element buffer bound by
	 * renderFrame_setup.
	 */
	public void renderFrame_render() {
		GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, numIndices, GLES20.GL_UNSIGNED_SHORT, 0);
	}
	
	/**
	 * Unbinds both buffer targets; attribute state set through ShaderProgram is left unchanged.
	 */
	public void renderFrame_clear() {
		//unbind
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
