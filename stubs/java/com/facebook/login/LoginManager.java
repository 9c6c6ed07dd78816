// Stand-in for the Facebook SDK's LoginManager (sign-in service, plain): signs in the account of the JSON file named by system property facebook.account (default stubs/facebook/account.json).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_ERROR = "com.facebook.login.error";

    private static final LoginManager instance = new LoginManager();
    private static boolean cancelNextLogin;

    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    /** For tests: the next login is cancelled by the user. */
    public static void cancelNextLoginForTest() {
        cancelNextLogin = true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity and permissions are ignored and no sign-in screen opens: the account file
        // is read on the main looper and the result goes straight to the callback manager, unlike
        // the SDK, whose result arrives through the activity's onActivityResult.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                int resultCode = Activity.RESULT_CANCELED;
                if (cancelNextLogin) {
                    cancelNextLogin = false;
                } else {
                    try {
                        String path = System.getProperty("facebook.account", "stubs/facebook/account.json");
                        String json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject(json)));
                        Profile.fetchProfileForCurrentAccessToken();
                        resultCode = Activity.RESULT_OK;
                    } catch (Exception e) {
                        data.putExtra(EXTRA_ERROR, e.toString());
                    }
                }
                if (callbackManager != null) callbackManager.onActivityResult(REQUEST_CODE, resultCode, data);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.fetchProfileForCurrentAccessToken();
    }
}
