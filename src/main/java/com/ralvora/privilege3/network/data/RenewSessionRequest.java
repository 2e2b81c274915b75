/*
 * Renews the current session. The URL is built from the stored API key, the stored session id and
 * the caller's nonce. The Response extends ApiDownloadResponse and reads the new SessionId, which
 * is required.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewSessionRequest extends ApiDownloadRequest {

    /**
     * The arguments follow by position: API key, current session, nonce.
     */
    private static final String REQUEST_STRING = "RenewSession?apiKey=%s&session=%s&nonce=%s";


    public RenewSessionRequest(Context con) {
        super(con);
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        StringBuilder builder = new StringBuilder(BASE_URL);
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
                DataManager.getStringPreference(context, DataManager.SESSION_ID),
                nonce
        ));
        return builder.toString();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.RENEW_SESSION.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiDownloadRequest.ApiDownloadResponse {
        public static final String SESSION_ID_KEY = "SessionId";
        public String mSessionId;

        @Override
        protected void parseApiResponse(JSONObject jsonObj) throws JSONException {
            // getString throws JSONException if SessionId is missing. The new id is only held in
            // this field, and nothing in this class writes it back to DataManager.
            mSessionId = jsonObj.getString(SESSION_ID_KEY);
        }

    }

}
