package com.ralvora.privilege3.network.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiDownloadRequest extends ApiRequest {

	public ApiDownloadRequest(Context con) {
		super(con);
	}

	/**
	 * 
	 * @return Api Response object handle the response for the particular request
	 *         and how response should be retrieved.
	 */

	@Override
	public ApiResponse getResponse() {
		// Subclasses that need extra fields override this with their own ApiDownloadResponse
		// subclass.
		return new ApiDownloadResponse();
	}

	public static class ApiDownloadResponse extends ApiResponse {
		@Override
		protected final String parseResponse(JSONObject jsonObj)
				throws JSONException {
			// getString throws when Nonce is absent, so parseApiResponse never runs and
			// parseString ends with response code -1.
			String nonce = jsonObj.getString(NONCE_KEY);
			parseApiResponse(jsonObj);
			return nonce;

		}

		/**
		 * Hook for subclass fields; runs only after Nonce has been read.
		 */
		protected void parseApiResponse(JSONObject jsonObj)
				throws JSONException {

		}

	}
}
