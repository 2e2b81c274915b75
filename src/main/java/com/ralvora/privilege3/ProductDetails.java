/*
 * Serializable record of a product's download tracks (a video, a track, and lists of audio,
 * subtitle and forced-subtitle tracks) together with an expiry timestamp string that hasExpired
 * checks against the current time.
 */
package com.ralvora.privilege3;

import com.ralvora.privilege3.network.data.DownloadUrlRequest;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ProductDetails implements Serializable
{
	private static final long serialVersionUID = 649781711148524405L;
	
	public String expireDate;
	public DownloadUrlRequest.Response.ProductTrack video;
	public DownloadUrlRequest.Response.ProductTrack track;
	
	/**
	 * Parses expireDate with the pattern dd/MM/yyyy HH:mm:ss as UTC, so a time of 23:00:00 means
	 * 23:00 UTC whatever the device zone is; on a parse error cal keeps the moment it was created.
	 */
	public boolean hasExpired()
	{
		Calendar cal = GregorianCalendar.getInstance();
		//set UTC time zone for parsing these dates
		SimpleDateFormat  localSdf;
		try
		{
			localSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			localSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date localDate = localSdf.parse(expireDate);
			cal.setTime(localDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		//convert to local time for comparison
		Calendar localCal = GregorianCalendar.getInstance();
		// Changing the zone does not move the stored instant, so the comparison below is between
		// absolute times in milliseconds.
		cal.setTimeZone(localCal.getTimeZone());
		
		//return today is greater then these calendar times
		return localCal.getTimeInMillis() > cal.getTimeInMillis();
	}

	public ArrayList<DownloadUrlRequest.Response.ProductTrack> audio = new ArrayList<DownloadUrlRequest.Response.ProductTrack>();
	public ArrayList<DownloadUrlRequest.Response.ProductTrack> subtitles = new ArrayList<DownloadUrlRequest.Response.ProductTrack>();
	public ArrayList<DownloadUrlRequest.Response.ProductTrack> forcedSubtitles = new ArrayList<DownloadUrlRequest.Response.ProductTrack>();

}
