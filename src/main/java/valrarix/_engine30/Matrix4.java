package valrarix._engine30;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * 4x4 matrix stored column-major in a float[16], the layout glUniformMatrix4fv expects. It starts
 * as the identity. Angles are in degrees. _mBuffer wraps _m, so it always holds the current values.
 */
public class Matrix4
{
	public final float[] _m = new float[16];
	public final FloatBuffer _mBuffer = FloatBuffer.wrap(_m);
	
	/**
	 * Scratch space for products, so a destination may also be one of the inputs.
	 */
	private static final float[] scratch = new float[32];
	
	public Matrix4()
	{
		setIdentity();
	}
	
	public void set(Matrix4 mat)
	{
		System.arraycopy(mat._m, 0, _m, 0, 16);
	}
	
	public void setIdentity()
	{
		Matrix.setIdentityM(_m, 0);
	}
	
	public boolean isIdentity()
	{
		for (int i = 0; i < 16; i++)
		{
			// i % 5 == 0 picks the diagonal, 0, 5, 10 and 15; the comparison is exact, with no
			// tolerance.
			if (_m[i] != ((i % 5 == 0) ? 1f : 0f))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The translate, scale and rotate calls multiply on the right, so the last call is applied to
	 * vertices first.
	 */
	public void translate(float x, float y, float z)
	{
		Matrix.translateM(_m, 0, x, y, z);
	}
	
	public void scale(float x, float y, float z)
	{
		Matrix.scaleM(_m, 0, x, y, z);
	}
	
	public void rotate(float angle, float x, float y, float z)
	{
		// A zero angle turns nothing, whatever the axis, even a zero one.
		if (angle == 0)
		{
			return;
		}
		// scratch is shared by every matrix on every thread, so each use holds its lock; multiply
		// takes the same lock again here, which Java allows.
		synchronized (scratch)
		{
			// The rotation goes at offset 16, so the product written to 0..15 cannot overwrite it.
			Matrix.setRotateM(scratch, 16, angle, x, y, z);
			// _m = _m * R, so this rotation reaches vertices before the transforms already in _m.
			multiply(_m, _m, scratch, 16);
		}
	}
	
	/**
	 * Rotation about the axis (x, y, z) by the angle in a.
	 */
	public void rotate(Vector4 axisAngle)
	{
		rotate(axisAngle.a, axisAngle.x, axisAngle.y, axisAngle.z);
	}
	
	public void createRotation(float angle, float x, float y, float z)
	{
		// Same rule as rotate: a zero angle gives identity even for a zero axis.
		if (angle == 0)
		{
			setIdentity();
			return;
		}
		Matrix.setRotateM(_m, 0, angle, x, y, z);
	}
	
	public void createRotation(Vector4 axisAngle)
	{
		createRotation(axisAngle.a, axisAngle.x, axisAngle.y, axisAngle.z);
	}
	
	public void lookAt(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ)
	{
		Matrix.setLookAtM(_m, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
	}
	
	public void matrixOrtho(float left, float right, float bottom, float top, float near, float far)
	{
		Matrix.orthoM(_m, 0, left, right, bottom, top, near, far);
	}
	
	/**
	 * fovY is the vertical field of view; aspect is width over height.
	 */
	public void matrixPerspective(float fovY, float aspect, float near, float far)
	{
		Matrix.perspectiveM(_m, 0, fovY, aspect, near, far);
	}
	
	/**
	 * dest = this * src, with w taken from src.
	 */
	public void vec4Multiply(Vector4 dest, Vector4 src)
	{
		synchronized (scratch)
		{
			scratch[0] = src.x;
			scratch[1] = src.y;
			scratch[2] = src.z;
			scratch[3] = src.a;
			// The input is at 0..3 and the result at 4..7, because multiplyMV must not write over
			// its input.
			Matrix.multiplyMV(scratch, 4, _m, 0, scratch, 0);
			dest.set(scratch[4], scratch[5], scratch[6], scratch[7]);
		}
	}
	
	/**
	 * Multiplies a direction (w = 0) by this matrix: rotation and scale apply, translation does not.
	 */
	public void vectorMultiply(Vector3 dest, Vector3 src)
	{
		vectorMultiply(dest, src, this);
	}
	
	public static void vectorMultiply(Vector3 dest, Vector3 src, Matrix4 mat)
	{
		final float[] m = mat._m;
		// Only the upper 3x3 is used; the translation in m[12..14] is ignored.
		final float x = m[0] * src.x + m[4] * src.y + m[8] * src.z;
		final float y = m[1] * src.x + m[5] * src.y + m[9] * src.z;
		final float z = m[2] * src.x + m[6] * src.y + m[10] * src.z;
		// Computed into locals first, so dest may be src.
		dest.set(x, y, z);
	}
	
	/**
	 * dest = left * right; dest may be left or right.
	 */
	public static void matrixMultiply(Matrix4 dest, Matrix4 left, Matrix4 right)
	{
		multiply(dest._m, left._m, right._m, 0);
	}
	
	/**
	 * A singular matrix leaves dest unchanged and returns false.
	 */
	public static boolean invert(Matrix4 dest, Matrix4 src)
	{
		synchronized (scratch)
		{
			// Inverted into scratch first, so dest stays untouched when src is singular and may
			// also be src.
			final boolean inverted = Matrix.invertM(scratch, 0, src._m, 0);
			if (inverted)
			{
				System.arraycopy(scratch, 0, dest._m, 0, 16);
			}
			return inverted;
		}
	}
	
	/**
	 * The product goes through scratch[0..15], so right may be scratch at offset 16.
	 */
	private static void multiply(float[] dest, float[] left, float[] right, int rightOffset)
	{
		synchronized (scratch)
		{
			// multiplyMM's result must not overlap its inputs, hence scratch and then the copy.
			Matrix.multiplyMM(scratch, 0, left, 0, right, rightOffset);
			System.arraycopy(scratch, 0, dest, 0, 16);
		}
	}
}
