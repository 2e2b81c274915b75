/*
 * Offers a debug screen of country buttons. onCreateView hides the activity's header and routes
 * every clickable in the location_select layout to this fragment. onClick turns the tapped view's
 * id into a two-letter country code for LocationHelper.setDebugLocale, then sends the host
 * PMMainActivity back to its splash screen. Ids registered in onCreateView and cases in onClick go
 * in pairs: a clickable wired without a case still triggers the splash reload but sets no code.
 */
package com.ralvora.privilege3.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvora.privilege3.LocationHelper;
import com.ralvora.privilege3.PMMainActivity;
import com.ralvora.privilege3.R;

/**
 * Acts as the single click listener for all 36 buttons, so one switch on the view id replaces a
 * separate listener per button.
 */
public class LocationFragment extends PMFragment implements View.OnClickListener {

	long splashStart;

	// Fragment overrides
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((View) getActivity().findViewById(R.id.header_layout)).setVisibility(View.GONE);

		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root; the fragment manager attaches the returned view itself. This override does not
		// call super, so the base class toggles the options only in PMFragment.onCreate.
		View view = inflater.inflate(R.layout.location_select, null);
		
		// Every id registered from here down has a matching case in onClick; adding a country
		// means adding both the id here and its code there.
		view.findViewById( R.id.poland_clickable ).setOnClickListener( this );
		view.findViewById( R.id.netherlands_clickable ).setOnClickListener( this );
		view.findViewById( R.id.sweden_clickable ).setOnClickListener( this );
		view.findViewById( R.id.greece_clickable ).setOnClickListener( this );
		view.findViewById( R.id.switzerland_clickable ).setOnClickListener( this );
		view.findViewById( R.id.austria_clickable ).setOnClickListener( this );
		view.findViewById( R.id.belgium_clickable ).setOnClickListener( this );
		view.findViewById( R.id.norway_clickable ).setOnClickListener( this );
		view.findViewById( R.id.finland_clickable ).setOnClickListener( this );
		view.findViewById( R.id.ireland_clickable ).setOnClickListener( this );
		view.findViewById( R.id.mexico_clickable ).setOnClickListener( this );
		view.findViewById( R.id.brazil_clickable ).setOnClickListener( this );
		view.findViewById( R.id.chile_clickable ).setOnClickListener( this );
		view.findViewById( R.id.argentina_clickable ).setOnClickListener( this );
		view.findViewById( R.id.peru_clickable ).setOnClickListener( this );
		view.findViewById( R.id.columbia_clickable ).setOnClickListener( this );
		view.findViewById( R.id.south_africa_clickable ).setOnClickListener( this );
		view.findViewById( R.id.russia_clickable ).setOnClickListener( this );
		view.findViewById( R.id.belarus_clickable ).setOnClickListener( this );
		view.findViewById( R.id.hungary_clickable ).setOnClickListener( this );
		view.findViewById( R.id.portugal_clickable ).setOnClickListener( this );
		view.findViewById( R.id.czech_clickable ).setOnClickListener( this );
		view.findViewById( R.id.slovakia_clickable ).setOnClickListener( this );
		view.findViewById( R.id.taiwan_clickable ).setOnClickListener( this );
		view.findViewById( R.id.thailand_clickable ).setOnClickListener( this );
		view.findViewById( R.id.singapore_clickable ).setOnClickListener( this );
		view.findViewById( R.id.philippines_clickable ).setOnClickListener( this );
		view.findViewById( R.id.india_clickable ).setOnClickListener( this );
		view.findViewById( R.id.indonesia_clickable ).setOnClickListener( this );
		view.findViewById( R.id.malaysia_clickable ).setOnClickListener( this );
		view.findViewById( R.id.hong_kong_clickable ).setOnClickListener( this );
		view.findViewById( R.id.saudi_arabia_clickable ).setOnClickListener( this );
		view.findViewById( R.id.uae_clickable ).setOnClickListener( this );
		view.findViewById( R.id.egypt_clickable ).setOnClickListener( this );
		view.findViewById( R.id.turkey_clickable ).setOnClickListener( this );
		// The empty entry is wired like the countries but passes an empty string instead of a
		// country code.
		view.findViewById( R.id.empty_clickable ).setOnClickListener( this );

		return view;
	}

	/**
	 * The switch below has no default, and after it the activity is sent to gotoSplash. Any click,
	 * even one from an id with no case, therefore reloads the splash screen. The getActivity()
	 * check skips the reload when the fragment was detached before the click arrived.
	 */
	@Override
    public void onClick(View v) {

        // The cases compare against R.id values, so those ids must be compile-time constants for
        // the switch to build. Each case passes the ISO 3166-1 two-letter code of the country in
        // its id name; for example, tapping the Poland button calls setDebugLocale("PL").
        switch (v.getId()) {
            case R.id.empty_clickable:
            	LocationHelper.setDebugLocale("");
                break;
            case R.id.poland_clickable:
            	LocationHelper.setDebugLocale("PL");
                break;
            case R.id.netherlands_clickable:
            	LocationHelper.setDebugLocale("NL");
                break;
            case R.id.sweden_clickable:
            	LocationHelper.setDebugLocale("SE");
                break;
            case R.id.greece_clickable:
            	LocationHelper.setDebugLocale("GR");
                break;
            case R.id.switzerland_clickable:
            	LocationHelper.setDebugLocale("CH");
                break;
            case R.id.austria_clickable:
            	LocationHelper.setDebugLocale("AT");
                break;
            case R.id.belgium_clickable:
            	LocationHelper.setDebugLocale("BE");
                break;
            case R.id.norway_clickable:
            	LocationHelper.setDebugLocale("NO");
                break;
            case R.id.finland_clickable:
            	LocationHelper.setDebugLocale("FI");
                break;
            case R.id.ireland_clickable:
            	LocationHelper.setDebugLocale("IE");
                break;
            case R.id.mexico_clickable:
            	LocationHelper.setDebugLocale("MX");
                break;
            case R.id.brazil_clickable:
            	LocationHelper.setDebugLocale("BR");
                break;
            case R.id.chile_clickable:
            	LocationHelper.setDebugLocale("CL");
                break;
            case R.id.argentina_clickable:
            	LocationHelper.setDebugLocale("AR");
                break;
            case R.id.peru_clickable:
            	LocationHelper.setDebugLocale("PE");
                break;
            // The id is spelled columbia, and the code sent for it is CO.
            case R.id.columbia_clickable:
            	LocationHelper.setDebugLocale("CO");
                break;
            case R.id.south_africa_clickable:
            	LocationHelper.setDebugLocale("ZA");
                break;
            case R.id.russia_clickable:
            	LocationHelper.setDebugLocale("RU");
                break;
            case R.id.belarus_clickable:
            	LocationHelper.setDebugLocale("BY");
                break;
            case R.id.hungary_clickable:
            	LocationHelper.setDebugLocale("HU");
                break;
            case R.id.portugal_clickable:
            	LocationHelper.setDebugLocale("PT");
                break;
            case R.id.czech_clickable:
            	LocationHelper.setDebugLocale("CZ");
                break;
            case R.id.slovakia_clickable:
            	LocationHelper.setDebugLocale("SK");
                break;
            case R.id.taiwan_clickable:
            	LocationHelper.setDebugLocale("TW");
                break;
            case R.id.thailand_clickable:
            	LocationHelper.setDebugLocale("TH");
                break;
            case R.id.singapore_clickable:
            	LocationHelper.setDebugLocale("SG");
                break;
            case R.id.philippines_clickable:
            	LocationHelper.setDebugLocale("PH");
                break;
            case R.id.india_clickable:
            	LocationHelper.setDebugLocale("IN");
                break;
            case R.id.indonesia_clickable:
            	LocationHelper.setDebugLocale("ID");
                break;
            case R.id.malaysia_clickable:
            	LocationHelper.setDebugLocale("MY");
                break;
            case R.id.hong_kong_clickable:
            	LocationHelper.setDebugLocale("HK");
                break;
            case R.id.saudi_arabia_clickable:
            	LocationHelper.setDebugLocale("SA");
                break;
            case R.id.uae_clickable:
            	// The uae id sends AE, the two-letter code for the United Arab Emirates.
            	LocationHelper.setDebugLocale("AE");
                break;
            case R.id.egypt_clickable:
            	LocationHelper.setDebugLocale("EG");
                break;
            case R.id.turkey_clickable:
            	LocationHelper.setDebugLocale("TR");
                break;
        }
        
        // reload
        if( getActivity() != null ) {
            ((PMMainActivity) getActivity()).gotoSplash();            
        }
    }
}
