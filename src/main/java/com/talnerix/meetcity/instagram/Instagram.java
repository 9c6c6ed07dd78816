/*
 * Runs Instagram sign-in. authorize shows the authorization page in a WebView dialog and watches
 * where it navigates; a redirect to the callback URL closes the dialog and either hands the code
 * to requestAccessToken or reports a cancel or an error. The token exchange runs on a background
 * thread, stores the account in the InstagramSession created in the constructor, and delivers the
 * result to the listener on the main thread.
 */
package com.talnerix.meetcity.instagram;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnerix.meetcity.Constants;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Instagram sign-in (OAuth 2 authorization code flow): a dialog shows Instagram's authorization
 * page; when it redirects to the callback URL with a code, the code is exchanged for an access
 * token and the account is stored in the session.
 */
public class Instagram {

    /**
     * Authorization page; authorize appends the client id, the redirect URI and
     * response_type=code.
     */
    private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";
    /**
     * Token endpoint; requestAccessToken posts the code here together with the client credentials.
     */
    private static final String TOKEN_URL = "https://api.instagram.com/oauth/access_token";

    private final Context context;
    private final String clientId;
    private final String clientSecret;
    private final String callbackUrl;
    private final InstagramSession session;

    public interface InstagramAuthListener {
        void onSuccess(InstagramUser user);
        void onError(String error);
        void onCancel();
    }

    /**
     * context must be an Activity: the authorization dialog is shown on it.
     */
    public Instagram(Context context, String clientId, String clientSecret, String callbackUrl) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackUrl = callbackUrl;
        // getSession returns this session, which reads the SharedPreferences file where earlier
        // sign-ins stored the account.
        this.session = new InstagramSession(context);
    }

    public InstagramSession getSession() {
        return session;
    }

    /**
     * Shows the authorization page. Backing out of the dialog or denying access calls onCancel.
     */
    public void authorize(final InstagramAuthListener listener) {
        // Uri.encode escapes the client id and the callback URL so their reserved characters
        // survive as query values.
        String url = AUTH_URL + "?client_id=" + Uri.encode(clientId)
                + "&redirect_uri=" + Uri.encode(callbackUrl)
                + "&response_type=code";

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL, such as Instagram's login pages, loads normally in the WebView.
                if (!url.startsWith(callbackUrl)) {
                    return false;
                }
                // dismiss does not fire the cancel listener below, so reaching the callback never
                // also reports onCancel.
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                // The callback carries either a code on success or error fields when access was
                // refused or failed.
                String code = uri.getQueryParameter("code");
                if (code != null) {
                    requestAccessToken(code, listener);
                } else if ("user_denied".equals(uri.getQueryParameter("error_reason"))) {
                    listener.onCancel();
                } else {
                    listener.onError("Instagram authorization failed: " + uri.getQueryParameter("error_description"));
                }
                // Returning true stops the WebView from loading the callback URL itself.
                return true;
            }
        });
        webView.loadUrl(url);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fires when the dialog is cancelled, for example with the Back key, and not when it is
        // dismissed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * Exchanges the authorization code off the main thread; the listener is called on the main
     * thread. The response is {"access_token": .., "user": {"id": .., "username": .., ..}}.
     */
    private void requestAccessToken(final String code, final InstagramAuthListener listener) {
        // Bound to the main looper so the listener calls reach the UI thread even though the
        // request runs on a plain thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("client_id", clientId);
                params.put("client_secret", clientSecret);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", callbackUrl);
                params.put("code", code);
                try {
                    // The reply from InstagramRequest.post is parsed as JSON; a missing user, id,
                    // username or access_token throws JSONException and ends in onError.
                    JSONObject json = new JSONObject(new InstagramRequest().post(TOKEN_URL, params));
                    JSONObject jsonUser = json.getJSONObject("user");
                    final InstagramUser user = new InstagramUser();
                    user.id = jsonUser.getString("id");
                    user.username = jsonUser.getString("username");
                    user.accessToken = json.getString("access_token");
                    // The account is stored before onSuccess is posted, so the listener already
                    // finds it in the session.
                    session.store(user);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(user);
                        }
                    });
                } catch (final Exception e) {
                    // Every failure, network or parsing, reaches the listener as the same generic
                    // message; the cause goes only to the log.
                    Log.e(Constants.TAG, "Instagram access token: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError("Instagram sign-in failed");
                        }
                    });
                }
            }
        }).start();
    }
}
