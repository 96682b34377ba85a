/*
 * Wraps three session calls to the booking API: register a push code, validate a session token and
 * unregister a push code. Each runs once on its own AsyncTask. The background step reads the
 * response body as JSON and returns a value only when "success" is true. A server error message or
 * a request or parse exception goes through publishProgress instead, so the listener's error
 * callback runs on the UI thread. The background step then returns null, and onPostExecute skips
 * the success callback.
 */
package adapter;

import android.os.AsyncTask;
import android.util.Log;

import com.calnovex.driver.IoUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthAPI {
	/**
	 * Tag under which every raw response body is logged.
	 */
	private static final String TAG = "AuthAPI";

	/**
	 * Sends regId as the form field "code" with type "android", and puts the session token in the
	 * query string.
	 */
	public static void registerGCM(final String token, final String regId, final OnGcmRegListener listener) {
		AsyncTask<Void, Exception, Boolean> task = new AsyncTask<Void, Exception, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("https://booking-api.example/api/auth/regcm?token=" + token);

				try {
					List<NameValuePair> args = new ArrayList<NameValuePair>();
					args.add(new BasicNameValuePair("code", regId));
					args.add(new BasicNameValuePair("type", "android"));

					httpPost.setEntity(new UrlEncodedFormEntity(args));

					HttpResponse httpResponse = httpClient.execute(httpPost);

					String s = IoUtils.inputStreamToString(httpResponse.getEntity().getContent());

					Log.e(TAG, s);

					JSONObject responseObject = new JSONObject(s);

					// getBoolean throws a JSONException when "success" is missing or not a
					// boolean, which the catch below reports as an error.
					if (responseObject.getBoolean("success"))
						return true;

					// A failed registration is expected to carry its text under error.message; if
					// that shape is absent, the resulting JSONException is reported instead.
					publishProgress(new Exception(responseObject.getJSONObject("error").getString("message")));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(e);
				}
				// Null marks failure, so onPostExecute calls no success callback after the error
				// has already been published.
				return null;
			}

			@Override
			protected void onProgressUpdate(Exception... values) {
				super.onProgressUpdate(values);
				// Only the first published exception is passed on, on the UI thread.
				listener.onError(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				// The null check is needed because unboxing a null Boolean would throw.
				if (success != null && success) {
					listener.onRegistered();
				}
			}
		};

		task.execute();
	}

	/**
	 * Sends the token in the URL path with a GET request and, on success, hands that same token
	 * back to the listener.
	 */
	public static void validate(final String token, final OnAuthResultListener listener) {
		AsyncTask<Void, Exception, String> task = new AsyncTask<Void, Exception, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet("https://booking-api.example/api/auth/validate/token/" + token);
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);

					String s = IoUtils.inputStreamToString(httpResponse.getEntity().getContent());

					Log.e(TAG, s);

					JSONObject responseObject = new JSONObject(s);

					if (responseObject.getBoolean("success")) {
						return token;
					}

					// Here the error is read as a plain string field, unlike the register and
					// unregister calls, which read error.message.
					publishProgress(new Exception(responseObject.getString("error")));

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(e);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Exception... values) {
				super.onProgressUpdate(values);
				listener.onFailure(values[0]);
			}

			@Override
			protected void onPostExecute(String token) {
				super.onPostExecute(token);
				if (token != null) {
					listener.onSuccess(token);
				}
			}
		};

		task.execute();
	}

	/**
	 * Sends a DELETE request with the push code in the path and the token in the query. Unlike
	 * registerGCM, this tolerates a null listener, so callers may fire and forget.
	 */
	public static void unregisterGCM(final String token, final String regId, final OnGcmRegListener listener) {
		AsyncTask<Void, Exception, Boolean> task = new AsyncTask<Void, Exception, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpDelete httpDelete = new HttpDelete("https://booking-api.example/api/auth/regcm/code/"+regId+"?token="+token);
				try {
					HttpResponse httpResponse = httpClient.execute(httpDelete);

					String s = IoUtils.inputStreamToString(httpResponse.getEntity().getContent());

					Log.e(TAG, s);

					JSONObject responseObject = new JSONObject(s);

					if (responseObject.getBoolean("success"))
						return true;

					publishProgress(new Exception(responseObject.getJSONObject("error").getString("message")));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(e);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Exception... values) {
				super.onProgressUpdate(values);
				// A null listener means failures are only logged.
				if (listener != null)
					listener.onError(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				if (listener != null && success != null && success) {
					listener.onUnregistered();
				}
			}
		};

		task.execute();
	}

	/**
	 * Callbacks for validate: onSuccess receives the validated token, and onFailure receives the
	 * server message or the request exception.
	 */
	public interface OnAuthResultListener {
		public void onSuccess(String token);

		public void onFailure(Exception error);
	}

	/**
	 * One listener type serves both registerGCM and unregisterGCM, so each call fires only its own
	 * success method plus onError.
	 */
	public interface OnGcmRegListener {
		public void onRegistered();

		public void onUnregistered();

		public void onError(Exception error);
	}

}
