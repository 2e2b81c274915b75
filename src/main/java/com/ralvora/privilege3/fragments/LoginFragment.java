/*
 * Runs the email-and-password login screen. onCreateView fills the form from values the host
 * PMMainActivity holds in its create fields, or from the stored email. A tap on the log-in button
 * gathers the fields and a Wi-Fi MAC address into a LoginRequest, queued on NetworkManager with
 * this fragment as listener. The result returns through failedWithStatus, failedWithException or
 * receivedResponse, and each does nothing once the fragment is detached. A successful login stores
 * the session with the activity and moves on to the movie list or the redeem list; a
 * temporary-password result goes to the temporary-password screen.
 */
package com.ralvora.privilege3.fragments;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.LoginRequest;

import java.net.URLEncoder;

import org.apache.http.StatusLine;

public class LoginFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call enables or disables the activity's options according to login state; its
		// null return is discarded.
		super.onCreateView( inflater, container, savedInstanceState );

		View view = inflater.inflate(R.layout.login, null);
		((PMMainActivity) getActivity()).showShadow();

		// strings
		((TextView) view.findViewById(R.id.welcome_title_text)).setText( StringManager.getString( StringManager.ID.welcome_to_pm));
		((TextView) view.findViewById(R.id.welcome_details_text)).setText( "" );
		String forgotPassword = StringManager.getString( StringManager.ID.forgot_password );
		((TextView) view.findViewById(R.id.forgot_pass_text)).setText(forgotPassword);
		// The password field's right padding is the drawn width of the forgot-password label plus
		// 5 px. For example, a label measuring 140 px gives 145 px, so typed text keeps clear of a
		// strip as wide as the label.
		int forgotPassOffset = (int) ((TextView) view.findViewById(R.id.forgot_pass_text)).getPaint().measureText( forgotPassword ) + 5;
		((EditText) view.findViewById(R.id.pass_edit_text)).setHint( StringManager.getString( StringManager.ID.password) );
		((EditText) view.findViewById(R.id.pass_edit_text)).setPadding( 10, 0, forgotPassOffset, 0 );
		((EditText) view.findViewById(R.id.email_edit_text)).setHint( StringManager.getString( StringManager.ID.email_address) );

		// The email handed over by the activity takes priority; only when it is null or empty does
		// the email saved at the last login attempt fill the field.
		String email = ((PMMainActivity) getActivity()).createEmail;
		if( email == null || email.length() == 0 ) {
			email = DataManager.getStringPreference(getActivity(), DataManager.USER_EMAIL );
		}
		
		EditText emailTextView = ((EditText) view.findViewById(R.id.email_edit_text));
		emailTextView.setHint( StringManager.getString( StringManager.ID.email_address) );
		emailTextView.setText( email );
		
		// These three values are read with length() and no null check, so the activity must hold
		// non-null strings, possibly empty, before this view is built. Empty values leave their
		// fields untouched.
		String password = ((PMMainActivity) getActivity()).createPass;
		String confirm = ((PMMainActivity) getActivity()).createConfirmPass;
		String code = ((PMMainActivity) getActivity()).createCode;

		if( password.length() > 0 ) {
		    ((EditText) view.findViewById(R.id.pass_edit_text)).setText( password );			
		}
		
		if( confirm.length() > 0 ) {
			((EditText) view.findViewById(R.id.confirm_edit_text)).setText( confirm );
		}
		
		if( code.length() > 0 ) {
			((EditText) view.findViewById(R.id.voucher_edit_text)).setText( code );			
		}
		
		((Button)view.findViewById(R.id.log_in_button)).setText( StringManager.getString( StringManager.ID.log_in ) );

		view.findViewById(R.id.log_in_button).setOnClickListener( this );
		view.findViewById(R.id.forgot_pass_text).setOnClickListener( this );
		((View)getActivity().findViewById(R.id.header_layout)).setVisibility(View.VISIBLE);
		
		return view;
	}

	/**
	 * Hides the soft keyboard for the windows of the email and password fields. It relies on
	 * getView() being non-null, so it may run only while the view exists.
	 */
	private void dismissVM() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText textView;

		textView = (EditText) (getView().findViewById(R.id.email_edit_text));
		imm.hideSoftInputFromWindow( textView.getWindowToken(), 0);

		textView = (EditText) (getView().findViewById(R.id.pass_edit_text));
		imm.hideSoftInputFromWindow( textView.getWindowToken(), 0);
	}

	/**
	 * Hides the keyboard first on every click, then dispatches on the tapped id.
	 */
	@Override
	public void onClick(View v) {

		// we press a button, dismiss the virtual keyboard if shown
		dismissVM();

		switch (v.getId()) {
			case R.id.log_in_button:
				{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					EditText textView;

					String email = "";
					textView = (EditText) (getView().findViewById(R.id.email_edit_text));
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					if( textView.getText() != null ) {
						email = textView.getText().toString().trim();
					}
					// The trimmed email is saved before the request goes out, so it fills the
					// field next time even if this login fails.
					DataManager.setPreference(getActivity(), DataManager.USER_EMAIL, email );

					String password = "";
					textView = (EditText) (getView().findViewById(R.id.pass_edit_text));
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					if( textView.getText() != null ) {
						password = textView.getText().toString().trim();
					}

					// The MAC address is reconciled with the cached preference. If nothing is
					// cached and a live value exists, the live value is cached. If a value is
					// cached and none is live, the cached one is used. If both exist, the live one
					// is sent and the cache is left unchanged; if neither exists, null is sent.
					String macAddress = "";

					WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					macAddress = wifiInfo.getMacAddress();

					// cache or grab wifi id
					if( DataManager.getStringPreference(getActivity(), DataManager.MAC_ADDRESS).equals("") && macAddress != null ) {
						DataManager.setPreference(getActivity(), DataManager.MAC_ADDRESS, macAddress);
					}
					else {
						if( !DataManager.getStringPreference(getActivity(), DataManager.MAC_ADDRESS).equals("") && macAddress == null ) {
							macAddress = DataManager.getStringPreference(getActivity(), DataManager.MAC_ADDRESS);
						}
					}

					// Only the email is URL-encoded; the password and MAC address reach
					// LoginRequest unchanged. The listener is set before queueing so that the
					// response reaches receivedResponse in this class.
					LoginRequest loginRequest = new LoginRequest( getActivity(), URLEncoder.encode(email), password, macAddress );
					loginRequest.responseListener = this;

					((PMMainActivity) getActivity()).showLoadingOverlay();
					// The loading overlay shown just before this line is hidden within this class
					// only on the success path of receivedResponse.
					NetworkManager.getInstance().queueNetworkRequest( loginRequest );
				}
				break;
			case R.id.forgot_pass_text:
				((PMMainActivity) getActivity()).gotoForgotPassword();
				break;
			case R.id.info_clickable:
				{
					// Builds a popup with a single body string id and hands it to the activity to
					// display.
					PopupInfo popup = new PopupInfo();
					popup.mBodyIds.add(StringManager.ID.info_button_1);
					((PMMainActivity) getActivity()).gotoDisplayPopup(popup);
				}
				break;
		}
	}

	/**
	 * Both failure callbacks pass the error to the activity's shared handlers. The getActivity()
	 * check drops results that arrive after the fragment has been detached.
	 */
	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		if( getActivity() != null ) {
			((PMMainActivity) getActivity()).handleNetworkStatusLineFailure( status );
		}
	}

	@Override
	public void failedWithException(ApiRequest sentRequest, Exception status) {
		if( getActivity() != null ) {
			((PMMainActivity) getActivity()).handleNetworkExceptionFailure(status);
		}
	}

	/**
	 * Dispatches on the response code. SUCCESS with a LoginRequest.Response completes the login,
	 * SUCCESS_TEMPORARY_PASSWORD_USED starts the temporary-password flow, and any other code goes
	 * to the activity's generic handler along with the sent request.
	 */
	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
		if( getActivity() != null ) {

			if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
				if ( data instanceof LoginRequest.Response) {
					DataManager.setPreference(getActivity(), DataManager.HAS_LOGGED_IN, true);

					LoginRequest.Response r = (LoginRequest.Response) data;

					// Kept for the silent re-login, as the password screens keep a new password.
					DataManager.setPreference(getActivity(), DataManager.USER_PASSWORD,
							((EditText) getView().findViewById(R.id.pass_edit_text)).getText().toString().trim());
					((PMMainActivity) getActivity()).setLoginInfo(r.mAvailableDownloads, r.mSessionId);
					// The redeemed ids are cached here and are also passed on below when downloads
					// are available.
					DataManager.cacheAutoRedeemIds(getActivity(), r.mRedeemed);
					((PMMainActivity) getActivity()).updateDownloadCount(r.mAvailableDownloads);
					((PMMainActivity) getActivity()).hideLoadingOverlay();
					// Zero available downloads leads to the movie list; any other count, for
					// example 2, leads to the redeem list with the redeemed ids.
					if (r.mAvailableDownloads == 0) {
						// no vouchers to redeem, goto normal list
						((PMMainActivity) getActivity()).gotoMovieList();
					} else {
						// pass auto-redeem list to the redeem list
						((PMMainActivity) getActivity()).gotoRedeemList(r.mRedeemed);
					}
				}
			} else if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS_TEMPORARY_PASSWORD_USED) {
				// This branch casts without an instanceof check, so a response carrying this code
				// must be a LoginRequest.Response.
				LoginRequest.Response r = (LoginRequest.Response) data;
				((PMMainActivity) getActivity()).setLoginInfo(r.mAvailableDownloads, r.mSessionId);
				((PMMainActivity) getActivity()).setTemporaryPasswordCode(r.mTemporaryPasswordCode);
				((PMMainActivity) getActivity()).gotoTemporaryPassword();
			} else {
				((PMMainActivity) getActivity()).handleNetworkApiResponse(sentRequest, data);
			}
		}
	}
}
