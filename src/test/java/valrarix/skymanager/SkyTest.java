/*
 * Checks three parts of the sky code: TimeOfDay's phases and blends for a place and a minute of
 * the day, WeatherXmlHandler's reading of a forecast document into a WeatherManager, and
 * WeatherManager's fetch against StubWeatherServer. The default time zone is forced to UTC around
 * each test, so the clock times in the data mean the same thing on any machine.
 */
package valrarix.skymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubWeatherServer;

/**
 * Time of day phases from the sun at a place, and the weather feed's parse into rain, snow and
 * night, and the weather fetch from the (stand-in) geocoder and forecast servers.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyTest
{
	private TimeZone zone;
	
	@Before
	public void greenwich()
	{
		// The default zone is JVM-wide, so it is saved here and restored after each test;
		// otherwise UTC would leak into later tests.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}
	
	@After
	public void restore()
	{
		TimeZone.setDefault(zone);
	}
	
	@Test
	public void phasesFollowTheSunAtTheEquator()
	{
		// At 0, 0 the sun rises near 6:00 and sets near 18:00 all year.
		TimeOfDay tod = new TimeOfDay();
		tod.calculateTimeTable(0, 0);
		// update takes minutes after midnight: 0 is midnight and 12 * 60 is noon.
		tod.update(0, true);
		assertEquals(TimeOfDay.NIGHT, tod.getMainIndex());
		assertTrue(tod.getSunPosition() < -0.9f);
		tod.update(12 * 60, true);
		assertEquals(TimeOfDay.DAY, tod.getMainIndex());
		assertTrue(tod.getSunPosition() > 0.9f);
		
		// Half an hour before sunrise the night is half way into the sunrise colour.
		tod.update(5 * 60 + 35, true);
		assertEquals(TimeOfDay.NIGHT, tod.getMainIndex());
		assertEquals(TimeOfDay.SUNRISE, tod.getBlendIndex());
		assertEquals(0.5f, tod.getBlendAmount(), 0.2f);
		// With the second argument false, the same minute gives no blend at all.
		tod.update(5 * 60 + 35, false);
		assertEquals(0f, tod.getBlendAmount(), 0f);
		
		// 18 * 60 + 20 is 18:20, just after the sunset near 18:00, so the main phase is sunset and
		// it blends toward night.
		tod.update(18 * 60 + 20, true);
		assertEquals(TimeOfDay.SUNSET, tod.getMainIndex());
		assertEquals(TimeOfDay.NIGHT, tod.getBlendIndex());
	}
	
	@Test
	public void forecastSetsRainSnowAndNight() throws Exception
	{
		// 00:30 UTC puts the reading at night, and the phrase names both rain and snow, so both
		// flags are set.
		WeatherManager manager = parse("Rain and Snow", "2012-01-15T00:30:00");
		assertTrue(manager.dataReady);
		assertTrue(manager.isRaining);
		assertTrue(manager.isSnowing);
		assertTrue(manager.isNight);
		// apparentTemperature and relativeHumidity come back as the strings written in the
		// document.
		assertEquals("25", manager.currentTempF);
		assertEquals("80", manager.currentHumidity);
		
		manager = parse("Sunny", "2012-01-15T12:00:00");
		assertFalse(manager.isRaining || manager.isSnowing || manager.isNight);
	}
	
	@Test
	public void fetchWeatherForACityAndForCoordinates() throws Exception
	{
		StubWeatherServer server = new StubWeatherServer();
		try
		{
			WeatherManager manager = new WeatherManager();
			manager.FetchWeather("Oslo Norway");
			assertWeather(manager, "Light Snow", "27", "86", false, true);
			manager.FetchWeather(40.7, -74.0);
			assertWeather(manager, "Rain", "48", "93", true, false);
			// An ambiguous name takes the geocoder's first, most relevant match.
			manager.FetchWeather("Portland");
			assertWeather(manager, "Drizzle", "52", "88", false, false);
			
			// A name the geocoder does not know gets no weather, and no data is reported ready.
			WeatherManager unknown = new WeatherManager();
			unknown.FetchWeather("Atlantis");
			// The serial executor runs one task at a time in submission order, so by the time this
			// latch counts down, any task the fetch queued there earlier has finished. Idling the
			// main looper then runs whatever such tasks posted to the main thread.
			final CountDownLatch fetched = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
			assertTrue(fetched.await(10, TimeUnit.SECONDS));
			ShadowLooper.idleMainLooper();
			assertFalse(unknown.dataReady);
			assertNull(unknown.currentCondition);
		}
		finally
		{
			// Stopping the server in finally keeps a failed assertion from leaving it running for
			// later tests.
			server.stop();
		}
	}
	
	private static void assertWeather(WeatherManager manager, String condition, String tempF, String humidity,
			boolean raining, boolean snowing) throws InterruptedException
	{
		// Polls up to 200 times at 50 ms each, about 10 seconds, and idles the main looper each
		// round so anything posted to it runs before dataReady is checked again.
		for (int wait = 0; wait < 200 && !manager.dataReady; wait++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(manager.dataReady);
		assertEquals(condition, manager.currentCondition);
		assertEquals(tempF, manager.currentTempF);
		assertEquals(humidity, manager.currentHumidity);
		assertEquals(raining, manager.isRaining);
		assertEquals(snowing, manager.isSnowing);
	}
	
	private static WeatherManager parse(String phrase, String time) throws Exception
	{
		String xml = "<app:Forecast xmlns:app=\"a\" xmlns:gml=\"g\"><gml:featureMember><app:Forecast_Gml2Point>"
				+ "<gml:position><gml:Point><gml:coordinates>0,0</gml:coordinates></gml:Point></gml:position>"
				+ "<app:validTime>" + time + "</app:validTime><app:apparentTemperature>25</app:apparentTemperature>"
				+ "<app:relativeHumidity>80</app:relativeHumidity><app:weatherPhrase>" + phrase + "</app:weatherPhrase>"
				+ "</app:Forecast_Gml2Point></gml:featureMember></app:Forecast>";
		// A one-element array lets the anonymous listener hand back the manager; it stays null if
		// the handler never calls back.
		final WeatherManager[] result = new WeatherManager[1];
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser report the app: and gml: elements by their
		// namespace and local name.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new WeatherXmlHandler(new WeatherXmlListener() {
			public void setWeatherManager(WeatherManager manager) { result[0] = manager; }
		}));
		return result[0];
	}
}
