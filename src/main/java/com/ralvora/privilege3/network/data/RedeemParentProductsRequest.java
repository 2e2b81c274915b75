/*
 * Redeems one or more parent products for the current session and reports the outcome for each
 * product. The constructor URL-encodes the id list once. generateHttpRequestUrl then formats that
 * list with the stored API key, the session id and the caller's nonce. parseResponse reads the
 * credits left and one result code per product, then returns the reply's Nonce.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemParentProductsRequest extends ApiDownloadRequest {

    /**
     * Holds the id list already encoded; for example 1,2 becomes 1%2C2. Assigning raw text here
     * bypasses that encoding.
     */
    public String mProductIds;
    private static final String REQUEST_STRING = "RedeemParentProducts?apiKey=%s&session=%s&parentProductIds=%s&nonce=%s";

    public RedeemParentProductsRequest(Context con, String productIds) {
        super(con);
        String ids = productIds;
        try {
            // If UTF-8 were unsupported, the raw ids are kept unencoded.
            ids = URLEncoder.encode(productIds, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ;
        }
        mProductIds = ids;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        StringBuilder builder = new StringBuilder(BASE_URL);
        // The arguments follow REQUEST_STRING by position: key, session, ids, nonce.
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
                DataManager.getStringPreference(context, DataManager.SESSION_ID),
                mProductIds,
                nonce
        ));

        return builder.toString();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REDEEM_PARENT_PRODUCTS.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiResponse {

        private static final String NONCE_KEY = "Nonce";
        private static String CREDITS_AVAILABLE_KEY = "CreditsAvailable";
        private static String PRODUCT_RESPONSE_CODES_KEY = "ProductResponseCodes";
        private static String PARENT_PRODUCT_ID_KEY = "ParentProductId";
        private static String RESPONSE_CODE_KEY = "ResponseCode";

        public int mCreditsAvailable;
        public List<ProductResponse> mResponses;

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            mCreditsAvailable = jsonObj.optInt(CREDITS_AVAILABLE_KEY);
            // getJSONArray, getInt and getString throw JSONException when the array, a product id,
            // a code or the Nonce is missing. A missing CreditsAvailable only falls back to 0.
            JSONArray responseCodes = jsonObj.getJSONArray(PRODUCT_RESPONSE_CODES_KEY);
            int length = responseCodes.length();
            // Sized to the array length, and entries keep the server's order.
            mResponses = new ArrayList<ProductResponse>(length);
            for (int i = 0; i < length; i++) {
                ProductResponse res = new ProductResponse();
                JSONObject code = responseCodes.getJSONObject(i);
                res.mParentProductId = code.getInt(PARENT_PRODUCT_ID_KEY);
                res.mResponseCode = code.getInt(RESPONSE_CODE_KEY);
                mResponses.add(res);
            }
            return jsonObj.getString(NONCE_KEY);
        }

        /**
         * This is a non-static inner class, so each instance holds a reference to an enclosing
         * Response and can only be created through one.
         */
        public class ProductResponse {
            public int mParentProductId;
            public int mResponseCode;
        }
    }
}
