// Stand-in for the Facebook SDK's AccessToken (sign-in service, plain): the signed-in account of the stand-in's file.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;

    private final String userId;
    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
        this.userId = account.optString("id");
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** The Firebase auth stand-in takes the Facebook id from after the last ':'. */
    public String getToken() {
        return "EAAB-stand-in:" + userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The stand-in's tokens don't expire; logOut() ends them. */
    public boolean isExpired() {
        // Always false here, unlike the SDK, which checks expiry.
        return false;
    }
}
