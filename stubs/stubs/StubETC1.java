package stubs;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * HOST FIX: a Robolectric shadow of android.opengl.ETC1, the framework's native ETC1 codec, which
 * Robolectric lacks. It keeps what ETC1Util uses: the PKM header ("PKM 10", format 0, padded and
 * original sizes, big-endian), the encoded size, and a plain RGB888 encoder and decoder for the
 * published block format (4x4 blocks of 8 bytes). Each block is stored in individual mode with two
 * 2x4 halves, each its average colour at 4 bits, and every pixel on the smallest modifier (+2).
 */
@Implements(ETC1.class)
public class StubETC1
{
	private static final byte[] MAGIC = { 'P', 'K', 'M', ' ', '1', '0', 0, 0 };
	
	@Implementation
	protected static int getEncodedDataSize(int width, int height)
	{
		return (((width + 3) & ~3) * ((height + 3) & ~3)) >> 1;
	}
	
	@Implementation
	protected static void formatHeader(Buffer header, int width, int height)
	{
		ByteBuffer out = (ByteBuffer)header;
		int at = out.position();
		for (int i = 0; i < MAGIC.length; i++)
			out.put(at + i, MAGIC[i]);
		int[] sizes = { (width + 3) & ~3, (height + 3) & ~3, width, height };
		for (int i = 0; i < sizes.length; i++)
		{
			out.put(at + 8 + i * 2, (byte)(sizes[i] >> 8));
			out.put(at + 9 + i * 2, (byte)sizes[i]);
		}
	}
	
	@Implementation
	protected static boolean isValid(Buffer header)
	{
		ByteBuffer in = (ByteBuffer)header;
		int at = in.position();
		for (int i = 0; i < MAGIC.length; i++)
			if (in.get(at + i) != MAGIC[i])
				return false;
		int width = headerValue(in, 12), height = headerValue(in, 14);
		return headerValue(in, 8) == ((width + 3) & ~3) && headerValue(in, 10) == ((height + 3) & ~3);
	}
	
	@Implementation
	protected static int getWidth(Buffer header)
	{
		return headerValue((ByteBuffer)header, 12);
	}
	
	@Implementation
	protected static int getHeight(Buffer header)
	{
		return headerValue((ByteBuffer)header, 14);
	}
	
	@Implementation
	protected static void encodeImage(Buffer in, int width, int height, int pixelSize, int stride, Buffer out)
	{
		checkPixelSize(pixelSize);
		ByteBuffer pixels = (ByteBuffer)in, blocks = (ByteBuffer)out;
		int block = blocks.position();
		for (int by = 0; by < height; by += 4)
			for (int bx = 0; bx < width; bx += 4, block += 8)
			{
				int[] base = new int[6];
				for (int half = 0; half < 2; half++)
				{
					int[] sum = new int[3];
					int count = 0;
					for (int x = bx + half * 2; x < Math.min(bx + half * 2 + 2, width); x++)
						for (int y = by; y < Math.min(by + 4, height); y++, count++)
							for (int c = 0; c < 3; c++)
								sum[c] += pixels.get(pixels.position() + y * stride + x * pixelSize + c) & 0xFF;
					// The 4-bit base that, widened and moved by +2, comes nearest the average.
					for (int c = 0; c < 3; c++)
						base[half * 3 + c] = count == 0 ? 0 : Math.max(0, Math.min(15, Math.round((sum[c] / (float)count - 2) / 17)));
				}
				for (int c = 0; c < 3; c++)
					blocks.put(block + c, (byte)((base[c] << 4) | base[3 + c]));
				// Table 0 for both halves, individual mode, halves side by side; all indices 0 (+2).
				for (int i = 3; i < 8; i++)
					blocks.put(block + i, (byte)0);
			}
	}
	
	@Implementation
	protected static void decodeImage(Buffer in, Buffer out, int width, int height, int pixelSize, int stride)
	{
		checkPixelSize(pixelSize);
		ByteBuffer blocks = (ByteBuffer)in, pixels = (ByteBuffer)out;
		int[] modifiers = { 2, 8, -2, -8, 5, 17, -5, -17, 9, 29, -9, -29, 13, 42, -13, -42,
				18, 60, -18, -60, 24, 80, -24, -80, 33, 106, -33, -106, 47, 183, -47, -183 };
		int block = blocks.position();
		for (int by = 0; by < height; by += 4)
			for (int bx = 0; bx < width; bx += 4, block += 8)
			{
				int control = blocks.get(block + 3) & 0xFF;
				boolean differential = (control & 2) != 0, flip = (control & 1) != 0;
				int msb = ((blocks.get(block + 4) & 0xFF) << 8) | (blocks.get(block + 5) & 0xFF);
				int lsb = ((blocks.get(block + 6) & 0xFF) << 8) | (blocks.get(block + 7) & 0xFF);
				for (int x = 0; x < 4 && bx + x < width; x++)
					for (int y = 0; y < 4 && by + y < height; y++)
					{
						int half = flip ? (y < 2 ? 0 : 1) : (x < 2 ? 0 : 1);
						int bit = x * 4 + y;
						int modifier = modifiers[(control >> (half == 0 ? 5 : 2) & 7) * 4 + ((msb >> bit & 1) << 1 | (lsb >> bit & 1))];
						int at = pixels.position() + (by + y) * stride + (bx + x) * pixelSize;
						for (int c = 0; c < 3; c++)
						{
							int value = blocks.get(block + c) & 0xFF, base;
							if (differential)
							{
								int five = value >> 3;
								if (half == 1)
									five += ((value & 7) ^ 4) - 4;
								base = (five << 3) | (five >> 2);
							}
							else
							{
								int four = half == 0 ? value >> 4 : value & 15;
								base = (four << 4) | four;
							}
							pixels.put(at + c, (byte)Math.max(0, Math.min(255, base + modifier)));
						}
					}
			}
	}
	
	private static int headerValue(ByteBuffer header, int offset)
	{
		int at = header.position() + offset;
		return ((header.get(at) & 0xFF) << 8) | (header.get(at + 1) & 0xFF);
	}
	
	private static void checkPixelSize(int pixelSize)
	{
		// Only 3 is accepted here; the framework's ETC1 also takes 2 (RGB565).
		if (pixelSize != 3)
			throw new IllegalArgumentException("pixelSize must be 3 (RGB888) here");
	}
}
