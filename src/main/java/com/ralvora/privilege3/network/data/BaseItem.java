/*
 * Serializable model of a catalogue movie: title, thumbnail, id, download and licence counts,
 * packshot images, and the chosen audio and subtitle languages.
 */
package com.ralvora.privilege3.network.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BaseItem implements Serializable {

	private static final long serialVersionUID = 5746176394326508819L;
	public String mTitle;
	public String mThumbnailUrl;
	public int mMovieId;

	/**
	 * True exactly when mIsAvailable is false; that flag starts as true, so a new item is not
	 * coming soon.
	 */
	public boolean isComingSoon(){
		return !mIsAvailable;
	}

	
	public int mDownloadedCount;
	public String mCurrentAudioLanguage = "EN";

	
	public boolean mIsAvailable = true;
	public String mLastDownloaded;
	public List<Packshot> mPackshots;
	public int mLicenceRemainingCount;
	public boolean redeemed;

	public boolean hasBeenRedeemed(){
		return redeemed;
	}

	public static class Packshot implements Serializable {
		private static final long serialVersionUID = 1622056690961020741L;

		public String mThumbnailUrl;
		public String mLanguage;
		public int mHeight;
		public int mWidth;
		public int mPackshotType;
		public int mTotalBytes;
	}
	
	public static class LanguageOption implements Serializable {

		private static final long serialVersionUID = -9182301419784485141L;
		public ArrayList<String> mLanguages = new ArrayList<String>();
		public int mChildProductId;

	}
	
	/**
	 * Starts as null, unlike the audio language, which starts as EN.
	 */
	public String mCurrentSubLanguage = null;
	public static final String SUBTITLES_OFF = "Off";

}
