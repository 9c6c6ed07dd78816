// Stand-in for Firebase Auth (sign-in service, plain): a Facebook credential signs in at once. The uid is "fb" plus
// the Facebook user id the token carries after its last ':' (the Facebook stand-in's tokens), else "fb" plus a hash
// of the token. The user stays signed in (per JVM) until signOut().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;
    private static boolean failNextSignIn;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests: the next sign-in is refused, as the service refuses an expired token. */
    public static void failNextSignInForTest() {
        failNextSignIn = true;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        String token = credential.token;
        if (failNextSignIn) {
            failNextSignIn = false;
            result.trySetException(new IOException("The supplied auth credential has expired"));
            return result.getTask();
        }
        if (token == null || token.isEmpty()) {
            result.trySetException(new IOException("The supplied auth credential is malformed"));
            return result.getTask();
        }
        int colon = token.lastIndexOf(':');
        // The real service issues its own uid; here "tok:42" gives "fb42", and a token ending in
        // ':' uses the hash.
        String facebookId = colon >= 0 && colon < token.length() - 1 ? token.substring(colon + 1)
                : Integer.toHexString(token.hashCode());
        FirebaseUser user = new FirebaseUser("fb" + facebookId);
        currentUser = user;
        result.trySetResult(() -> user);
        return result.getTask();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
