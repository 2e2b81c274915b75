/*
 * Fetches the lists of application and movie languages offered by the service. The request extends
 * ApiRequest, but its Response extends ApiDownloadResponse, so the reply must still carry a Nonce;
 * otherwise parsing throws and the code becomes -1.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLanguageOptionsAvailableRequest extends ApiRequest {

	private static final String REQUEST_STRING = "GetLanguageOptionsAvailable?ApiKey=%s";

	public GetLanguageOptionsAvailableRequest(Context con) {
		super(con);

	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.GET_LANGUAGE_OPTIONS.ordinal();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	/**
	 * Sends only the API key; the nonce argument is unused.
	 */
	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY)));
		return builder.toString();
	}

	public static class Response extends ApiDownloadRequest.ApiDownloadResponse {

		private static final String UP_TO_DATE = "UpToDate";
		private static final String APPLICATION_LANGUAGE = "ApplicationLanguage";
		private static final String MOVIE_LANGUAGE = "MovieLanguage";
		private static final String LANGUAGE = "Language";

		public List<String> mAppLanguages = null;
		public List<String> mMovieLanguages = null;

		@Override
		protected void parseApiResponse(JSONObject jsonObj)
				throws JSONException {
			// The lists are filled only when UpToDate reads as exactly false. When it is true,
			// absent or anything else, both lists stay null, so callers must check for null.
			String isUpToDate = jsonObj.optString(UP_TO_DATE);
			if (isUpToDate.equals("false")) {
				// Once the data is out of date, both arrays are required, and each entry must be
				// an object with a Language string. Any gap throws and stops parsing, possibly
				// after mAppLanguages has already been filled.
				JSONArray appLang = jsonObj
						.getJSONArray(APPLICATION_LANGUAGE);
				int length = appLang.length();
				mAppLanguages = new ArrayList<String>(length);
				for (int i = 0; i < length; i++) {
					JSONObject lang = appLang.getJSONObject(i);
					mAppLanguages.add(lang.getString(LANGUAGE));
				}
				JSONArray movieLang = jsonObj.getJSONArray(MOVIE_LANGUAGE);
				length = movieLang.length();
				mMovieLanguages = new ArrayList<String>(length);
				for (int i = 0; i < length; i++) {
					JSONObject lang = movieLang.getJSONObject(i);
					mMovieLanguages.add(lang.getString(LANGUAGE));
				}
			}
		}
	}
}
