/*
 * Builds the change-password call. The old and new passwords are URL-encoded once in the
 * constructor and kept final. They are then placed in the query with the stored API key and
 * session, the app language and the nonce.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ChangePasswordRequest extends ApiDownloadRequest {

	private static final String REQUEST_STRING = "ChangePassword?apiKey=%s&session=%s&oldPassword=%s&newPassword="
			+ "%s&confirmNewPassword=%s&appLanguage=%s&nonce=%s";

	public final String mOldPassword;
	public final String mNewPassword;
	public final String mAppLanguage;

	public ChangePasswordRequest(Context con, String oldPass, String newPass,
			String language) {
		super(con);

		// If UTF-8 is reported as unsupported, the raw password is kept, so the request can still
		// be built.
		String tempOldPass = oldPass;
		try {
			tempOldPass = URLEncoder.encode(oldPass, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// DO nothing
		}
		mOldPassword = tempOldPass;
		String tempNewPass = newPass;
		try {
			tempNewPass = URLEncoder.encode(newPass, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// DO nothing
		}
		mNewPassword = tempNewPass;
		mAppLanguage = language;
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		// The new password fills both newPassword and confirmNewPassword, so the two always match.
		// The language is inserted without encoding.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY),
				DataManager.getStringPreference(context,
						DataManager.SESSION_ID), mOldPassword,
				mNewPassword, mNewPassword, mAppLanguage, nonce));
		return builder.toString();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.CHANGE_PASSWORD.ordinal();
	}

}
