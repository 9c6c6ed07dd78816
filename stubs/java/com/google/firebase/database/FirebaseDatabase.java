// Stand-in for Firebase Realtime Database (FirebaseDatabase): entry to the in-memory tree every "device" of the JVM
// shares (see Repo).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** For tests: empties the tree and drops every listener. */
    public static void clearForTests() {
        Repo.clear();
    }
}
