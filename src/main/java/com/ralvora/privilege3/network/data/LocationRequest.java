/*
 * Builds a signed location lookup URL and reads the country code from the reply.
 * generateHttpRequestUrl takes the current time in milliseconds and appends it as the timestamp.
 * It then appends a hash that createHash derives from the username, that same timestamp and the
 * password.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.ServiceConstants;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRequest extends ApiRequest
{
		
	private static final String BASE_LOCATION_URL = "http://location.example/api/mylocation?username=API_USERNAME&timestamp=";
	private static final String USERNAME = "API_USERNAME";
	private static final String PASSWORD = "API_PASSWORD";
	
	public LocationRequest(Context con)
	{
		super(con);
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		// The time is read once and the same string goes into both the URL and the hash, so the
		// two always agree.
		String time = System.currentTimeMillis() + "";
		String url = BASE_LOCATION_URL;
		url = url + time;
		url = url + "&hash=" + createHash(time);
		return url;
	}	

	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.REQUEST_LOCATION.ordinal();
	}

	@Override
	public ApiResponse getResponse()
	{
		return new Response();
	}
	
	// SHA-512 of username, timestamp and password as lowercase hex
	private String createHash(String time)
	{
		try
		{
			String hashStr = USERNAME + time + PASSWORD;
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			byte[] bytes = digest.digest(hashStr.getBytes("UTF-8"));
			// SHA-512 yields 64 bytes, so the width is 128 hex digits. BigInteger(1, bytes) treats
			// the bytes as a positive number, and the zero padding keeps leading zero bytes, so a
			// first byte of 0x0A gives "0a..." rather than "a...".
			String encryptedStr = String.format("%0" + (bytes.length * 2) + 'X', new BigInteger(1, bytes)); 
			return encryptedStr.toLowerCase(Locale.US);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// On any exception the hash is empty, and the URL is still built with an empty "&hash=".
		return "";
	}
	
	public static class Response extends ApiResponse implements Serializable
	{
		private static final long serialVersionUID = -7799895821703283573L;
		
		private static final String COUNTRY_SHORT = "countryShort";
		private static final String COUNTRY_LONG = "countryLong";
		
		public String countryCode;

		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException
		{
			// optString gives an empty string when "countryShort" is missing, so countryCode is
			// never null after parsing; null is returned because no nonce is read.
			this.countryCode = jsonObj.optString(COUNTRY_SHORT);			
			return null;
		}		
	}
}
