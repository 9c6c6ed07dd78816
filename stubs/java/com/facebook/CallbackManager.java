// Stand-in for the Facebook SDK's CallbackManager (sign-in service, plain): hands the login result to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) return false;
        String error = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ERROR);
        if (resultCode == Activity.RESULT_OK) {
            // Takes the token from getCurrentAccessToken and ignores data; the SDK reads the login
            // result from the returned intent.
            loginCallback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
        } else if (error != null) {
            loginCallback.onError(new FacebookException(error));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
