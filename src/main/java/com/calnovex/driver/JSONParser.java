/*
 * Performs blocking HTTP requests with the Apache client and returns the body as a string for
 * callers to parse. Every method other than "POST" is sent as a GET. Each call builds its own
 * client and shuts down its connection manager in finally, so no connections are kept between
 * calls.
 */
package com.calnovex.driver;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JSONParser {

	/**
	 * "GET" sends params as the query string, "POST" as a url-encoded form. Returns the response
	 * body, or "" when the request fails (callers then get a JSONException from parsing it).
	 */
	public String makeHttpRequest(String url, String method, List<NameValuePair> params) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpUriRequest request;
			if ("POST".equals(method)) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = httpPost;
			} else {
				String query = URLEncodedUtils.format(params, "UTF-8");
				// Example: url "a/b?x=1" with params token=t gives "a/b?x=1&token=t"; with no
				// params the url is used unchanged.
				request = new HttpGet(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
			}
			HttpResponse response = httpClient.execute(request);
			// A response without an entity yields "", just like a failed request.
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.e("JSONParser", "Error requesting " + url + ": " + e);
			return "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
