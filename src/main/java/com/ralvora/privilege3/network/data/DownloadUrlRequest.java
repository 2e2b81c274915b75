/*
 * Requests download links for a product using an earlier request code, and turns the reply into a
 * list of media tracks plus a link expiry. Parsing runs through ApiDownloadResponse, so the Nonce
 * is read first and must be present. parseApiResponse then walks ProductTracks, drops subtitle
 * tracks and copies the rest.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUrlRequest extends ApiDownloadRequest {

	private static final String REQUEST_STRING = "DownloadProduct?apiKey=%s&session=%s&code=%s&nonce=%s";

	/**
	 * Inserted into the URL as given, without encoding.
	 */
	public final String mMovieRequestCode;

	public DownloadUrlRequest(Context con, String movieRequestString) {
		super(con);
		mMovieRequestCode = movieRequestString;
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder builder = new StringBuilder(BASE_URL);
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
				DataManager.getStringPreference(context,
						DataManager.LOCAL_API_KEY),
				DataManager.getStringPreference(context,
						DataManager.SESSION_ID), mMovieRequestCode,
				nonce));
		return builder.toString();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.DOWNLOAD_MOVIE.ordinal();
	}

	public static class Response extends ApiDownloadResponse implements
			Serializable {

		private static final long serialVersionUID = 640836969222711826L;

		private static final String PRODUCT_TRACKS_KEY = "ProductTracks";
		private static final String FILE_TYPE_KEY = "FileType";
		private static final String BIT_RATE_KEY = "BitRate";
		private static final String LANGUAGE_TYPE_KEY = "LanguageType";
		private static final String LANGUAGE_KEY = "Language";
		private static final String MOVIE_URL_KEY = "Url";
		private static final String TOTAL_BYTES_KEY = "TotalBytes";
		private static final String LINK_EXPIRY_KEY = "LinkExpiry";

		public ArrayList<ProductTrack> mProductList;
		public String mLinkExpiry;

		@Override
		protected void parseApiResponse(JSONObject jsonObj)
				throws JSONException {
			// ProductTracks is required. If it is absent, getJSONArray throws, parseString reports
			// code -1, and mProductList stays null.
			JSONArray productTracks = jsonObj.getJSONArray(PRODUCT_TRACKS_KEY);
			int length = productTracks.length();
			mLinkExpiry = jsonObj.optString(LINK_EXPIRY_KEY, null);
			// Capacity is the full track count, but skipped subtitle tracks can leave the list
			// shorter. For example, 4 tracks with one VTT subtitle give a list of 3.
			mProductList = new ArrayList<Response.ProductTrack>(length);
			for (int i = 0; i < length; i++) {
				ProductTrack track = new ProductTrack();
				JSONObject jsonTrack = productTracks.getJSONObject(i);
				track.mFileType = jsonTrack.optInt(FILE_TYPE_KEY);

				// Tracks of file types 5, 3 and 9 are not kept
				if (track.mFileType == ServiceConstants.FILE_TYPE_SUBTITLE_ISMT
						|| track.mFileType == ServiceConstants.FILE_TYPE_SUBTITLE_VTT
						|| track.mFileType == ServiceConstants.FILE_TYPE_FORCED_VTT) {
					continue;
				}
				track.mBitRate = jsonTrack.optInt(BIT_RATE_KEY);
				track.mLanguage = jsonTrack.optString(LANGUAGE_KEY, "");
				track.mLanguageType = jsonTrack.optInt(LANGUAGE_TYPE_KEY);
				// A track without a Url keeps a null mMovieUrl, a missing Language becomes empty,
				// and missing numeric fields read as 0.
				track.mMovieUrl = jsonTrack.optString(MOVIE_URL_KEY, null);
				track.mTotalBytes = jsonTrack.optLong(TOTAL_BYTES_KEY);
				mProductList.add(track);
			}
		}

		/**
		 * Not static, so each track holds a reference to its enclosing Response, and serializing a
		 * track also serializes that Response.
		 */
		public class ProductTrack implements Serializable {
			private static final long serialVersionUID = -7585138322512216367L;
			public String mMovieUrl;
			public int mFileType;
			public int mLanguageType;
			public int mBitRate;
			public String mLanguage;
			public long mTotalBytes;
		}
	}

}
