/*
 * Shows the form for replacing a temporary password. The user types the new password twice. If the
 * two match, a ChangeTemporaryPasswordRequest is sent carrying the new password, the locale's
 * language and the temporary password code held by the activity. onClick checks the input and
 * queues the request behind a loading overlay. On success the password is read again from the
 * field and stored as the user password, and a popup confirms it before the movie list opens.
 * Failures and any other responses go to the activity's shared network handlers.
 */
package com.ralvora.privilege3.fragments;

import android.app.Activity;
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
import com.ralvora.privilege3.StringManager.ID;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.ChangeTemporaryPasswordRequest;

import org.apache.http.StatusLine;

public class TemporaryPasswordFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from a container are applied. Every
        // visible text comes from StringManager, so it follows the loaded language pack.
        View view = inflater.inflate(R.layout.temporary_password, null);

        ((PMMainActivity)getActivity()).showShadow();

        ((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.change_password));
        ((TextView)view.findViewById(R.id.details_text)).setText(StringManager.getString(ID.temporary_password));
        ((EditText)view.findViewById(R.id.new_edit_text)).setHint(StringManager.getString(ID.new_password));
        ((EditText)view.findViewById(R.id.confirm_edit_text)).setHint(StringManager.getString(ID.confirm_new_password));
        ((Button)view.findViewById(R.id.save_button)).setText(StringManager.getString(ID.save));

        // Only the save button has a click listener; onClick acts on that id alone.
        view.findViewById(R.id.save_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            /* Submitting the new password */
            case R.id.save_button:
                // The keyboard is hidden for both fields before their text is read.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                EditText newEdit = (EditText)getView().findViewById(R.id.new_edit_text);
                imm.hideSoftInputFromWindow(newEdit.getWindowToken(),0);
                String newPassword = newEdit.getText().toString();

                EditText confirmEdit = (EditText)getView().findViewById(R.id.confirm_edit_text);
                imm.hideSoftInputFromWindow(confirmEdit.getWindowToken(),0);
                String confirmPassword = confirmEdit.getText().toString();

                /* Check password matches the confirm password, show a pop up
                 * if not */
                if (confirmPassword == null || !confirmPassword.equals(newPassword)) {
                    // A mismatch shows an error popup with no dismiss listener, so the user stays
                    // on the form and no request is sent. The compare is exact and case-sensitive
                    // ("abc" against "ABC" fails), and two empty fields count as a match.
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = ID.error;

                    info.mBodyIds.add(ID.password_match_fail);
                    info.mNegativeId = ID.ok;

                    ((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
                }else
                {
                    /* Good inputs - check with the back end */
                    ChangeTemporaryPasswordRequest request = new ChangeTemporaryPasswordRequest(getActivity(),
                            newPassword,
                            LocationHelper.getLanguageForLocale(getActivity()),
                            ((PMMainActivity)getActivity()).getTemporaryPasswordCode());
                    // hideLoadingOverlay is called in the success branch of receivedResponse.
                    // Other outcomes go to the activity's handlers.
                    request.responseListener = this;
                    ((PMMainActivity)getActivity()).showLoadingOverlay();
                    NetworkManager.getInstance().queueNetworkRequest(request);
                }
                break;
        }

    }

    /**
     * Both failure kinds are passed to the activity's shared handlers, if the fragment is still
     * attached.
     */
    @Override
    public void failedWithStatus(ApiRequest sentRequest, StatusLine status) {
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
        }
    }

    @Override
    public void failedWithException(ApiRequest sentRequest, Exception exception) {
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).handleNetworkExceptionFailure(exception);
        }
    }

    @Override
    public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse data) {
        if (getActivity() != null) {
            /* Password changed: store it and go on to the movie list */
            if (data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
                // The stored password is read back from the field when the response arrives, not
                // taken from the request.
                EditText newEdit = (EditText)getView().findViewById(R.id.new_edit_text);
                String newPassword = newEdit.getText().toString();
                DataManager.setPreference(getActivity(), DataManager.USER_PASSWORD, newPassword);
                ((PMMainActivity)getActivity()).hideLoadingOverlay();

                PopupInfo info = new PopupInfo();
                info.mHeaderId = ID.change_password;

                // Dismissing the confirmation opens the movie list, if the activity is still
                // attached.
                info.mBodyIds.add(ID.new_password_saved);
                info.mNegativeId = ID.ok;

                ((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {
                    @Override
                    public void onDismissed() {
                        if (getActivity() != null) {
                            ((PMMainActivity)getActivity()).gotoMovieList();
                        }
                    }
                }, null, null);
            }else{
                ((PMMainActivity)getActivity()).handleNetworkApiResponse(sentRequest, data);
            }
        }
    }
}
