/*
 * Parses a GML-style weather forecast with SAX and fills a WeatherManager, creating one if none
 * was given. startElement sets nesting flags (featureMember, forecast, position, Point) and opens
 * a fresh text buffer for the fields it wants. characters collects text into that buffer, and
 * endElement stores the text in the handler or the manager. endDocument then works out rain, snow
 * and night from the collected values, marks the data ready and passes the manager to the
 * listener.
 */
package valrarix.skymanager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherXmlHandler extends DefaultHandler
{
    /**
     * Filled as the document is parsed; if still null when startDocument runs, a new one is
     * created there.
     */
    protected WeatherManager manager = null;
    /**
     * Holds the text of the element being read; a new buffer is made at each wanted start tag so
     * earlier text does not carry over.
     */
    protected StringBuffer buffer = null;
    protected boolean buffering = false;
    /**
     * These four flags follow the nesting featureMember, Forecast_Gml2Point, position, Point; each
     * is set only when its parent flag is already set.
     */
    protected boolean inFeature = false;
    protected boolean inForecast = false;
    protected boolean inPosition = false;
    protected boolean inPoint = false;
    /**
     * Stay 0 when no coordinates element is read; endDocument uses them for the time-of-day table.
     */
    protected float latitude = 0f;
    protected float longitude = 0f;
    /**
     * Parsed from validTime; if null or unparsed, endDocument falls back to the system clock.
     */
    protected Date time = null;
    protected final WeatherXmlListener listener;

    public WeatherXmlHandler(WeatherManager manager, WeatherXmlListener listener)
    {
        this.manager = manager;
        this.listener = listener;
    }

    public WeatherXmlHandler(WeatherXmlListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void startDocument() throws SAXException
    {
        // Creating the manager here keeps later writes from being skipped by the null checks in
        // endElement.
        if (manager == null)
        {
            manager = new WeatherManager();
        }
        // Only these four flags are reset; temperature, humidity and condition keep earlier values
        // until new elements replace them.
        manager.isRaining = false;
        manager.isSnowing = false;
        manager.isNight = false;
        manager.dataReady = false;
    }

    @Override
    public void endDocument() throws SAXException
    {
        if (manager != null)
        {
            // The match ignores case, so "Light Rain" sets isRaining, and "Rain and Snow" sets
            // both flags.
            if (manager.currentCondition != null)
            {
                if (manager.currentCondition.toLowerCase(Locale.ENGLISH).contains("rain"))
                {
                    manager.isRaining = true;
                }
                if (manager.currentCondition.toLowerCase(Locale.ENGLISH).contains("snow"))
                {
                    manager.isSnowing = true;
                }
            }

            TimeOfDay tod = new TimeOfDay();
            tod.calculateTimeTable(latitude, longitude);
            int currentMinutes = 0;
            if (time != null)
            {
                // Minutes since midnight, e.g. 14:30 gives 14 * 60 + 30 = 870.
                currentMinutes = (time.getHours() * 60) + time.getMinutes();
            }
            else
            {
                Calendar calendar = Calendar.getInstance();
                currentMinutes = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            }
            tod.update(currentMinutes, true);

            // Night counts when the time is either fully in it, or blending into it by more than
            // half.
            if ((tod.getMainIndex() == TimeOfDay.NIGHT) || ((tod.getBlendIndex() == TimeOfDay.NIGHT) && (tod.getBlendAmount() > 0.5)))
            {
                manager.isNight = true;
            }

            // Set last, after every derived flag has been written.
            manager.dataReady = true;
        }
        // The listener is called even if the manager is null, and gets the manager as it stands.
        if (listener != null)
        {
            listener.setWeatherManager(manager);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Each branch accepts both the bare name and the prefixed name, so either form of element
        // name is matched.
        if (localName.contentEquals("featureMember") || localName.contentEquals("gml:featureMember"))
        {
            if (!inFeature)
            {
                inFeature = true;
            }
        }
        else if (localName.contentEquals("Forecast_Gml2Point") || localName.contentEquals("app:Forecast_Gml2Point"))
        {
            if (inFeature && !inForecast)
            {
                inForecast = true;
            }
        }
        else if (localName.contentEquals("position") || localName.contentEquals("gml:position"))
        {
            if (inForecast && !inPosition)
            {
                inPosition = true;
            }
        }
        else if (localName.contentEquals("Point") || localName.contentEquals("gml:Point"))
        {
            // A Point only counts inside a position inside a forecast; one found elsewhere is
            // ignored.
            if (inPosition && !inPoint)
            {
                inPoint = true;
            }
        }
        else if (localName.contentEquals("coordinates") || localName.contentEquals("gml:coordinates"))
        {
            // Coordinates are read only within the full feature, forecast, position and Point
            // chain.
            if (inPoint)
            {
                buffering = true;
                buffer = new StringBuffer("");
            }
        }
        else if (localName.contentEquals("validTime") || localName.contentEquals("app:validTime"))
        {
            // The value fields need only the forecast flag, not position or Point.
            if (inForecast)
            {
                buffering = true;
                buffer = new StringBuffer("");
            }
        }
        else if (localName.contentEquals("apparentTemperature") || localName.contentEquals("app:apparentTemperature"))
        {
            if (inForecast)
            {
                buffering = true;
                buffer = new StringBuffer("");
            }
        }
        else if (localName.contentEquals("relativeHumidity") || localName.contentEquals("app:relativeHumidity"))
        {
            if (inForecast)
            {
                buffering = true;
                buffer = new StringBuffer("");
            }
        }
        else if (localName.contentEquals("weatherPhrase") || localName.contentEquals("app:weatherPhrase"))
        {
            if (inForecast)
            {
                buffering = true;
                buffer = new StringBuffer("");
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // Closing an outer element also clears every inner flag, so an unclosed inner element
        // cannot stay active.
        if (localName.contentEquals("featureMember") || localName.contentEquals("gml:featureMember"))
        {
            inFeature = false;
            inForecast = false;
            inPosition = false;
            inPoint = false;
        }
        else if (localName.contentEquals("Forecast_Gml2Point") || localName.contentEquals("app:Forecast_Gml2Point"))
        {
            inForecast = false;
            inPosition = false;
            inPoint = false;
        }
        else if (localName.contentEquals("position") || localName.contentEquals("gml:position"))
        {
            inPosition = false;
            inPoint = false;
        }
        else if (localName.contentEquals("Point") || localName.contentEquals("gml:Point"))
        {
            inPoint = false;
        }
        else if (localName.contentEquals("coordinates") || localName.contentEquals("gml:coordinates"))
        {
            // buffering is true only if the matching start tag opened a buffer, so stray end tags
            // store nothing.
            if (buffering)
            {
                buffering = false;
                // coordinates are given as "longitude,latitude"
                String[] coords = sanitize(buffer.toString()).split(",");
                // For "-122.4,37.8", latitude becomes 37.8 and longitude -122.4; with fewer than
                // two parts both keep their old values.
                if (coords.length > 1)
                {
                    try
                    {
                        latitude = Float.parseFloat(coords[1]);
                        longitude = Float.parseFloat(coords[0]);
                    }
                    catch (Exception exception) {}
                }
            }
        }
        else if (localName.contentEquals("validTime") || localName.contentEquals("app:validTime"))
        {
            if (buffering)
            {
                buffering = false;
                String timeString = sanitize(buffer.toString());
                // Expects a form such as 2000-01-01T12:00:00 and reads it as GMT; anything after
                // the seconds is ignored by parse.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
                try
                {
                    time = dateFormat.parse(timeString);
                }
                catch (Exception exception) {}
            }
        }
        else if (localName.contentEquals("apparentTemperature") || localName.contentEquals("app:apparentTemperature"))
        {
            if (buffering)
            {
                buffering = false;
                if (manager != null)
                {
                    // Stored as text as given, without conversion to a number.
                    manager.currentTempF = sanitize(buffer.toString());
                }
            }
        }
        else if (localName.contentEquals("relativeHumidity") || localName.contentEquals("app:relativeHumidity"))
        {
            if (buffering)
            {
                buffering = false;
                if (manager != null)
                {
                    manager.currentHumidity = sanitize(buffer.toString());
                }
            }
        }
        else if (localName.contentEquals("weatherPhrase") || localName.contentEquals("app:weatherPhrase"))
        {
            if (buffering)
            {
                buffering = false;
                if (manager != null)
                {
                    manager.currentCondition = sanitize(buffer.toString());
                }
            }
        }
    }

    /**
     * SAX may split an element's text across several calls, so pieces are appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (buffering)
        {
            this.buffer.append(ch, start, length);
        }
    }

    // replaces typographic quotes and dashes with plain ASCII ones
    protected String sanitize (String str)
    {
         // Each replace maps one character code to the given ASCII quote or dash; other text
         // passes unchanged.
         return str
                .replace( (char) 145, '\'' )
                .replace( (char) 146, '\'' )
                .replace( (char) 8216, '\'' )
                .replace( (char) 8217, '\'' )
                .replace( (char) 147, '"' )
                .replace( (char) 148, '"' )
                .replace( (char) 8220, '"' )
                .replace( (char) 8221, '"' )
                .replace( (char) 8211, '-' )
                .replace( (char) 150, '-' );
    }
}
