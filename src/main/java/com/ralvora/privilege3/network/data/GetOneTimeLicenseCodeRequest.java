/*
 * Requests a one-time licence request code for a child product id, with the stored API key,
 * session and nonce in the URL, and keeps the reply's Code as mRequestCode.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneTimeLicenseCodeRequest extends ApiDownloadRequest {

	private static final String REQUEST_STRING = "GetOneTimeLicenseRequestCode?apiKey=%s&session=%s&childProductId=%d&nonce=%s";

	public final int mMovieId;

	public GetOneTimeLicenseCodeRequest(Context con, int movieId) {
		super(con);
		mMovieId = movieId;
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY),
				DataManager.getStringPreference(context,
						DataManager.SESSION_ID), mMovieId, nonce));
		return builder.toString();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.GET_ONE_TIME_LICENSE_REQUEST_CODE.ordinal();
	}

	/**
	 * Extends ApiResponse directly rather than ApiDownloadResponse, so here the Nonce is optional
	 * while Code is required. A missing Code makes parseString report -1.
	 */
	public static class Response extends ApiResponse {

		private static final String REQUEST_CODE_KEY = "Code";
		private static final String NONCE_KEY = "Nonce";
		public String mRequestCode;

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			mRequestCode = jsonObj.getString(REQUEST_CODE_KEY);
			// parseString ignores this returned nonce and returns the one it read itself.
			String nonce = jsonObj.optString(NONCE_KEY, null);
			return nonce;
		}
	}
}
