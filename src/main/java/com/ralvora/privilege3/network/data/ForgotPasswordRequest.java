/*
 * Builds the forgotten-password call from the stored API key, the email and the app language. No
 * session or nonce is sent. The base ApiResponse handles the reply, so only its code and error
 * message are read.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ForgotPasswordRequest extends ApiRequest {

	private static final String REQUEST_STRING = "ForgottenPassword?ApiKey=%s&Email=%s&AppLanguage=%s";

	public final String mEmail;
	public final String mLang;

	/**
	 * The username argument is stored as the email value that the URL sends.
	 */
	public ForgotPasswordRequest(Context con, String username, String language) {
		super(con);
		mEmail = username;
		mLang = language;
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.FORGOTTEN_PASSWORD.ordinal();
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY), encode(mEmail), mLang));
		return builder.toString();
	}

	/**
	 * Null returns null, which String.format writes as the text null. On an encoding failure the
	 * raw value is used.
	 */
	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
