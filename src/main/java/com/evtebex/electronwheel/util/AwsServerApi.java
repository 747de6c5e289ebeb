/*
 * Sends app data to a remote HTTP server through one shared async client: log files, ride segments
 * not yet uploaded (with their recorded locations) and wheel activation requests. init must run
 * first, since every method reads AppContext and segment uploads use the data source it sets. Log
 * uploads count replies in two static counters. Once every file sent has a reply, they call
 * AppEventLogger.flushTempAppLogsFile. Activation outcomes are reported as an AWS_API_EVENT
 * broadcast rather than returned.
 */
package com.evtebex.electronwheel.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.sqlite.RecLocation;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.sqlite.Segment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwsServerApi {
	/**
	 * Set by init and null until then; the URLs, broadcasts and segment queries all depend on it.
	 */
	private static Context AppContext;
	private static RideHistoryDataSource rideHistoryDataSource;

	private static final String TAG = AwsServerApi.class.getSimpleName();
	private static final Logger log = AppEventLogger.getLogger(TAG);
	/**
	 * Broadcast action used by announceRegistrationResult; receivers read the "eventCode" and
	 * "eventData" extras.
	 */
	public static final String AWS_API_EVENT = "AWS_API_EVENT";

	/**
	 * One shared client. uploadApplicationLogs sets the library's default timeout, which every later
	 * request keeps. Each request gets its own context over the client's one: uploads that run at once
	 * and share a context read each other's connection, and fail when the other one is released.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// A BasicHttpContext built on a parent keeps its own attributes and falls back to the
			// parent only for reads.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};
	
	//total number of logs files and a count of how many have been sent to server
	private static int logFileCountTotal;
	/**
	 * uploadApplicationLogs resets both counters, and each reply to a log upload, success or
	 * failure, increments logFileCountSent.
	 */
	private static int logFileCountSent;
	
	public static void init(Context context) {
		AppContext = context;
		rideHistoryDataSource = RideHistoryDataSource.getInstance(context);
	}

	/**
	 * One handler serves every log upload. Failures count as replies too, so the cleanup still
	 * runs when some uploads fail. For example, with 3 files the flush happens on the third reply
	 * whatever the results.
	 */
	private static AsyncHttpResponseHandler logsUploadResponseHandler = new AsyncHttpResponseHandler() {
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	    	log.debug("Uploaded app log file");
	    	logFileCountSent++;
	    	//delete the logfiles after they have been sent to the server (but not Main log file!).
			if (logFileCountSent == logFileCountTotal) {
				AppEventLogger.flushTempAppLogsFile();
			}
	    }
	    
	    @Override
	    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
	                          Throwable error) {
	    	log.error("Could not submit the log files to the server");
	    	logFileCountSent++;
	    	if (logFileCountSent == logFileCountTotal) {
				AppEventLogger.flushTempAppLogsFile();
			}
	    }
	};
	
	
	public static void uploadApplicationLogs() {
		List<String> logFiles = AppEventLogger.scanLogsFolder();
		// The total starts at the file count and drops by one for each file that cannot be opened.
		// For example, 3 files with one unreadable gives a total of 2, so the second reply
		// triggers the flush.
		logFileCountTotal = logFiles.size();
		logFileCountSent = 0;
		
		for (Iterator<String> i = logFiles.iterator(); i.hasNext();) {
			String logFilePath = i.next();
			File logFile = new File(logFilePath);

			RequestParams params = new RequestParams();
			try {
				params.put("applogs", logFile);
			} catch (FileNotFoundException e) {
				log.error("Could not open logFile: " + logFilePath);
				// Not sent, so no reply will count it.
				logFileCountTotal--;
				continue;
			}
			// A repeatable entity lets the library re-read the file body if the request is
			// retried.
			params.setHttpEntityIsRepeatable(true);

			// 10 s: a log file over a mobile connection takes longer than a second.
			httpClient.setTimeout(AsyncHttpClient.DEFAULT_SOCKET_TIMEOUT);
			
			// The URL is the server base string resource followed by the log route resource.
			String logsServerUrl = AppContext.getString(R.string.aws_server_url) + AppContext.getString(R.string.aws_log_route);  
			// post is asynchronous, so the loop finishes before any reply arrives.
			httpClient.post(
							logsServerUrl,
							params,
							logsUploadResponseHandler);
		}
	}
	
	public static void uploadAllTripData() {
		// Queries every stored segment and posts only those whose uploaded flag is false; each
		// post is independent.
		List<Segment> segmentList = rideHistoryDataSource.getAllSegments();
		for (int i = 0; i < segmentList.size(); i++) {
			if (!segmentList.get(i).getUploaded()) {
				uploadSegmentData(AppContext, segmentList.get(i));
			}
		}
	}

	private static void uploadSegmentData(final Context context,
			final Segment segment) {
		final String url = AppContext.getString(R.string.aws_server_url)+AppContext.getString(R.string.aws_bikeTrip_route);
		// The device's ANDROID_ID identifies the phone inside the segment JSON.
		String deviceId = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		
		// A null JSON from the segment means nothing is sent for it.
		JSONObject jsonParams = segment.asJsonObject(deviceId);
		if (jsonParams != null) {
			JSONArray waypoints;
			try {
				// The segment JSON must already contain a "waypoints" array. The locations are
				// appended to that same array, in the order the data source returns them; without
				// the array the method returns silently.
				waypoints = jsonParams.getJSONArray("waypoints");
			} catch (JSONException e) {
				return;
			}

			List<RecLocation> locations = rideHistoryDataSource
					.getLatLngListForSegment(segment.getId());
			for (int i = 0; i < locations.size(); i++) {
				JSONObject locData = locations.get(i).asJsonObject();
				waypoints.put(locData);
			}

			StringEntity entity;
			try {
				entity = new StringEntity(jsonParams.toString());
				entity.setContentType("application/json");
			} catch (UnsupportedEncodingException e1) {
				return;
			}
			
			httpClient.post(context, url, entity, "application/json",
					new JsonHttpResponseHandler() {
						@Override
						// If the response is JSONObject instead of expected
						// JSONArray
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							// Only a JSONObject reply marks the segment. An array reply or a
							// failure leaves it unmarked, so the next uploadAllTripData sends it
							// again.
							rideHistoryDataSource.markSegmentAsBeingUploaded(
									segment.getId(), true);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray timeline) {
						}

					});

		}
	}
	
	
	/**
	 * On success eventData carries the unlock code. On failure it is always "NA", and the extra
	 * passed in is not used.
	 */
	private static void announceRegistrationResult(boolean isSuccess, String extra) {
		Intent i = new Intent();
		i.setAction(AWS_API_EVENT);
		if (isSuccess) {
			i.putExtra("eventCode", "wheel_register_success");
			i.putExtra("eventData", extra);
		} else {
			i.putExtra("eventCode", "wheel_register_failed");
			i.putExtra("eventData", "NA");
		}
		AppContext.sendBroadcast(i);
	}

	
	//MAKE THE CALL TO SERVER
	//On receipt of result announce success or failure
	public static void sendWheelActivationRequest(final Context context,
			String wheelSerialNumber) {
		// The URL is the server base string resource followed by the serial-registration route
		// resource.
		String url = AppContext.getString(R.string.aws_server_url) + AppContext.getString(R.string.aws_register_serial);
		String deviceId = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

		// The request body is {"wheelSerialNumber": serial, "phoneid": ANDROID_ID}.
		JSONObject jsonParams = new JSONObject();
		StringEntity entity;
		try {
			jsonParams.put("wheelSerialNumber", wheelSerialNumber);
			jsonParams.put("phoneid", deviceId);

			entity = new StringEntity(jsonParams.toString());
			entity.setContentType("application/json");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
			return;
		} catch (JSONException e) {
			log.error(e);
			return;
		}
		
		httpClient.post(context, url, entity, "application/json",
				new JsonHttpResponseHandler() {

					@Override
					// If the response is JSONObject instead of expected
					// JSONArray
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The string "null" is the not-found sentinel, and org.json's getString
						// also returns "null" for a JSON null value. A 200 reply with
						// {"unlockCode":"1234"} announces success with "1234". A 200 reply without
						// the key, or any other status, announces failure.
						String unlockCode = "null";
						String error = "NA";
						if (statusCode == 200) {
							try {
								unlockCode = response.getString("unlockCode");
							} catch (JSONException e) {
								error = e.getMessage();
							}
						} else if (statusCode == 500) {
							error = "API error";
						}
						if (unlockCode.equals("null")) {
							announceRegistrationResult(false, error);
						} else {
							announceRegistrationResult(true, unlockCode);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray timeline) {
					}

					// A network error or an error status is a failed registration too.
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						announceRegistrationResult(false, "API error");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONArray errorResponse) {
						announceRegistrationResult(false, "API error");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						announceRegistrationResult(false, "API error");
					}
				});
	}
	
}
