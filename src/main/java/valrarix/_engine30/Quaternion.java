/*
 * Static quaternion helpers that work on Vector4 values, with x, y, z as the vector part and a as
 * the scalar part. Each writes its result into a caller-supplied dest instead of allocating, and
 * most compute into locals first so dest may also be an input. The Vector4 overload of
 * transformVector shares one static scratch vector, so its calls must not overlap across threads.
 */
package valrarix._engine30;

import android.util.FloatMath;

/**
 * Quaternion
 * 
 * Quaternion helpers.  Everything is in radians, including
 * the Euler angles output, so convert from degrees yourself.
 */
public class Quaternion {
	private static final Vector3 tvTempVec = new Vector3();
	
	public static void identity(Vector4 dest) {
		dest.x = 0f;
		dest.y = 0f;
		dest.z = 0f;
		dest.a = 1f;
	}
	
	/**
	 * A unit quaternion gives 1.
	 */
	public static float magnitude(Vector4 q) {
		return FloatMath.sqrt((q.a * q.a) + (q.x * q.x) + (q.y * q.y) + (q.z * q.z));
	}
	
	/**
	 * A zero quaternion divides 0 by 0 and gives NaN in every component.
	 */
	public static void normalize(Vector4 q) {
		float magnitude = magnitude(q);
		
		q.x /= magnitude;
		q.y /= magnitude;
		q.z /= magnitude;
		q.a /= magnitude;
	}
	
	/**
	 * Hamilton product left times right, which is not commutative, so argument order matters.
	 * Example: left x=1 (i) and right y=1 (j) give z=1 (k).
	 */
	public static void multiply(Vector4 dest, Vector4 left, Vector4 right) {
		float w = (left.a * right.a) - (left.x * right.x) - (left.y * right.y) - (left.z * right.z);
		float x = (left.a * right.x) + (left.x * right.a) + (left.y * right.z) - (left.z * right.y);
		float y = (left.a * right.y) - (left.x * right.z) + (left.y * right.a) + (left.z * right.x);
		float z = (left.a * right.z) + (left.x * right.y) - (left.y * right.x) + (left.z * right.a);
		
		dest.set(x, y, z, w);
	}
	
	/**
	 * Expands the rotation q·v·q⁻¹ into matrix terms and assumes a unit quaternion; the doubled
	 * components save repeated multiplication by 2.
	 */
	public static void transformVector(Vector3 dest, Vector4 quat, Vector3 src) {
		final float tx = quat.x + quat.x;
		final float ty = quat.y + quat.y;
		final float tz = quat.z + quat.z;
		final float twx = quat.a * tx;
		final float twy = quat.a * ty;
		final float twz = quat.a * tz;
		final float txx = quat.x * tx;
		final float txy = quat.x * ty;
		final float txz = quat.x * tz;
		final float tyy = quat.y * ty;
		final float tyz = quat.y * tz;
		final float tzz = quat.z * tz;
		
		final float resultX = (1f - tyy - tzz) * src.x + (txy - twz) * src.y + (txz + twy) * src.z;
		final float resultY = (txy + twz) * src.x + (1f - txx - tzz) * src.y + (tyz - twx) * src.z;
		final float resultZ = (txz - twy) * src.x + (tyz + twx) * src.y + (1f - txx - tyy) * src.z;
		
		dest.x = resultX;
		dest.y = resultY;
		dest.z = resultZ;
	}
	
	/**
	 * Rotates xyz through the scratch vector and carries src.a through unchanged.
	 */
	public static void transformVector(Vector4 dest, Vector4 quat, Vector4 src) {
		tvTempVec.set(src.x, src.y, src.z);
		transformVector(tvTempVec, quat, tvTempVec);
		dest.set(tvTempVec, src.a);
	}
	
	/**
	 * The conjugate, which equals the inverse only for a unit quaternion.
	 */
	public static void inverse(Vector4 dest, Vector4 src) {
		final float w = src.a;
		final float x = -src.x;
		final float y = -src.y;
		final float z = -src.z;
		dest.set(x, y, z, w);
	}
	
	/**
	 * The axis should be unit length; rotating by π about z gives a≈0 and z=1.
	 */
	public static void set(Vector4 dest, Vector3 axis, float angleRad) {
		dest.a = (float)Math.cos(angleRad / 2.0);
		final float angleHalfSin = (float)Math.sin(angleRad / 2.0);
		dest.x = axis.x * angleHalfSin;
		dest.y = axis.y * angleHalfSin;
		dest.z = axis.z * angleHalfSin;
	}
	
	/**
	 * Reads the three axes as columns of a rotation matrix and picks the branch with the largest
	 * diagonal term so s stays well away from zero. The identity axes give trace 4, s=4, a=1 and
	 * x=y=z=0.
	 */
	public static void fromAxes(Vector4 dest, Vector3 axisX, Vector3 axisY, Vector3 axisZ) {
		final float trace = axisX.x + 1f + axisY.y + axisZ.z;
		float s;
		
		if (trace > 0.00001f) {
			s = FloatMath.sqrt(trace) * 2f;
			dest.x = (axisY.z - axisZ.y) / s;
			dest.y = (axisZ.x - axisX.z) / s;
			dest.z = (axisX.y - axisY.x) / s;
			dest.a = 0.25f * s;
		} else if ((axisX.x > axisY.y) && (axisX.x > axisZ.z)) {
			s = FloatMath.sqrt(axisX.x + 1f - axisY.y - axisZ.z) * 2f;
			dest.x = 0.25f * s;
			dest.y = (axisX.y + axisY.x) / s;
			dest.z = (axisZ.x + axisX.z) / s;
			dest.a = (axisY.z - axisZ.y) / s;
		} else if (axisY.y > axisZ.z) {
			s = FloatMath.sqrt(axisY.y + 1f - axisX.x - axisZ.z) * 2f;
			dest.x = (axisX.y + axisY.x) / s;
			dest.y = 0.25f * s;
			dest.z = (axisY.z + axisZ.y) / s;
			dest.a = (axisZ.x - axisX.z) / s;
		} else {
			s = FloatMath.sqrt(axisZ.z + 1f - axisX.x - axisY.y) * 2f;
			dest.x = (axisZ.x + axisX.z) / s;
			dest.y = (axisY.z + axisZ.y) / s;
			dest.z = 0.25f * s;
			dest.a = (axisX.y - axisY.x) / s;
		}
	}
	
	/**
	 * Writes the angle 2·acos(a) into dest.a and the axis as the vector part over sin(angle/2);
	 * near zero angle the divisor becomes 1 to avoid dividing by zero. A scalar outside [-1,1]
	 * makes acos return NaN.
	 */
	public static void toAxisAngle(Vector4 dest, Vector4 q) {
		float cosA = q.a;
		
		dest.a = (float)Math.acos(cosA) * 2f;
		float sinA = FloatMath.sqrt(1f - cosA * cosA);
		sinA = (Math.abs(sinA) < 0.0005f) ? 1f : sinA;
		
		dest.x = q.x / sinA;
		dest.y = q.y / sinA;
		dest.z = q.z / sinA;
	}
	
	/**
	 * Angles are about x, y and z; Math.asin returns NaN when rounding pushes its argument past
	 * ±1.
	 */
	public static void toEulerAngles(Vector3 dest, Vector4 quat) {
		dest.x = (float)Math.atan2(2f * (quat.a * quat.x + quat.y * quat.z), 1f - 2f * (quat.x * quat.x + quat.y * quat.y));
		dest.y = (float)Math.asin(2f * (quat.a * quat.y - quat.z * quat.x));
		dest.z = (float)Math.atan2(2f * (quat.a * quat.z + quat.x * quat.y), 1f - 2f * (quat.y * quat.y + quat.z * quat.z));
	}
	
	/**
	 * Component-wise blend that is not renormalised; amount 0 gives start and 1 gives end.
	 */
	public static void lerp(Vector4 dest, Vector4 start, Vector4 end, float amount) {
		final float oneMinusAmount = 1f - amount;
		
		dest.x = start.x * oneMinusAmount + end.x * amount;
		dest.y = start.y * oneMinusAmount + end.y * amount;
		dest.z = start.z * oneMinusAmount + end.z * amount;
		dest.a = start.a * oneMinusAmount + end.a * amount;
	}
	
	public static void slerp(Vector4 dest, Vector4 start, Vector4 end, float amount) {
		float aAmount, bAmount;
		float aX = start.x, aY = start.y, aZ = start.z;
		float aW = start.a;
		float bX, bY, bZ, bW;
		
		float dot = start.x * end.x + start.y * end.y + start.z * end.z + start.a * end.a;
		
		// q and -q are the same rotation, so end is negated when the dot product is negative to
		// interpolate along the shorter arc.
		if (dot >= 0.0f) {
			bX = end.x;
			bY = end.y;
			bZ = end.z;
			bW = end.a;
		} else {
			bX = -end.x;
			bY = -end.y;
			bZ = -end.z;
			bW = -end.a;
			dot = -dot;
		}
		
		if ((1.0f + dot) > Float.MIN_VALUE) {
			// For nearly equal inputs sin(omega) approaches zero, so linear weights are used
			// instead.
			if ((1.0f - dot) > Float.MIN_VALUE) {
				double omega, sinom;
				
				omega = Math.acos(dot);
				sinom = Math.sin(omega);
				
				// Example: dot 0 gives omega π/2, and amount 0.5 gives both weights
				// sin(π/4)≈0.707.
				aAmount = (float)(Math.sin((1.0f - amount) * omega) / sinom);
				bAmount = (float)(Math.sin(amount * omega) / sinom);
			} else {
				aAmount = 1.0f - amount;
				bAmount = amount;
			}
			
			dest.x = aAmount * aX + bAmount * bX;
			dest.y = aAmount * aY + bAmount * bY;
			dest.z = aAmount * aZ + bAmount * bZ;
			dest.a = aAmount * aW + bAmount * bW;
		} else {
			aAmount = (float)Math.sin((1.0f - amount) * Math.PI * 0.5);
			bAmount = (float)Math.sin(amount * Math.PI * 0.5);
			
			dest.x = aAmount * aX + bAmount * bX;
			dest.y = aAmount * aY + bAmount * bY;
			dest.z = aAmount * aZ + bAmount * bZ;
			dest.a = aW;
		}
	}
}
