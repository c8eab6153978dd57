package valrarix.skymanager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Splits the day into four lighting phases, indexed 0 night, 1 sunrise, 2 day and 3 sunset, from
 * today's sunrise and sunset at a location. update places a clock time between two phase keys:
 * the main index is the phase being left, the blend index the one being entered, and the blend
 * amount how far the change has gone (0 to 1).
 */
public class TimeOfDay
{
	public static final int NIGHT = 0;
	public static final int SUNRISE = 1;
	public static final int DAY = 2;
	public static final int SUNSET = 3;
	
	private static final int MINUTES_PER_DAY = 1440;
	/** How long before and after sunrise and sunset the light changes. */
	private static final float TWILIGHT_MINUTES = 60f;
	
	/** Sunrise and sunset in local clock minutes. */
	private float sunrise = 6 * 60;
	private float sunset = 18 * 60;
	
	/**
	 * Six keys in clock order round the day, and KEY_INDEX gives the phase each starts. Keys 2 and
	 * 3 are both DAY and keys 5 and 0 both NIGHT, so those spans blend a phase into itself.
	 */
	private final float[] keyMinutes = new float[6];
	private static final int[] KEY_INDEX = { NIGHT, SUNRISE, DAY, DAY, SUNSET, NIGHT };
	
	private int mainIndex = DAY;
	private int blendIndex = DAY;
	private float blendAmount = 0;
	private float sunPosition = 1;
	/** NIGHT or DAY where the sun doesn't rise or set today, otherwise -1. */
	private int polarPhase = -1;
	
	public TimeOfDay()
	{
		setKeys();
	}
	
	/**
	 * Works out today's sunrise and sunset for the location, in the device's time zone. Where the
	 * sun stays up or down all day, every time of day is day or night.
	 */
	public void calculateTimeTable(float latitude, float longitude)
	{
		final Calendar now = Calendar.getInstance();
		final int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
		// Declination in radians. Near day 172 the cosine is close to -1, which gives about +23.44
		// degrees.
		final double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (dayOfYear + 10)));
		final double lat = Math.toRadians(latitude);
		// -0.83 degrees: the sun's disc and the air's refraction at the horizon.
		final double cosHourAngle = (Math.sin(Math.toRadians(-0.83)) - Math.sin(lat) * Math.sin(declination))
				/ (Math.cos(lat) * Math.cos(declination));
		// A cosine at or above 1 means the sun never climbs to the horizon today; at or below -1,
		// it never sinks to it.
		polarPhase = (cosHourAngle >= 1) ? NIGHT : (cosHourAngle <= -1) ? DAY : -1;
		if (polarPhase < 0)
		{
			// The earth turns a degree every 4 minutes. A cosine of 0 gives 90 degrees, so 360
			// minutes either side of noon.
			final double halfDayMinutes = Math.toDegrees(Math.acos(cosHourAngle)) * 4;
			// Offset at this instant, so daylight saving is counted.
			final double zoneMinutes = TimeZone.getDefault().getOffset(now.getTimeInMillis()) / 60000.0;
			// Solar noon in local clock minutes. At longitude -75 in a -300 minute zone it is 720
			// + 300 - 300 = 720.
			final double noon = 720 - 4 * longitude + zoneMinutes;
			sunrise = wrap((float)(noon - halfDayMinutes));
			sunset = wrap((float)(noon + halfDayMinutes));
			// A polar day leaves the keys as they were; update returns before it reads them.
			setKeys();
		}
	}
	
	/**
	 * Places the clock time (0 to 1439 minutes) in the phase table. Without blending the main phase
	 * is used whole and the blend amount stays 0.
	 */
	public void update(int minutes, boolean blend)
	{
		if (polarPhase >= 0)
		{
			mainIndex = blendIndex = polarPhase;
			blendAmount = 0;
			sunPosition = (polarPhase == NIGHT) ? -1 : 1;
			return;
		}
		final float time = wrap(minutes);
		final int keys = keyMinutes.length;
		for (int i = 0; i < keys; i++)
		{
			// Lengths wrap past midnight, so a key at 1410 followed by one at 30 spans 60. Two
			// equal keys give length 0, and that span never holds the time.
			final float length = wrap(keyMinutes[(i + 1) % keys] - keyMinutes[i]);
			final float into = wrap(time - keyMinutes[i]);
			if (into < length)
			{
				mainIndex = KEY_INDEX[i];
				blendIndex = KEY_INDEX[(i + 1) % keys];
				blendAmount = blend ? into / length : 0;
				break;
			}
		}
		
		// +1 in the middle of the day, 0 at sunrise and sunset, -1 in the middle of the night.
		final float dayLength = wrap(sunset - sunrise);
		final float sinceSunrise = wrap(time - sunrise);
		// wrap keeps dayLength below 1440, so the night span in the divisor below is never 0.
		if (sinceSunrise < dayLength)
			sunPosition = (float)Math.sin(Math.PI * sinceSunrise / dayLength);
		else
			sunPosition = -(float)Math.sin(Math.PI * (sinceSunrise - dayLength) / (MINUTES_PER_DAY - dayLength));
	}
	
	public int getMainIndex()
	{
		return mainIndex;
	}
	
	public int getBlendIndex()
	{
		return blendIndex;
	}
	
	public float getBlendAmount()
	{
		return blendAmount;
	}
	
	public float getSunPosition()
	{
		return sunPosition;
	}
	
	/**
	 * Phase keys: night until a twilight before sunrise, sunrise at sunrise, day from a twilight
	 * after it to a twilight before sunset, sunset at sunset, night from a twilight after it. A
	 * twilight is an hour, or a quarter of the day or night when that is shorter.
	 */
	private void setKeys()
	{
		// A 180-minute day gives a 45-minute twilight. This keeps sunrise + twilight at or before
		// sunset - twilight, so the keys stay in order.
		final float dayTwilight = Math.min(TWILIGHT_MINUTES, wrap(sunset - sunrise) / 4);
		final float nightTwilight = Math.min(TWILIGHT_MINUTES, wrap(sunrise - sunset) / 4);
		keyMinutes[0] = wrap(sunrise - nightTwilight);
		keyMinutes[1] = sunrise;
		keyMinutes[2] = wrap(sunrise + dayTwilight);
		keyMinutes[3] = wrap(sunset - dayTwilight);
		keyMinutes[4] = sunset;
		keyMinutes[5] = wrap(sunset + nightTwilight);
	}
	
	private static float wrap(float minutes)
	{
		// Java's % keeps the dividend's sign: -30 stays -30 and is lifted to 1410, while 1500
		// gives 60.
		final float wrapped = minutes % MINUTES_PER_DAY;
		return (wrapped < 0) ? wrapped + MINUTES_PER_DAY : wrapped;
	}
}
