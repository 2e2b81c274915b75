/*
 * Help screen offering a FAQ link, a lost-code entry and a support line with a tappable email
 * address. The address is formatted with the ISO location, and a ClickableSpan covering only the
 * address opens a chooser for a mailto intent. Tapping the FAQ text opens a URL built from a link
 * template with the campaign id, ISO location and language; tapping lost code goes to the
 * lost-code screen. The arguments bundle must be present, and its "pm.OPTIONS" flag decides
 * whether options stay enabled.
 */
package com.ralvora.privilege3.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.StringManager;

public class HelpFragment extends PMFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.help, null);
		((PMMainActivity)getActivity()).showShadow();
		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.help));
		((TextView)view.findViewById(R.id.faqs_text)).setText(StringManager.getString(StringManager.ID.faqs));
		((TextView)view.findViewById(R.id.lost_code_text)).setText(StringManager.getString(StringManager.ID.cannot_find_code));
		
		// The address is final so the click span below can capture it.
		final String emailString = StringManager.formatString(StringManager.ID.contact_address, LocationHelper.getISOLocation(getActivity()));
		
		// Clickable email footer
		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				// Create the implicit intent to the email app from within the app
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailString, null));
			    // Wrapping the intent in a chooser with a null title lets the user pick which mail
			    // app handles the mailto address.
			    startActivity(Intent.createChooser(intent, null));
			}
			
		};
		// The span starts one character past the support text to skip the joining space; e.g.
		// support text of length 8 gives index 9, and the span covers the address from 9 to 9 plus
		// its length.
		int index = StringManager.getString(StringManager.ID.support_contact).length() + 1;
		SpannableString stringSpan = new SpannableString(StringManager.getString(StringManager.ID.support_contact) + " " + emailString);
		stringSpan.setSpan(clickableSpan, index, index + emailString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		TextView support_contact_text = (TextView)view.findViewById(R.id.support_contact_text);
		support_contact_text.setText(stringSpan);
		// LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan; without it
		// the address would not respond.
		support_contact_text.setMovementMethod(LinkMovementMethod.getInstance());
		
		view.findViewById(R.id.faqs_text).setOnClickListener(this);
		view.findViewById(R.id.lost_code_text).setOnClickListener(this);
	
		// Bundle.getBoolean returns false when the key is absent, so a missing flag also disables
		// options.
		if(!getArguments().getBoolean("pm.OPTIONS")) {
			((PMMainActivity)getActivity()).disableOptions();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.faqs_text:
				// Any exception, such as having no app to handle the view intent, is caught and
				// ignored, so the tap just does nothing.
				try {
					// Create intent.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String link = StringManager.getString(StringManager.ID.faqs_link);
					// The template receives campaign id, ISO location and language in that order,
					// so its format specifiers must match that order and those types.
					intent.setData(Uri.parse(String.format(link, DataManager.getIntegerPreference(getActivity(), DataManager.CAMPAIGN_ID), LocationHelper.getISOLocation(getActivity()),LocationHelper.getLanguageForLocale(getActivity()))));
					startActivity(intent);
				} catch(Exception e) {
				}
				break;
			case R.id.lost_code_text:
				if(getActivity() != null) {
					((PMMainActivity)getActivity()).gotoLostCode();
				}
				break;
		}
	}
}
