package valrarix._engine30;

import java.util.Random;

/**
 * One shared random source for the scene.
 */
public class GlobalRand
{
	private static final Random random = new Random();
	
	/**
	 * A whole number from min up to, but not including, max, so intRange(0, array.length) is a
	 * valid index. max must be above min.
	 */
	public static int intRange(int min, int max)
	{
		// nextInt throws IllegalArgumentException when max is not above min.
		return min + random.nextInt(max - min);
	}
	
	/**
	 * A number from min up to max.
	 */
	public static float floatRange(float min, float max)
	{
		// nextFloat is below 1, so max itself is never returned.
		return min + random.nextFloat() * (max - min);
	}
}
