package com.talnerix.meetcity.weather;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit client for the OpenWeatherMap current weather API.
 */
public class WeatherAPI {
    /**
     * The trailing slash is required. Retrofit resolves "weather" against it, giving
     * ".../2.5/weather".
     */
    public static final String BASE_URL = "https://api.openweathermap.org/data/2.5/";
    private static Retrofit retrofit = null;

    /**
     * Placeholder key (appid); it must be replaced before any request can succeed.
     */
    public static String KEY = "YOUR_OPENWEATHERMAP_API_KEY";

    /**
     * The first call builds the client. Every later call returns that same instance.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * The service names the longitude parameter "lon". The Java name lng is unrelated to the query
     * key.
     */
    public interface ApiInterface {
        /**
         * Current weather at a point; units "metric" gives the temperature in Celsius.
         */
        @GET("weather")
        Call<WeatherDay> getToday(@Query("lat") float lat,
                                  @Query("lon") float lng,
                                  @Query("units") String units,
                                  @Query("appid") String key);
    }
}
