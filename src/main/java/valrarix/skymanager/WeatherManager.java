/*
 * Fetches a weather forecast over HTTP for either a city name or a pair of coordinates, and stores
 * the result in public fields of the manager. Each FetchWeather call starts a background task that
 * clears dataReady and then downloads and parses XML off the calling thread. For a city, the task
 * first geocodes the name, and CityXmlHandler reads the first location in the reply. Its
 * endDocument then fetches and parses the forecast for those coordinates. For coordinates, the
 * forecast is fetched and parsed directly; both paths hand the forecast to WeatherXmlHandler with
 * this manager.
 */
package valrarix.skymanager;

import android.os.AsyncTask;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherManager {
	private static final String TAG = "KF WeatherManager";

	public String currentCondition;
	public String currentTempF;
	public String currentHumidity;
	/**
	 * Cleared at the start of each fetch; after the task finishes, a warning is logged if it is
	 * still false.
	 */
	public boolean dataReady;
	public boolean isSnowing = false;
	public boolean isRaining = false;
	public boolean isNight = false;
	
	protected static final String WEATHER_URL = "http://graphical.weather.gov/xml/sample_products/browser_interface/ndfdXMLclient.php?whichClient=GmlLatLonList&gmlListLatLon=%f,%f&featureType=Forecast_Gml2Point&propertyName=wx,apt,appt,rhm,rh";
	
	protected static final String CITY_LOCATION_URL = "http://maps.googleapis.com/maps/api/geocode/xml?address=%s&sensor=false";

	public void FetchWeather(String city) {
		Log.v(TAG, "Attempting weather update for locale: " + city);
		
		if (Looper.myLooper() == null)
			Looper.prepare();
		// Returns at once with no result; the outcome appears only in the public fields once the
		// background task has run.
		new FetchWeatherTask(city).execute();
	}
	
	public void FetchWeather(double latitude, double longitude) {
		Log.v(TAG, "Attempting weather update for coordinates: " + latitude + ", " + longitude);
		
		if (Looper.myLooper() == null)
			Looper.prepare();
		new FetchWeatherTask(latitude, longitude).execute();
	}
	
	/**
	 * Each call builds and shuts down its own client. Any failure, including a status that
	 * BasicResponseHandler rejects, is printed and yields null.
	 */
	public static String getWeatherXml(double latitude, double longitude) {
		String weatherXml = null;

		// Coordinates need a '.' decimal separator, since ',' separates them in the query
		String queryString = String.format(Locale.US, WEATHER_URL, latitude, longitude);
		Log.v(TAG, "Weather URL = " + queryString);
	
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpGet httpget = new HttpGet(queryString);
		   
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		try {
			weatherXml = httpclient.execute(httpget, responseHandler);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// This runs outside the try, so the connections are released on failure as well as on
		// success.
		httpclient.getConnectionManager().shutdown();
	
		return weatherXml;
	}

	protected static String getCityLocationXml(String city) {
		String locationXml = null;
	
		//Replace all white spaces with "+" to make URL happy, and encode the other reserved
		//characters so that the whole name stays one query value
		city = Uri.encode(city.replaceAll("\\s+", "+"), "+");
		String queryString = String.format(CITY_LOCATION_URL, city);
		Log.v(TAG, "City Location URL = " + queryString);
	
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpGet httpget = new HttpGet(queryString);
		   
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		try {
			locationXml = httpclient.execute(httpget, responseHandler);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
	
		return locationXml;
	}
	
	/**
	 * Tracks nesting with flags: result, then geometry, then location, then lat or lng. Each flag
	 * is set only inside its parent, and closing a parent clears the flags beneath it.
	 */
	private class CityXmlHandler extends DefaultHandler {
		protected final WeatherManager manager;
		protected boolean inResult = false;
		protected boolean inGeometry = false;
		protected boolean inLocation = false;
		/** Set once the first result's location is read; later results are ignored. */
		protected boolean located = false;
		protected double latitude = 0;
		protected double longitude = 0;
		protected StringBuffer buffer = null;
		protected boolean buffering = false;
		
		public CityXmlHandler(WeatherManager manager) {
			this.manager = manager;
		}

		@Override
		public void startDocument() throws SAXException {}

		@Override
		public void endDocument() throws SAXException {
			// The weather request is chained here, on the same background thread, so it only
			// starts once the whole geocode reply has been read and both coordinates are set. A
			// reply without a location asks for no weather.
			if (!located)
				return;
			String xmlData = getWeatherXml(latitude, longitude);
			try {
				// A parse failure, including a null body from a failed request, leaves dataReady
				// false.
				Xml.parse(xmlData, new WeatherXmlHandler(this.manager, null));
			} catch(Exception ex) {}
		}
		
	    @Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.contentEquals("result")) {
				if (!inResult) {
					inResult = true;
				}
			} else if (localName.contentEquals("geometry")) {
				if (inResult && !inGeometry) {
					inGeometry = true;
				}
			} else if (localName.contentEquals("location")) {
				// The !located test stops a later result from reopening a location once one has
				// been read.
				if (inGeometry && !inLocation && !located) {
					inLocation = true;
				}
			} else if (localName.contentEquals("lat")) {
				// Text is collected only inside location, so any lat or lng nested elsewhere under
				// geometry is ignored.
				if (inLocation) {
					buffering = true;
					buffer = new StringBuffer("");
				}		
			} else if (localName.contentEquals("lng")) {
				if (inLocation) {
					buffering = true;
					buffer = new StringBuffer("");
				}				
			}
	   }

	    @Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.contentEquals("result")) {
				inResult = false;
				inGeometry = false;
				inLocation = false;
			} else if (localName.contentEquals("geometry")) {
				inGeometry = false;
				inLocation = false;
			} else if (localName.contentEquals("location")) {
				// Only a location that was actually entered marks the handler as located, which
				// gates the weather request in endDocument.
				located |= inLocation;
				inLocation = false;
			} else if (localName.contentEquals("lat")) {
				if (buffering) {
					buffering = false;
					try {
						// A value that fails to parse leaves latitude at its prior value, 0 unless
						// set before.
						latitude = Double.parseDouble(sanitize(buffer.toString()));
					} catch(Exception ex) {}
				}
			} else if (localName.contentEquals("lng")) {
				if (buffering) {
					buffering = false;
					try {
						// Same as for lat: an unparsable value leaves longitude unchanged.
						longitude = Double.parseDouble(sanitize(buffer.toString()));
					} catch(Exception ex) {}
				}
			}
	    }
	    
	    @Override
		public void characters(char[] ch, int start, int length) {
	    	if (buffering) {
	    		// SAX may deliver one element's text in several chunks, so the pieces are appended
	    		// rather than assigned.
	    		buffer.append(ch, start, length);
	    	}
	    }
	    
	    /**
	     * Maps curly quotes and dashes, in both their C1 control-code and Unicode forms, to plain
	     * ASCII before the text is parsed as a number.
	     */
	    protected String sanitize(String str) {
	    	return str
	    	.replace('\u0091', '\'')
	    	.replace('\u0092', '\'')
	    	.replace('\u2018', '\'')
	    	.replace('\u2019', '\'')
	    	.replace('\u0093', '"')
	    	.replace('\u0094', '"')
	    	.replace('\u201c', '"')
	    	.replace('\u201d', '"')
	    	.replace('\u2013', '-')
	    	.replace('\u0096', '-');
	    }
	}
	
	/**
	 * Exactly one input is set: the city constructor leaves the coordinates at 0, and the
	 * coordinate constructor leaves the city empty.
	 */
	private class FetchWeatherTask extends AsyncTask<Void, Void, Void> {     
     protected double latitude = 0;
     protected double longitude = 0;
     protected String city = "";

     public FetchWeatherTask(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
     }
     
     public FetchWeatherTask(String city) {
    	 this.city = city;
     }
     
     @Override
     protected void onPreExecute() {
        // dataReady is false from before the request; only a forecast that parses to its end sets
        // it true.
        dataReady = false;        
     }
     
     @Override
	 protected Void doInBackground(Void... voids) {     	
    	 // A null or empty city takes the coordinate branch, so a task built from such a city asks
    	 // for the forecast at 0,0.
    	 if (city != null && !city.contentEquals("")) {
    		 String cityLocationXmlData = getCityLocationXml(city);
    		 try {
    			 DefaultHandler handler = new CityXmlHandler(WeatherManager.this);
    			 // A null reply from a failed request makes parsing throw; that is swallowed, so
    			 // endDocument is never reached and no weather is requested.
    			 Xml.parse(cityLocationXmlData, handler);  				 
    		 } catch (Exception ex){}
    	 } else {
    		 String xmlData = getWeatherXml(latitude, longitude);
    		 try {
    			 DefaultHandler handler = new WeatherXmlHandler(WeatherManager.this, null);
    			 Xml.parse(xmlData, handler);  				 
    		 } catch (Exception ex){}
    	 }

    	 return null;
     }
    
     @Override
     protected void onPostExecute(Void voids) {
    	 // Runs after doInBackground on either path, so this covers geocoding failures as well as
    	 // forecast failures.
    	 if (!dataReady)
    		 Log.w(TAG, "Weather update failed");
     }
  }		
}
