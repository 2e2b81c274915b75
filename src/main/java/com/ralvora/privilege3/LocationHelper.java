/*
 * Works out which country and language code the app should use. A country comes from a debug
 * override, then a saved preference, then the mobile network. A new country is found by a one-shot
 * GPS request: its first fix is reverse-geocoded into an ISO country code and handed to a
 * LocationUpdateListener. The static updateListener field marks a request in flight.
 * initialGPSRequest sets it, and whichever of success, GPS being disabled or the 12-second timer
 * ends the request first removes the GPS updates and clears it, so later endings do nothing.
 */
package com.ralvora.privilege3;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper
{
	/**
	 * Set by initialGPSRequest and read by the timeout task and locListener, which have no other
	 * way to reach a Context.
	 */
	private static Context context = null;
	/**
	 * Runs the timeout for the pending GPS request; it is replaced after each success because a
	 * cancelled java.util.Timer throws IllegalStateException on any later schedule call.
	 */
	private static Timer timer = new Timer();
	/**
	 * receivedLocation gets the country code from the first usable fix; locationFailed covers a
	 * timeout, GPS being disabled or a registration that throws.
	 */
	public static interface LocationUpdateListener
	{
		public void receivedLocation(String iso);
		public void locationFailed();
	}
	
	public static final String ISO_LOCATION = "pm.ISO_LOCATION";
	/**
	 * When non-null, returned by both getSimLocation and getISOLocation in place of the stored or
	 * network values.
	 */
	private static String DEBUG_COUNTRY = null;
	
	public static void setDebugLocale(String locale)
	{
		DEBUG_COUNTRY = locale;
	}
	
	
	public static String getDebugLocale()
	{
		return DEBUG_COUNTRY;
	}
	
	/**
	 * Milliseconds a GPS request may run before it fails: 12000 ms is 12 seconds.
	 */
	private static final int LOCATION_TIMEOUT = 12000;
	/**
	 * Holds the last result of getLanguageForLocale.
	 */
	private static String currentLanguage;
	
	/**
	 * True when the cache directory holds an entry named after the current language code, e.g.
	 * cacheDir/DE for a German locale; false when there is no context.
	 */
	public static boolean hasLanguagePack(Context context) {
		if (context == null) {
			return false;
		}
		File languageFileFolder = new File(context.getCacheDir(), getLanguageForLocale(context));
		return languageFileFolder.exists();
	}
	
	/**
	 * Maps the default Locale's language to a code and also stores it in currentLanguage. For
	 * example de_AT gives DE and nb_NO gives NO, both the legacy Java code in and id give ID, and
	 * an unlisted language such as ja falls to EN.
	 */
	public static String getLanguageForLocale(Context context)
	{
		Locale currentLocale = Locale.getDefault();
		String language = currentLocale.getLanguage();
		String region = currentLocale.getCountry();
		currentLanguage = language;

		//Map the device language to a supported language code
		//AR - Arabic
		if (language.equalsIgnoreCase("AR")) {
			currentLanguage = "AR";
		} else if (language.equalsIgnoreCase("ZH")) {
			//ZH or ZH-rCN(Simplified Chinese) or ZH-rTW(Traditional Chinese)
			if (region.equalsIgnoreCase("cn")) {
				currentLanguage = "ZH";
			}
			//All Chinese variants end up with language code CN
			currentLanguage = "CN";
		} else if (language.equalsIgnoreCase("CS")) {
			//CS - Czech
			currentLanguage = "CS";
		} else if (language.equalsIgnoreCase("DE")) {
			//DE - German
			currentLanguage = "DE";
		} else if (language.equalsIgnoreCase("EL")) {
			//EL - Greek
			currentLanguage = "EL";
		} else if (language.equalsIgnoreCase("ES")) {
			//ES - Spanish
			currentLanguage = "ES";
		} else if (language.equalsIgnoreCase("FR")) {
			//FR - French
			currentLanguage = "FR";
		} else if (language.equalsIgnoreCase("HI")) {
			//HI - Hindi
			currentLanguage = "HI";
		} else if (language.equalsIgnoreCase("HU")) {
			//HU - Hungarian
			currentLanguage = "HU";
		} else if (language.equalsIgnoreCase("ID") || language.equalsIgnoreCase("IN")) {
			//ID - Indonesian
			currentLanguage = "ID";
		} else if (language.equalsIgnoreCase("MS")) {
			//MS - Malay
			currentLanguage = "MS";
		} else if (language.equalsIgnoreCase("NL")) {
			//NL - Dutch
			currentLanguage = "NL";
		} else if (language.equalsIgnoreCase("NO") || language.equalsIgnoreCase("NB") || language.equalsIgnoreCase("NN")) {
			//NO - Norwegian (NB is Norwegian Bokmal(Standard Norwegian), NN is Norwegian Nynorsk(New Norwegian))
			currentLanguage = "NO";
		} else if (language.equalsIgnoreCase("PL")) {
			//PL - Polish
			currentLanguage = "PL";
		} else if (language.equalsIgnoreCase("PT")) {
			//PT or PT-rBR(Brazilian Portuguese)
			if (region.equalsIgnoreCase("br")) {
				currentLanguage = "PT";
			}
			//All Portuguese variants end up with language code PP
			currentLanguage = "PP";
		} else if (language.equalsIgnoreCase("RU")) {
			//RU - Russian
			currentLanguage = "RU";
		} else if (language.equalsIgnoreCase("SK")) {
			//SK - Slovak
			currentLanguage = "SK";
		} else if (language.equalsIgnoreCase("SV")) {
			//SV - Swedish
			currentLanguage = "SV";
		} else if (language.equalsIgnoreCase("TH")) {
			//TH - Thai
			currentLanguage = "TH";
		} else if (language.equalsIgnoreCase("TR")) {
			//TR - Turkish
			currentLanguage = "TR";
		} else {
			//EN - English
			currentLanguage = "EN";
		}
		
		return currentLanguage;
	}
	
	/**
	 * Falls back in order: the debug override, then the saved ISO preference, then the mobile
	 * network's country; an empty saved string counts as missing.
	 */
	public static String getSimLocation(Context context) {
		String retString = null;
		
		if (DEBUG_COUNTRY != null) {
			retString = DEBUG_COUNTRY;
		} else {
			retString = getISOLocation(context);
			if (retString == null || retString.length() <= 0) {
				TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				retString = telManager.getNetworkCountryIso();
			}
		}
		return retString;
	}
	
	
	/**
	 * Unlike getSimLocation, this never consults the network, so it returns only what was last
	 * saved under ISO_LOCATION.
	 */
	public static String getISOLocation(Context context) {
		if (DEBUG_COUNTRY != null) {
			return DEBUG_COUNTRY;
		}
		return DataManager.getStringPreference(context, ISO_LOCATION);
	}
	
	public static void saveISOLocation(Context context, String location) {
		DataManager.setPreference(context, ISO_LOCATION, location);
	}
	
	
	/*------------------------------------------------------------
	 * 
	 * GENERIC LOCATION MANAGEMENT CODE
	 * 
	 ------------------------------------------------------------*/
	private static LocationUpdateListener updateListener = null;
	/**
	 * A call made while another request is pending does nothing, so the second caller's listener
	 * is never called. GPS updates are asked for at most every 1000 ms and after 1 m of movement.
	 */
	public static void initialGPSRequest(Context con, LocationUpdateListener listener)
	{
		//prevent more then one update going through simultaneously
		if (updateListener == null) {
			context = con;
			updateListener = listener;
			
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locListener);
				// Timeout: if no country has arrived after LOCATION_TIMEOUT, updates stop and
				// failure is reported; the null check skips this when the request has already
				// ended.
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						if (updateListener != null) {
							LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
							locationManager.removeUpdates(locListener);
							updateListener.locationFailed();
							updateListener = null;
						}
					}
				}, LOCATION_TIMEOUT);
			} catch (Exception e) {
				// Registration can throw, for example a SecurityException without location
				// permission; the request then fails at once and the busy flag is cleared so a new
				// one can start.
				e.printStackTrace();
				LocationManager failedLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				failedLocationManager.removeUpdates(locListener);
				updateListener.locationFailed();
				updateListener = null;
			}
		}
	}
	
	private static LocationListener locListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// Turning GPS off during a request ends it as a failure instead of waiting for the
			// timeout.
			if (updateListener != null) {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(locListener);
				updateListener.locationFailed();
				updateListener = null;
			}
		}
		
		@Override
		public void onLocationChanged(Location loc) {
			// Fixes that arrive after the request ended are ignored.
			if (updateListener != null) {
				String iso = "";
				Geocoder gc = new Geocoder(context, Locale.getDefault());
				try {
					// Asks for up to 5 addresses and keeps the first with a country code. If all
					// of them lack one, iso ends null and the request waits for another fix; an
					// empty list leaves iso as the empty string, which is reported as a success.
					List<Address> addressList = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 5);
					for (int i = 0; i < addressList.size(); i++) {
						Address address = addressList.get(i);
						iso = address.getCountryCode();
						if (iso != null) {
							break;
						}
					}
				} catch (IOException e) {
					// Without a country code no success is reported; the request waits for the
					// next fix or its timeout.
					e.printStackTrace();
					iso = null;
				}
				
				if (iso != null) {
					LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					locManager.removeUpdates(locListener);
					
					if (updateListener != null)
						updateListener.receivedLocation(iso);
					
					// Cancelling drops the pending timeout; a new timer serves the next request.
					timer.cancel();
					timer = new Timer();
					updateListener = null;
				}
			}
		}
	};
	
}
