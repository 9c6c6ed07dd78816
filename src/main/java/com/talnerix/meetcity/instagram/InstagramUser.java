package com.talnerix.meetcity.instagram;

/**
 * The Instagram account signed in through Instagram.authorize, with its access token.
 */
public class InstagramUser {
    /**
     * Filled from the token response or read back from InstagramSession. The fields are public and
     * checked nowhere.
     */
    public String id;
    public String username;
    public String accessToken;
}
