/*
 * Fetches the product list for an app language, using the stored API key, the session and the
 * nonce, and turns each entry into a MovieItem or a SeriesItem. For each entry, parseResponse
 * sorts the child options into language groups and marks the item redeemed when a ConsumerProduct
 * object is present. It then collects packshots and sets the id, title and availability. After all
 * entries it stores LastUpdated, calls cacheRequest and returns the reply's nonce or null.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieListRequest extends ApiDownloadRequest
{
	private static final String REQUEST_STRING = "RequestProductList?apiKey=%s&appLanguage=%s&nonce=%s&session=%s";

	private String mAppLang;
	
	public MovieListRequest(Context con, String appLang)
	{
		super(con);	
		this.mAppLang = appLang;
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		final StringBuilder builder = new StringBuilder(BASE_URL);
		// The arguments follow the placeholder order: API key, app language, nonce, session; the
		// language value is inserted as given.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,  DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
			this.mAppLang,	nonce, DataManager.getStringPreference(context, DataManager.SESSION_ID)));
		return builder.toString();
	}

	@Override
	public ApiResponse getResponse()
	{
		return new Response();
	}
	
	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.REQUEST_MOVIE_LIST.ordinal();
	}

	public static class Response extends ApiResponse
	{
		private static final String MOVIES_LIST_KEY = "MovieList";
		private static final String PACKSHOTS_KEY = "Packshots";
		private static final String CHILD_OPTIONS_KEY = "ChildOptions";
		private static final String CONSUMER_PRODUCT_KEY = "ConsumerProduct";
		
		private static final String EPISODE_KEY = "Episode";
		private static final String SEASON_KEY = "Season";
		private static final String LANGUAGE_TYPE_KEY = "LanguageType";
		private static final String IS_AVAILABLE_KEY = "IsAvailable";
		private static final String LANGUAGES_KEY = "Languages";
		private static final String LAST_DOWNLOAD_KEY = "LastDownload";
		private static final String DEVICE_DOWNLOAD_COUNT_KEY = "DeviceDownloadCount";
		private static final String REMAINING_DEVICE_LICENSES_KEY = "RemainingDeviceLicenses"; 
		private static final String PACKSHOT_TYPE_KEY = "PackshotType";
		private static final String TOTAL_BYTES_KEY = "TotalBytes";
		private static final String THUMBNAIL_URL_KEY = "ThumbnailUrl";
		private static final String HEIGHT_KEY = "Height";
		private static final String WIDTH_KEY = "Width";
		private static final String LANGUAGE_KEY = "Language";
		private static final String TOTAL_DOWNLOAD_COUNT_KEY = "TotalDownloadCount";
		private static final String REMAINING_DEVICE_COUNT_KEY = "RemainingDeviceCount";
		private static final String LAST_UPDATED_KEY = "LastUpdated"; 
		private static final String DEFINITION_KEY = "Definition"; 
		private static final String CONTENT_TYPE_KEY = "ContentType";
		private static final String TITLE_KEY = "Title";
		private static final String NONCE_KEY = "Nonce"; 
		private static final String PARENT_PRODUCT_ID_KEY = "ParentProductId";
		private static final String CHILD_PRODUCT_ID_KEY = "ChildProductId";
		
		public String mTimeStamp;
		public List<BaseItem> mMoviesList;
		
		@Override
		protected String parseResponse(JSONObject jsonObj) throws JSONException
		{
			JSONArray jsonArray = jsonObj.getJSONArray(MOVIES_LIST_KEY);
			if(jsonArray != null) {
				int length = jsonArray.length();
				// Sized to the entry count, and replaced with a new list on every parse.
				this.mMoviesList = new ArrayList<BaseItem>(length);
				for (int counter = 0; counter < length; counter++) {
					JSONObject movieObject = jsonArray.getJSONObject(counter);
					JSONArray langOpts = movieObject.optJSONArray(CHILD_OPTIONS_KEY);
					// A missing ChildOptions array is treated as empty, which makes the entry a
					// movie with no language options.
					if (langOpts == null) langOpts = new JSONArray();
					int langLength = langOpts.length();

					// The first child option's ContentType decides the type of the whole entry. A
					// missing option or key gives 1, which makes a MovieItem; any other value,
					// such as 2, makes a SeriesItem.
					JSONObject decider = langOpts.optJSONObject(0);
					int type = decider == null ? 1 : decider.optInt(CONTENT_TYPE_KEY, 1);

					BaseItem data;

					if (type == 1) {
						data = new MovieItem();

						for (int q = 0; q < langLength; q++) {
							JSONObject opt = langOpts.optJSONObject(q);

							int lt = opt.optInt(LANGUAGE_TYPE_KEY);

							BaseItem.LanguageOption opts;

							// LanguageType 1 goes to audio, 2 to subtitles, and anything else,
							// including a missing key read as 0, to the both group.
							if (lt == 1)
								opts = ((MovieItem) data).mAudioOptions;
							else if (lt == 2)
								opts = ((MovieItem) data).mSubtitleOptions;
							else
								opts = ((MovieItem) data).mBothOptions;

							// When several options fall in the same group, the last one's
							// ChildProductId wins, while all of their languages are appended.
							opts.mChildProductId = opt.optInt(CHILD_PRODUCT_ID_KEY);

							String langs = opt.optString(LANGUAGES_KEY);
							// Splitting an empty string would give one empty entry, so an empty
							// value maps to no languages; "en,fr" becomes "en" and "fr", with no
							// trimming.
							String[] splitLangs = langs.length() == 0 ? new String[0] : langs.split(",");

							for (int j = 0; j < splitLangs.length; j++) {
								opts.mLanguages.add(splitLangs[j]);
							}
						}
					} else {
						data = new SeriesItem();

						for (int q = 0; q < langLength; q++) {
							JSONObject opt = langOpts.optJSONObject(q);

							int lt = opt.optInt(LANGUAGE_TYPE_KEY);
							// A missing Episode or Season defaults to 0, so such options are
							// collected under episode 0 of season 0.
							int episodeNum = opt.optInt(EPISODE_KEY, 0);
							int season = opt.optInt(SEASON_KEY, 0);


							SeriesItem.EpisodeItem item = null;
							// A linear search merges options that share a season and an episode
							// into one EpisodeItem, for example an audio option and a subtitle
							// option for season 1, episode 3.
							for (int i = 0; i < ((SeriesItem) data).mEpisodes.size(); i++) {
								SeriesItem.EpisodeItem temp = ((SeriesItem) data).mEpisodes.get(i);
								if (temp.mEpisode == episodeNum && temp.mSeason == season) {
									item = temp;
									break;
								}
							}

							// New episodes are appended in the order they first appear in
							// ChildOptions.
							if (item == null) {
								item = new SeriesItem.EpisodeItem();
								item.mSeason = season;
								item.mEpisode = episodeNum;
								((SeriesItem) data).mEpisodes.add(item);
							}

							BaseItem.LanguageOption opts;

							if (lt == 1)
								opts = item.mAudioOptions;
							else if (lt == 2)
								opts = item.mSubtitleOptions;
							else
								opts = item.mBothOptions;

							opts.mChildProductId = opt.optInt(CHILD_PRODUCT_ID_KEY);

							String langs = opt.optString(LANGUAGES_KEY);
							String[] splitLangs = langs.length() == 0 ? new String[0] : langs.split(",");

							for (int j = 0; j < splitLangs.length; j++) {
								opts.mLanguages.add(splitLangs[j]);
							}
						}
					}


					//Check if redeemed
					JSONObject array = movieObject.optJSONObject(CONSUMER_PRODUCT_KEY);
					// Any ConsumerProduct object marks the item redeemed; missing counts inside it
					// default to 0 and a missing date to an empty string.
					if (array != null) {
						data.redeemed = true;
						data.mDownloadedCount = array.optInt(DEVICE_DOWNLOAD_COUNT_KEY);
						data.mLicenceRemainingCount = array.optInt(REMAINING_DEVICE_LICENSES_KEY);
						data.mLastDownloaded = array.optString(LAST_DOWNLOAD_KEY);
					}

					//Get packshots
					JSONArray packshots = movieObject.optJSONArray(PACKSHOTS_KEY);
					if (packshots != null) {
						int packLength = packshots.length();
						// The list is replaced only when a Packshots array is present; otherwise
						// mPackshots keeps whatever value BaseItem gives it.
						data.mPackshots = new ArrayList<>(packLength);
						for (int q = 0; q < packLength; q++) {
							JSONObject packshot = packshots.optJSONObject(q);
							BaseItem.Packshot pack = new BaseItem.Packshot();
							pack.mHeight = packshot.optInt(HEIGHT_KEY);
							pack.mWidth = packshot.optInt(WIDTH_KEY);
							pack.mLanguage = packshot.optString(LANGUAGE_KEY);
							pack.mPackshotType = packshot.optInt(PACKSHOT_TYPE_KEY);
							pack.mThumbnailUrl = packshot.optString(THUMBNAIL_URL_KEY);
							pack.mTotalBytes = packshot.optInt(TOTAL_BYTES_KEY);
							// Overwritten for each packshot, so the item's thumbnail ends up as
							// the URL of the last packshot.
							data.mThumbnailUrl = pack.mThumbnailUrl;
							data.mPackshots.add(pack);
						}
					}

					// getInt and getString throw JSONException on a missing ParentProductId or
					// Title, which stops the whole list parse and leaves the items already parsed
					// in mMoviesList.
					data.mMovieId = movieObject.getInt(PARENT_PRODUCT_ID_KEY);
					data.mTitle = movieObject.getString(TITLE_KEY);
					// Availability defaults to true when the key is absent.
					data.mIsAvailable = movieObject.optBoolean(IS_AVAILABLE_KEY, true);
					this.mMoviesList.add(data);
				}
			}
			
			// LastUpdated is mandatory, since getString throws when it is missing, and it is set
			// before cacheRequest is called.
			this.mTimeStamp = jsonObj.getString(LAST_UPDATED_KEY);
			cacheRequest();
			// A missing Nonce yields null here rather than an exception.
			return jsonObj.optString(NONCE_KEY, null);
		}
	}
}
