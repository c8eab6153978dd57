package valrarix._engine30;

/**
 * Mutable three-component vector. Every operation works in place and returns nothing, so scratch
 * vectors can be reused each frame without allocating.
 */
public class Vector3
{
	/**
	 * Fields are public and mutated directly by callers.
	 */
	public float x, y, z;
	
	public Vector3()
	{
	}
	
	public Vector3(float x, float y, float z)
	{
		set(x, y, z);
	}
	
	public Vector3(Vector3 v)
	{
		set(v);
	}
	
	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void set(Vector3 v)
	{
		set(v.x, v.y, v.z);
	}
	
	/**
	 * Sets all three components to the same value, e.g. a uniform scale.
	 */
	public void set(float value)
	{
		set(value, value, value);
	}
	
	/**
	 * v may be this vector, which doubles it.
	 */
	public void add(Vector3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}
	
	public void subtract(Vector3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}
	
	public void multiply(float value)
	{
		x *= value;
		y *= value;
		z *= value;
	}
	
	/**
	 * There is no zero check: dividing by 0 gives infinity or NaN, so callers test first, as
	 * normalize does.
	 */
	public void divide(float value)
	{
		x /= value;
		y /= value;
		z /= value;
	}
	
	public float magnitude()
	{
		return magnitude(x, y, z);
	}
	
	public static float magnitude(float x, float y, float z)
	{
		return (float)Math.sqrt(x * x + y * y + z * z);
	}
	
	/**
	 * A zero vector is left as it is rather than turned into NaN.
	 */
	public void normalize()
	{
		final float length = magnitude();
		if (length != 0)
		{
			divide(length);
		}
	}
	
	public float dotProduct(Vector3 v)
	{
		return dotProduct(v.x, v.y, v.z);
	}
	
	public float dotProduct(float vx, float vy, float vz)
	{
		return x * vx + y * vy + z * vz;
	}
	
	public static float dotProduct(Vector3 a, Vector3 b)
	{
		return a.dotProduct(b);
	}
	
	/**
	 * dest = a x b; all terms are computed before dest is written, so dest may alias a or b.
	 */
	public static void crossProduct(Vector3 dest, Vector3 a, Vector3 b)
	{
		final float cx = a.y * b.z - a.z * b.y;
		final float cy = a.z * b.x - a.x * b.z;
		final float cz = a.x * b.y - a.y * b.x;
		dest.set(cx, cy, cz);
	}
	
	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
