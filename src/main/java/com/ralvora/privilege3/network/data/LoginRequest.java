/*
 * Builds the login URL from the stored API key, the device id, the device model, the email and the
 * password. It parses the session, the credit count, the temporary password code and the
 * automatically redeemed ids from the reply. The password is URL-encoded once in the constructor
 * and the model each time the URL is built; if encoding throws, the raw value is used. Response
 * returns the reply's nonce, which getString makes mandatory.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends ApiRequest
{
	private static final String REQUEST_STRING_WITHOUT_FB = "Login?apiKey=%s&deviceIdentifier=%s&deviceModel=%s&email=%s&password=%s";
	
	public final String mEmail;
	public final String mPassword;
	public final String mUniqueId;
	public LoginRequest(Context con, String email, String password, String uid)
	{
		super(con);
		this.mEmail = email;
		// Keeps the raw password as a fallback, so mPassword is still set when UTF-8 encoding
		// throws.
		String tempPassword = password;
		try {
			tempPassword = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		this.mPassword = tempPassword;
		
		this.mUniqueId = uid;
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		String model = android.os.Build.MODEL;
		try {
			model = URLEncoder.encode(model, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		final StringBuilder builder = new StringBuilder(BASE_URL);
		// No explicit locale is given here. The arguments follow the placeholder order: apiKey,
		// deviceIdentifier, deviceModel, email, password.
		builder.append(String.format(REQUEST_STRING_WITHOUT_FB, DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
			mUniqueId, model, mEmail, mPassword));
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
		return ServiceConstants.ApiRequestCode.LOGIN.ordinal();
	}

	public static class Response extends ApiResponse
	{
		private static final String AVAILABLE_DOWNLOAD_KEY = "CreditsAvailable";
		private static final String SESSION_ID_KEY = "Session";
		private static final String TEMPORARY_PASSWORD_CODE_KEY = "TemporaryPasswordCode";
		private static final String AUTOMATIC_REDEMPTION = "AutomaticallyRedeemedParents";
		
		public String mTemporaryPasswordCode;
		public int mAvailableDownloads;
		public String mSessionId;
		/**
		 * Stays empty rather than null when the reply has no "AutomaticallyRedeemedParents" array.
		 */
		public ArrayList<Long> mRedeemed;
		
		public Response()
		{
			this.mRedeemed = new ArrayList<Long>();
		}

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException
		{
			// Only "Session" and the nonce are mandatory, since getString throws JSONException
			// when either is missing; the credits default to 0 and the code to an empty string.
			this.mAvailableDownloads = jsonObj.optInt(AVAILABLE_DOWNLOAD_KEY, 0);
			this.mSessionId = jsonObj.getString(SESSION_ID_KEY);
			this.mTemporaryPasswordCode = jsonObj.optString(TEMPORARY_PASSWORD_CODE_KEY);
			final JSONArray redemptionArray = jsonObj.optJSONArray(AUTOMATIC_REDEMPTION);
			
			if (redemptionArray != null)
			{
				// optLong yields 0 for an element that is not a number, so such an element adds 0
				// instead of failing the parse.
				for (int i = 0; i < redemptionArray.length(); i++)
					this.mRedeemed.add(redemptionArray.optLong(i));
			}
			
			// NONCE_KEY is inherited from the superclass.
			return jsonObj.getString(NONCE_KEY);
		}
	}
}
