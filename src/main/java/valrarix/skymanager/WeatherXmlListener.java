/*
 * Receives the filled WeatherManager once a weather document has been parsed.
 */
package valrarix.skymanager;

public interface WeatherXmlListener
{
    public void setWeatherManager(WeatherManager manager);
}
