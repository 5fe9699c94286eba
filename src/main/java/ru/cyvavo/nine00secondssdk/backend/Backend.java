/*
 * Wraps the streaming server's HTTP API: each public request method builds an Apache HttpClient
 * request from a relative path plus form, query or JSON parameters, then queues it on one shared
 * single-thread executor. A BackendRunnable executes the request on that worker thread, reads the
 * whole response body as a UTF-8 string and hands it to the RequestCallback's onComplete, or
 * reports onFault with IO. Encoding failures while building a body are reported synchronously on
 * the caller's thread as PARAMS. Every request gets its own client, which the runnable shuts down
 * when it finishes.
 */
package ru.cyvavo.nine00secondssdk.backend;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import ru.cyvavo.nine00secondssdk.Nine00SecondsSDK.RequestCallback;
import ru.cyvavo.nine00secondssdk.Nine00SecondsSDK.RequestErrorType;
import ru.cyvavo.nine00secondssdk.utils.DateTimeUtils;
import ru.cyvavo.nine00secondssdk.utils.UniqueDeviceId;

public class Backend {
	/**
	 * Base prefix for every request; it ends in '/', so the method paths below are appended with
	 * no leading slash.
	 */
	private static String SERVER_URL = "http://streams.example:1337/";
	private static String METHOD_TRACK_STREAM_VIEW = "view";
	private static String METHOD_STREAM_VIEWERS = "viewers";
	private static String METHOD_STREAM = "stream";
	private static String METHOD_CREATE_SEGMENT = "segment";
	private static String GET_STREAMS_LIST = "stream/map";
	private static String GET_RECENT_STREAMS_LIST = "stream/recent";
	/**
	 * A single worker thread, so queued requests run strictly one after another in submission
	 * order, and every callback fires on this thread.
	 */
	private static Executor httpExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Queries recent streams, optionally narrowed by author; a null or empty authorID sends no
	 * query string at all.
	 */
	public static void requestRecentStreams(
			final RequestCallback callback, final String authorID) {
		HttpClient client = Backend.getHttpClient();
		List<NameValuePair> nameVP = new ArrayList<NameValuePair>();
		if (authorID != null && !authorID.isEmpty())
			nameVP.add(new BasicNameValuePair("authorID", authorID));
		HttpGet get = Backend.getHttpGet(GET_RECENT_STREAMS_LIST, nameVP);
		httpExecutor.execute(new BackendRunnable(client, get, callback));
	}

	/**
	 * Map query whose coordinates go in the path as longitude then latitude; radius and lastUTC
	 * are sent only when positive.
	 */
	public static void requestStreamsList(final RequestCallback callback,
			LatLng pos, int radius, int lastUTC) {
		HttpClient client = Backend.getHttpClient();
		List<NameValuePair> nameVP = new ArrayList<NameValuePair>();
		if (radius > 0)
			nameVP.add(new BasicNameValuePair("r", Integer.toString(radius)));
		if (lastUTC > 0)
			nameVP.add(new BasicNameValuePair("since", Integer
					.toString(lastUTC)));
		// Example: pos at latitude 55.75, longitude 37.62, radius 500 and lastUTC 0 gives the URL
		// "stream/map/37.62,55.75?r=500" after the base; a null pos leaves a trailing
		// "stream/map/".
		HttpGet get = Backend.getHttpGet(GET_STREAMS_LIST
				+ "/"
				+ (pos != null ? Double.toString(pos.longitude) + ","
						+ Double.toString(pos.latitude) : ""), nameVP);
		httpExecutor.execute(new BackendRunnable(client, get, callback));
	}

	/**
	 * Registers a new stream by POSTing a UTF-8 form with the stream id and this device's id as
	 * author.
	 */
	public static void requestCreateStream(final RequestCallback callback,
			String streamId) {
		HttpClient client = Backend.getHttpClient();
		HttpPost post = Backend.getHttpPost(Backend.METHOD_STREAM);
		List<NameValuePair> nameVP = new ArrayList<NameValuePair>();
		nameVP.add(new BasicNameValuePair("streamID", streamId));
		// The author is always the local device id from UniqueDeviceId; callers cannot pass
		// another author.
		nameVP.add(new BasicNameValuePair("authorID", UniqueDeviceId
				.getDeviceId()));
		UrlEncodedFormEntity urlEncForm;
		try {
			urlEncForm = new UrlEncodedFormEntity(nameVP, HTTP.UTF_8);
			post.setEntity(urlEncForm);
			httpExecutor.execute(new BackendRunnable(client, post, callback));
		} catch (UnsupportedEncodingException e) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
	}

	/**
	 * Replaces the stream's location with a PUT of a JSON body to "stream/<id>".
	 */
	public static void requestSetStreamLocation(
			final RequestCallback callback, String streamId, Location location) {
		HttpClient client = Backend.getHttpClient();
		HttpPut put = Backend.getHttpPut(Backend.METHOD_STREAM + "/" + streamId);
		// A null location sends an explicit JSON null; otherwise a GeoJSON Point whose coordinates
		// are ordered longitude, latitude, e.g.
		// {"location":{"type":"Point","coordinates":[37.62,55.75]}}.
		String json = location == null ? "{\"location\":null}"
				: "{\"location\":{\"type\":\"Point\",\"coordinates\":["
				+ Double.toString(location.getLongitude())
				+ ","
				+ Double.toString(location.getLatitude()) + "]}}";
		StringEntity jsonEntity;
		try {
			// Both the content type and the header passed to setContentEncoding declare JSON in
			// UTF-8.
			jsonEntity = new StringEntity(json);
			jsonEntity.setContentType("application/json;charset=UTF-8");
			jsonEntity
					.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
							"application/json;charset=UTF-8"));
			put.setEntity(jsonEntity);
			httpExecutor.execute(new BackendRunnable(client, put, callback));
		} catch (UnsupportedEncodingException e) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
	}

	/**
	 * Reports one uploaded segment of a stream as form fields; duration and startTime go out as
	 * Float.toString text.
	 */
	public static void requestCreateSegment(final RequestCallback callback,
			String streamId, long segSize, int segNum, String remoteFilename,
			float startTime, float duration) {
		HttpClient client = Backend.getHttpClient();
		HttpPost post = Backend.getHttpPost(Backend.METHOD_CREATE_SEGMENT);
		List<NameValuePair> nameVP = new ArrayList<NameValuePair>();
		nameVP.add(new BasicNameValuePair("duration", Float.toString(duration)));
		nameVP.add(new BasicNameValuePair("stream", streamId));
		nameVP.add(new BasicNameValuePair("length", Long.toString(segSize)));
		nameVP.add(new BasicNameValuePair("number", Integer.toString(segNum)));
		nameVP.add(new BasicNameValuePair("remoteFilename", remoteFilename));
		nameVP.add(new BasicNameValuePair("startTime", Float
				.toString(startTime)));
		UrlEncodedFormEntity urlEncForm;
		try {
			urlEncForm = new UrlEncodedFormEntity(nameVP, HTTP.UTF_8);
			post.setEntity(urlEncForm);
			httpExecutor.execute(new BackendRunnable(client, post, callback));
		} catch (UnsupportedEncodingException e) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
	}

	/**
	 * Marks a stream as stopped by POSTing a "stoppedAt" field to "stream/<id>".
	 */
	public static void requestFinalizeStream(final RequestCallback callback,
			String streamId) {
		HttpClient client = Backend.getHttpClient();
		HttpPost post = Backend.getHttpPost(METHOD_STREAM + "/" + streamId);
		List<NameValuePair> nameVP = new ArrayList<NameValuePair>();
		// The stop time is the device clock at the moment of this call, not when the queued
		// request actually runs.
		String timeStop = DateTimeUtils.convertISO8601(new Date());
		nameVP.add(new BasicNameValuePair("stoppedAt", timeStop));
		UrlEncodedFormEntity urlEncForm;
		try {
			urlEncForm = new UrlEncodedFormEntity(nameVP, HTTP.UTF_8);
			post.setEntity(urlEncForm);
			httpExecutor.execute(new BackendRunnable(client, post, callback));
		} catch (UnsupportedEncodingException e) {
			if (callback != null)
				callback.onFault(RequestErrorType.PARAMS);
		}
	}

	/**
	 * Records one view of a stream by a viewer, POSTed to "stream/<id>/view".
	 */
	public static void requestTrackStreamView(
			final RequestCallback httpRespListenner, LatLng location,
			String streamId, String viewerID) {
		HttpClient client = Backend.getHttpClient();
		HttpPost post = Backend.getHttpPost(METHOD_STREAM + "/" + streamId
				+ "/" + Backend.METHOD_TRACK_STREAM_VIEW);

		List<NameValuePair> nameVP = new ArrayList<NameValuePair>();
		// The location is sent only when known, as a "longitude,latitude" string, matching the
		// coordinate order of the map query.
		if (location != null)
			nameVP.add(new BasicNameValuePair("location", String
				.valueOf(location.longitude)
				+ ","
				+ String.valueOf(location.latitude)));
		nameVP.add(new BasicNameValuePair("viewerID", viewerID));
		UrlEncodedFormEntity urlEncForm;
		try {
			urlEncForm = new UrlEncodedFormEntity(nameVP, HTTP.UTF_8);
			post.setEntity(urlEncForm);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		httpExecutor.execute(new BackendRunnable(client, post,
				httpRespListenner));
	}

	/**
	 * Fetches the viewer list of a stream; null parameters make getHttpGet add no query string.
	 */
	public static void requestStreamViewers(
			final RequestCallback httpRespListenner, String streamId) {
		HttpClient client = Backend.getHttpClient();
		HttpGet get = Backend.getHttpGet(Backend.METHOD_STREAM + "/" + streamId
				+ "/" + METHOD_STREAM_VIEWERS, null);
		httpExecutor.execute(new BackendRunnable(client, get,
				httpRespListenner));
	}

    /**
     * Runs one prepared request on the executor thread and routes its outcome to the optional
     * callback, which may be null.
     */
    @SuppressWarnings("deprecation")
	private static class BackendRunnable implements Runnable {

		private HttpClient client;
		private HttpRequestBase httpBase;
		private RequestCallback callback;

		BackendRunnable(HttpClient httpclient, HttpRequestBase httpBase,
				RequestCallback callback) {
			this.client = httpclient;
			this.httpBase = httpBase;
			this.callback = callback;
		}

		public void run() {
			try {
				Log.i("Backend", "Starting request. URL:"
						+ httpBase.getURI());
				// Blocks the worker thread until the response arrives, which also holds back every
				// request queued behind this one.
				HttpResponse response = client.execute(httpBase);
				HttpEntity resEntity = response.getEntity();
				// The whole body is buffered into memory before the callback sees it.
				String strResult = inputStreamToString(resEntity.getContent());
				Log.i("Backend", "Request " + httpBase.getURI() + " completed");
				if (callback != null)
					callback.onComplete(strResult);
			} catch (ClientProtocolException e) {
				// ClientProtocolException and other IOExceptions produce the same IO fault; the
				// stack trace is logged after the callback returns.
				if (callback != null)
					callback.onFault(RequestErrorType.IO);
				Log.e("Nine00SecondsCameraView", Log.getStackTraceString(e));
			} catch (IOException e) {
				if (callback != null)
					callback.onFault(RequestErrorType.IO);
				Log.e("Nine00SecondsCameraView", Log.getStackTraceString(e));
			} finally {
				// Each request method builds its own client, so shutting down this client's
				// connection manager in every outcome releases only its own connections.
				client.getConnectionManager().shutdown();
			}
		}

	}

	/** Returns instance of {@link HttpClient} initialized and ready to work. */
	protected static HttpClient getHttpClient() {
		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		return new DefaultHttpClient(params);
	}

	/**
	 * Joins SERVER_URL and the relative path with no separator, so paths must not start with '/'.
	 */
	protected static HttpPut getHttpPut(String url) {
		return new HttpPut(SERVER_URL + url);
	}

	protected static HttpPost getHttpPost(String url) {
		return new HttpPost(SERVER_URL + url);
	}

	/**
	 * Builds a GET URL from the base, the relative path and, when the list is non-empty, a query
	 * string of name=value pairs joined by '&'.
	 */
	protected static HttpGet getHttpGet(String url, List<NameValuePair> nameVP) {
		// Add base url
		url = SERVER_URL + url;
		StringBuilder sb = new StringBuilder(64);
		// Add GET-parameters
		if (nameVP != null && nameVP.size() > 0) {
			sb.append(url);
			// Add GET parameter divider
			sb.append('?');
			// The flag puts '&' before every pair except the first, e.g. "?r=500&since=1400".
			boolean isParamsAdded = false;
			// Add all GET parameters into params' string
			for (NameValuePair nvp : nameVP) {
				if (isParamsAdded)
					sb.append("&");
				else
					isParamsAdded = true;
				sb.append(nvp.getName());
				sb.append("=");
				// values containing '&' are appended as they are
				if (nvp.getValue().contains("&"))
					sb.append(nvp.getValue());
				else
					sb.append(URLEncoder.encode(nvp.getValue()));
			}
			// Now it is final url
			url = sb.toString();
		}
		// Build the request; null if the URL is invalid
		HttpGet request = null;
		try {
			request = new HttpGet(url);
		} catch (Exception e) {
		}
		return request;
	}

	/**
	 * Tries to read given {@link InputStream} as a text stream in UTF-8 charset
	 * and returns it as a {@link String}; a failed read throws.
	 */
	private static String inputStreamToString(
			final InputStream inputStream) throws IOException {
		Writer writer = new StringWriter();

		// Reads in 8 KB character chunks, so bodies of any length are gathered without knowing
		// their size in advance.
		final int bufferSize = 8 * 1024;
		char[] buffer = new char[bufferSize];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));

			int n;
			// read returns -1 only at end of stream; each chunk of n characters is appended as
			// read.
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			// The input stream is always closed, even when reading fails; an error from close
			// itself is ignored so that the read error, if any, is the one propagated.
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		return writer.toString();
	}

}
