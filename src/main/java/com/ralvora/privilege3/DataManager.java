package com.ralvora.privilege3;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvora.privilege3.download.DownloadManager;
import com.ralvora.privilege3.network.data.BaseItem;
import com.ralvora.privilege3.network.data.MovieItem;
import com.ralvora.privilege3.network.data.MovieMetadataRequest;
import com.ralvora.privilege3.network.data.SeriesItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data manager for reading from local preference storage and also storing data in classes
 *
 */
@SuppressWarnings("unchecked")
public class DataManager {
	/*Keys for preferences used by the application*/
	public static final String USER_EMAIL = "pm.USER_EMAIL";
	public static final String USER_PASSWORD = "pm.USER_PASSWORD";
	public static final String SESSION_ID = "pm.SESSION_ID";
	public static final String USER_NONCE = "pm.USER_NOUNCE";
    public static final String CAMPAIGN_ID = "pm.CAMPAIGN_ID";
    public static final String AUDIO_LANGUAGE_SETTING = "pm.AUDIO_LANGUAGE_SETTTING";
    public static final String SUB_LANGUAGE_SETTING = "pm.SUB_LANGUAGE_SETTTING";
	public static final String AUTO_LOGIN = "pm.AUTO_LOGIN";
    public static final String REMEMBER_ME = "pm.REMEMBER_ME";
	public static final String MAC_ADDRESS = "pm.MAC_ADDRESS";
	public static final String HAS_LOGGED_IN = "pm.HAS_LOGGED_IN";
    public static final String MOBILE_ENABLED = "pm.MOBILE_ENABLED";
    public static final String SD_CARD_DOWNLOAD = "pm.SD_CARD_DOWNLOAD";
    public static final String AVAILABLE_DOWNLOADS = "pm.AVAILABLE_DOWNLOADS";
    public static final String LOCAL_API_KEY = "pm.LOCAL_API_KEY";

    /*Private keys/ definitions*/
	private final static String PREFERENCES_FILE_NAME = "com.culvert_digital.privilegemovies2.privatePreferences";
    public final static String LANGUAGE_CACHE = "languages.db";
    private static SecretKey key = null;
    /**
     * This is a cache file name, not a preference key.
     */
    private static final String AUTO_REDEEMED_IDS = "specialpromos";

    /*Private data fields*/
	public static List<BaseItem> movieList = new ArrayList<BaseItem>();

    /**
     * Given a movie id and product id this will give the associated movie item
     * @param movieID The movie id to search for
     * @param productID The child product id to search for in series episodes
     * @return the matching item, or null if none found
     */
	public static BaseItem getMovieItem(int movieID, int productID) {

		for(int i = 0; i < movieList.size(); i++) {
			BaseItem movie = movieList.get(i);

			// Anything that is not a MovieItem is cast to SeriesItem. The list may hold only these
			// two types.
			if(!(movie instanceof MovieItem)) {
				for(int j = 0; j < ((SeriesItem)movie).mEpisodes.size(); j++) {
					// A series matches only when the id matches and one of its episodes has the
					// given child product id. For a plain movie, productID is ignored.
					if(movie.mMovieId == movieID && ((SeriesItem) movie).mEpisodes.get(j).mAudioOptions.mChildProductId == productID) {
                        return movie;
                    }
				}
			} else {
				if(movie.mMovieId == movieID) {
                    return movie;
                }
			}
		}
		return null;
	}

    /**
     * Erases static movie list in app
     */
	public static void resetMovieList(){
		movieList.clear();
	}

    /**
     * Changes all movies in the movie list to use the given audio language as default
     * @param lang the audio language to use
     */
	public static void updateDefaultAudioLanguage(String lang){
		for(int i = 0; i < movieList.size(); i++){
			BaseItem item = movieList.get(i);
			if(!(item instanceof MovieItem)){
                /*Series item*/
                SeriesItem series = (SeriesItem)item;
                // A series is left alone if any of its episodes has started downloading. The
                // language is checked against episode 0's options only.
                boolean downloadStarted = false;
                for(int j = 0; j < series.mEpisodes.size(); j++){
                    if(DownloadManager.hasStartedDownloading(item.mMovieId, series.mEpisodes.get(j).mAudioOptions.mChildProductId)){
                        /*Download already started do not change values*/
                        downloadStarted = true;
                        break;
                    }
                }
                // The check uses exact, case-sensitive contains, unlike the case-insensitive match
                // in cacheMovieList.
                if(!downloadStarted && series.mEpisodes.get(0).mAudioOptions.mLanguages.contains(lang)){
                    item.mCurrentAudioLanguage = lang;
                }
            } else {
                /*Movie item*/
                MovieItem movie = (MovieItem)item;
                if(!DownloadManager.hasStartedDownloading(item.mMovieId, movie.mAudioOptions.mChildProductId) && movie.mAudioOptions.mLanguages.contains(lang)){
                    item.mCurrentAudioLanguage = lang;
                }
            }
		}
	}

    /**
     * Changes all movies in the movie list to use the given subtitle language as default
     * @param lang the subtitle language to use
     */
    public static void updateDefaultSubLanguage(String lang){
        for(int i = 0; i < movieList.size(); i++){
            BaseItem item = movieList.get(i);
            if(!(item instanceof MovieItem)){
                /*Series item*/
                SeriesItem series = (SeriesItem)item;
                boolean downloadStarted = false;
                for(int j = 0; j < series.mEpisodes.size(); j++){
                    // The download check uses the audio options' child product id, the same id
                    // used in updateDefaultAudioLanguage.
                    if(DownloadManager.hasStartedDownloading(item.mMovieId, series.mEpisodes.get(j).mAudioOptions.mChildProductId)){
                        /*Download already started do not change values*/
                        downloadStarted = true;
                        break;
                    }
                }
                if(!downloadStarted && series.mEpisodes.get(0).mSubtitleOptions.mLanguages.contains(lang)){
                    item.mCurrentSubLanguage = lang;
                }
            } else {
                /*Movie item*/
                MovieItem movie = (MovieItem)item;
                if(!DownloadManager.hasStartedDownloading(item.mMovieId, movie.mAudioOptions.mChildProductId) && movie.mSubtitleOptions.mLanguages.contains(lang)){
                    item.mCurrentSubLanguage = lang;
                }
            }
        }
    }

    /**
     * Retrieves the secret key used for encrypting and decrypting data using AES
     *
     * @param context application's context, used to access private files
     */
	private final static void getSecretKey(Context context){

        // The key lives in a static field for the process and is loaded once from secret.bin by
        // Java serialization. Any failure to read it, including a missing file, falls through to
        // generating a new 128-bit AES key that overwrites the file. String preferences written
        // under the earlier key then fail to decrypt and read back as empty.
        if(key == null){

            try{
                /*Try to open the file for an existing key*/
                FileInputStream fis = context.openFileInput("secret.bin");

                ObjectInputStream ois = new ObjectInputStream(fis);
                key = (SecretKey)ois.readObject();

                ois.close();
            } catch (Exception e) {
                e.printStackTrace();
                try{
                    /*No key has been generated yet, generate a key and cache it*/
                    KeyGenerator kgen = KeyGenerator.getInstance("AES");
                    SecureRandom sr = new SecureRandom();

                    kgen.init(128, sr);
                    key = kgen.generateKey();

                    FileOutputStream fos = context.openFileOutput("secret.bin", Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);

                    oos.writeObject(key);
                    oos.close();
                } catch (Exception ignore) {

                }
            }
        }
	}

    /**
     * Encrypts data with the cached secret key
     * @param value the value to encrypt
     * @return the encrypted bytes
     * @throws Exception
     */
    private final static byte[] encrypt(String value) throws Exception{
        // The key must already be set by getSecretKey. Both methods pass the bare "AES"
        // transformation and use the platform default charset for getBytes and new String, so both
        // sides must change together or stored values stop decrypting.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(value.getBytes());
    }

    /**
     * Decrypts data using the cached secret key
     * @param data the data to decrypt
     * @return the decrypted string
     * @throws Exception
     */
    private final static String decrypt(byte[] data) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return new String(cipher.doFinal(data));
    }

    /**
     * Saves a boolean preference in the application's private shared preferences
     * @param context the context of the setting, used for getting application's environment
     * @param keyVal the preference key
     * @param value the value to set to the key
     */
	public final static void setPreference(Context context, String keyVal, boolean value) {
		
		// Booleans and ints go to SharedPreferences, while strings go to per-key encrypted files.
		// The same key name used as a boolean and as a string does not collide.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(keyVal, value);
		editor.commit();
	}

    /**
     * Gets a boolean value from the application's private  shared preferences.
     * @param context the context of the setting, used for getting application's environment
     * @param keyVal the preference key to retrieve
     * @return the boolean value of the preference
     */
	public final static boolean getBooleanPreference(Context context, String keyVal){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// An unset key reads as false.
		return pref.getBoolean(keyVal, false);
	}

    /**
     * Determines the user's preference for downloading
     * @param context the application's context used to get resources
     * @return True if mobile preferable
     */
    public static final boolean getMobilePref(Context context) {

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Same lookup as getBooleanPreference with MOBILE_ENABLED, so it defaults to false.
        return pref.getBoolean(DataManager.MOBILE_ENABLED, false);
    }

    /**
     * Saves a string preference encrypted in a private file named after the key
     * @param context the context of the setting, used for getting application's environment
     * @param keyVal the preference key
     * @param value the value to set to the key
     */
	public final static void setPreference(Context context, String keyVal, String value){

        try{
            getSecretKey(context);

            // Opening the file truncates it before encryption runs. If encrypt throws, the file is
            // left empty, the later readInt fails, and the value reads back as an empty string.
            FileOutputStream fos = context.openFileOutput(keyVal, Context.MODE_PRIVATE);
            byte[] data = encrypt(value);

            DataOutputStream dos = new DataOutputStream(fos);

            // File format: a 4-byte length, then that many ciphertext bytes. getStringPreference
            // reads it back in the same order.
            dos.writeInt(data.length);
            dos.write(data);
            dos.flush();
            dos.close();

        } catch(Exception ignore){

        }
	}

    /**
     * Gets a string value from the encrypted private file named after the key.
     * @param context the context of the setting, used for getting application's environment
     * @param keyVal the preference key to retrieve
     * @return the string value of the preference, empty if not found
     */
	public final static String getStringPreference(Context context, String keyVal){
        String val = "";


        try{
            getSecretKey(context);
            FileInputStream fis = context.openFileInput(keyVal);
            DataInputStream dis = new DataInputStream(fis);

            // Every failure gives an empty string: a missing file, a short file, a zero or
            // negative length, or a failed decrypt.
            int length = dis.readInt();

            if(length < 1){
                fis.close();
                return val;
            }

            byte[] data = new byte[length];
            dis.read(data, 0, length);
            dis.close();

            val = decrypt(data);

        } catch(Exception ignore){

        }

        return val;
	}

    /**
     * Saves a int preference in the application's private shared preferences
     * @param context the context of the setting, used for getting application's environment
     * @param keyVal the preference key
     * @param value the value to set to the key
     */
	public final static void setPreference(Context context, String keyVal, int value) {
        getSecretKey(context);
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(keyVal, value);
		editor.commit();
	}

    /**
     * Retrieves a int preference from the application's private shared preferences
     * @param context the context of the setting, used for getting application's environment
     * @param keyVal the preference key
     * @return the value that has been retrieved, returns 0 as default if no preference has been set
     */
	public final static int getIntegerPreference(Context context, String keyVal){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// An unset key reads as 0, so 0 cannot be told apart from "never set".
		return pref.getInt(keyVal, 0);
	}

    /**
     * Stores the movie list in the application's cache folder.
     * @param context application's context, used to get application folder
     * @param moviesList the movie list to store
     */
	public final static void cacheMovieList(Context context, List<BaseItem> moviesList) {
		
		// An empty in-memory list means this is the first load, so saved language preferences are
		// applied. Matching ignores case, but the stored value takes the casing from the item's
		// own list. Items with no match keep the languages they came with.
		if(movieList.size() == 0) {
			for(int i = 0; i < moviesList.size(); i++) {
				BaseItem item = moviesList.get(i);
				
				if(item instanceof MovieItem) {
					MovieItem movie = (MovieItem)item;
					
					for(int j = 0; j < movie.mAudioOptions.mLanguages.size(); j++) {
						if(movie.mAudioOptions.mLanguages.get(j).equalsIgnoreCase(getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
							movie.mCurrentAudioLanguage = movie.mAudioOptions.mLanguages.get(j);
							break;
						}
					}
					
	
					for(int j = 0; j < movie.mSubtitleOptions.mLanguages.size(); j++) {
						if(movie.mSubtitleOptions.mLanguages.get(j).equalsIgnoreCase(getStringPreference(context, SUB_LANGUAGE_SETTING))) {
							movie.mCurrentSubLanguage = movie.mSubtitleOptions.mLanguages.get(j);
							break;
						}
					}
					
				} else {
					SeriesItem series = (SeriesItem) item;
					
					// Series carry their language options on the first episode only. Every series
					// must therefore have at least one episode, or get(0) throws.
					SeriesItem.EpisodeItem episode = series.mEpisodes.get(0);
					for(int j = 0; j < episode.mAudioOptions.mLanguages.size(); j++) {
						if(episode.mAudioOptions.mLanguages.get(j).equalsIgnoreCase(getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
							series.mCurrentAudioLanguage = episode.mAudioOptions.mLanguages.get(j);
							break;
						}
					}
					

					for(int j=0; j<episode.mSubtitleOptions.mLanguages.size(); j++) {
						if(episode.mSubtitleOptions.mLanguages.get(j).equalsIgnoreCase(getStringPreference(context, SUB_LANGUAGE_SETTING))) {
							series.mCurrentSubLanguage = episode.mSubtitleOptions.mLanguages.get(j);
							break;
						}
					}					
				}
			}
		} else {
			// On later loads, the user's current languages and download locations are carried over
			// by movie id. Items with no earlier entry keep their server values.
			for(int i = 0; i < moviesList.size(); i++) {
				BaseItem item = moviesList.get(i);
				
				for(int k = 0; k < movieList.size(); k++) {
					BaseItem oldItem = movieList.get(k);
					
					if(oldItem.mMovieId == item.mMovieId) {
						item.mCurrentAudioLanguage = oldItem.mCurrentAudioLanguage;
						item.mCurrentSubLanguage = oldItem.mCurrentSubLanguage;
						
						// This assumes an id keeps its type between lists. A movie id that turned
						// into a series, or the other way round, throws ClassCastException on the
						// cast.
						if(item instanceof MovieItem) {
							((MovieItem)item).mPrefDownloadLocation = ((MovieItem)oldItem).mPrefDownloadLocation;
						} else {
							SeriesItem oldSeries = (SeriesItem) oldItem;
							SeriesItem series = (SeriesItem) item;
							
							// Episode download locations are copied by position, only up to the
							// shorter of the two episode lists.
							for(int j = 0; j < series.mEpisodes.size() && j < oldSeries.mEpisodes.size(); j++) {
								series.mEpisodes.get(j).mPrefDownloadLocation = oldSeries.mEpisodes.get(j).mPrefDownloadLocation;
							}
						}
						
						break;
					}
				}
			}
		}
		
		// The caller's list becomes the shared static list itself. Later changes through either
		// reference affect both.
		movieList = moviesList;

		try {
            String userEmail = DataManager.getStringPreference(context, USER_EMAIL);
			// The cache file name includes the stored user email, so each account reads and writes
			// its own list.
			File movieCache = new File(context.getCacheDir(), "MovieList" + userEmail);
			
			if(!movieCache.exists()) {
				movieCache.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(movieCache);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(movieList);
			oos.close();
			fos.close();
		} catch(Exception e) {
			
		}
	}

    /**
     * Writes the in-memory movie list to the application's cache folder
     * @param context application's context, used to get application folder
     */
	public final static void cacheMovieList(Context context) {
		try {
            String userEmail = DataManager.getStringPreference(context, USER_EMAIL);
			File movieCache = new File(context.getCacheDir(), "MovieList" + userEmail);
			
			if(!movieCache.exists()) {
				movieCache.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(movieCache);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(movieList);
			oos.close();
			fos.close();
		} catch(Exception e) {
			
		}
	}

    /**
     * Gets the cached movie list from disk, takes a fair amount of time depending on
     * the size of the list.
     * @param context application's context, used to get files
     * @return the cached movie list
     */
	public final static List<BaseItem> getCachedMovieList(Context context) {
		try {
            String userEmail = DataManager.getStringPreference(context, USER_EMAIL);
			File movieCache = new File(context.getCacheDir(), "MovieList" + userEmail);

			// With no cache file, the current in-memory list is returned unchanged. If reading
			// fails, the static list stays as it was, or is whatever was assigned before the
			// failure.
			if(!movieCache.exists()) {
				return movieList;
			}

			FileInputStream fis = new FileInputStream(movieCache);

			ObjectInputStream ois = new ObjectInputStream(fis);
			movieList = (List<BaseItem>)ois.readObject();

			ois.close();
			fis.close();

			// Loaded lists are re-sorted, which also drops language codes that are not in the
			// order list.
			sortMovieLanguages();
		} catch(Exception e) {
		}

		return movieList;
	}

    /**
     * Helper method for creating a consistent file name
     * @param context application's context, used to get various services
     * @param movieId the id of the movie the data is for
     * @return the file name
     */
    private static String getMetaDataCacheName(Context context, int movieId) {

        // The metadata cache name includes the location and language codes, so a change of either
        // misses the cache rather than reusing it.
        String location = LocationHelper.getISOLocation(context);
        String lang = LocationHelper.getLanguageForLocale(context);

        return "MetaData" + movieId + location + lang;
    }

    /**
     * Caches the data object associated with the movie metadata request
     * @param context application's context, used to get various services
     * @param data the data object to cache
     * @param movieId the id of the movie the data object is for
     */
	public final static void cacheMetaData(Context context, MovieMetadataRequest.Response data, int movieId) {
		try {
			File movieCache = new File(context.getCacheDir(), getMetaDataCacheName(context, movieId));
			
			if(!movieCache.exists()) {
				movieCache.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(movieCache);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
			fos.close();
		} catch(Exception e) {}
	}

    /**
     * Returns the response object associated with the metadata request for the given movie id
     * @param context application's context, used to get application cache directory
     * @param movieId the id of the movie
     * @return the response object or null if no data found
     */
	public final static MovieMetadataRequest.Response getCachedMetaData(Context context, int movieId) {
		try {
			File movieCache = new File(context.getCacheDir(), getMetaDataCacheName(context, movieId));
			
			if(!movieCache.exists()) {
				// Any read or cast failure also returns null, so callers cannot tell a corrupt
				// file from a missing one.
				return null;
			}

			FileInputStream fis = new FileInputStream(movieCache);

			ObjectInputStream ois = new ObjectInputStream(fis);
			MovieMetadataRequest.Response data = (MovieMetadataRequest.Response)ois.readObject();
			ois.close();
			fis.close();
			
			return data;
		} catch(Exception e) {
			return null;
		}
	}

    /**
     * Caches the data object associated with the product details
     * @param context application's context, used to get various services
     * @param data the data object to cache
     * @param movieId the id of the product related to the data object
     */
	public final static void cacheDownloadInfo(Context context, ProductDetails data, int movieId) {
		try {
			// Download info is keyed by id alone, with no account or location in the name.
			File movieCache = new File(context.getCacheDir(), "DownloadInfo" + movieId);
			
			if(!movieCache.exists()) {
				movieCache.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(movieCache);

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
			fos.close();
		} catch(Exception e) {
			
		}
	}

    /**
     * Returns the associated product details object for the given product id
     * @param context application's context, used to get application cache directory
     * @param movieId the id of the product to get details for
     * @return the details object associated with the product id, null if not found
     */
	public final static ProductDetails getCacheDownloadInfo(Context context, int movieId) {
		try {
			File movieCache = new File(context.getCacheDir(), "DownloadInfo" + movieId);

			if(!movieCache.exists()) {
				return null;
			}

			FileInputStream fis = new FileInputStream(movieCache);

			ObjectInputStream ois = new ObjectInputStream(fis);
			ProductDetails details = (ProductDetails)ois.readObject();

			ois.close();
			fis.close();

			return details;
		} catch(Exception e) {
			return null;
		}
	}

    /**
     * Caches a list of ids that are to be automatically redeemed
     * @param context the application's context, used to get application directory
     * @param data a list of ids to automatically redeem
     */
    public final static void cacheAutoRedeemIds(Context context, ArrayList<Long> data) {
        try {
            File movieCache = new File(context.getCacheDir(), AUTO_REDEEMED_IDS);

            if (!movieCache.exists()) {
                movieCache.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(movieCache);

            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
            oos.close();
            fos.close();
        } catch (Exception e) {

        }
    }

    /**
     * Retrieves the Ids that need to be automatically redeemed
     * @param context the application's context, used to get application directory
     * @return an arraylist containing ids to redeem, null if nothing is cached, empty array list
     *         if reading fails
     */
    public final static ArrayList<Long> getCacheAutoRedeemIds(Context context) {
        try {
            File movieCache = new File(context.getCacheDir(), AUTO_REDEEMED_IDS);

            if (!movieCache.exists()) {
                // null means nothing was ever cached. An empty list means a file exists but could
                // not be read.
                return null;
            }

            FileInputStream fis = new FileInputStream(movieCache);

            ObjectInputStream ois = new ObjectInputStream(fis);
            ArrayList<Long> data = (ArrayList<Long>) ois.readObject();
            ois.close();
            fis.close();

            return data;
        } catch (Exception e) {
            return new ArrayList<Long>();
        }
    }

    /**
     * Sorts languages in the movie list by a custom order arrangement
     */
    public final static void sortMovieLanguages() {

        /*Custom language order*/
        ArrayList<String> languageList = new ArrayList<String>();
        languageList.add("AR");
        languageList.add("CS");
        languageList.add("DA");
        languageList.add("NL");
        languageList.add("EN");
        languageList.add("FI");
        languageList.add("FR");
        languageList.add("DE");
        languageList.add("EL");
        languageList.add("HI");
        languageList.add("HU");
        languageList.add("ID");
        languageList.add("IT");
        languageList.add("JA");
        languageList.add("MS");
        languageList.add("NO");
        languageList.add("PL");
        languageList.add("PT");
        languageList.add("PP");
        languageList.add("RU");
        languageList.add("ZH");
        languageList.add("SK");
        languageList.add("ES");
        languageList.add("CA");
        languageList.add("SV");
        languageList.add("TH");
        languageList.add("CN");
        languageList.add("TR");
        languageList.add("VI");

        // Codes not in languageList are dropped, and matching is case-sensitive. Example: audio
        // ["FR", "XX", "AR"] becomes ["AR", "FR"]. mCurrentAudioLanguage and mCurrentSubLanguage
        // are not touched, so they may name a code that is no longer listed.
        for (int i = 0; i < movieList.size(); i++) {
            BaseItem item = movieList.get(i);

            if (item instanceof MovieItem) {
                MovieItem movieItemOriginal = (MovieItem) item;
                /*Keep only languages from the order list, in that order*/

                ArrayList<String> newAudio = new ArrayList<String>();
                ArrayList<String> newSub = new ArrayList<String>();
                for (int j = 0; j < languageList.size(); j++) {
                    if (movieItemOriginal.mAudioOptions.mLanguages.contains(languageList.get(j))) {
                        newAudio.add(languageList.get(j));
                    }

                    if (movieItemOriginal.mSubtitleOptions.mLanguages.contains(languageList.get(j))) {
                        newSub.add(languageList.get(j));
                    }
                }

                movieItemOriginal.mAudioOptions.mLanguages = newAudio;
                movieItemOriginal.mSubtitleOptions.mLanguages = newSub;
            } else {
                SeriesItem movieItemOriginal = (SeriesItem) item;

                /*Keep only languages from the order list, in that order*/
                ArrayList<String> newAudio = new ArrayList<String>();
                ArrayList<String> newSub = new ArrayList<String>();
                for (int j = 0; j < languageList.size(); j++) {
                    // For series, only the first episode's lists are read and replaced. Other
                    // episodes keep their order.
                    if (movieItemOriginal.mEpisodes.get(0).mAudioOptions.mLanguages.contains(languageList.get(j))) {
                        newAudio.add(languageList.get(j));
                    }

                    if (movieItemOriginal.mEpisodes.get(0).mSubtitleOptions.mLanguages.contains(languageList.get(j))) {
                        newSub.add(languageList.get(j));
                    }
                }

                movieItemOriginal.mEpisodes.get(0).mAudioOptions.mLanguages = newAudio;
                movieItemOriginal.mEpisodes.get(0).mSubtitleOptions.mLanguages = newSub;
            }
        }
    }
}
