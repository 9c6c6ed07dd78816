// Stand-in for the Facebook SDK's GraphResponse (sign-in service, plain): the answer of the Graph stand-in.
package com.facebook;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphResponse {
    private final HttpURLConnection connection;
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(URL url, final int code, JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
        // connect and disconnect do nothing here and the response code is fixed, unlike the SDK,
        // where this is the request's real HTTP connection.
        this.connection = new HttpURLConnection(url) {
            @Override
            public int getResponseCode() throws IOException {
                return code;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            code = -1;
        }
        return "{Response:  responseCode: " + code + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
