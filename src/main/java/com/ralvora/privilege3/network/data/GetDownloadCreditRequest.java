/*
 * Asks how many download credits the session has. The URL carries the stored API key, the session
 * and the nonce, and the reply yields mAvailableDownloads.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDownloadCreditRequest extends ApiDownloadRequest {

	private static final String REQUEST_STRING = "GetAvailableCredits?apiKey=%s&session=%s&nonce=%s";

	public GetDownloadCreditRequest(Context con) {
		super(con);
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.GET_DOWNLOAD_CREDITS.ordinal();
	}

	public static class Response extends ApiDownloadResponse {

		private static final String DOWNLOADS_AVAILABLE_KEY = "CreditsAvailable";

		public int mAvailableDownloads;

		@Override
		protected void parseApiResponse(JSONObject jsonObj)
				throws JSONException {
			// Runs only after ApiDownloadResponse has read the required Nonce. A missing
			// CreditsAvailable gives 0, so 0 can mean either no credits or no field.
			mAvailableDownloads = jsonObj.optInt(DOWNLOADS_AVAILABLE_KEY, 0);
		}
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY),
				DataManager.getStringPreference(context,
						DataManager.SESSION_ID), nonce));
		return builder.toString();
	}

}
