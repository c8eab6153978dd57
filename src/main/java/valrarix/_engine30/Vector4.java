package valrarix._engine30;

/**
 * Mutable four-component vector, used for colours (x, y, z, a as r, g, b, alpha), quaternions (a
 * is w) and axis-angle rotations (a is the angle in degrees).
 */
public class Vector4
{
	public float x, y, z, a;
	
	public Vector4()
	{
	}
	
	public Vector4(float x, float y, float z, float a)
	{
		set(x, y, z, a);
	}
	
	public Vector4(Vector4 v)
	{
		set(v);
	}
	
	public void set(float x, float y, float z, float a)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}
	
	public void set(Vector4 v)
	{
		set(v.x, v.y, v.z, v.a);
	}
	
	public void set(Vector3 v, float a)
	{
		set(v.x, v.y, v.z, a);
	}
	
	/**
	 * Reads a colour string as stored in the preferences: up to four numbers, e.g. "1 0.92 0.86 1",
	 * separated by spaces or commas. Each value is clamped to min..max; components the string
	 * leaves out, or that are not numbers, keep their current value.
	 */
	public void set(String value, float min, float max)
	{
		if (value == null)
		{
			return;
		}
		final String[] parts = value.trim().split("[\\s,]+");
		// Starts from the current values so that components that are missing or fail to parse stay
		// unchanged.
		final float[] values = { x, y, z, a };
		// Parts past the fourth are ignored.
		for (int i = 0; i < parts.length && i < values.length; i++)
		{
			try
			{
				// Out-of-range numbers are clamped, not rejected, e.g. 1.5 with max 1 becomes 1.
				values[i] = Utility.clamp(Float.parseFloat(parts[i]), min, max);
			}
			catch (NumberFormatException e)
			{
				SysLog.writeD("Vector4: not a colour component: " + parts[i]);
			}
		}
		set(values[0], values[1], values[2], values[3]);
	}
	
	public void add(float value)
	{
		x += value;
		y += value;
		z += value;
		a += value;
	}
	
	public void divide(float value)
	{
		x /= value;
		y /= value;
		z /= value;
		a /= value;
	}
	
	/**
	 * Normalizes the x, y, z part only, keeping a; used on axis-angle rotations.
	 */
	public void normalizeXYZ()
	{
		// a is left alone, so an axis-angle keeps its angle.
		final float length = Vector3.magnitude(x, y, z);
		if (length != 0)
		{
			x /= length;
			y /= length;
			z /= length;
		}
	}
	
	/**
	 * Colour from 0..255 channels, e.g. 255 gives 1.0.
	 */
	public static Vector4 fromRGB255(int r, int g, int b, int alpha)
	{
		// Dividing by 255f keeps the result fractional, e.g. 128 gives about 0.502.
		return new Vector4(r / 255f, g / 255f, b / 255f, alpha / 255f);
	}
	
	/**
	 * dest = start * (1 - amount) + end * amount, component by component.
	 */
	public static void mix(Vector4 dest, Vector4 start, Vector4 end, float amount)
	{
		// An amount outside 0..1 extrapolates past start or end.
		final float keep = 1f - amount;
		dest.set(start.x * keep + end.x * amount,
				start.y * keep + end.y * amount,
				start.z * keep + end.z * amount,
				start.a * keep + end.a * amount);
	}
	
	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ", " + a + ")";
	}
}
