/*
 * Shows a borderless, untitled dialog with a title and message from its arguments, a text field
 * and fixed cancel and submit buttons. A button tap first triggers the activity's back press, then
 * calls the matching listener; submit also passes the field's text. The dismissed listener runs
 * whenever the fragment is destroyed. Listeners are read when the events happen, so they must be
 * set through the setters before then.
 */
package com.ralvora.privilege3.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvora.privilege3.R;
import com.ralvora.privilege3.StringManager;
import com.ralvora.privilege3.fragments.listeners.OnDismissedListener;
import com.ralvora.privilege3.fragments.listeners.OnInfoPopupClickListener;
import com.ralvora.privilege3.fragments.listeners.OnPopupClickListener;

public class InfoPopupFragment extends DialogFragment implements View.OnClickListener{

	private String title;
	private String message;
	private String negativeButton;
	private String positiveButton;	
	
	private OnPopupClickListener negativeListener;
	private OnInfoPopupClickListener positiveListener;
	private OnDismissedListener dismissedListener;
	
	/**
	 * Argument keys read in onCreateView for the title and message.
	 */
	public static final String STRING_EXTRA_TITLE = "PM.string_extra_title";
	public static final String STRING_EXTRA_MESSAGE = "PM.string_extra_message";
	public static final String STRING_EXTRA_NEGATIVEBUTTON = "PM.string_extra_negativebutton";
	public static final String STRING_EXTRA_POSITIVEBUTTON = "PM.string_extra_positivebutton";

	/**
	 * The inflated root is kept so onClick can read the info_text field.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.info_popup_dialog, null);
		
		// Without arguments, title and message stay null and the two TextViews show no text.
		if(getArguments() != null){
			title = getArguments().getString(STRING_EXTRA_TITLE);
			message = getArguments().getString(STRING_EXTRA_MESSAGE);
		}
		
		negativeButton = StringManager.getString(StringManager.ID.cancel);
		positiveButton = StringManager.getString(StringManager.ID.submit);

		((View) view).setOnClickListener(this);
		
		// popup_fg gets this listener but matches no case, so taps on it are absorbed and do
		// nothing.
		view.findViewById(R.id.popup_fg).setOnClickListener(this);
		
		((TextView)view.findViewById(R.id.popup_title_text)).setText(title);
		((TextView)view.findViewById(R.id.popup_content_text)).setText(message);
		
		// Both labels come from StringManager, so a button is hidden only if StringManager returns
		// null for its string.
		if(negativeButton == null){
			view.findViewById(R.id.popup_negative_text).setVisibility(View.INVISIBLE);
		}else{
			((TextView)view.findViewById(R.id.popup_negative_text)).setText(negativeButton);
			view.findViewById(R.id.popup_negative_text).setOnClickListener(this);
		}
		
		if(positiveButton == null){
			view.findViewById(R.id.popup_positive_text).setVisibility(View.INVISIBLE);
		}else{
			((TextView)view.findViewById(R.id.popup_positive_text)).setText(positiveButton);
			view.findViewById(R.id.popup_positive_text).setOnClickListener(this);
		}
		
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
	
	public void setNegativeListener(OnPopupClickListener listener){
		
		this.negativeListener = listener;
		
	}
	
	public void setPositiveListener(OnInfoPopupClickListener listener){
		
		this.positiveListener = listener;
		
	}
	
	public void setDismissedListener(OnDismissedListener listener){
		
		this.dismissedListener = listener;
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.popup_bg:
			
			
			if(getActivity() != null){
				
				// A tap whose view id is popup_bg closes the dialog through the activity's back
				// handling and calls no listener.
				getActivity().onBackPressed();
				
			}
			
			
			break;

		case R.id.popup_negative_text:
			
			if(negativeButton != null){
				
				if(getActivity() != null){
					
					// The back press comes before the listener, so the listener runs after
					// dismissal has been requested.
					getActivity().onBackPressed();
					
				}
				
				if(negativeListener != null)
				{
					negativeListener.onClick(v);
				}
				
			}
			
			
			break;
			
		case R.id.popup_positive_text:
			
			if(positiveButton != null){
				
				if(getActivity() != null){
					
					getActivity().onBackPressed();
					
				}
				
				if(positiveListener != null)
				{
					// The field is read through the stored view after the back press, so the typed
					// text is still available.
					String text = ((EditText)view.findViewById(R.id.info_text)).getText().toString();
					
					positiveListener.onClick(v, text);
				}
				
			}
			
			break;
			
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		// Runs on every destruction of the fragment, not only on a dismissal by the user.
		if(dismissedListener != null)
		{
			dismissedListener.onDismissed();
		}
		
		super.onDestroy();
	}
	
}
