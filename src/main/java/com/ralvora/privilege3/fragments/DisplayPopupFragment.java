/*
 * Dialog fragment that shows a PopupInfo passed in its arguments under
 * "PM.serializable_extra_info". It shows the header text, only the first body string, and a fixed
 * OK button. The body supports tappable links, and OK calls the activity's onBackPressed to close
 * the dialog.
 */
package com.ralvora.privilege3.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ralvora.privilege3.PopupInfo;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.StringManager.ID;

public class DisplayPopupFragment extends DialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.info_dialog, null);
		PopupInfo info = (PopupInfo) getArguments().getSerializable(
				"PM.serializable_extra_info");
		String title = StringManager.getString(info.mHeaderId);
		// Only the first body id is used, so mBodyIds must hold at least one entry; the button
		// label ignores the PopupInfo button ids.
		String message = StringManager.getString(info.mBodyIds.get(0));
		String positiveButton = StringManager.getString(ID.ok);


        // Clicks on the root and the foreground panel reach onClick but fall into the default
        // branch, so they do nothing.
        view.setOnClickListener(this);
        view.findViewById(R.id.popup_fg).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.header_text)).setText(title);
		((TextView) view.findViewById(R.id.body_text)).setText(message);
		((TextView) view.findViewById(R.id.body_text)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) view.findViewById(R.id.accept_button)).setText(positiveButton);
		view.findViewById(R.id.accept_button).setOnClickListener(this);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
		// The no-title feature is requested here, before any content is added, so the dialog shows
		// only the inflated layout.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.accept_button:
                if (getActivity() != null) getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }
}
