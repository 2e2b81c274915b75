/*
 * Requests a licence URL for a licence code, sending the stored API key and session id along with
 * the caller's nonce, and keeps the CustomData string from the reply. Because the class extends
 * ApiDownloadRequest, its Response is parsed through parseApiResponse rather than parseResponse.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseUrlRequest extends ApiDownloadRequest
{
	private static final String REQUEST_STRING = 
			"RequestLicenseUrl?apiKey=%s&session=%s&code=%s&nonce=%s";
	
	public final String mLicenceRequestCode;
	
	public LicenseUrlRequest(Context con, String licenceCode)
	{
		super(con);
		this.mLicenceRequestCode = licenceCode;
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		final StringBuilder builder = new StringBuilder(BASE_URL);
		// The arguments must follow the placeholder order: API key, session, licence code, then
		// nonce.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY), 
				DataManager.getStringPreference(context, DataManager.SESSION_ID), this.mLicenceRequestCode, nonce));
		return builder.toString();
	}

	@Override
	public ApiResponse getResponse()
	{
		return new Response();
	}
	
	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.REQUEST_LICENSE_URL.ordinal();
	}

	public static class Response extends ApiDownloadResponse
	{
		private static final String LICENCE_URL_KEY = "Url";
		private static final String CUSTOM_DATA_KEY = "CustomData";
		
		public String mCustomData;

		@Override
		protected void parseApiResponse(JSONObject jsonObj) throws JSONException
		{
			// Only CustomData is read in this method, and getString throws JSONException when that
			// key is absent.
			this.mCustomData = jsonObj.getString(CUSTOM_DATA_KEY);
		}
	}
}
