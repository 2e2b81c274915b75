/*
 * Builds the query URL that reports a child product's download state to the server, and parses the
 * nonce the server sends back. generateHttpRequestUrl fills the template from the stored API key
 * and session plus the caller's nonce and state. getResponse supplies the matching parser.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDownloadStateRequest extends ApiDownloadRequest {
    private final static String REQUEST_STRING = "ReportDownloadState?ApiKey=%s&Session=%s&ChildProductId=%s&Nonce=%s&DownloadState=%s";
    
    public static final int DOWNLOAD_PENDING = 1;
    public static final int DOWNLOAD_STARTED = 2;
    public static final int DOWNLOAD_CANCELLED = 3;
    public static final int DOWNLOAD_PAUSED = 4;
    public static final int DOWNLOAD_FINISHED = 5;
    
    public String mChildProductId;
    public int mDownloadState;
    
    public ReportDownloadStateRequest(Context con, String childId, int state) {
        super(con);
        mChildProductId = childId;
        mDownloadState = state;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        StringBuilder urlbuilder = new StringBuilder(BASE_URL);
        // Locale.ENGLISH keeps the output independent of the device locale; a state of
        // DOWNLOAD_PAUSED appends DownloadState=4.
        urlbuilder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
                DataManager.getStringPreference(context, DataManager.SESSION_ID),
                mChildProductId, nonce, mDownloadState));
        
        return urlbuilder.toString();
    }

    @Override
    public ApiRequest.ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        // An ordinal depends on the constant's position in the enum, so reordering ApiRequestCode
        // changes the code returned here.
        return ServiceConstants.ApiRequestCode.REPORT_DOWNLOAD_STATE.ordinal();
    }

    public static class Response extends com.ralvora.privilege3.network.data.ApiRequest.ApiResponse {
        
        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // getString throws JSONException when the nonce key is missing, so such a reply fails
            // to parse.
            return jsonObj.getString(NONCE_KEY);
        } 
    };
}
