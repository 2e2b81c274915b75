/*
 * Registers a new user and device. The constructor URL-encodes the password and its confirmation
 * once and stores the encoded forms. generateHttpRequestUrl encodes the email, the device model
 * and the voucher code, and passes the stored API key, device id, language and three consent flags
 * as they are. The Response requires Session and Nonce, reads the credits and the automatically
 * redeemed parent ids, and returns the nonce.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;
import android.os.Build;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends ApiRequest {

    /**
     * Eleven placeholders are filled by position. Each %b prints a boolean as true or false.
     */
    private static final String REQUEST_STRING = "RegisterUser?apiKey=%s&deviceIdentifier=%s&deviceModel=%s&email=%s&password=%s&confirmPassword=%s&ageChecked=%b&acceptTC=%b&acceptPrivacy=%b&appLanguage=%s&voucherCode=%s";
    public final String mEmail;
    /**
     * Holds the URL-encoded password, not the raw text; for example p&ss becomes p%26ss. Encoding
     * it again would double the percent escapes.
     */
    public final String mPassword;
    public final String mLang;
    public final String mConfirmPassword;
    public final boolean mAgeChecked;
    public final boolean mTermsAccepted;
    public final boolean mPrivacyAccepted;
    public final String mUniqueId;
    public final String mVoucherCode;

    public RegisterRequest(Context con, String email, String password, String confirmPassword, String languageCode, boolean ageCheckbox, boolean TermsAccepted, boolean privacyAccepted, String did, String voucherCode) {
        super(con);
        mEmail = email;
        // secret is reused for both password values, and each keeps its raw text if UTF-8 encoding
        // fails.
        String secret = password;
        try {
            secret = URLEncoder.encode(secret, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ;
        }
        mPassword = secret;
        mLang = languageCode;
        secret = confirmPassword;
        try {
            secret = URLEncoder.encode(secret, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ;
        }
        mConfirmPassword = secret;
        mAgeChecked = ageCheckbox;
        mTermsAccepted = TermsAccepted;
        mPrivacyAccepted = privacyAccepted;
        // The device identifier goes into the URL without encoding.
        mUniqueId = did;
        mVoucherCode = voucherCode;

    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        // A model name with spaces is sent with each space as + after encodeParameter.
        String model = Build.MODEL;

        StringBuilder builder = new StringBuilder(BASE_URL);
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
                mUniqueId,
                encodeParameter(model),
                encodeParameter(mEmail),
                mPassword,
                mConfirmPassword,
                mAgeChecked,
                mTermsAccepted,
                mPrivacyAccepted,
                mLang,
                encodeParameter(mVoucherCode)));
        return builder.toString();
    }

    /**
     * Returns null for null input, which String.format writes as the text null. Otherwise it falls
     * back to the raw value if UTF-8 is unsupported.
     */
    private static String encodeParameter(String value) {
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
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REGISTER.ordinal();
    }

    public static class Response extends ApiResponse {
        private static final String AGE_CHECK_SEESSION_ID_KEY = "Session";
        private static final String AGE_CHECK_NONCE_KEY = "Nonce";
        private static final String CREDITS_AVAILABLE_KEY = "CreditsAvailable";
        private static final String AUTOMATIC_REDEMPTION = "AutomaticallyRedeemedParents";
        public String mSessionId;
        public int mCreditsAvailable;
        public ArrayList<Long> mRedeemed = new ArrayList<Long>();

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // getString throws JSONException if Session or, later, Nonce is missing.
            // CreditsAvailable defaults to 0.
            mSessionId = jsonObj.getString(AGE_CHECK_SEESSION_ID_KEY);
            mCreditsAvailable = jsonObj.optInt(CREDITS_AVAILABLE_KEY, 0);
            JSONArray redeemed = jsonObj.optJSONArray(AUTOMATIC_REDEMPTION);
            if (redeemed != null) {
                for (int i = 0; i < redeemed.length(); i++) {
                    // optLong gives 0 for a non-numeric element, so such an entry is added as 0.
                    mRedeemed.add(redeemed.optLong(i));
                }
            }

            return jsonObj.getString(AGE_CHECK_NONCE_KEY);
        }

    }

}
