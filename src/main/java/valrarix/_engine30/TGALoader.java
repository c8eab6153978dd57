/*
 * Reads the 18-byte header, rejects anything but uncompressed true colour at 24 or 32 bits or grey
 * at 8 bits, then skips the ID field and any colour map before reading the whole pixel block at
 * once. Rows are then reordered into a second array, blue and red are swapped for 3- and 4-byte
 * pixels, and the bytes end in a native-order direct buffer.
 */
package valrarix._engine30;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads uncompressed TGA images (true colour or grey) into RGB(A) or luminance bytes, bottom row
 * first as GL expects.
 */
public class TGALoader
{
	public static class TGA
	{
		public int width;
		public int height;
		/** 8, 24 or 32 bits per pixel. */
		public int bpp;
		public ByteBuffer imageData;
	}
	
	private static final int TYPE_TRUE_COLOR = 2;
	private static final int TYPE_GREY = 3;
	
	/**
	 * Returns null for a type or depth it can't read, and throws on a short stream.
	 */
	public TGA loadTGA(InputStream input) throws IOException
	{
		final DataInputStream in = new DataInputStream(input);
		final byte[] header = new byte[18];
		in.readFully(header);
		final int idLength = header[0] & 0xFF;
		final int colorMapType = header[1] & 0xFF;
		final int imageType = header[2] & 0xFF;
		final int colorMapLength = (header[5] & 0xFF) | ((header[6] & 0xFF) << 8);
		final int colorMapEntryBits = header[7] & 0xFF;
		
		final TGA tga = new TGA();
		tga.width = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
		tga.height = (header[14] & 0xFF) | ((header[15] & 0xFF) << 8);
		tga.bpp = header[16] & 0xFF;
		// Bit 0x20 of the descriptor byte marks rows stored top row first; only those are
		// reversed, others are copied in file order.
		final boolean topDown = (header[17] & 0x20) != 0;
		
		final boolean readable = (imageType == TYPE_TRUE_COLOR && (tga.bpp == 24 || tga.bpp == 32))
				|| (imageType == TYPE_GREY && tga.bpp == 8);
		if (!readable)
		{
			SysLog.writeD("TGALoader: unsupported type " + imageType + " at " + tga.bpp + " bpp");
			return null;
		}
		
		// Skips the ID bytes plus the colour map, whose entry size is rounded up to whole bytes,
		// e.g. 256 entries of 15 bits take 512 bytes.
		in.readFully(new byte[idLength + (colorMapType != 0 ? colorMapLength * ((colorMapEntryBits + 7) / 8) : 0)]);
		final int bytesPerPixel = tga.bpp / 8;
		final int rowBytes = tga.width * bytesPerPixel;
		final byte[] pixels = new byte[rowBytes * tga.height];
		in.readFully(pixels);
		
		final byte[] rows = new byte[pixels.length];
		for (int row = 0; row < tga.height; row++)
		{
			// With height 4 and topDown, file row 0 lands at row 3 and row 3 at row 0.
			final int target = topDown ? (tga.height - 1 - row) : row;
			System.arraycopy(pixels, row * rowBytes, rows, target * rowBytes, rowBytes);
		}
		if (bytesPerPixel >= 3)
		{
			// TGA stores blue, green, red.
			for (int i = 0; i < rows.length; i += bytesPerPixel)
			{
				final byte blue = rows[i];
				rows[i] = rows[i + 2];
				rows[i + 2] = blue;
			}
		}
		tga.imageData = Utility.newByteBuffer(rows.length);
		tga.imageData.put(rows);
		// Rewinds after the put so a reader starts at the first byte.
		tga.imageData.position(0);
		return tga;
	}
}
