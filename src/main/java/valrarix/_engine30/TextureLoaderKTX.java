package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loads KTX 1.1 textures (raw resource name + "_ktx") into the bound texture: uncompressed ones
 * with glTexImage2D, compressed ones (glType 0) with glCompressedTexImage2D.
 */
public class TextureLoaderKTX extends TextureLoader
{
	private static final byte[] IDENTIFIER = {
		(byte)0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte)0xBB, '\r', '\n', 0x1A, '\n'
	};
	private static final int ENDIANNESS = 0x04030201;
	
	public TextureLoaderKTX()
	{
		super("ktx");
	}
	
	/**
	 * With mipmaps every level in the file is uploaded; a file of one level then gets linear
	 * filtering, since it has no smaller levels to sample.
	 */
	@Override
	protected TextureManager.TextureInfo load(ByteBuffer file, int glTextureType, boolean mipmaps)
	{
		// A duplicate shares the bytes but has its own position and order, so the caller's buffer
		// is left as it was.
		final ByteBuffer ktx = file.duplicate();
		ktx.position(0);
		for (byte b : IDENTIFIER)
		{
			if (ktx.get() != b)
			{
				return null;
			}
		}
		ktx.order(ByteOrder.LITTLE_ENDIAN);
		// The endianness field reads as 0x04030201 only in the writer's byte order. Any other
		// value means the file is big-endian.
		if (ktx.getInt() != ENDIANNESS)
		{
			ktx.order(ByteOrder.BIG_ENDIAN);
		}
		final int glType = ktx.getInt();
		ktx.getInt();	// glTypeSize
		final int glFormat = ktx.getInt();
		final int glInternalFormat = ktx.getInt();
		ktx.getInt();	// glBaseInternalFormat
		final int width = ktx.getInt();
		final int height = ktx.getInt();
		ktx.getInt();	// pixelDepth
		ktx.getInt();	// numberOfArrayElements
		ktx.getInt();	// numberOfFaces
		// A level count of 0 is treated as one level.
		final int levels = Math.max(1, ktx.getInt());
		final int keyValueBytes = ktx.getInt();
		// Skips the key/value data, which is not read.
		ktx.position(ktx.position() + keyValueBytes);
		
		final int levelsToLoad = mipmaps ? levels : 1;
		for (int level = 0; level < levelsToLoad; level++)
		{
			final int imageSize = ktx.getInt();
			final ByteBuffer image = Utility.newByteBuffer(imageSize);
			// The slice starts at the current position and is limited to this level's bytes.
			final ByteBuffer source = ktx.slice();
			source.limit(imageSize);
			image.put(source);
			image.position(0);
			
			// Each level halves the size but never goes below 1, e.g. 256x64 at level 7 is 2x1.
			final int levelWidth = Math.max(1, width >> level);
			final int levelHeight = Math.max(1, height >> level);
			// In KTX, glType 0 marks compressed data.
			if (glType == 0)
				GL20.gl.glCompressedTexImage2D(glTextureType, level, glInternalFormat, levelWidth, levelHeight, 0, imageSize, image);
			else
				GL20.gl.glTexImage2D(glTextureType, level, glInternalFormat, levelWidth, levelHeight, 0, glFormat, glType, image);
			
			// Each level is padded to a multiple of 4 bytes.
			ktx.position(ktx.position() + ((imageSize + 3) & ~3));
		}
		if (mipmaps && levels == 1)
		{
			GL20.gl.glTexParameterf(glTextureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		}
		return new TextureManager.TextureInfo(0, glTextureType, width, height, width, height, false);
	}
}
