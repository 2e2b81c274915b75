/*
 * Requests a one-time download request code for the child product id given to the constructor. The
 * URL carries the stored API key, the session, the id and the nonce, and the reply's Code becomes
 * mRequestCode.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneTimeDownloadCodeRequest extends ApiDownloadRequest {

	private static final String REQUEST_STRING = "GetOneTimeDownloadRequestCode?apiKey=%s&session=%s&childProductId=%d&nonce=%s";

	public final int mMovieId;

	public GetOneTimeDownloadCodeRequest(Context con, int movieId) {
		super(con);
		mMovieId = movieId;
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		// Locale.ENGLISH keeps the %d product id in ASCII digits whatever the device locale.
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
		return ServiceConstants.ApiRequestCode.GET_ONE_TIME_DOWNLOAD_REQUEST_CODE.ordinal();
	}

	public static class Response extends ApiDownloadResponse {

		private static final String MOVIE_DOWNLOAD_CODE_KEY = "Code";
		public String mRequestCode;

		@Override
		protected void parseApiResponse(JSONObject jsonObj)
				throws JSONException {
			// Code is required, as is the Nonce read before this hook; if either is missing,
			// parseString reports -1.
			mRequestCode = jsonObj.getString(MOVIE_DOWNLOAD_CODE_KEY);
		}
	}

}
