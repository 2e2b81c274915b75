/*
 * Builds the account-creation screen: it fills the form with localized labels and any values the
 * main activity kept from an earlier visit, turns the privacy and terms phrases inside the consent
 * text into tappable links, and sends the create, info and log-in taps to onClick. A create tap
 * checks the email's shape, stores the email and a device MAC address in preferences, and queues a
 * RegisterRequest with this fragment as its listener. The network callbacks then act on the reply.
 * A registration success clears the activity's remembered form values, stores the session and
 * shows a welcome popup that leads to the redeem list. A temporary-password code routes to that
 * flow, and other codes or failures go to the activity's handlers.
 */
package com.ralvora.privilege3.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.LoginRequest;
import com.ralvora.privilege3.network.data.RegisterRequest;


import org.apache.http.StatusLine;

/**
 * One instance handles both the button taps and the replies to the registration request it queues,
 * because it implements both listener interfaces.
 */
public class HowItWorksFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {

    /**
     * Set on each create tap from the trimmed voucher field, then passed as the last argument of
     * the RegisterRequest.
     */
    private String voucherCode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated without a parent, so the container's layout parameters are not
        // applied; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.how_it_works, null);

        ((PMMainActivity) getActivity()).showShadow();

        ((TextView) view.findViewById(R.id.welcome_title_text)).setText((StringManager.getString(StringManager.ID.welcome_to_pm)));
        ((TextView) view.findViewById(R.id.welcome_details_text)).setText((StringManager.getString(StringManager.ID.please_enter_your_details)));
        ((EditText) view.findViewById(R.id.voucher_edit_text)).setHint(StringManager.getString(StringManager.ID.your_voucher_code));
        ((EditText) view.findViewById(R.id.pass_edit_text)).setHint(StringManager.getString(StringManager.ID.password));
        ((EditText) view.findViewById(R.id.confirm_edit_text)).setHint(StringManager.getString(StringManager.ID.confirm_password_label));
        ((EditText) view.findViewById(R.id.email_edit_text)).setHint(StringManager.getString(StringManager.ID.email_address));
        // These createEmail, createPass, createConfirmPass and createCode fields on the activity
        // keep what the user typed. receivedResponse resets them to empty strings after a
        // successful registration.
        String rememberedEmail = ((PMMainActivity) getActivity()).createEmail;
        EditText emailEntry = (EditText) view.findViewById(R.id.email_edit_text);
        emailEntry.setHint(StringManager.getString(StringManager.ID.email_address));
        emailEntry.setText(rememberedEmail);
        String rememberedPass = ((PMMainActivity) getActivity()).createPass;
        String rememberedConfirmPass = ((PMMainActivity) getActivity()).createConfirmPass;
        String rememberedCode = ((PMMainActivity) getActivity()).createCode;
        // Password, confirmation and code are written only when non-empty, so an empty remembered
        // value leaves the hint visible. The length calls require the activity fields to be
        // non-null.
        if (rememberedPass.length() > 0) {
            ((EditText) view.findViewById(R.id.pass_edit_text)).setText(rememberedPass);
        }
        if (rememberedConfirmPass.length() > 0) {
            ((EditText) view.findViewById(R.id.confirm_edit_text)).setText(rememberedConfirmPass);
        }
        if (rememberedCode.length() > 0) {
            ((EditText) view.findViewById(R.id.voucher_edit_text)).setText(rememberedCode);
        }

        // Highlighting the T&C-Link
        String privacyPolicy = StringManager
                .getString(StringManager.ID.privacy);
        String termsOfUse = StringManager
                .getString(StringManager.ID.terms_of_use);
        // Opens the browser with the privacy link format filled, in order, with the campaign id
        // preference, the ISO location and the locale language. Any exception, such as no activity
        // able to handle ACTION_VIEW, is swallowed, so the tap then does nothing.
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            public void onClick(View textView) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    String link = StringManager
                            .getString(StringManager.ID.privacy_link);
                    intent.setData(Uri.parse(String.format(link,
                            DataManager.getIntegerPreference(getActivity(),
                                    DataManager.CAMPAIGN_ID),
                            LocationHelper.getISOLocation(getActivity()),
                            LocationHelper
                                    .getLanguageForLocale(getActivity()))));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        };
        // Same as the privacy span, but it fills and opens the terms link format.
        ClickableSpan termsOfUseSpan = new ClickableSpan() {
            public void onClick(View textView) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    String link = StringManager
                            .getString(StringManager.ID.terms_link);
                    intent.setData(Uri.parse(String.format(link,
                            DataManager.getIntegerPreference(getActivity(),
                                    DataManager.CAMPAIGN_ID),
                            LocationHelper.getISOLocation(getActivity()),
                            LocationHelper
                                    .getLanguageForLocale(getActivity()))));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        };

        String supportString = StringManager
                .getString(StringManager.ID.verify_age_and_accept);
        SpannableString stringSpan = new SpannableString(supportString);
        int index;
        index = supportString.indexOf(privacyPolicy);
        if (index != -1) {
            stringSpan.setSpan(privacyPolicySpan, index, index
                    + privacyPolicy.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        index = supportString.indexOf(termsOfUse);
        if (index != -1) {
            stringSpan.setSpan(termsOfUseSpan, index, index
                    + termsOfUse.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView confirm_text = (TextView) view.findViewById(R.id.confirm_text);
        confirm_text.setText(stringSpan);
        // Without LinkMovementMethod the TextView would not dispatch taps to the ClickableSpans.
        confirm_text.setMovementMethod(LinkMovementMethod.getInstance());

        ((Button) view.findViewById(R.id.create_button)).setText(StringManager
                .getString(StringManager.ID.create_account));
        ((Button) view.findViewById(R.id.log_in_button)).setText(StringManager
                .getString(StringManager.ID.log_in));

        // All three controls share this fragment's onClick, which branches on the view id.
        view.findViewById(R.id.create_button).setOnClickListener(this);
        view.findViewById(R.id.info_clickable).setOnClickListener(this);
        view.findViewById(R.id.log_in_button).setOnClickListener(this);

        // Make sure the header is showing.
        getActivity().findViewById(R.id.header_layout).setVisibility(
                View.VISIBLE);

        return view;
    }

    /**
     * Hides the soft keyboard through each form field's window token. It uses getView(), so it
     * works only while the fragment's view exists.
     */
    private void dismissVM() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText edittext = (EditText) getView().findViewById(
                R.id.voucher_edit_text);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

        edittext = (EditText) getView().findViewById(R.id.email_edit_text);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

        edittext = (EditText) getView().findViewById(R.id.pass_edit_text);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

        edittext = (EditText) getView().findViewById(R.id.confirm_edit_text);
        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any branch, including the info and log-in taps.
        dismissVM();
        switch (v.getId()) {
            case R.id.create_button:
                // This one consent checkbox value is later passed for all three acceptance flags
                // of the request.
                boolean accept = ((CheckBox) getView().findViewById(
                        R.id.confirm_check_box)).isChecked();
                EditText edit = (EditText) getView().findViewById(
                        R.id.voucher_edit_text);
                voucherCode = edit.getText().toString();
                if (voucherCode != null) {
                    voucherCode = voucherCode.trim();
                }
                edit = (EditText) getView().findViewById(R.id.email_edit_text);
                String email = edit.getText().toString();
                if (email != null) {
                    email = email.trim();
                }

                // Basic email address check: something before '@' and a dot after it
                if ((email.indexOf('@') < 1)
                        || (email.lastIndexOf('.') < email.indexOf('@') + 2)
                        || (email.lastIndexOf('.') >= email.length() - 2)) {
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = StringManager.ID.error;
                    info.mBodyIds.add(StringManager.ID.invalid_email);
                    info.mPositiveId = StringManager.ID.ok;
                    ((PMMainActivity) getActivity()).gotoPopup(info, false,
                            null, null, null);
                } else {
                    // The email is saved before the request is sent, so it stays stored even if
                    // registration then fails.
                    DataManager.setPreference(getActivity(),
                            DataManager.USER_EMAIL, email);
                    EditText passEntry = (EditText) getView().findViewById(
                            R.id.pass_edit_text);
                    String pass = passEntry.getText().toString();
                    if (pass != null) {
                        pass = pass.trim();
                    }
                    passEntry = (EditText) getView().findViewById(
                            R.id.confirm_edit_text);
                    String confirm = passEntry.getText().toString();
                    if (confirm != null) {
                        confirm = confirm.trim();
                    }

                    // When no address is saved and the device reports one, it is stored. When the
                    // device reports none, the saved one is sent. When both exist, the current
                    // reading is sent and the stored value is left unchanged. When neither exists,
                    // null is sent.
                    WifiManager wifimanager = (WifiManager) getActivity()
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = null;
                    String macAddress = null;
                    wifiInfo = wifimanager.getConnectionInfo();
                    macAddress = wifiInfo.getMacAddress();
                    if ((DataManager.getStringPreference(getActivity(),
                            DataManager.MAC_ADDRESS).equals(""))
                            && (macAddress != null)) {
                        DataManager.setPreference(getActivity(),
                                DataManager.MAC_ADDRESS, macAddress);
                    } else if ((!DataManager.getStringPreference(
                            getActivity(), DataManager.MAC_ADDRESS)
                            .equals("")) && (macAddress == null)) {
                        macAddress = DataManager.getStringPreference(
                                getActivity(), DataManager.MAC_ADDRESS);
                    }

                    // The values are passed as trimmed; RegisterRequest URL-encodes them.
                    RegisterRequest registerRequest = new RegisterRequest(
                            getActivity(), email, pass,
                            confirm, LocationHelper
                            .getLanguageForLocale(getActivity()),
                            accept, accept, accept, macAddress, voucherCode);
                    // The listener is set before queueing so the callbacks below reach this
                    // fragment. Of the paths below, only registration success hides the loading
                    // overlay shown next.
                    registerRequest.responseListener = this;
                    ((PMMainActivity) getActivity()).showLoadingOverlay();
                    NetworkManager.getInstance().queueNetworkRequest(
                            registerRequest);
                }
                break;

            // Shows a help popup for the voucher-code field.
            case R.id.info_clickable:
                PopupInfo info = new PopupInfo();
                info.mHeaderId = StringManager.ID.your_voucher_code;
                info.mBodyIds.add(StringManager.ID.info_button_1);
                ((PMMainActivity) getActivity()).gotoDisplayPopup(info);
                break;

            case R.id.log_in_button:
                ((PMMainActivity) getActivity()).gotoLogin();
                break;
        }
    }

    /**
     * Both failure callbacks check for an activity, because the reply may arrive after the
     * fragment has been detached; without the check the cast call would fail on null.
     */
    @Override
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
        if (getActivity() != null) {
            ((PMMainActivity) getActivity()).handleNetworkStatusLineFailure(status);
        }
    }

    @Override
    public void failedWithException(ApiRequest sentRequest, Exception exception) {
        if (getActivity() != null) {
            ((PMMainActivity) getActivity())
                    .handleNetworkExceptionFailure(exception);
        }
    }

    @Override
    public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
        if (getActivity() != null) {
            // Three paths: plain success, a temporary-password success, and every other code,
            // which the activity interprets.
            if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
                // Under SUCCESS, only a RegisterRequest.Response is acted on; any other response
                // type with that code is ignored here.
                if (data instanceof RegisterRequest.Response) {
                    ((PMMainActivity) getActivity()).createEmail = "";
                    ((PMMainActivity) getActivity()).createPass = "";
                    ((PMMainActivity) getActivity()).createConfirmPass = "";
                    ((PMMainActivity) getActivity()).createCode = "";

                    DataManager.setPreference(getActivity(),
                            DataManager.HAS_LOGGED_IN, true);
                    // Declared final so the popup's click listener can read the redeemed ids when
                    // the user taps OK later.
                    final RegisterRequest.Response responseData = (RegisterRequest.Response) data;
                    ((PMMainActivity) getActivity()).setLoginInfo(0,
                            responseData.mSessionId);
                    ((PMMainActivity) getActivity()).updateDownloadCount(responseData.mCreditsAvailable);
                    // Caches the redeemed ids from the reply before the welcome popup opens the
                    // redeem list with the same ids.
                    DataManager.cacheAutoRedeemIds(getActivity(),
                            responseData.mRedeemed);

                    ((PMMainActivity) getActivity()).hideLoadingOverlay();
                    PopupInfo popup = new PopupInfo();
                    popup.mHeaderId = StringManager.ID.welcome_to_pm;

                    popup.mBodyIds.add(StringManager.ID.thanks_for_registering);

                    popup.mPositiveId = StringManager.ID.ok;
                    ((PMMainActivity) getActivity()).gotoPopup(popup, false,
                            null, null, new OnPopupClickListener() {

                                // This listener calls getActivity() again when it is tapped, not
                                // when the popup is created.
                                @Override
                                public void onClick(View view) {
                                    ((PMMainActivity) getActivity())
                                            .gotoRedeemList(responseData.mRedeemed);
                                }

                            }, false);
                }
            } else if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS_TEMPORARY_PASSWORD_USED) {
                // Assumes any reply with this code is a LoginRequest.Response; another response
                // class would make this cast throw ClassCastException.
                LoginRequest.Response responseData = (LoginRequest.Response) data;
                ((PMMainActivity) getActivity()).setLoginInfo(
                        responseData.mAvailableDownloads,
                        responseData.mSessionId);
                ((PMMainActivity) getActivity())
                        .setTemporaryPasswordCode(responseData.mTemporaryPasswordCode);
                ((PMMainActivity) getActivity()).gotoTemporaryPassword();
            } else {
                ((PMMainActivity) getActivity()).handleNetworkApiResponse(
                        sentRequest, data);
            }
        }
    }

}
