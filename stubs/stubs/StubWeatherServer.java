/*
 * Serves fixed XML answers for geocode and forecast requests on local port 80: each handler reads
 * the query string, builds a reply from the place table, and sends it with status 200.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the two outside servers WeatherManager asks: the geocoder (maps.googleapis.com,
 * /maps/api/geocode/xml?address=...) and the forecast feed (graphical.weather.gov,
 * .../ndfdXMLclient.php?gmlListLatLon=lat,lon...). One HTTP server on port 80 of this machine
 * answers both; the test JVM's hosts file maps both names to 127.0.0.1. Places and their weather
 * come from the small table below; a geocode lists every place whose name begins with the asked
 * address, in table order, and a forecast takes the weather of the place nearest the asked
 * coordinates.
 */
public class StubWeatherServer
{
	// name, latitude, longitude, weather phrase, apparent temperature (F), relative humidity (%)
	private static final Object[][] PLACES = {
		{ "Oslo Norway", 59.91, 10.75, "Light Snow", "27", "86" },
		{ "New York NY", 40.71, -74.01, "Rain", "48", "93" },
		{ "Cairo Egypt", 30.04, 31.24, "Clear", "84", "21" },
		{ "Tokyo Japan", 35.68, 139.69, "Partly Cloudy", "61", "55" },
		{ "Portland Oregon", 45.52, -122.68, "Drizzle", "52", "88" },
		{ "Portland Maine", 43.66, -70.26, "Fog", "38", "97" },
	};
	
	private final HttpServer server;
	
	public StubWeatherServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/maps/api/geocode/xml", exchange -> reply(exchange, geocode(query(exchange).get("address"))));
		server.createContext("/xml/sample_products/browser_interface/ndfdXMLclient.php", exchange -> reply(exchange, forecast(query(exchange).get("gmlListLatLon"))));
		server.start();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private static String geocode(String address)
	{
		StringBuilder results = new StringBuilder();
		String asked = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
		// Unlike the real geocoder, a place matches only when its table name begins with the
		// trimmed, lower-cased address, so "portland" gives both Portland rows and a blank or
		// missing address gives ZERO_RESULTS.
		for (Object[] place : PLACES)
			if (!asked.isEmpty() && ((String)place[0]).toLowerCase(Locale.ROOT).startsWith(asked))
				results.append("<result><formatted_address>").append(place[0])
						.append("</formatted_address><geometry><location><lat>").append(place[1]).append("</lat><lng>").append(place[2])
						.append("</lng></location></geometry></result>");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>"
				+ (results.length() == 0 ? "ZERO_RESULTS" : "OK") + "</status>" + results + "</GeocodeResponse>";
	}
	
	private static String forecast(String latLon)
	{
		String[] parts = latLon == null ? new String[0] : latLon.split(",");
		double latitude = parts.length > 1 ? Double.parseDouble(parts[0]) : 0;
		double longitude = parts.length > 1 ? Double.parseDouble(parts[1]) : 0;
		// Unlike the real forecast service, any coordinates get the fixed weather of whichever of
		// the six places is nearest, never weather for the point itself.
		Object[] place = PLACES[0];
		for (Object[] candidate : PLACES)
			if (distance(candidate, latitude, longitude) < distance(place, latitude, longitude))
				place = candidate;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wfs:FeatureCollection xmlns:wfs=\"http://www.opengis.net/wfs\""
				+ " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"http://www.weather.gov/forecasts/xml/OGC_services\">"
				+ "<gml:featureMember><app:Forecast_Gml2Point><gml:position><gml:Point><gml:coordinates>"
				+ longitude + "," + latitude + "</gml:coordinates></gml:Point></gml:position>"
				+ "<app:validTime>" + format.format(new Date()) + "</app:validTime>"
				+ "<app:apparentTemperature>" + place[4] + "</app:apparentTemperature>"
				+ "<app:relativeHumidity>" + place[5] + "</app:relativeHumidity>"
				+ "<app:weatherPhrase>" + place[3] + "</app:weatherPhrase>"
				+ "</app:Forecast_Gml2Point></gml:featureMember></wfs:FeatureCollection>";
	}
	
	private static double distance(Object[] place, double latitude, double longitude)
	{
		double north = (Double)place[1] - latitude;
		double east = Math.abs((Double)place[2] - longitude);
		east = Math.min(east, 360 - east) * Math.cos(Math.toRadians(latitude));
		return north * north + east * east;
	}
	
	private static Map<String, String> query(HttpExchange exchange) throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		return values;
	}
	
	private static void reply(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
