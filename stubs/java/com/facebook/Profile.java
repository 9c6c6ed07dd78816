// Stand-in for the Facebook SDK's Profile (sign-in service, plain): names of the signed-in account.
package com.facebook;

public class Profile {
    private static Profile current;

    private final String firstName;

    private Profile(String firstName) {
        this.firstName = firstName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * This runs synchronously here; the SDK fetches the profile asynchronously.
     */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        current = token == null ? null : new Profile(token.account.optString("first_name"));
    }

    public String getFirstName() {
        return firstName;
    }
}
