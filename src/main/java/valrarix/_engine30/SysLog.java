package valrarix._engine30;

import android.util.Log;

/**
 * The engine's log: debug lines for errors and state changes, verbose lines for loading detail.
 */
public class SysLog
{
	/**
	 * The logcat tag for every engine line.
	 */
	public static final String TAG = "engine30";
	
	public static void writeD(String message)
	{
		Log.d(TAG, message);
	}
	
	/**
	 * The message is a String.format pattern, e.g. writeD("error 0x%x", code).
	 */
	public static void writeD(String format, Object... args)
	{
		// A literal % must be written %% here. The one-argument writeD does not format.
		Log.d(TAG, String.format(format, args));
	}
	
	public static void writeV(String message)
	{
		Log.v(TAG, message);
	}
}
