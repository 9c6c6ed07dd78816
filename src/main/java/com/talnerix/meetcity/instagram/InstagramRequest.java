/*
 * Sends HTTP requests to the Instagram v1 API through OkHttp, either blocking the caller or on an
 * AsyncTask that reports back to a listener. Both paths prefix the endpoint with the API base URL.
 * Then get or post adds the access token, when one is set, to the parameters: as query parameters
 * for a GET, or as form fields for a POST. One OkHttpClient is shared by every call made through
 * an instance. Any method string other than "POST" is sent as a GET.
 */
package com.talnerix.meetcity.instagram;

import android.os.AsyncTask;
import android.util.Log;

import com.talnerix.meetcity.Constants;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstagramRequest {
	/**
	 * An empty string means no token; get and post then send the parameters without an
	 * access_token entry.
	 */
	private String mAccessToken;
	OkHttpClient client = new OkHttpClient();
	
	public InstagramRequest() {
		mAccessToken = "";
	}

	public InstagramRequest(String accessToken) {
		super();
		this.mAccessToken = accessToken;
	}
	
	public static interface InstagramRequestListener {
		public abstract void onSuccess(String result);
		public abstract void onError(String error);
	}
	
	/**
	 * Blocks the calling thread until the response arrives; exceptions from get or post reach the
	 * caller unchanged.
	 */
	public String createRequest(String method, String endpoint, HashMap<String, String> params) throws Exception {
		if (method.equals("POST")) {
			return requestPost(endpoint, params);
		} else {
			return requestGet(endpoint, params);
		}
	}
	
	/**
	 * Returns at once; the listener is called from onPostExecute after the background request
	 * finishes.
	 */
	public void createRequest(String method, String endpoint, HashMap<String, String> params, InstagramRequestListener listener) {
		new RequestTask(method, endpoint, params, listener).execute();
	}
	
	private class RequestTask extends AsyncTask<URL, Integer, Long> {
		
		/**
		 * The response stays empty unless a request succeeds, which is how onPostExecute tells
		 * success from failure.
		 */
		String method, endpoint, response = "";
		HashMap<String, String> params;
		InstagramRequestListener listener;
		
		public RequestTask(String method, String endpoint, HashMap<String, String> params, InstagramRequestListener listener) {
			this.method = method;
			this.endpoint = endpoint;
			this.params = params;
			this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(URL... urls) {
			try {
				if (method.equals("POST")) {
					response = requestPost(endpoint, params);
				} else {
					response = requestGet(endpoint, params);
				}
			} catch (Exception e) {
                e.printStackTrace();
			}
			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// An empty body from a successful call is also reported as an error, since it looks
			// the same as a failure here.
			if (!response.equals("")) {
				listener.onSuccess(response);
			} else {
				listener.onError("Failed to process api request");
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	private String requestGet(String endpoint, HashMap<String, String> params) throws Exception {
		String url = 
			"https://api.instagram.com/v1" + 
			(endpoint.indexOf("/") == 0? endpoint : "/"+endpoint); 
		return get(url, params);
	}
	
	private String requestPost(String endpoint, HashMap<String, String> params) throws Exception {
		String url = 
			"https://api.instagram.com/v1" + 
			(endpoint.indexOf("/") == 0 ? endpoint : "/"+endpoint); 
		return post(url, params);
	}
	
	
	/**
	 * Uses the url as given, without the base prefix. When a token is set and a params map is
	 * passed in, that map gains an access_token entry, so the caller's map is changed.
	 */
	public String get(String url, HashMap<String, String> params) throws Exception {
        try {
        	if (!mAccessToken.equals("")) {
        		if (params==null) {
        			params = new HashMap<String, String>();
        			params.put("access_token", mAccessToken);
        		} else {
        			params.put("access_token", mAccessToken);
        		}
        	}
        	
        	HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        	if (null != params) {
        		for (Map.Entry<String, String> param : params.entrySet()) {
        			// addQueryParameter percent-encodes each key and value before appending it to
        			// the URL.
        			httpBuilder.addQueryParameter(param.getKey().toString(), param.getValue().toString());
        		}
        	}
        	String newUrl = httpBuilder.build().toString();
        	
            Request request = new Request.Builder()
            		.url(newUrl)
            		.build();
            // The full URL carries the access token, so only the base URL is logged
            Log.d(Constants.TAG, "get url: " + url);
            Response response = client.newCall(request).execute();
            String strResponse = response.body().string();
            Log.d(Constants.TAG, "Response " + strResponse);
            // On a non-2xx status the body text, already logged above, becomes the exception
            // message.
            if (!response.isSuccessful()) {
                throw new Exception(strResponse);
            }
            return strResponse;
        } catch (Exception e) {
        	e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sends the params as a form-encoded body; like get, it adds the token to the caller's map
     * when one is set.
     */
    public String post(String url, HashMap<String, String> params) throws Exception {
    	FormBody.Builder formBuilder = new FormBody.Builder();
    	
        try {
            if (!mAccessToken.equals("")) {
            	if (params==null) {
            		params = new HashMap<String, String>();
            		params.put("access_token", mAccessToken);
            	} else {
                    params.put("access_token", mAccessToken);
            	}
            }

            if (null != params) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                	formBuilder.add(param.getKey().toString(), param.getValue().toString());
                }
            }

            FormBody formBody = formBuilder.build();
            
            Request request = new Request.Builder()
        		.url(url)
        		.post(formBody)
        		.build();
            
            Response response = client.newCall(request).execute();
            // Unlike get, a failed POST throws a fixed message; the response is closed unread.
            if (!response.isSuccessful()) {
                response.close();
                throw new Exception("Response is not successful");
            }
            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } catch (Exception e) {
            throw e;
        }
    }
	

}
