/*
 * Lazily builds one Retrofit instance for instagram.com with a Gson converter and declares the
 * profile call that uses it.
 */
package com.talnerix.meetcity.instagram;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit client for Instagram's public profile JSON (https://www.instagram.com/<username>/?__a=1).
 */
public class InstagramAPI {
    /**
     * The base URL ends with a slash, which Retrofit requires so the relative {username} path
     * resolves under it.
     */
    public static final String BASE_URL = "https://www.instagram.com/";
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        // Built on the first call and reused afterwards.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public interface ApiInterface {
        /**
         * Public profile of a user: {"user": {"username", "is_private", "media": {"nodes": [..]}}}.
         */
        @GET("{username}/?__a=1")
        Call<InstagramResponseUserDetail> getDetail(@Path("username") String username);
    }
}
