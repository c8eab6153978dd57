/*
 * Evaluates points and unit tangents on a curve made of a start point, an end point and any number
 * of control points, in one of two modes chosen at construction. The exact mode runs a recursive
 * de Casteljau reduction over start, controls and end on every call. The fast mode instead splits
 * the curve into a chain of quadratic CurvedPath pieces, one per control point. These pieces are
 * rebuilt lazily through update() when a setter has raised the inherited dirty flag, and the
 * parameter is mapped across them by their summed lengths. The scratch vectors are shared by all
 * calls on one instance.
 */
package valrarix._engine30;

public class BezierPath extends Spline
{
  private final Vector3 start = new Vector3(0.0F, 0.0F, 0.0F);
  private final Vector3 end = new Vector3(0.0F, 0.0F, 0.0F);
  /**
   * In fast mode, the quadratic pieces in order, one per control point; null until the first
   * update() of a dirty fast path.
   */
  private CurvedPath[] splitCurvedPaths = null;
  /**
   * Distance along the chain at which each piece begins, so entry 0 is 0 and the entries rise with
   * the index.
   */
  private float[] splitLengths = null;
  /**
   * Sum of all piece lengths; the fast mode scales the input parameter by it.
   */
  private float splitLength = 0.0F;
  private boolean fast = false;
  private final Vector3 vecScratch = new Vector3();
  /**
   * Holds the midpoint between adjacent control points while pieces are rebuilt, while vecScratch
   * holds the previous piece's end.
   */
  private final Vector3 vecSplitEndScratch = new Vector3();
  private final Vector3[] beziers;

  /**
   * Reads the flat array as x, y, z triples, one per control point; a trailing group of fewer than
   * three values is dropped, so seven values give two controls.
   */
  public BezierPath(float sX, float sY, float sZ, float eX, float eY, float eZ, float[] bezs, boolean useFast)
  {
    if ((bezs == null) || (bezs.length < 3))
      throw new RuntimeException("Tried to create a BezierPath with no control points.");
    setStart(sX, sY, sZ);
    setEnd(eX, eY, eZ);
    this.beziers = new Vector3[bezs.length / 3];
    for (int i = 0; i < bezs.length; )
    {
      if (i % 3 == 0)
      {
        if (i + 3 > bezs.length)
          break;
      }
      this.beziers[(i / 3)] = new Vector3(bezs[i], bezs[(i + 1)], bezs[(i + 2)]);
      i += 3;
    }
    this.fast = useFast;
  }

  /**
   * Allocates the given number of control points at the origin; start and end also stay at the
   * origin until setStart and setEnd are called.
   */
  public BezierPath(int controlPoints, boolean useFast)
  {
    this.beziers = new Vector3[controlPoints];
    for (int i = 0; i < controlPoints; i++)
    {
      this.beziers[i] = new Vector3();
    }
    this.fast = useFast;
  }

  /**
   * Builds a new Vector3 from each given control point rather than keeping the caller's array.
   */
  public BezierPath(Vector3 aStart, Vector3 aEnd, Vector3[] aBeziers, boolean useFast)
  {
    if ((aBeziers == null) || (aBeziers.length < 1))
      throw new RuntimeException("Tried to create a BezierPath with no control points.");
    setStart(aStart.x, aStart.y, aStart.z);
    setEnd(aEnd.x, aEnd.y, aEnd.z);
    this.beziers = new Vector3[aBeziers.length];
    for (int i = 0; i < aBeziers.length; i++)
    {
      this.beziers[i] = new Vector3(aBeziers[i]);
    }
    this.fast = useFast;
  }

  public void setStart(float sX, float sY, float sZ)
  {
    this.start.set(sX, sY, sZ);
    this.dirty = true;
  }

  /**
   * Returns the internal vector itself, so changing it moves the start without setting the dirty
   * flag, and fast-mode pieces are not rebuilt for that change.
   */
  @Deprecated
  public Vector3 getStart()
  {
    return this.start;
  }

  public void getStart(Vector3 dest)
  {
    dest.set(this.start);
  }

  public void setEnd(float eX, float eY, float eZ)
  {
    this.end.set(eX, eY, eZ);
    this.dirty = true;
  }

  /**
   * Like getStart(), exposes the internal end vector, so edits to it bypass the dirty flag.
   */
  @Deprecated
  public Vector3 getEnd()
  {
    return this.end;
  }

  public void getEnd(Vector3 dest)
  {
    dest.set(this.end);
  }

  /**
   * controlIdx must lie below getControlCount(); the number of controls never changes here, so the
   * fast-mode piece count stays the same.
   */
  public void setControl(int controlIdx, float bezX, float bezY, float bezZ)
  {
    this.beziers[controlIdx].set(bezX, bezY, bezZ);
    this.dirty = true;
  }

  public void getControl(int controlIdx, Vector3 dest)
  {
    dest.set(this.beziers[controlIdx]);
  }

  public int getControlCount()
  {
    return this.beziers.length;
  }

  /**
   * Allocates a new result on each call; the two-argument form writes into a caller vector
   * instead.
   */
  public Vector3 solveForOffset(float percentage)
  {
    Vector3 scratch = new Vector3();
    solveForOffset(percentage, scratch);
    return scratch;
  }

  /**
   * In exact mode percentage is the Bezier parameter; in fast mode it is scaled by the total piece
   * length, so it picks the piece by distance. Values outside 0..1 are clamped in both modes.
   */
  public void solveForOffset(float percentage, Vector3 writeVector)
  {
    if (this.fast)
      curveBezierFast(writeVector, null, percentage);
    else
      curveBezier(writeVector, null, percentage, this.start, this.beziers, this.end);
  }

  public Vector3 tangentAtOffset(float percentage)
  {
    Vector3 scratch = new Vector3();
    tangentAtOffset(percentage, scratch);
    return scratch;
  }

  public void tangentAtOffset(float percentage, Vector3 writeVector)
  {
    if (this.fast)
      curveBezierFast(null, writeVector, percentage);
    else
      curveBezier(null, writeVector, percentage, this.start, this.beziers, this.end);
  }

  /**
   * Asking for both in one call runs the evaluation once instead of twice.
   */
  public void solveForOffsetAndTangent(float percentage, Vector3 writeOffsetVector, Vector3 writeTangentVector)
  {
    if (this.fast)
      curveBezierFast(writeOffsetVector, writeTangentVector, percentage);
    else
      curveBezier(writeOffsetVector, writeTangentVector, percentage, this.start, this.beziers, this.end);
  }

  /**
   * Pieces are rebuilt only for fast paths and only while dirty, before the inherited update runs.
   */
  protected void update()
  {
    if ((this.fast) && (this.dirty)) {
      setSplits();
    }
    super.update();
  }

  /**
   * Each level replaces s, the controls and e by points a fraction t along every adjacent pair,
   * removing one control per level until a single control, a quadratic, is left. With an empty
   * control array neither branch runs and the outputs stay untouched.
   */
  private void curveBezier(Vector3 writeOfs, Vector3 writeTan, float t, Vector3 s, Vector3[] m, Vector3 e)
  {
    if (((writeOfs == null) && (writeTan == null)) || (s == null) || (m == null) || (e == null))
    {
      return;
    }
    if (t < 0.0F)
    {
      t = 0.0F;
    } else if (t > 1.0F) {
      t = 1.0F;
    }
    // Base case: writeOfs becomes the point t along s to m[0] and writeTan the point t along m[0]
    // to e. E.g. s=(0,0,0), m[0]=(1,2,0), e=(2,0,0), t=0.5 give (0.5,1,0) and (1.5,1,0), a
    // difference of (1,0,0), the point (1,1,0) and tangent (1,0,0).
    if (m.length == 1)
    {
      // A null output gets a temporary so the shared arithmetic can still run; that result is
      // discarded.
      if (writeOfs == null) {
        writeOfs = new Vector3();
      }
      if (writeTan == null) {
        writeTan = new Vector3();
      }
      writeOfs.set(m[0]);
      writeTan.set(m[0]);

      writeOfs.subtract(s);
      writeTan.subtract(e);
      writeOfs.multiply(t);
      writeTan.multiply(1.0F - t);
      writeOfs.add(s);
      writeTan.add(e);
      // The difference of the two lerps points along the curve; the point lies t of the way
      // along it, and the unscaled difference, normalized, is the tangent.
      writeTan.subtract(writeOfs);
      writeOfs.set(writeOfs.x + writeTan.x * t, writeOfs.y + writeTan.y * t, writeOfs.z + writeTan.z * t);
      writeTan.normalize();
    }
    else if (m.length > 1)
    {
      // The new control list is one shorter: newStart replaces s, newEnd replaces e and each
      // adjacent control pair collapses to one point.
      Vector3[] newMidPoints = new Vector3[m.length - 1];

      Vector3 newStart = new Vector3(m[0]);
      Vector3 newEnd = new Vector3(e);

      newStart.subtract(s);
      newEnd.subtract(m[(m.length - 1)]);

      newStart.multiply(t);
      newEnd.multiply(t);

      newStart.add(s);
      newEnd.add(m[(m.length - 1)]);

      for (int i = 0; i < newMidPoints.length; i++)
      {
        newMidPoints[i] = new Vector3(m[(i + 1)]);
        newMidPoints[i].subtract(m[i]);
        newMidPoints[i].multiply(t);
        newMidPoints[i].add(m[i]);
      }

      curveBezier(writeOfs, writeTan, t, newStart, newMidPoints, newEnd);
    }
  }

  /**
   * update() must run first so the pieces exist and match the current points.
   */
  private void curveBezierFast(Vector3 writeOfs, Vector3 writeTan, float t)
  {
    if ((writeOfs == null) && (writeTan == null))
      return;
    update();
    t = Utility.clamp(t, 0.0F, 1.0F);
    // With one control, the single piece spans the whole curve, so t passes through unchanged.
    if (this.beziers.length == 1)
    {
      if (writeOfs != null)
        this.splitCurvedPaths[0].solveForOffset(t, writeOfs);
      if (writeTan != null) {
        this.splitCurvedPaths[0].tangentAtOffset(t, writeTan);
      }
    }
    else
    {
      // splitT is a distance along the chain. E.g. pieces of length 3 and 1 give splitLengths
      // [0,3] and splitLength 4; t=0.5 gives splitT 2, piece 0 and curveT 2/3, while t=0.9 gives
      // 3.6, piece 1 and curveT (3.6-3)/(4-3)=0.6.
      float splitT = t * this.splitLength;
      for (int i = 0; i < this.splitLengths.length; i++)
      {
        float cullEnd = this.splitLength;
        if (i < this.splitLengths.length - 1) {
          cullEnd = this.splitLengths[(i + 1)];
        }
        // Bounds are inclusive and pieces are tested in order, so a distance exactly on a join
        // goes to the earlier piece with curveT 1.
        if ((splitT >= this.splitLengths[i]) && (splitT <= cullEnd))
        {
          // The local parameter is the share of the piece's own distance range covered; for piece
          // 0 the start is 0, so the shorter division gives the same value.
          float curveT;
          if (i == 0)
          {
            if (this.splitLengths.length == i + 1)
              curveT = splitT / this.splitLength;
            else
              curveT = splitT / this.splitLengths[(i + 1)];
          }
          else
          {
            if (this.splitLengths.length == i + 1)
              curveT = (splitT - this.splitLengths[i]) / (this.splitLength - this.splitLengths[i]);
            else {
              curveT = (splitT - this.splitLengths[i]) / (this.splitLengths[(i + 1)] - this.splitLengths[i]);
            }
          }

          if (writeOfs != null)
            this.splitCurvedPaths[i].solveForOffset(curveT, writeOfs);
          if (writeTan != null) {
            this.splitCurvedPaths[i].tangentAtOffset(curveT, writeTan);
          }
          return;
        }
      }
    }
  }

  private void setSplits()
  {
    // Arrays are reallocated only when the control count changed; otherwise the existing pieces
    // are reused.
    if ((this.splitCurvedPaths == null) || (this.splitCurvedPaths.length != this.beziers.length))
    {
      this.splitCurvedPaths = new CurvedPath[this.beziers.length];
      this.splitLengths = new float[this.beziers.length];
    }
    if (this.beziers.length == 1)
    {
      setSplitCurvedPathsForIndex(0, this.start, this.end, this.beziers[0]);
      this.splitCurvedPaths[0] = new CurvedPath(this.start, this.end, this.beziers[0]);
    }
    else
    {
      // Pieces meet at the midpoint of each adjacent control pair, with each control as its
      // piece's bezier. One piece's end direction (midpoint minus control i) equals the next
      // piece's start direction (control i+1 minus midpoint), so the chain turns smoothly at
      // joins. E.g. controls (0,0,0) and (2,0,0) join at (1,0,0).
      this.splitLength = 0.0F;
      for (int i = 0; i < this.splitCurvedPaths.length - 1; i++)
      {
        this.vecSplitEndScratch.set(this.beziers[(i + 1)]);
        this.vecSplitEndScratch.subtract(this.beziers[i]); // end-start.
        this.vecSplitEndScratch.multiply(0.5F);
        this.vecSplitEndScratch.add(this.beziers[i]); // midpoint.
        if (i == 0)
        {
          this.splitLengths[i] = 0.0F;
          setSplitCurvedPathsForIndex(i, this.start, this.vecSplitEndScratch, this.beziers[i]);
        }
        else
        {
          this.splitLengths[i] = this.splitLength;
          // Each piece starts where the previous one ends, read back from that piece.
          this.splitCurvedPaths[(i - 1)].getEnd(this.vecScratch);
          setSplitCurvedPathsForIndex(i, this.vecScratch, this.vecSplitEndScratch, this.beziers[i]);
        }
        this.splitLength += this.splitCurvedPaths[i].getLength();
      }
      // The last piece is built after the loop because it ends at the path end instead of at a
      // midpoint.
      this.splitLengths[(this.splitLengths.length - 1)] = this.splitLength;
      this.splitCurvedPaths[(this.splitCurvedPaths.length - 2)].getEnd(this.vecScratch);
      setSplitCurvedPathsForIndex(this.splitCurvedPaths.length - 1, this.vecScratch, this.end, this.beziers[(this.beziers.length - 1)]);
      this.splitLength += this.splitCurvedPaths[(this.splitCurvedPaths.length - 1)].getLength();
    }
  }

  /**
   * Creates the piece on first use and afterwards updates it in place, so the array keeps its
   * objects between rebuilds.
   */
  private void setSplitCurvedPathsForIndex(int sIndex, Vector3 sStart, Vector3 sEnd, Vector3 sBez)
  {
    if (this.splitCurvedPaths[sIndex] == null)
    {
      this.splitCurvedPaths[sIndex] = new CurvedPath(sStart, sEnd, sBez);
    }
    else
    {
      CurvedPath split = this.splitCurvedPaths[sIndex];
      split.setStart(sStart.x, sStart.y, sStart.z);
      split.setEnd(sEnd.x, sEnd.y, sEnd.z);
      split.setBezier(sBez.x, sBez.y, sBez.z);
    }
  }
}
