package valrarix._engine30;

/**
 * A curve from a start to an end point through control points, solved by an offset from 0 (start)
 * to 1 (end). Setters raise dirty; the arc length is measured again on the next update.
 */
public abstract class Spline
{
	/** Segments summed to measure the arc length. */
	private static final int LENGTH_STEPS = 32;
	
	/**
	 * Starts dirty, so the first getLength measures.
	 */
	protected boolean dirty = true;
	private float length = 0;
	
	public abstract void getStart(Vector3 dest);
	public abstract void getEnd(Vector3 dest);
	public abstract void getControl(int index, Vector3 dest);
	public abstract int getControlCount();
	public abstract void solveForOffset(float offset, Vector3 writeVector);
	public abstract void tangentAtOffset(float offset, Vector3 writeVector);
	
	/**
	 * dirty is cleared before measuring, so a subclass whose solveForOffset calls update again does
	 * not measure twice.
	 */
	protected void update()
	{
		if (dirty)
		{
			dirty = false;
			final Vector3 previous = new Vector3();
			final Vector3 current = new Vector3();
			float sum = 0;
			// Samples offsets 0, 1/32, ... 1. Summing straight chords measures a curved spline
			// slightly short.
			solveForOffset(0, previous);
			for (int step = 1; step <= LENGTH_STEPS; step++)
			{
				solveForOffset((float)step / LENGTH_STEPS, current);
				// The straight distance between neighbouring samples.
				sum += Vector3.magnitude(current.x - previous.x, current.y - previous.y, current.z - previous.z);
				previous.set(current);
			}
			length = sum;
		}
	}
	
	/**
	 * Arc length, measured along LENGTH_STEPS straight pieces.
	 */
	public float getLength()
	{
		update();
		return length;
	}
}
