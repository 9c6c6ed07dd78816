// Stand-in for Firebase Instance ID (FirebaseInstanceId): one random messaging token per install (process).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = "stand-in-token:" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Always a token here, unlike Firebase, which gives null until one is ready.
     */
    public String getToken() {
        return token;
    }
}
