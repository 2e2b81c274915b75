/*
 * Requests a region-specific API key, sending the master key from string resources and a country
 * code. Unlike the other requests, it needs neither a stored key nor a session, and it returns no
 * nonce. The Response requires ApiKey and reads WhiteLabelCampaign, which defaults to 1.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.R;
import com.ralvora.privilege3.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionAPIKeyRequest extends ApiRequest {

    private static final String REQUEST_STRING = "GetAPIKey?masterApiKey=%s&country=%s";
    private String mTerritory;

    public RegionAPIKeyRequest(Context con, String territory){
        super(con);
        mTerritory = territory;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        // The key comes from R.string.api_key rather than from the stored LOCAL_API_KEY
        // preference.
        String apiKey = context.getString(R.string.api_key);
        StringBuilder builder = new StringBuilder(BASE_URL);
        // The territory is inserted unencoded. Example: GB yields
        // GetAPIKey?masterApiKey=…&country=GB.
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,apiKey,mTerritory));
        return builder.toString();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REQUEST_AGE_CHECK_SETTINGS.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiResponse {

        private static final String API_KEY = "ApiKey";
        private static final String WHITE_LABEL_CAMPAIGN_KEY = "WhiteLabelCampaign";
        public String mAPIKey;
        public int mWhiteLabelCampaign;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // getString throws JSONException if ApiKey is missing, so a reply without a key fails
            // to parse.
            mAPIKey = jsonObj.getString(API_KEY);
            // WhiteLabelCampaign defaults to 1, not 0, when absent.
            mWhiteLabelCampaign = jsonObj.optInt(WHITE_LABEL_CAMPAIGN_KEY, 1);
            return null;
        }
    }
}
