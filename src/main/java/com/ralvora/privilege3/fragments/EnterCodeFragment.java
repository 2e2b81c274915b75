/*
 * Shows a screen where the user pastes a redemption code, sends it as a RedeemVoucherRequest
 * through the shared NetworkManager queue, and reacts to the answer. The fragment registers itself
 * as the request's listener, so its callbacks receive the outcome. A loading overlay is shown
 * before queueing and hidden at the start of receivedResponse. On success it updates the download
 * count, caches the redeemed ids, then chooses one of three follow-ups: a popup then the redeem
 * list, the redeem list directly, or a popup then the movie list; failures go to the host
 * activity's handlers.
 */
package com.ralvora.privilege3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.ServiceConstants;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.network.NetworkManager;
import com.ralvora.privilege3.network.NetworkResponseListener;
import com.ralvora.privilege3.network.data.ApiRequest;
import com.ralvora.privilege3.network.data.RedeemVoucherRequest;

import org.apache.http.StatusLine;

public class EnterCodeFragment extends PMFragment implements View.OnClickListener, NetworkResponseListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.enter_code, null);
		((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.menu_redemption_code));
		((EditText)view.findViewById(R.id.code_text)).setHint(StringManager.getString(StringManager.ID.paste_here));
		((Button)view.findViewById(R.id.submit_button)).setText(StringManager.getString(StringManager.ID.submit));
		view.findViewById(R.id.submit_button).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The code is read from the field at click time, so whatever text is there when the button
		// is pressed is what gets sent.
		String info = ((EditText)getView().findViewById(R.id.code_text)).getText().toString();
		RedeemVoucherRequest request = new RedeemVoucherRequest(getActivity(), info);
		// The listener must be set before queueing, or the response would not reach this
		// fragment's callbacks.
		request.responseListener = this;
		((PMMainActivity)getActivity()).showLoadingOverlay();
		NetworkManager.getInstance().queueNetworkRequest(request);
	}
	
	@Override
	public void failedWithStatus(ApiRequest request, StatusLine status) {
		// The callback can arrive after the fragment has left its activity; in that case the
		// result is dropped rather than cast on a null activity.
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkStatusLineFailure(status);
		}
	}

	@Override
	public void failedWithException(ApiRequest request, Exception exception) {
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure(exception);
		}
	}

	@Override
	public void receivedResponse(final ApiRequest request, final ApiRequest.ApiResponse data) {
		if(getActivity() != null) {
			((PMMainActivity)getActivity()).hideLoadingOverlay();
			// The response is cast to RedeemVoucherRequest.Response on this path, which relies on
			// the queue returning that type for this request.
			if(data.mResponseCode == ServiceConstants.CallbackConstants.SUCCESS) {
				((PMMainActivity)getActivity()).updateDownloadCount(((RedeemVoucherRequest.Response)data).mDownloadsObtained);
				DataManager.cacheAutoRedeemIds(getActivity(), ((RedeemVoucherRequest.Response)data).mRedeemed);

				int obtained = ((RedeemVoucherRequest.Response)data).mDownloadsObtained;
				// Example: obtained is 3, so the popup shows more_movie_selections with "3" as its
				// part, and dismissing it opens the redeem list.
				if(obtained != 0) {
					PopupInfo info = new PopupInfo();
					info.mHeaderId = StringManager.ID.menu_redemption_code;
					info.mNegativeId = StringManager.ID.continue_on;
					info.mBodyIds.add(StringManager.ID.more_movie_selections);
					info.mBodyParts.add(""+obtained);
					((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {
						@Override
						public void onDismissed() {
							// Dismissal happens later than the response, so the activity is
							// checked again before navigating.
							if(getActivity() != null) {
								((PMMainActivity)getActivity()).gotoRedeemList(((RedeemVoucherRequest.Response)data).mRedeemed);
							}
						}
					}, null, null);
				} else if(((RedeemVoucherRequest.Response)data).mRedeemed.size() > 0) {
					if(getActivity() != null) {
						((PMMainActivity)getActivity()).gotoRedeemList(((RedeemVoucherRequest.Response)data).mRedeemed);
					}
				} else {
					// Reached when no downloads were obtained and nothing was redeemed; the popup
					// shows all_content, and dismissing it opens the movie list.
					PopupInfo info = new PopupInfo();
					info.mHeaderId = StringManager.ID.menu_redemption_code;
					info.mNegativeId = StringManager.ID.ok;
					info.mBodyIds.add(StringManager.ID.all_content);
					((PMMainActivity)getActivity()).gotoPopup(info, false, new OnDismissedListener() {
						@Override
						public void onDismissed() {
							if(getActivity() != null) {
								((PMMainActivity)getActivity()).gotoMovieList();
							}
						}
					}, null, null);
				}
			} else {
				((PMMainActivity)getActivity()).handleNetworkApiResponse(request, data);
			}
		}
	}
}
