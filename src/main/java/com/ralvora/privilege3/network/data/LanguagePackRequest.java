/*
 * Builds the request URL for app wording content from the base URL and the stored API key, and
 * parses the reply into a list of URL and language pairs. A caller takes the URL from
 * generateHttpRequestUrl, then gets a Response from getResponse, whose parseResponse fills
 * mLangInfo.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguagePackRequest extends ApiRequest
{
	private static final String REQUEST_STRING = "RequestAppWordingContent?apiKey=%s";

	public LanguagePackRequest(Context con)
	{
		super(con);
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		final StringBuilder builder = new StringBuilder(BASE_URL);
		// The nonce argument is not used here; only the API key goes into the URL, and
		// Locale.ENGLISH keeps the formatting the same whatever the device locale.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY)));
		return builder.toString();
	}

	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.REQUEST_PURCHASE_LOCATIONS.ordinal();
	}

	@Override
	public ApiResponse getResponse()
	{
		return new Response();
	}

	public static class Response extends ApiResponse
	{
		private static final String URL_LIST_KEY = "UrlList";
		private static final String URL_KEY = "Url";
		private static final String LANGUAGE_KEY = "Language";
		
		/**
		 * Filled in array order by parseResponse, one entry per element of "UrlList"; it starts
		 * empty, so callers never see null.
		 */
		public ArrayList<TranslationInfo> mLangInfo;
		
		public Response()
		{
			mLangInfo = new ArrayList<TranslationInfo>();
		}

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException
		{
			// getJSONArray and getString throw JSONException when "UrlList", or an entry's "Url"
			// or "Language", is missing, so one bad entry stops the parse and leaves any earlier
			// entries already added.
			JSONArray langList = jsonObj.getJSONArray(URL_LIST_KEY);

			for (int i = 0; i < langList.length(); i++)
			{
				JSONObject lang = langList.getJSONObject(i);
				TranslationInfo info = new TranslationInfo();
				info.mUrl = lang.getString(URL_KEY);
				info.mLanguage = lang.getString(LANGUAGE_KEY);
				
				mLangInfo.add(info);
			}

			// Returns null as the nonce because nothing is read for it from this reply.
			return null;
		}
	}
	
	public static class TranslationInfo
	{
		public String mUrl;
		public String mLanguage;
	}
}
