/*
 * Builds the URL that fetches product metadata for one parent product id in one app language, and
 * turns the JSON reply into a serializable Response. generateHttpRequestUrl formats the stored API
 * key, the movie id and the language into the query; it ignores the nonce argument. getResponse
 * creates the Response and copies the movie id into it, because parseResponse never reads an id
 * from the JSON. parseResponse reads the nested Metadata object. It fills the scalar fields, then
 * builds lists of pack shots, trailers, cast, crew, genres and episodes from arrays that may be
 * absent, mapping each entry into one of the nested holder classes.
 */
package com.ralvora.privilege3.network.data;

import android.content.Context;

import com.ralvora.privilege3.DataManager;
import com.ralvora.privilege3.ServiceConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieMetadataRequest extends ApiRequest {

    /**
     * String.format fills the placeholders by position: the API key, then the movie id as %d, then
     * the language. Argument order in generateHttpRequestUrl must match.
     */
    private static final String REQUEST_STRING = "RequestProductMetadata?apiKey=%s&parentProductId=%d&appLanguage=%s";
    /**
     * Public so callers can read which id was requested; getResponse copies it into the Response.
     */
    public int mMovieId;
    /**
     * Goes into the URL exactly as given, without URL encoding.
     */
    private String mAppLang;

    public MovieMetadataRequest(Context con, int movieId, String appLang) {
        super(con);
        mMovieId = movieId;
        mAppLang = appLang;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        StringBuilder builder = new StringBuilder(BASE_URL);
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale is. Example: key K,
        // movie 42 and language en append
        // RequestProductMetadata?apiKey=K&parentProductId=42&appLanguage=en to BASE_URL.
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getStringPreference(context, DataManager.LOCAL_API_KEY),
                mMovieId,
                mAppLang
        ));
        return builder.toString();
    }

    @Override
    public ApiResponse getResponse() {
        Response response = new Response();
        // parseResponse reads no id from the reply, so the id is copied here to tie the parsed
        // metadata to the movie that was asked for.
        response.mMovieId = this.mMovieId;

        return response;
    }

    @Override
    public int getRequestType() {
        // This is the ordinal of the enum constant, so its value changes if the constants in
        // ApiRequestCode are reordered.
        return ServiceConstants.ApiRequestCode.REQUEST_MOVIE_METADATA.ordinal();
    }

    /**
     * The Response and every nested holder implement Serializable, so a parsed result can go
     * through Java serialization. Any field added with a new type must be Serializable as well.
     */
    public static class Response extends ApiResponse implements Serializable {
        private static final long serialVersionUID = -60272590223558402l;
        private final static String METADATA_KEY = "Metadata";
        private final static String MOVIDE_DEFAULT_LANGUAGE_USED_KEY = "DefaultLanguageUsed";
        private final static String MOVIE_COPYRIGHT_KEY = "Copyright";
        private final static String MOVIE_DURATION_KEY = "Duration";
        private final static String MOVIE_LAST_UPDATED_KEY = "LastUpdated";
        private final static String MOVIE_LONG_SYNOPSIS_KEY = "LongSynopsis";
        private final static String MOVIE_SHORT_SYNOPSIS_KEY = "ShortSynopsis";
        private final static String MOVIE_NAME_KEY = "Title";
        private final static String MOVIE_YEAR_KEY = "Year";
        private final static String SERIES_SEASON_KEY = "Season";
        private final static String EPISODE_KEY = "Episodes";
        /**
         * The episode keys have the same names as the movie-level keys, but they are read from
         * each episode object, not from Metadata.
         */
        private final static String EPISODE_SHORT_SYNOPSIS_KEY = "ShortSynopsis";
        private final static String EPISODE_LONG_SYNOPSIS_KEY = "LongSynopsis";
        private final static String EPISODE_TITLE_KEY = "Title";
        private final static String EPISODE_EPISODE_KEY = "Episode";
        private final static String EPISODE_DURATION_KEY = "Duration";
        private final static String MOVIE_RATING_KEY = "Rating";
        private final static String MOVIE_CREW_ROLE_KEY = "Role";
        private final static String MOVIE_CREW_NAME_KEY = "Name";
        private final static String MOVIE_PACKSHOT_TYPE_KEY = "PackshotType";
        private final static String MOVIE_PACKSHOT_URL_KEY = "ThumbnailUrl";
        private final static String MOVIE_PACKSHOT_HEIGHT_KEY = "Height";
        private final static String MOVIE_PACKSHOT_WIDTH_KEY = "Width";
        private final static String MOVIE_PACKSHOT_LANGUAGE_KEY = "Language";
		private final static String MOVIE_PACKSHOTS_KEY = "Packshots";
        private final static String MOVIE_TRAILER_URL_KEY = "TrailerUrl";
		private final static String MOVIE_TRAILERS_KEY = "Trailers";
        private final static String MOVIE_CDN_TYPE_KEY = "CDNType";
        private final static String MOVIE_FILE_SIZE_KEY = "TotalBytes";
        private final static String MOVIE_CAST_NAME_KEY = "Name";
        private final static String MOVIE_CASTS_KEY = "CastMembers";
        private final static String MOVIE_CREWS_KEY = "CrewMembers";
        private final static String MOVIE_GENRE_KEY = "Genre1";
        private final static String MOVIE_GENRES_KEY = "Genres";
        public String mCopyRight;
        public boolean mDefaultLanguageUsed;
        public String mDuration;
        public String mLanguage;
        public String mLastUpdated;
        public String mLongSynopsis;
        public String mShortSynopsis;
        public String mMovieName;
        public int mYear;
        public int mMovieId;
        public int mSeason;
        /**
         * Every list starts empty and parseResponse only appends to it. An absent array therefore
         * leaves an empty list rather than null, and one instance holds the result of one parse.
         */
        public List<CastMember> mCastMembers = new ArrayList<>();
        public List<CrewMember> mCrewMembers = new ArrayList<>();
        public List<PackShot> mPackShots = new ArrayList<>();
        public List<Genre> mGenres = new ArrayList<>();
        public List<Episode> mEpisodes = new ArrayList<>();
        public String mRating;
        public List<Trailer> mTrailers = new ArrayList<>();

        @Override
        protected String parseResponse(JSONObject jsonObj) throws JSONException {
            // Every field is read from the nested Metadata object, not from the top level of the
            // reply.
            JSONObject metaData = jsonObj.optJSONObject(METADATA_KEY);
            // optString gives an empty string for a missing key, so string fields are not left
            // null by this parse.
            mCopyRight = metaData.optString(MOVIE_COPYRIGHT_KEY);
            mDefaultLanguageUsed = metaData.optBoolean(MOVIDE_DEFAULT_LANGUAGE_USED_KEY,false);
            mDuration = metaData.optString(MOVIE_DURATION_KEY);
            // The movie language comes from the Language key, the same key that each pack shot
            // uses.
            mLanguage = metaData.optString(MOVIE_PACKSHOT_LANGUAGE_KEY);
            mLongSynopsis = metaData.optString(MOVIE_LONG_SYNOPSIS_KEY);
            mShortSynopsis = metaData.optString(MOVIE_SHORT_SYNOPSIS_KEY);
            mRating= metaData.optString(MOVIE_RATING_KEY);
            mMovieName = metaData.optString(MOVIE_NAME_KEY);
            // optInt gives 0 when Year is absent or not numeric.
            mYear = metaData.optInt(MOVIE_YEAR_KEY);
            // Season is 0 when the key is absent.
            mSeason = metaData.optInt(SERIES_SEASON_KEY,0);
            // get pack shots
            JSONArray packShotArray = metaData.optJSONArray(MOVIE_PACKSHOTS_KEY);
            if (packShotArray != null) {
                int length = packShotArray.length();
                JSONObject packShotObject;
                PackShot data;
                for (int counter = 0; counter < length; counter++) {
                    // getJSONObject throws JSONException for an element that is not an object.
                    // That ends the whole parse, and entries already appended stay in their lists.
                    packShotObject = packShotArray.getJSONObject(counter);
                    data = new PackShot();
                    data.mPackShotType = packShotObject.optString(MOVIE_PACKSHOT_TYPE_KEY);
                    data.mPackShotUrl = packShotObject.optString(MOVIE_PACKSHOT_URL_KEY);
                    data.mWidth = packShotObject.optInt(MOVIE_PACKSHOT_WIDTH_KEY);
                    data.mHeight = packShotObject.optInt(MOVIE_PACKSHOT_HEIGHT_KEY);
                    data.mLanguage = packShotObject.optString(MOVIE_PACKSHOT_LANGUAGE_KEY);
                    mPackShots.add(data);
                }
            }

            // get trailers
            JSONArray trailersArray = metaData.optJSONArray(MOVIE_TRAILERS_KEY);
            if (trailersArray != null) {
                int length = trailersArray.length();
                JSONObject trailerObj;
                Trailer data;

                for (int i = 0; i < length; i++) {
                    trailerObj = trailersArray.getJSONObject(i);
                    data = new Trailer();
                    // CDNType stays a raw int code, and is 0 when absent.
                    data.mCdnType = trailerObj.optInt(MOVIE_CDN_TYPE_KEY);
                    data.mFileSize = trailerObj.optInt(MOVIE_FILE_SIZE_KEY);
                    data.mTrailerUrl = trailerObj.optString(MOVIE_TRAILER_URL_KEY);
                    mTrailers.add(data);
                }
            }

            // get casts
            JSONArray castArray = metaData.optJSONArray(MOVIE_CASTS_KEY);
            if (castArray != null) {
                int length = castArray.length();
                CastMember data;
                JSONObject castObj;
                for (int counter = 0; counter < length; counter++) {
                    castObj = castArray.getJSONObject(counter);
                    data = new CastMember();
                    data.mName = castObj.optString(MOVIE_CAST_NAME_KEY);
                    mCastMembers.add(data);
                }
            }
            // get crew
            JSONArray crewArray = metaData.optJSONArray(MOVIE_CREWS_KEY);
            if (crewArray != null) {
                int length = crewArray.length();
                JSONObject crewObj;
                CrewMember data;
                for (int counter = 0; counter < length; counter++) {
                    crewObj = crewArray.getJSONObject(counter);
                    data = new CrewMember();
                    data.mName = crewObj.optString(MOVIE_CREW_NAME_KEY);
                    data.mRole = crewObj.optString(MOVIE_CREW_ROLE_KEY);
                    mCrewMembers.add(data);
                }
            }

            // get genres
            JSONArray genreArray = metaData.optJSONArray(MOVIE_GENRES_KEY);
            if(genreArray!=null){
                int length = genreArray.length();
                for(int i=0;i<length;i++){
                    Genre data = new Genre();
                    JSONObject genre = genreArray.optJSONObject(i);
                    // Each genre's name sits under the Genre1 key.
                    data.mName = genre.optString(MOVIE_GENRE_KEY);
                    mGenres.add(data);
                }
            }

            // get episodes
            JSONArray episodesArray = metaData.optJSONArray(EPISODE_KEY);
            if(episodesArray!=null) {
                // Episodes keep the order the server sent. mEpisodeNumber is 0 when absent and is
                // not used for sorting.
                for (int i = 0, length = episodesArray.length(); i < length; i++) {
                    JSONObject episode = episodesArray.getJSONObject(i);
                    Episode data = new Episode();
                    data.mDuration = episode.optString(EPISODE_DURATION_KEY);
                    data.mLongSynopsis = episode.optString(EPISODE_LONG_SYNOPSIS_KEY);

                    data.mShortSynopsis = episode.optString(EPISODE_SHORT_SYNOPSIS_KEY);
                    data.mTitle = episode.optString(EPISODE_TITLE_KEY);
                    data.mEpisodeNumber = episode.optInt(EPISODE_EPISODE_KEY);

                    mEpisodes.add(data);
                }
            }

            return null;
        }

        /**
         * Holds one pack shot image: its type, thumbnail URL, pixel width and height (0 when
         * absent) and language.
         */
        public static class PackShot implements Serializable {
            private static final long serialVersionUID = 6298731687585528218l;
            public String mLanguage;
            public String mPackShotType;
            public String mPackShotUrl;
            public int mWidth;
            public int mHeight;

        }

        /**
         * Holds one trailer: its CDN type code, total byte count from TotalBytes, and URL.
         */
        public static class Trailer implements Serializable {
            private static final long serialVersionUID = 6604007560164145979l;
            public int mCdnType;
            public int mFileSize;
            public String mTrailerUrl;

        }

        public static class CastMember implements Serializable {
            private static final long serialVersionUID = 3488026121751956337l;
            public String mName;
        }

        public static class CrewMember implements Serializable {
            private static final long serialVersionUID = -6453233399175803347l;

            public String mRole;
            public String mName;
        }

        public static class Genre implements Serializable{
            private static final long serialVersionUID = 659764775350976522L;
            public String mName;
        }

        /**
         * Holds one episode of a series. The duration stays the string the server sent.
         */
        public static class Episode implements Serializable{
            private static final long serialVersionUID = -3983846730076464981L;
            public String mTitle;
            public String mShortSynopsis;
            public String mLongSynopsis;
            public int mEpisodeNumber;
            public String mDuration;
        }
    }
}
