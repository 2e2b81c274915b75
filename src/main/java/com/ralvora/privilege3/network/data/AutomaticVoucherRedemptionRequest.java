/*
 * Builds the automatic voucher redemption call from the stored API key, the stored session and the
 * given nonce, and parses the reply into the number of extra credits granted.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomaticVoucherRedemptionRequest extends ApiDownloadRequest {

	private static final String REQUEST_STRING = "AutomaticVoucherRedemption?apiKey=%s&session=%s&nonce=%s";

	public AutomaticVoucherRedemptionRequest(Context con) {
		super(con);
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		builder.append(String.format(REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY),
				DataManager.getStringPreference(context,
						DataManager.SESSION_ID), nonce));
		return builder.toString();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.AUTOMATIC_VOUCHER_REDEMPTION.ordinal();
	}

	public static class Response extends ApiResponse {

		/**
		 * Hides the inherited constant, which has the same value.
		 */
		private static final String NONCE_KEY = "Nonce";
		private static final String AVAILABLE_DOWNLOAD_KEY = "AdditionalCredits";
		public int mAvailableDownloads;

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException {
			// Response extends ApiResponse directly, so the Nonce is read here with getString. A
			// reply without a Nonce throws, and parseString then sets the code to -1. A missing
			// AdditionalCredits gives 0.
			mAvailableDownloads = jsonObj.optInt(AVAILABLE_DOWNLOAD_KEY, 0);
			return jsonObj.getString(NONCE_KEY);
		}
	}
}
