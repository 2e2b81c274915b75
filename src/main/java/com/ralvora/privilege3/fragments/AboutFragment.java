/*
 * Builds the about screen: inflates its layout, shows the activity's header and shadow, fills in
 * localized titles, and formats the app's version name into the info text. The terms and privacy
 * rows open localized links through a view intent that carries the campaign id, country and
 * language. The fragment needs arguments; when "pm.OPTIONS" is false or missing, the activity's
 * options are disabled.
 */
package com.ralvora.privilege3.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.R;
import com.ralvora.privilege3.StringManager;

public class AboutFragment extends PMFragment implements View.OnClickListener
{
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate(R.layout.about, null);
		((PMMainActivity)getActivity()).showShadow();
		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.about));
		((TextView)view.findViewById(R.id.terms_text)).setText(StringManager.getString(StringManager.ID.terms));
		((TextView)view.findViewById(R.id.privacy_text)).setText(StringManager.getString(StringManager.ID.privacy));

		// about_info is a format string that takes the version name; if the package lookup fails,
		// the info view keeps its layout text.
		String infoString = getString(R.string.about_info);
		try
		{
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			infoString = String.format(infoString, pInfo.versionName);
			
			((TextView)view.findViewById(R.id.about_info)).setText(infoString);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		view.findViewById(R.id.privacy_clickable).setOnClickListener(this);
		view.findViewById(R.id.terms_clickable).setOnClickListener(this);

		// getArguments must not be null here; a missing key reads as false and disables options.
		if( !getArguments().getBoolean("pm.OPTIONS") )
			((PMMainActivity)getActivity()).disableOptions();
		
		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{
		case R.id.privacy_clickable:
			try
			{
			 	Intent i = new Intent(Intent.ACTION_VIEW);
			 	String link = StringManager.getString(StringManager.ID.privacy_link);
			 	// %d is the campaign id, the first %s is the country, the second %s is the language
			 	i.setData(Uri.parse(String.format(link, DataManager.getIntegerPreference(getActivity(), DataManager.CAMPAIGN_ID), LocationHelper.getISOLocation(getActivity()), LocationHelper.getLanguageForLocale(getActivity()))));
			 	// Any failure, such as a bad format or no app to open the link, is swallowed, so
			 	// the tap does nothing.
			 	startActivity(i);
			}
			// Just catch the exception
			catch (Exception e){}
			break;
		case R.id.terms_clickable:
			try
			{
			 	Intent i = new Intent(Intent.ACTION_VIEW);
			 	String link = StringManager.getString(StringManager.ID.terms_link);
			 	// %d is the campaign id, the first %s is the country, the second %s is the language
			 	i.setData(Uri.parse(String.format(link, DataManager.getIntegerPreference(getActivity(), DataManager.CAMPAIGN_ID), LocationHelper.getISOLocation(getActivity()), LocationHelper.getLanguageForLocale(getActivity()))));
			 	// As with privacy, failures here are dropped silently.
			 	startActivity(i);
			}
			// Just catch the exception
			catch (Exception e){}
			break;
		}
	}
}
