package valrarix._engine30;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the first level of a DXT1, DXT3 or DXT5 compressed DDS file.
 */
public class DDSLoader
{
	public static class DDS
	{
		public int width;
		public int height;
		/** The four-character code, e.g. "DXT5". */
		public String fourCC;
		/** The compressed blocks of the first level. */
		public byte[] pixels;
		
		/** The S3TC format constant glCompressedTexImage2D takes. */
		public int getGLESFormat()
		{
			// load accepts only the three codes, so any other value here is DXT5.
			if (fourCC.equals("DXT1"))
				return 0x83F0;	// GL_COMPRESSED_RGB_S3TC_DXT1_EXT
			if (fourCC.equals("DXT3"))
				return 0x83F2;	// GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
			return 0x83F3;	// GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
		}
	}
	
	/**
	 * The 4-byte magic plus the 124-byte header.
	 */
	private static final int HEADER_SIZE = 128;
	
	/**
	 * Returns null when the stream is not a DDS file of those formats or ends early.
	 */
	public static DDS load(InputStream input)
	{
		try
		{
			final DataInputStream in = new DataInputStream(input);
			final byte[] header = new byte[HEADER_SIZE];
			// A stream shorter than the header throws EOFException, which ends in null.
			in.readFully(header);
			if (header[0] != 'D' || header[1] != 'D' || header[2] != 'S' || header[3] != ' ')
			{
				return null;
			}
			final DDS dds = new DDS();
			// The header stores height before width.
			dds.height = readInt(header, 12);
			dds.width = readInt(header, 16);
			// The pixel format's four-character code sits at offset 84.
			dds.fourCC = new String(header, 84, 4, "US-ASCII");
			if (!dds.fourCC.equals("DXT1") && !dds.fourCC.equals("DXT3") && !dds.fourCC.equals("DXT5"))
			{
				SysLog.writeD("DDSLoader: unsupported format " + dds.fourCC);
				return null;
			}
			// Each 4x4 block is 8 bytes in DXT1 and 16 in DXT3 and DXT5.
			final int blockBytes = dds.fourCC.equals("DXT1") ? 8 : 16;
			// E.g. 100x60 DXT5 is 25 * 15 * 16 = 6000 bytes; a side under 4 still takes one block.
			// Later levels are not read.
			dds.pixels = new byte[Math.max(1, (dds.width + 3) / 4) * Math.max(1, (dds.height + 3) / 4) * blockBytes];
			in.readFully(dds.pixels);
			return dds;
		}
		catch (Exception e)
		{
			SysLog.writeD("DDSLoader: " + e);
			return null;
		}
	}
	
	/** DDS fields are little-endian. */
	private static int readInt(byte[] data, int offset)
	{
		// The masks stop sign extension of the signed bytes.
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
				| ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
	}
}
