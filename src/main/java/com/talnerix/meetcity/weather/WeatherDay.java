package com.talnerix.meetcity.weather;

import java.util.List;

/**
 * Gson model of an OpenWeatherMap current weather response:
 * {"name": city, "main": {"temp": ..}, "weather": [{"icon": ..}]}.
 */
public class WeatherDay {

    /**
     * %s takes the icon code of the first weather entry.
     */
    private static final String ICON_URL = "https://openweathermap.org/img/w/%s.png";

    String name;
    Main main;
    List<Weather> weather;

    static class Main {
        float temp;
    }

    static class Weather {
        String icon;
    }

    public String getCity() {
        return name;
    }

    /**
     * Rounded temperature with a degree sign, e.g. "12°".
     */
    public String getTempWithDegree() {
        // Math.round on a float, so 11.5 gives "12°" and -0.5 gives "0°". Returns empty text when
        // main is missing.
        return main == null ? "" : Math.round(main.temp) + "\u00B0";
    }

    public String getIconUrl() {
        // Returns null instead of a URL when there is no weather entry. Only the first entry is
        // used.
        if (weather == null || weather.isEmpty()) {
            return null;
        }
        return String.format(ICON_URL, weather.get(0).icon);
    }
}
