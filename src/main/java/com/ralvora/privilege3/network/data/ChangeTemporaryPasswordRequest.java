/*
 * Builds the call that replaces a temporary password. It uses the stored API key and session, the
 * new password, the temporary code, the app language and the nonce.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ChangeTemporaryPasswordRequest extends ApiDownloadRequest {

	private static final String REQUEST_STRING = "ChangeTemporaryPassword?apiKey=%s&session=%s&newPassword=%s"
			+ "&confirmNewPassword=%s&temporarypasswordcode=%s&appLanguage=%s&nonce=%s";

	/**
	 * These fields are public and mutable and are encoded only when the URL is built, so changes
	 * made after construction appear in the request.
	 */
	public String mNewPassword;
	public String mTemporaryCode;
	public String mAppLanguage;

	public ChangeTemporaryPasswordRequest(Context con, String newPass,
			String lang, String tempCode) {
		super(con);
		mNewPassword = newPass;
		mAppLanguage = lang;
		mTemporaryCode = tempCode;
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		// The new password fills both newPassword and confirmNewPassword; the language goes in
		// unencoded.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY),
				DataManager.getStringPreference(context,
						DataManager.SESSION_ID), encode(mNewPassword),
				encode(mNewPassword), encode(mTemporaryCode), mAppLanguage, nonce));
		return builder.toString();
	}

	private static String encode(String value) {
		// Null comes back as null, which String.format writes as the text null. On an encoding
		// error the raw value is used.
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.CHANGE_TEMPORARY_PASSWORD.ordinal();
	}

}
