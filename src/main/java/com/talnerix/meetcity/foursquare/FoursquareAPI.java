/*
 * Builds one shared Retrofit client for the venues web API and declares the endpoints it can call.
 * getClient creates the client on first use, with the fixed base URL and a Gson converter, and
 * then returns that same instance. Callers turn ApiInterface into a working service by calling
 * create on that client. Each interface method only describes a request: Retrofit joins the base
 * URL with the relative path, fills any {id} path slot, appends every @Query argument as a query
 * parameter, and has Gson map the JSON reply onto the named response class.
 */
package com.talnerix.meetcity.foursquare;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class FoursquareAPI {
    /**
     * The base URL ends with a slash, so the relative paths below, which have no leading slash,
     * resolve under v2 instead of replacing it.
     */
    public static final String BASE_URL = "https://api.foursquare.com/v2/";
    /**
     * This stays null until the first getClient call; after that every caller shares the one
     * instance.
     */
    private static Retrofit retrofit = null;

    public static String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID" ;
    public static String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET" ;

    public static Retrofit getClient() {
        if (retrofit==null) {
            retrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * getVenues, getVenuesAll and searchVenues all call the same explore endpoint and differ only
     * in which filter they send: section, no filter, or a free-text query without venuePhotos. v
     * carries a date string, and the adapter passes today's date as yyyyMMdd.
     */
    public interface ApiInterface {
        @GET("venues/explore/")
        Call<FoursquareResponse> getVenues(@Query("client_id") String FOURSQUARE_CLIENT_ID,
                                           @Query("client_secret") String FOURSQUARE_CLIENT_SECRET,
                                           @Query("ll") String ll,
                                           @Query("radius") int radius,
                                           @Query("section") String section,
                                           @Query("sortByDistance") int sortByDistance,
                                           @Query("venuePhotos") int venuePhotos,
                                           @Query("limit") int limit,
                                           @Query("v") String date
                                           );
        @GET("venues/explore/")
        Call<FoursquareResponse> getVenuesAll(@Query("client_id") String FOURSQUARE_CLIENT_ID,
                                           @Query("client_secret") String FOURSQUARE_CLIENT_SECRET,
                                           @Query("ll") String ll,
                                           @Query("radius") int radius,
                                           @Query("sortByDistance") int sortByDistance,
                                           @Query("venuePhotos") int venuePhotos,
                                           @Query("limit") int limit,
                                           @Query("v") String date
        );

        @GET("venues/explore/")
        Call<FoursquareResponse> searchVenues(@Query("client_id") String FOURSQUARE_CLIENT_ID,
                                           @Query("client_secret") String FOURSQUARE_CLIENT_SECRET,
                                           @Query("ll") String ll,
                                           @Query("radius") int radius,
                                           @Query("query") String query,
                                           @Query("sortByDistance") int sortByDistance,
                                           @Query("limit") int limit,
                                           @Query("v") String date
        );

        /**
         * The venue id replaces {id} in the path, and the reply is parsed as a single venue detail
         * instead of an explore list.
         */
        @GET("venues/{id}/")
        Call<FoursquareResponseVenueDetail> getVenue(@Path("id") String venueID,
                                                     @Query("client_id") String FOURSQUARE_CLIENT_ID,
                                                     @Query("client_secret") String FOURSQUARE_CLIENT_SECRET,
                                                     @Query("v") String date
        );


        /**
         * The same id substitution applies here; limit and v go out as query parameters, and the
         * reply is parsed as FoursquarePhoto.
         */
        @GET("venues/{id}/photos/")
        Call<FoursquarePhoto> getPhotos(@Path("id") String venueID,
                                                     @Query("client_id") String FOURSQUARE_CLIENT_ID,
                                                     @Query("client_secret") String FOURSQUARE_CLIENT_SECRET,
                                                     @Query("limit") int limit,
                                                     @Query("v") String date
        );

    }

}
