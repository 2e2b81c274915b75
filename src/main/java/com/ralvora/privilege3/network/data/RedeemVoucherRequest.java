/*
 * Redeems a voucher code for the logged-in session. The URL carries the stored API key, the
 * session id, the voucher code URL-encoded at build time, the fixed location value Other, and the
 * nonce. The Response extends ApiDownloadResponse and reads the extra credits granted and the ids
 * of parent products that were redeemed automatically.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemVoucherRequest extends ApiDownloadRequest {

    private static final String REQUEST_STRING = "RedeemVoucherCode?apiKey=%s&session=%s&voucherCode=%s&location=%s&nonce=%s";
    /**
     * Stored raw; it is encoded only when the URL is built.
     */
    public final String mVoucherCode;
    public RedeemVoucherRequest(Context con, String voucherCode) {
        super(con);
        mVoucherCode = voucherCode;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        StringBuilder builder = new StringBuilder(BASE_URL);
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
                DataManager.getStringPreference(context, DataManager.SESSION_ID),
                encodeParameter(mVoucherCode),
                "Other",
                nonce
        ));
        return builder.toString();
    }

    /**
     * Returns null for null input, and String.format then writes the text null into the URL.
     * Example: AB 12 becomes AB+12.
     */
    private static String encodeParameter(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 were unsupported, the value passes through unencoded.
            return value;
        }
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REDEEM_VOUCHER.ordinal();
    }


    public static class Response extends ApiDownloadRequest.ApiDownloadResponse {
        private static final String DOWNLOADS_AVAILABLE = "AdditionalCredits";
        private static final String AUTOMATIC_REDEMPTION = "AutomaticallyRedeemedParents";

        public int mDownloadsObtained;
        public ArrayList<Long> mRedeemed = new ArrayList<Long>();

        @Override
        protected void parseApiResponse(JSONObject jsonObj) throws JSONException {
            // AdditionalCredits is 0 when absent.
            mDownloadsObtained = jsonObj.optInt(DOWNLOADS_AVAILABLE, 0);
            JSONArray redeemed = jsonObj.optJSONArray(AUTOMATIC_REDEMPTION);
            if(redeemed!=null){
                for(int i=0;i<redeemed.length();i++){
                    // optLong gives 0 for an element that is not a number, so such an entry
                    // appears as 0 in mRedeemed.
                    mRedeemed.add(redeemed.optLong(i));
                }
            }
        }
    }

}
