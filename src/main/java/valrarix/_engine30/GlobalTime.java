package valrarix._engine30;

/**
 * Frame clock. updateTime is called once per frame; the newest clock is the one getInstance and
 * the four-argument waveSin read.
 */
public class GlobalTime
{
	/**
	 * A longer frame, e.g. the first one after a pause, advances the scene by this much only.
	 */
	private static final float MAX_TIME_DELTA = 0.1f;
	
	private static GlobalTime instance;
	
	/** Seconds since the last frame, at most MAX_TIME_DELTA. */
	public float sTimeDelta = 0;
	/** Seconds since the last frame as measured. */
	public float sTimeDeltaRaw = 0;
	/** Scene seconds since the clock started, summed from sTimeDelta. */
	public float sTimeElapsed = 0;
	/** The same in milliseconds. */
	public long msTimeElapsed = 0;
	
	/**
	 * -1 means no update yet: the first call only records the time, so its deltas stay 0.
	 */
	private long lastUpdateNS = -1;
	
	public GlobalTime()
	{
		// Each new clock replaces the shared one.
		instance = this;
	}
	
	public static synchronized GlobalTime getInstance()
	{
		if (instance == null)
		{
			new GlobalTime();
		}
		return instance;
	}
	
	public void updateTime()
	{
		final long now = System.nanoTime();
		if (lastUpdateNS >= 0)
		{
			sTimeDeltaRaw = (now - lastUpdateNS) / 1e9f;
			// E.g. a 0.5 s gap leaves sTimeDeltaRaw at 0.5 but advances the scene 0.1.
			sTimeDelta = Math.min(sTimeDeltaRaw, MAX_TIME_DELTA);
			sTimeElapsed += sTimeDelta;
			// Derived from the float sum each frame, not summed separately.
			msTimeElapsed = (long)(sTimeElapsed * 1000);
		}
		lastUpdateNS = now;
		// The clock updated last becomes the one getInstance and the four-argument waveSin read.
		instance = this;
	}
	
	/**
	 * base + amplitude * sin(2 pi frequency time + phase): frequency is in cycles per second and
	 * phase in radians, so waveSin(t, 0.75f, 0.25f, 0, f) stays within 0.5..1.
	 */
	public static float waveSin(float time, float base, float amplitude, float phase, float frequency)
	{
		return base + amplitude * (float)Math.sin(2.0 * Math.PI * frequency * time + phase);
	}
	
	/**
	 * The same wave at the current clock's elapsed time.
	 */
	public static float waveSin(float base, float amplitude, float phase, float frequency)
	{
		return waveSin(getInstance().sTimeElapsed, base, amplitude, phase, frequency);
	}
}
