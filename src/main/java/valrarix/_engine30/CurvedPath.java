/*
 * Evaluates a quadratic Bezier curve for the Spline base class. Its three points live in vectors
 * owned by this object: setters copy coordinates into them and set the inherited dirty flag, and
 * the Vector3-taking getters copy out. solveForOffset blends the points into a position for a
 * given offset, and tangentAtOffset gives the unit direction of travel there.
 */
package valrarix._engine30;

/** A quadratic bezier curve from a start point to an end point, shaped by a single control point. */
public class CurvedPath extends Spline {
	
	private final Vector3 start = new Vector3(0, 0, 0);
	private final Vector3 end = new Vector3(0, 0, 0);
	private final Vector3 bezier = new Vector3(0, 0, 0);
	
	public CurvedPath() { }

	public CurvedPath(float startX, float startY, float startZ, float endX, float endY, float endZ, float bX, float bY, float bZ) {
		setStart(startX, startY, startZ);
		setEnd(endX, endY, endZ);
		setBezier(bX, bY, bZ);
	}
	
	public CurvedPath(Vector3 aStart, Vector3 aEnd, Vector3 aBezier) {
		this(aStart.x, aStart.y, aStart.z, aEnd.x, aEnd.y, aEnd.z, aBezier.x, aBezier.y, aBezier.z);
	}
	
	public void setEnd(float x, float y, float z) {
		end.set(x, y, z);
		dirty = true;
	}
	
	public void setStart(float x, float y, float z) {
		start.set(x, y, z);
		dirty = true;
	}
	
	public void setBezier(float x, float y, float z) {
		bezier.set(x, y, z);
		dirty = true;
	}
	
	@Override
	public void getEnd(Vector3 dest) {
		// Copies into the caller's vector, so the caller cannot change the stored end point
		// through it.
		dest.set(end);
	}
	
	/** @deprecated Using getEnd(Vector3) instead is recommended. */
	@Deprecated
	public Vector3 getEnd() {
		return end;
	}
	
	@Override
	public void getStart(Vector3 dest) {
		dest.set(start);
	}
	
	/** @deprecated Using getStart(Vector3) instead is recommended. */
	@Deprecated
	public Vector3 getStart() {
		return start;
	}
	
	@Override
	public void getControl(int index, Vector3 dest) {
		// The index is ignored because the curve has exactly one control point, so every index
		// yields it.
		dest.set(bezier);
	}

	@Override
	public int getControlCount() {
		return 1;
	}

	/** @deprecated Using solveForOffset(float, Vector3) instead is recommended. */
	@Deprecated
	public Vector3 solveForOffset(float offset) {
		// Allocates a new vector on every call; the overload below writes into a caller-supplied
		// vector instead.
		final Vector3 scratch = new Vector3();
		solveForOffset(offset, scratch);
		return scratch;
	}
	
	@Override
	public void solveForOffset(float offset, Vector3 writeVector) {
		// Bernstein weights (1-t)^2, 2(1-t)t and t^2 always sum to 1. At t=0.5 they are 0.25, 0.5
		// and 0.25. At t=0 the result is start and at t=1 it is end, while offsets outside 0..1
		// extrapolate.
		final float oneMinusOffset = 1.0f - offset;
		final float oneMinusOffsetSquared = oneMinusOffset * oneMinusOffset;
		final float offsetSquared = offset * offset;
		final float modifiedOffset = 2 * oneMinusOffset * offset;		

		final float x = (start.x * oneMinusOffsetSquared) + (bezier.x * modifiedOffset)  + (end.x * offsetSquared);
		final float y = (start.y * oneMinusOffsetSquared) + (bezier.y * modifiedOffset)  + (end.y * offsetSquared);
		final float z = (start.z * oneMinusOffsetSquared) + (bezier.z * modifiedOffset)  + (end.z * offsetSquared);

		writeVector.x = x;
		writeVector.y = y;
		writeVector.z = z;
	}
	
	/** @deprecated Using tangentAtOffset(float, Vector3) instead is recommended. */
	@Deprecated
	public Vector3 tangentAtOffset(float offset) {
		final Vector3 scratch = new Vector3();
		tangentAtOffset(offset, scratch);
		return scratch;
	}

	@Override
	public void tangentAtOffset(float offset, Vector3 writeVector)
	{
		// Subtracts the lerp from start toward the control point from the lerp from the control
		// point toward end. That gives half the derivative, and normalizing drops the factor.
		// Example: start (0,0,0), control (1,1,0), end (2,0,0) at t=0 gives (1,1,0), which
		// normalizes to about (0.707,0.707,0).
		final float x = (bezier.x + (end.x - bezier.x) * offset - (start.x + (bezier.x - start.x) * offset));
		final float y = (bezier.y + (end.y - bezier.y) * offset - (start.y + (bezier.y - start.y) * offset));
		final float z = (bezier.z + (end.z - bezier.z) * offset - (start.z + (bezier.z - start.z) * offset));
		
        writeVector.set(x, y, z);
        writeVector.normalize();
    }
}
