package valrarix._engine30;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Static helpers shared by the engine: logging, native buffers, number conversions, the last known
 * location, screenshots and ringtone installing.
 */
public class Utility
{
	/** fpsTrack logs once per this many seconds for each tag. */
	private static final float FPS_LOG_INTERVAL = 10f;
	/**
	 * Per tag, a float[2] holding seconds and frames. The map is shared between threads, so it is
	 * only used under its own lock.
	 */
	private static final HashMap<String, float[]> fpsCounters = new HashMap<String, float[]>();
	
	public static void logD(String message)
	{
		SysLog.writeD(message);
	}
	
	/**
	 * Counts frames under a tag and logs their average rate every FPS_LOG_INTERVAL seconds.
	 */
	public static void fpsTrack(String tag, float timeDelta)
	{
		synchronized (fpsCounters)
		{
			float[] counter = fpsCounters.get(tag);
			if (counter == null)
			{
				counter = new float[2];	// seconds, frames
				fpsCounters.put(tag, counter);
			}
			counter[0] += timeDelta;
			counter[1] += 1;
			if (counter[0] >= FPS_LOG_INTERVAL)
			{
				// For example, 600 frames over 10 seconds logs 60.0 fps. Both counts then restart
				// from zero.
				SysLog.writeV(String.format("%s: %.1f fps", tag, counter[1] / counter[0]));
				counter[0] = 0;
				counter[1] = 0;
			}
		}
	}
	
	/**
	 * The current thread's stack, starting with the caller of this method.
	 */
	public static StackTraceElement[] getStackTrace()
	{
		final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Drops Thread.getStackTrace and this method.
		return Arrays.copyOfRange(stack, Math.min(2, stack.length), stack.length);
	}
	
	public static float clamp(float value, float min, float max)
	{
		return Math.max(min, Math.min(max, value));
	}
	
	/**
	 * The exponent of the power of two nearest to value, e.g. 10 for 1024 or for 1000.
	 */
	public static int closestPowerOfTwo(int value)
	{
		int power = 0;
		// Finds the largest power of two not above value. A value of 1 or less gives 0.
		while ((1 << (power + 1)) <= value)
		{
			power++;
		}
		// Rounds up when value is nearer the next power, e.g. 1600 gives 11.
		if (power < 30 && (1 << (power + 1)) - value < value - (1 << power))
		{
			power++;
		}
		return power;
	}
	
	//==============================================================
	//	Buffers
	//--------------------------------------------------------------
	
	/**
	 * A direct buffer in native byte order, as GL calls need.
	 */
	public static ByteBuffer newByteBuffer(int bytes)
	{
		// Direct memory in native order, so GL can read the buffer without a copy.
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}
	
	public static FloatBuffer newFloatBuffer(int count)
	{
		// Four bytes per float, as in newIntBuffer. newShortBuffer uses two bytes per value.
		return newByteBuffer(count * 4).asFloatBuffer();
	}
	
	public static IntBuffer newIntBuffer(int count)
	{
		return newByteBuffer(count * 4).asIntBuffer();
	}
	
	public static ShortBuffer newShortBuffer(int count)
	{
		return newByteBuffer(count * 2).asShortBuffer();
	}
	
	/**
	 * Writes count values from src, starting at srcOffset, to the start of dest.
	 */
	public static void putArrayToBuffer(float[] src, int srcOffset, FloatBuffer dest, int count)
	{
		// dest is written from its start and left rewound, so GL reads from the first value.
		dest.position(0);
		dest.put(src, srcOffset, count);
		dest.position(0);
	}
	
	/**
	 * IEEE half float bits for value; values past the half range become infinity and values too
	 * small for it become zero.
	 */
	public static short convertFloat32toFloat16(float value)
	{
		final int bits = Float.floatToIntBits(value);
		final int sign = (bits >>> 16) & 0x8000;
		// Rebiases the exponent from float (127) to half (15).
		final int exponent = ((bits >>> 23) & 0xFF) - 127 + 15;
		final int mantissa = bits & 0x007FFFFF;
		
		// Half subnormals are not produced: tiny values such as 1e-5 flush to a signed zero.
		if (exponent <= 0)
		{
			return (short)sign;
		}
		if (exponent >= 31)
		{
			// Keeps NaN as NaN, anything else overflows to infinity.
			return (short)(sign | 0x7C00 | ((((bits >>> 23) & 0xFF) == 0xFF && mantissa != 0) ? 0x200 : 0));
		}
		// The mantissa is cut to 10 bits, not rounded. For example, 1.0f gives 0x3C00.
		return (short)(sign | (exponent << 10) | (mantissa >>> 13));
	}
	
	/**
	 * True when triangle triA's centre lies further along the axis (0 x, 1 y, 2 z) than triB's,
	 * using the first frame's positions.
	 */
	public static boolean compareTriangleOnAxis(Mesh.Data data, int axis, int triA, int triB)
	{
		// Strictly greater, so two triangles with equal centres compare false both ways.
		return triangleCenter(data, axis, triA) > triangleCenter(data, axis, triB);
	}
	
	private static float triangleCenter(Mesh.Data data, int axis, int tri)
	{
		float sum = 0;
		for (int corner = 0; corner < 3; corner++)
		{
			// An index names a vertex, and each vertex has three position floats.
			sum += data.positions[data.indices[tri * 3 + corner] * 3 + axis];
		}
		return sum / 3f;
	}
	
	//==============================================================
	//	Device
	//--------------------------------------------------------------
	
	public static int getDisplayRotation(Display display)
	{
		return display.getRotation();
	}
	
	/**
	 * Latitude and longitude of the newest last known location of any provider. Without one the
	 * latitude is 0 and the longitude is the time zone's meridian, so local noon stays near 12:00.
	 */
	public static double[] getLastGPS(Context context)
	{
		Location best = null;
		try
		{
			final LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// false includes disabled providers, whose last locations can still be read.
			for (String provider : manager.getProviders(false))
			{
				final Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
				{
					best = location;
				}
			}
		}
		catch (Exception e)
		{
			SysLog.writeD("Utility.getLastGPS: no location access, " + e);
		}
		
		if (best == null)
		{
			// The raw offset leaves out daylight saving. At 15 degrees per hour, UTC+2 gives
			// longitude 30.
			final double offsetHours = TimeZone.getDefault().getRawOffset() / 3600000.0;
			return new double[] { 0, offsetHours * 15 };
		}
		return new double[] { best.getLatitude(), best.getLongitude() };
	}
	
	/**
	 * Reads back the bound surface's pixels as a bitmap, the right way up.
	 */
	public static Bitmap glScreenshot(int x, int y, int width, int height)
	{
		// One int per pixel, four bytes for R, G, B, A.
		final IntBuffer pixels = newIntBuffer(width * height);
		GL20.gl.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		
		final int[] rgba = new int[width * height];
		pixels.position(0);
		pixels.get(rgba);
		final int[] argb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				// GL rows start at the bottom; each int holds R, G, B, A bytes in memory order.
				final int pixel = rgba[row * width + col];
				final int r, g, b, a;
				// The byte at the lowest address lands in the low bits only on little-endian
				// devices.
				if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
				{
					r = pixel & 0xFF; g = (pixel >> 8) & 0xFF; b = (pixel >> 16) & 0xFF; a = (pixel >>> 24);
				}
				else
				{
					r = pixel >>> 24; g = (pixel >> 16) & 0xFF; b = (pixel >> 8) & 0xFF; a = pixel & 0xFF;
				}
				// Rows are flipped vertically and packed as ARGB, as Bitmap expects.
				argb[(height - 1 - row) * width + col] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Adds a raw sound to the media store's ringtones and makes it the default ringtone, telling
	 * the user with a toast either way.
	 */
	public static void installAndSetRingtone(Context context, String internalFileName, int toneResourceID,
			int toneDisplayNameID, int toneSetMessageID)
	{
		final String toneName = context.getString(toneDisplayNameID);
		try
		{
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, internalFileName);
			values.put(MediaStore.MediaColumns.TITLE, toneName);
			// The ringtone setting takes only a concrete audio type, read from the file's extension.
			final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(internalFileName));
			// Falls back to audio/mpeg when the extension has no known type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.ringtone_default_artist));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			// From Android 10 the store places the file itself; before that it is named by path.
			if (Build.VERSION.SDK_INT >= 29)
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
			else
				values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_RINGTONES), internalFileName).getPath());
			final Uri toneUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			
			final InputStream in = context.getResources().openRawResource(toneResourceID);
			final OutputStream out = context.getContentResolver().openOutputStream(toneUri);
			try
			{
				final byte[] chunk = new byte[8192];
				// Copies until read returns -1 at the end of the stream.
				for (int read = in.read(chunk); read > 0; read = in.read(chunk))
				{
					out.write(chunk, 0, read);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
			
			// The default is set only after the whole file has been written.
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, toneUri);
			Toast.makeText(context, context.getString(toneSetMessageID) + " " + toneName, Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			SysLog.writeD("Utility.installAndSetRingtone: " + e);
			Toast.makeText(context, R.string.ringtone_default_set_error_message, Toast.LENGTH_LONG).show();
		}
	}
}
