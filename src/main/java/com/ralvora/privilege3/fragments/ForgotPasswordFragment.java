/*
 * Screen that asks for an email address and requests a password-reset email for it. On creation it
 * shows the shadow and the activity's header and, when the remember-me preference is set, prefills
 * the stored email. The send button hides the keyboard, trims the input, stores it as the
 * USER_EMAIL preference, shows the loading overlay and queues a ForgotPasswordRequest carrying the
 * locale's language. A successful response shows a popup naming the address read back from that
 * preference, and dismissing it returns to login. Other outcomes are passed to the activity's
 * failure and response handlers.
 */
package com.ralvora.privilege3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.ForgotPasswordRequest;


import org.apache.http.StatusLine;

public class ForgotPasswordFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forgot_password, null);
		((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.forgot_password));
		((PMMainActivity)getActivity()).showShadow();
		EditText editText = (EditText)view.findViewById(R.id.email_edit_text);
		editText.setHint(StringManager.getString(StringManager.ID.email_address));
		// The prefill only happens when remember-me is on; otherwise the field starts empty with
		// just the hint.
		boolean rememberMe = DataManager.getBooleanPreference(getActivity(), DataManager.REMEMBER_ME);
		if(rememberMe) {
			// Autofill previous email address.
			String userEmail = DataManager.getStringPreference(getActivity(), DataManager.USER_EMAIL);
			// The preference may hold no email yet, so the field is left untouched in that case.
			if(userEmail != null) {
				editText.setText(userEmail);
			}
		}
		((TextView)view.findViewById(R.id.details_text)).setText(StringManager.getString(StringManager.ID.enter_email));
		((Button)view.findViewById(R.id.send_button)).setText(StringManager.getString(StringManager.ID.submit));
		view.findViewById(R.id.send_button).setOnClickListener(this);
		// The header belongs to the activity layout, not to this fragment's view, so it is looked
		// up through the activity.
		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// Only the send button is handled; clicks from any other view fall through the switch
			// and do nothing.
			case R.id.send_button:
				// Hide keyboard and then create forgot password request and show loading UI, then send the request.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				EditText et = ((EditText)getView().findViewById(R.id.email_edit_text));
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				String email = et.getText().toString();
				if(email != null) {
					// Trimming removes stray spaces around a pasted address before it is saved and
					// sent.
					email = email.trim();
				}
				// The address is saved before sending so the success popup can read the same value
				// back from preferences.
				DataManager.setPreference(getActivity(), DataManager.USER_EMAIL, email);
				// The request carries the language derived from the current locale along with the
				// email.
				ForgotPasswordRequest request = new ForgotPasswordRequest(getActivity(), email, LocationHelper.getLanguageForLocale(getActivity()));
				request.responseListener = this;
				((PMMainActivity)getActivity()).showLoadingOverlay();
				NetworkManager.getInstance().queueNetworkRequest(request);
				break;
		}
	}
	
	@Override
	public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
		}
	}

	@Override
	public void failedWithException(ApiRequest sentRequest, Exception exception) {
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure(exception);
		}
	}

	@Override
	public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).hideLoadingOverlay();
			if(data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
				// Confirm that the email was sent to the stored address, then return to login.
				PopupInfo info = new PopupInfo();
				info.mHeaderId = StringManager.ID.password;
				info.mBodyIds.add(StringManager.ID.email_sent);
				// The shown address comes from the saved preference, which onClick set to the
				// trimmed input.
				info.mBodyParts.add(DataManager.getStringPreference(getActivity(), DataManager.USER_EMAIL));
				info.mNegativeId = StringManager.ID.ok;
				((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {
					@Override
					public void onDismissed() {
						// The popup can be dismissed after the fragment has left its activity, so
						// the activity is checked before going to login.
						if(getActivity() != null) {
							((PMMainActivity)getActivity()).gotoLogin();
						}
					}
				}, null, null);
			} else {
				((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
			}
		}
	}
}
