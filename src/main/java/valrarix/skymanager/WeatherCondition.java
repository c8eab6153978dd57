/*
 * Turns a free-text sky or weather phrase into one of 25 integer category codes. The same class
 * holds those codes as constants. The only logic, getWeatherConditionFromString, works in two
 * tiers. It first compares the whole lower-cased phrase against fixed lists of known wordings. If
 * none matches, it falls back to ordered keyword searches. The first branch that matches decides
 * the code, so the order of the branches is part of the behaviour, and moving one changes results
 * for mixed phrases. Null or unrecognised text gives NONE.
 */
package valrarix.skymanager;

import java.util.Locale;

/**
 * Holds no instance state; every member is static, so the constants and the parser are used
 * through the class name.
 */
public class WeatherCondition {
    /**
     * The value returned for null, empty or unrecognised text, so callers can test for 0 to detect
     * "no category".
     */
    public static final int NONE = 0;
    /**
     * The codes run from 0 to 24 with no gaps, and every return in the parser yields one of these
     * constants. They are plain ints rather than an enum, so nothing stops other ints from being
     * passed around as conditions.
     */
    public static final int MOSTLY_CLOUDY = 1;
    public static final int FAIR = 2;
    public static final int FEW_CLOUDS = 3;
    public static final int PARTLY_CLOUDY = 4;
    public static final int OVERCAST = 5;
    public static final int FOG_MIST = 6;
    public static final int SMOKE = 7;
    public static final int FREEZING_RAIN = 8;
    public static final int ICE_PELLETS = 9;
    public static final int FREEZING_RAIN_SNOW = 10;
    public static final int RAIN_ICE_PELLETS = 11;
    public static final int RAIN_SNOW = 12;
    public static final int RAIN_SHOWERS = 13;
    public static final int THUNDERSTORM = 14;
    public static final int SNOW = 15;
    public static final int WINDY = 16;
    public static final int SHOWERS_IN_VICINITY = 17;
    public static final int FREEZING_RAIN_RAIN = 18;
    public static final int THUNDERSTORM_IN_VICINITY = 19;
    public static final int LIGHT_RAIN = 20;
    public static final int RAIN = 21;
    public static final int FUNNEL_CLOUD = 22;
    public static final int DUST = 23;
    public static final int HAZE = 24;

    /**
     * Creating an instance gives nothing usable beyond the statics.
     */
    public WeatherCondition() {

    }

    /**
     * The result comes from a chain of else-if branches. Exact whole-phrase comparisons run first,
     * then keyword containment checks run in a fixed priority order, and the first true branch
     * returns. For example, "Light Snow Showers" becomes "light snow showers", which is in the
     * snow exact list, so the result is 15.
     */
    public static int getWeatherConditionFromString(String condition) {
        // Null is replaced by an empty string so the later calls never run on null. With nothing
        // to match, every exact and keyword check fails and the chain ends at NONE.
        String cond = "";
        if (condition != null) {
            // English lower-casing, since every phrase compared below is lower-case ASCII and a
            // Turkish default locale would turn "I" into a dotless i.
            cond = condition.toLowerCase(Locale.ENGLISH);
        }

        // The exact tier compares the entire string, with no trimming, so " fair" with a leading
        // space misses here and is caught only by the keyword tier. The "and breezy" and "with
        // haze" forms stay with the sky category, so "Mostly Cloudy and Breezy" returns 1 rather
        // than WINDY.
        if (cond.contentEquals("mostly cloudy") || cond.contentEquals("mostly cloudy with haze") ||
                cond.contentEquals("mostly cloudy and breezy")) {
            return MOSTLY_CLOUDY;
        } else if (cond.contentEquals("fair") || cond.contentEquals("clear") ||
                cond.contentEquals("fair with haze") || cond.contentEquals("clear with haze") ||
                cond.contentEquals("fair and breezy") || cond.contentEquals("clear and breezy")) {
            return FAIR;
        } else if (cond.contentEquals("a few clouds") || cond.contentEquals("a few clouds with haze") ||
                cond.contentEquals("a few clouds and breezy")) {
            return FEW_CLOUDS;
        } else if (cond.contentEquals("partly cloudy") || cond.contentEquals("partly cloudy with haze") ||
                cond.contentEquals("partly cloudy and breezy")) {
            return PARTLY_CLOUDY;
        } else if (cond.contentEquals("overcast") || cond.contentEquals("overcast with haze") ||
                cond.contentEquals("overcast and breezy")) {
            return OVERCAST;
        } else if (cond.contentEquals("fog/mist") || cond.contentEquals("freezing fog") ||
                cond.contentEquals("shallow fog") || cond.contentEquals("partial fog") ||
                cond.contentEquals("patches of fog") || cond.contentEquals("fog in vicinity") ||
                cond.contentEquals("freezing fog in vicinity") || cond.contentEquals("shallow fog in vicinity") ||
                cond.contentEquals("partial fog in vicinity") || cond.contentEquals("patches of fog in vicinity") ||
                cond.contentEquals("light freezing fog") ||
                cond.contentEquals("heavy freezing fog")) {
            // Fog phrases are matched here exactly. In the keyword tier, fog and mist are tested
            // last, so an unlisted fog phrase with any other keyword lands in that other category
            // instead.
            return FOG_MIST;
        } else if (cond.contentEquals("smoke")) {
            return SMOKE;
        } else if (cond.contentEquals("freezing rain") || cond.contentEquals("freezing drizzle") ||
                cond.contentEquals("light freezing rain") || cond.contentEquals("light freezing drizzle") ||
                cond.contentEquals("heavy freezing rain") || cond.contentEquals("heavy freezing drizzle") ||
                cond.contentEquals("freezing rain in vicinity") || cond.contentEquals("freezing drizzle in vicinity")) {
            // Freezing drizzle maps to FREEZING_RAIN only through these exact phrases, because the
            // keyword tier searches only for "freezing rain".
            return FREEZING_RAIN;
        } else if (cond.contentEquals("ice pellets") || cond.contentEquals("light ice pellets") ||
                cond.contentEquals("heavy ice pellets") || cond.contentEquals("ice pellets in vicinity") ||
                cond.contentEquals("showers ice pellets") || cond.contentEquals("thunderstorm ice pellets") ||
                cond.contentEquals("ice crystals") ||
                cond.contentEquals("hail") || cond.contentEquals("small hail/snow pellets") ||
                cond.contentEquals("light small hail/snow pellets") || cond.contentEquals("heavy small hail/snow pellets") ||
                cond.contentEquals("showers hail") || cond.contentEquals("hail showers")) {
            // Hail, small hail and ice crystals are folded into the same code as ice pellets.
            return ICE_PELLETS;
        } else if (cond.contentEquals("freezing rain snow") || cond.contentEquals("light freezing rain snow") ||
                cond.contentEquals("heavy freezing rain snow") || cond.contentEquals("freezing drizzle snow") ||
                cond.contentEquals("light freezing drizzle snow") || cond.contentEquals("heavy freezing drizzle snow") ||
                cond.contentEquals("snow freezing rain") || cond.contentEquals("light snow freezing rain") ||
                cond.contentEquals("heavy snow freezing rain") || cond.contentEquals("snow freezing drizzle") ||
                cond.contentEquals("light snow freezing drizzle") || cond.contentEquals("heavy snow freezing drizzle")) {
            // Mixed phrases are listed in both word orders ("freezing rain snow" and "snow
            // freezing rain") because matching is exact and order-sensitive.
            return FREEZING_RAIN_SNOW;
        } else if (cond.contentEquals("rain ice pellets") || cond.contentEquals("light rain ice pellets") ||
                cond.contentEquals("heavy rain ice pellets") || cond.contentEquals("drizzle ice pellets") ||
                cond.contentEquals("light drizzle ice pellets") || cond.contentEquals("heavy drizzle ice pellets") ||
                cond.contentEquals("ice pellets rain") || cond.contentEquals("light ice pellets rain") ||
                cond.contentEquals("heavy ice pellets rain") || cond.contentEquals("ice pellets drizzle") ||
                cond.contentEquals("light ice pellets drizzle") || cond.contentEquals("heavy ice pellets drizzle")) {
            // The rain or drizzle plus ice pellets mixes, again in both orders and with light and
            // heavy prefixes.
            return RAIN_ICE_PELLETS;
        } else if (cond.contentEquals("rain snow") || cond.contentEquals("light rain snow") ||
                cond.contentEquals("heavy rain snow") || cond.contentEquals("snow rain") ||
                cond.contentEquals("light snow rain") || cond.contentEquals("heavy snow rain") ||
                cond.contentEquals("drizzle snow") || cond.contentEquals("light drizzle snow") ||
                cond.contentEquals("heavy drizzle snow") || cond.contentEquals("snow drizzle") ||
                cond.contentEquals("light snow drizzle") || cond.contentEquals("heavy snow drizzle")) {
            // Rain or drizzle mixed with snow, in both orders. Exact lists do not overlap with the
            // sky-only lists, so position among the exact branches matters less than in the
            // keyword tier.
            return RAIN_SNOW;
        } else if (cond.contentEquals("rain showers") || cond.contentEquals("light rain showers") ||
                cond.contentEquals("light rain and breezy") ||
                cond.contentEquals("heavy rain showers") || cond.contentEquals("rain showers in vicinity") ||
                cond.contentEquals("light showers rain") || cond.contentEquals("heavy showers rain") ||
                cond.contentEquals("showers rain") || cond.contentEquals("showers rain in vicinity") ||
                cond.contentEquals("rain showers fog/mist") || cond.contentEquals("light rain showers fog/mist") ||
                cond.contentEquals("heavy rain showers fog/mist") || cond.contentEquals("rain showers in vicinity fog/mist") ||
                cond.contentEquals("light showers rain fog/mist") || cond.contentEquals("heavy showers rain fog/mist") ||
                cond.contentEquals("showers rain fog/mist") || cond.contentEquals("showers rain in vicinity fog/mist")) {
            // "light rain and breezy" is grouped here as a shower rather than as LIGHT_RAIN or
            // WINDY.
            return RAIN_SHOWERS;
        } else if (cond.contentEquals("thuderstorm") || cond.contentEquals("thunderstorm rain") ||
                cond.contentEquals("light thunderstorm rain") || cond.contentEquals("heavy thunderstorm rain") ||
                cond.contentEquals("thuderstorm rain fog/mist") || cond.contentEquals("light thunderstorm rain fog/mist") ||
                cond.contentEquals("heavy thunderstorm rain fog and windy") ||
                cond.contentEquals("heavy thunderstorm rain fog/mist") ||
                cond.contentEquals("thuderstorm showers in vicinity") ||
                cond.contentEquals("light thunderstorm rain haze") || cond.contentEquals("heavy thunderstorm rain haze") ||
                cond.contentEquals("thunderstorm fog") ||
                cond.contentEquals("light thunderstorm rain fog") || cond.contentEquals("heavy thunderstorm rain fog") ||
                cond.contentEquals("thunderstorm light rain") || cond.contentEquals("thunderstorm heavy rain") ||
                cond.contentEquals("thunderstorm rain fog/mist") || cond.contentEquals("thunderstorm light rain fog/mist") ||
                cond.contentEquals("thunderstorm heavy rain fog/mist") || cond.contentEquals("thunderstorm in vicinity fog/mist") ||
                cond.contentEquals("thunderstorm showers in vicinity") ||
                cond.contentEquals("thunderstorm haze in vicinity") ||
                cond.contentEquals("thunderstorm light rain haze") || cond.contentEquals("thunderstorm heavy rain haze") ||
                cond.contentEquals("thunderstorm fog") ||
                cond.contentEquals("thunderstorm light rain fog") || cond.contentEquals("thunderstorm heavy rain fog") ||
                cond.contentEquals("thunderstorm hail") ||
                cond.contentEquals("light thunderstorm rain hail") || cond.contentEquals("heavy thunderstorm rain hail") ||
                cond.contentEquals("thunderstorm rain hail fog/mist") || cond.contentEquals("light thunderstorm rain hail fog/mist") ||
                cond.contentEquals("heavy thunderstorm rain hail fog/mist") ||
                cond.contentEquals("thunderstorm showers in vicinity hail") ||
                cond.contentEquals("light thunderstorm rain hail haze") || cond.contentEquals("heavy thunderstorm rain hail haze") ||
                cond.contentEquals("thunderstorm hail fog") ||
                cond.contentEquals("light thunderstorm rain hail fog") || cond.contentEquals("heavy thunderstorm rain hail fog") ||
                cond.contentEquals("thunderstorm light rain hail") || cond.contentEquals("thunderstorm heavy rain hail") ||
                cond.contentEquals("thunderstorm rain hail fog/mist") || cond.contentEquals("thunderstorm light rain hail fog/mist") ||
                cond.contentEquals("thunderstorm heavy rain hail fog/mist") ||
                cond.contentEquals("thunderstorm in vicinity hail") ||
                cond.contentEquals("thunderstorm in vicinity hail haze") || cond.contentEquals("thunderstorm haze in vicinity hail") ||
                cond.contentEquals("thunderstorm light rain hail haze") || cond.contentEquals("thunderstorm heavy rain hail haze") ||
                cond.contentEquals("thunderstorm hail fog") ||
                cond.contentEquals("thunderstorm light rain hail fog") || cond.contentEquals("thunderstorm heavy rain hail fog") ||
                cond.contentEquals("thunderstorm small hail/snow pellets") ||
                cond.contentEquals("thunderstorm rain small hail/snow pellets") ||
                cond.contentEquals("light thunderstorm rain small hail/snow pellets") || cond.contentEquals("heavy thunderstorm rain small hail/snow pellets")) {
            // Thunderstorm with snow is not in this list. "thunderstorm snow" and its light and
            // heavy forms appear in the snow list below, so they return SNOW.
            return THUNDERSTORM;
        } else if (cond.contentEquals("snow") ||
                cond.contentEquals("light snow") || cond.contentEquals("heavy snow") ||
                cond.contentEquals("snow showers") || cond.contentEquals("light snow showers") ||
                cond.contentEquals("heavy snow showers") || cond.contentEquals("showers snow") ||
                cond.contentEquals("light showers snow") || cond.contentEquals("heavy showers snow") ||
                cond.contentEquals("snow fog/mist") || cond.contentEquals("light snow fog/mist") ||
                cond.contentEquals("heavy snow fog/mist") || cond.contentEquals("snow showers fog/mist") ||
                cond.contentEquals("light snow showers fog/mist") || cond.contentEquals("heavy snow showers fog/mist") ||
                cond.contentEquals("showers snow fog/mist") || cond.contentEquals("light showers snow fog/mist") ||
                cond.contentEquals("heavy showers snow fog/mist") ||
                cond.contentEquals("snow fog") || cond.contentEquals("light snow fog") ||
                cond.contentEquals("heavy snow fog") || cond.contentEquals("snow showers fog") ||
                cond.contentEquals("light snow showers fog") || cond.contentEquals("heavy snow showers fog") ||
                cond.contentEquals("showers snow fog") || cond.contentEquals("light showers snow fog") ||
                cond.contentEquals("heavy showers snow fog") ||
                cond.contentEquals("showers in vicinity snow") || cond.contentEquals("snow showers in vicinity") ||
                cond.contentEquals("snow showers in vicinity fog/mist") || cond.contentEquals("snow showers in vicinity fog") ||
                cond.contentEquals("low drifting snow") || cond.contentEquals("blowing snow") ||
                cond.contentEquals("snow low drifting snow") || cond.contentEquals("snow blowing snow") ||
                cond.contentEquals("light snow low drifting snow") || cond.contentEquals("light snow blowing snow") ||
                cond.contentEquals("light snow blowing snow fog/mist") || cond.contentEquals("heavy snow low drifting snow") ||
                cond.contentEquals("heavy snow blowing snow") ||
                cond.contentEquals("thunderstorm snow") || cond.contentEquals("light thunderstorm snow") ||
                cond.contentEquals("heavy thunderstorm snow") || cond.contentEquals("snow grains") ||
                cond.contentEquals("light snow grains") || cond.contentEquals("heavy snow grains") ||
                cond.contentEquals("heavy blowing snow") || cond.contentEquals("blowing snow in vicinity")) {
            // Covers snow, snow showers, snow grains, blowing or drifting snow and thunderstorm
            // snow. Fog and mist suffixes are listed separately because each spelling must match
            // in full.
            return SNOW;
        } else if (cond.contentEquals("windy") || cond.contentEquals("breezy") ||
                cond.contentEquals("fair and windy") || cond.contentEquals("a few clouds and windy") ||
                cond.contentEquals("partly cloudy and windy") || cond.contentEquals("mostly cloudy and windy") ||
                cond.contentEquals("overcast and windy")) {
            // Only the "and windy" forms of the sky phrases come here; the "and breezy" forms were
            // already taken by the sky branches above.
            return WINDY;
        } else if (cond.contentEquals("showers in vicinity") ||
                cond.contentEquals("showers in vicinity fog/mist") || cond.contentEquals("showers in vicinity fog") ||
                cond.contentEquals("showers in vicinity haze")) {
            // Only bare or fog- and haze-qualified "showers in vicinity"; the rain and snow
            // variants matched earlier branches.
            return SHOWERS_IN_VICINITY;
        } else if (cond.contentEquals("freezing rain rain") || cond.contentEquals("light freezing rain rain") ||
                cond.contentEquals("heavy freezing rain rain") || cond.contentEquals("rain freezing rain") ||
                cond.contentEquals("light rain freezing rain") || cond.contentEquals("heavy rain freezing rain") ||
                cond.contentEquals("freezing drizzle rain") || cond.contentEquals("light freezing drizzle rain") ||
                cond.contentEquals("heavy freezing drizzle rain") || cond.contentEquals("rain freezing drizzle") ||
                cond.contentEquals("light rain freezing drizzle") || cond.contentEquals("heavy rain freezing drizzle")) {
            // Freezing rain or freezing drizzle mixed with ordinary rain, in both orders.
            return FREEZING_RAIN_RAIN;
        } else if (cond.contentEquals("thunderstorm in vicinity") ||
                cond.contentEquals("thunderstorm in vicinity fog") || cond.contentEquals("thunderstorm in vicinity haze")) {
            // Thunderstorm-in-vicinity phrases carrying fog/mist or hail were already claimed by
            // the THUNDERSTORM list, so only these three reach here.
            return THUNDERSTORM_IN_VICINITY;
        } else if (cond.contentEquals("light rain") || cond.contentEquals("drizzle") ||
                cond.contentEquals("light drizzle") || cond.contentEquals("heavy drizzle") ||
                cond.contentEquals("light rain fog/mist") || cond.contentEquals("drizzle fog/mist") ||
                cond.contentEquals("light drizzle fog/mist") || cond.contentEquals("heavy drizzle fog/mist") ||
                cond.contentEquals("light rain fog") || cond.contentEquals("drizzle fog") ||
                cond.contentEquals("light drizzle fog") || cond.contentEquals("heavy drizzle fog")) {
            // Light rain and every drizzle strength share this code, including "heavy drizzle".
            return LIGHT_RAIN;
        } else if (cond.contentEquals("rain") || cond.contentEquals("heavy rain") ||
                cond.contentEquals("rain fog/mist") || cond.contentEquals("heavy ran fog/mist") ||
                cond.contentEquals("rain fog") || cond.contentEquals("heavy rain fog")) {
            // Unqualified and heavy rain, with or without fog.
            return RAIN;
        } else if (cond.contentEquals("funnel cloud") || cond.contentEquals("funnel cloud in vicinity") ||
                cond.contentEquals("tornado/water spout")) {
            // Funnel clouds and tornado or water spout share one code.
            return FUNNEL_CLOUD;
        } else if (cond.contentEquals("dust") || cond.contentEquals("low drifting dust") ||
                cond.contentEquals("blowing dust") || cond.contentEquals("sand") ||
                cond.contentEquals("blowing sand") || cond.contentEquals("low drifting sand") ||
                cond.contentEquals("dust/sand whirls") || cond.contentEquals("dust/sand whirls in vicinity") ||
                cond.contentEquals("dust storm") || cond.contentEquals("heavy dust storm") ||
                cond.contentEquals("dust storm in vicinity") || cond.contentEquals("sand storm") ||
                cond.contentEquals("heavy sand storm") || cond.contentEquals("sand storm in vicinity")) {
            // Dust and sand phrases share one code, whether blowing, drifting, whirls or storms.
            return DUST;
        } else if (cond.contentEquals("haze")) {
            // Only the bare word reaches HAZE in the exact tier; "with haze" forms went to their
            // sky category.
            return HAZE;
        } else if (cond.contains("mostly cloudy")) {
            // Keyword tier: each check searches anywhere in the phrase, and the first hit wins.
            // For example, "mostly cloudy then clear" contains "mostly cloudy" and returns 1
            // before the clear check is reached.
            return MOSTLY_CLOUDY;
        } else if (cond.contains("clear") || cond.contains("fair")) {
            // Tested before the other sky words, so "partly cloudy, clearing later" contains
            // "clear" and returns FAIR (2), not PARTLY_CLOUDY.
            return FAIR;
        } else if (cond.contains("a few clouds")) {
            return FEW_CLOUDS;
        } else if (cond.contains("partly cloudy")) {
            return PARTLY_CLOUDY;
        } else if (cond.contains("overcast")) {
            return OVERCAST;
        } else if (cond.contains("smoke")) {
            // Smoke comes ahead of every precipitation keyword, so any unlisted phrase naming
            // smoke returns 7.
            return SMOKE;
        } else if (cond.contains("freezing rain")) {
            // Ahead of the showers and rain checks, so "freezing rain showers" returns 8.
            return FREEZING_RAIN;
        } else if (cond.contains("ice pellets") || cond.contains("hail")) {
            // Any mention of hail or ice pellets wins over thunderstorm, snow and rain from here
            // on.
            return ICE_PELLETS;
        } else if (cond.contains("showers") && !cond.contains("snow")) {
            // Showers without snow go to RAIN_SHOWERS even when a thunderstorm is named, so
            // "thunderstorm showers nearby" returns 13. "snow showers late" skips this branch and
            // reaches SNOW.
            return RAIN_SHOWERS;
        } else if (cond.contains("thunderstorm")) {
            // Reached only when no shower wording without snow matched, so "thunderstorm snow and
            // windy" returns 14 here.
            return THUNDERSTORM;
        } else if (cond.contains("snow")) {
            // Catches any leftover phrase with snow, including shower phrases passed over by the
            // check two branches up.
            return SNOW;
        } else if (cond.contains("windy") || cond.contains("breezy")) {
            // Wind is tested before the rain keywords, so an unlisted "rain and windy" returns
            // WINDY (16), not RAIN.
            return WINDY;
        } else if (cond.contains("light rain")) {
            // Must precede the plain rain check, since every phrase containing "light rain" also
            // contains "rain".
            return LIGHT_RAIN;
        } else if (cond.contains("rain")) {
            // Takes any remaining phrase with "rain", so "heavy rain and fog" returns 21 because
            // fog is tested later.
            return RAIN;
        } else if (cond.contains("funnel cloud") || cond.contains("tornado")) {
            // Tornado wording shares the funnel cloud code, as in the exact tier.
            return FUNNEL_CLOUD;
        } else if (cond.contains("dust") || cond.contains("sand")) {
            // Dust or sand anywhere, once no weather keyword above has matched.
            return DUST;
        } else if (cond.contains("haze")) {
            // Haze comes after the precipitation and wind keywords, so only phrases without any of
            // them reach HAZE here.
            return HAZE;
        } else if (cond.contains("fog") || cond.contains("mist")) {
            // The last keyword. "drizzle" has no keyword check of its own, so an unlisted "drizzle
            // and mist" falls through to here and returns 6.
            return FOG_MIST;
        } else {
            // No exact phrase or keyword matched, including the null and empty-string cases.
            return NONE;
        }
    }
}
