/*
 * Base for the app's service calls. Each subclass builds a full request URL from the shared
 * BASE_URL, reports a request type code and supplies an ApiResponse that parses the reply.
 * parseString is the entry point for a reply body: it fills the common code and error fields,
 * returns the Nonce, and passes the JSON to parseResponse only when the code is accepted.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;
import android.text.TextUtils;

import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.network.NetworkResponseListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest {

	public static final int LOW_PRIORITY = 0;
	public static final int REGULAR_PRIORITY = 1;

	public NetworkResponseListener responseListener;
	/**
	 * Shared by every request and set by the first constructor call when still null, so a non-null
	 * value already present is kept.
	 */
	protected static String BASE_URL = null;

	protected Context context;
	public int priority = REGULAR_PRIORITY;

	private String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public ApiRequest(Context con) {
		if (BASE_URL == null) {
			BASE_URL = "https://api.vendor.example/Service.svc/";
		}
		context = con;
	}

	public abstract int getRequestType();

	public abstract String generateHttpRequestUrl(String nonce);

	public ApiResponse getResponse() {
		return new ApiResponse();
	}

	/**
	 * Null or empty input is replaced by the current time in the default time zone, formatted as
	 * yyyy-MM-dd'T'HH:mm:ss with the US locale so the digits stay ASCII; any other input is
	 * returned unchanged.
	 */
	protected String verifyTimeStamp(String timeStamp) {
		// In case we do not get time stamp we set the current time and date as
		// time stamp.
		if (TextUtils.isEmpty(timeStamp)) {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT,
					Locale.US);
			timeStamp = formatter.format(new Date());
		}
		return timeStamp;
	}

	/**
	 * Get ApiResponses for Various requests
	 */
	public static class ApiResponse {

		public static final String NONCE_KEY = "Nonce";
		public static final String RESPONSE_CODE_KEY = "ResponseCode";
		public static final String ERROR_MESSAGE_KEY = "ErrorMessage";
		public int mResponseCode;
		public String mErrorMessage;

		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// Depending on request it will parsed.
			return null;
		}

		public final String parseString(String response) {
			String nonce = null;
			try {
				JSONObject jsonObj = new JSONObject(response);
				nonce = jsonObj.optString(NONCE_KEY, null);
				mResponseCode = jsonObj.optInt(RESPONSE_CODE_KEY, 0);
				mErrorMessage = jsonObj.optString(ERROR_MESSAGE_KEY, "");
				// A missing ResponseCode reads as 0, which counts as accepted, so a reply without
				// one still has its body parsed; the value parseResponse returns is dropped here.
				if (!isInvalidRequest(mResponseCode)) {
					parseResponse(jsonObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Every JSON failure ends here, including one thrown by a subclass's parseResponse
				// for a missing required field, so -1 covers both unreadable and incomplete
				// replies; a nonce already read is still returned.
				mResponseCode = -1;
				mErrorMessage = "There seems to be a network failure please try after some time.";
			}
			return nonce;

		}

		public void cacheRequest() {

		}

		/**
		 * Return type if the request is valid or not
		 */
		private boolean isInvalidRequest(int responseCode) {
			// Returns true for every code not listed below, so false means the reply is usable.
			boolean isInvalidRequest = true;
			switch (responseCode) {
			case 0:
			case ServiceConstants.CallbackConstants.SUCCESS:
			case ServiceConstants.CallbackConstants.SUCCESS_INVALID_LANGUAGE:
			case ServiceConstants.CallbackConstants.SUCCESS_ALREAD_REDEEMED:
			case ServiceConstants.CallbackConstants.SUCCESS_TEMPORARY_PASSWORD_USED:
			case ServiceConstants.CallbackConstants.SUCCESS_INVALID_VOUCHER:
			case ServiceConstants.CallbackConstants.SUCCESS_FAILED_EMAIL:
			case ServiceConstants.CallbackConstants.SUCCESS_REDEEMED:
				isInvalidRequest = false;
				break;

			default:
				break;
			}
			return isInvalidRequest;

		}
	}
}
