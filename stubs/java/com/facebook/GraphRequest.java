// Stand-in for the Facebook SDK's GraphRequest (sign-in service, plain): answers /me, me/albums and <album>/photos from the signed-in account, in Graph's JSON shape, on the main looper.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No HTTP request is made: the answer is built on the main looper from the account
                // JSON the token holds, whereas the SDK sends the request to the Graph API off the
                // main thread.
                callback.onCompleted(answer());
            }
        });
    }

    private GraphResponse answer() {
        Uri uri = Uri.parse(graphPath.replaceAll("^/+", ""));
        URL url;
        try {
            url = new URL("https://graph.facebook.com/" + uri);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        if (accessToken == null) {
            return new GraphResponse(url, 400, null, "An active access token must be used");
        }
        String fieldsParam = parameters != null && parameters.getString("fields") != null
                ? parameters.getString("fields") : uri.getQueryParameter("fields");
        List<String> fields = fieldsParam == null ? null : Arrays.asList(fieldsParam.split(","));
        List<String> segments = uri.getPathSegments();
        JSONObject account = accessToken.account;
        String node = segments.isEmpty() ? "" : segments.get(0);
        boolean me = node.equals("me") || node.equals(accessToken.getUserId());
        try {
            if (me && segments.size() == 1) {
                return new GraphResponse(url, 200, pick(account, fields, "name"), null);
            }
            JSONArray albums = account.optJSONArray("albums");
            JSONArray data = new JSONArray();
            if (me && segments.size() == 2 && segments.get(1).equals("albums")) {
                for (int i = 0; albums != null && i < albums.length(); i++) {
                    data.put(pick(albums.getJSONObject(i), fields, "name"));
                }
                return new GraphResponse(url, 200, new JSONObject().put("data", data), null);
            }
            for (int i = 0; albums != null && i < albums.length(); i++) {
                JSONObject album = albums.getJSONObject(i);
                if (segments.size() == 2 && segments.get(1).equals("photos") && album.getString("id").equals(node)) {
                    JSONArray photos = album.getJSONArray("photos");
                    for (int p = 0; p < photos.length(); p++) {
                        // Photo ids are made here from the album id and the photo's position, and
                        // images lists one source without sizes, unlike Graph, which returns each
                        // photo's own id and several sized images.
                        JSONObject photo = new JSONObject().put("id", node + "_" + (p + 1));
                        if (fields != null && fields.contains("images")) {
                            photo.put("images", new JSONArray().put(new JSONObject().put("source", photos.getString(p))));
                        }
                        data.put(photo);
                    }
                    return new GraphResponse(url, 200, new JSONObject().put("data", data), null);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(url, 500, null, e.toString());
        }
        return new GraphResponse(url, 400, null, "Unknown path components: /" + uri.getPath());
    }

    /** The id plus the asked fields the object has (Graph leaves out what it lacks); without fields, id and the default. */
    private static JSONObject pick(JSONObject object, List<String> fields, String defaultField) throws JSONException {
        JSONObject result = new JSONObject().put("id", object.getString("id"));
        for (String field : fields == null ? Arrays.asList(defaultField) : fields) {
            if (object.has(field) && !(object.get(field) instanceof JSONArray)) result.put(field, object.get(field));
        }
        return result;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
