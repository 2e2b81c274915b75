/*
 * Loads the app's user-facing text for the device language from a JSON file into a static list
 * indexed by the ID enum, and maps two-letter language codes to display names. initManager must
 * run before getString or formatString return anything but empty text. It reads a cached file from
 * the app cache directory when one exists and falls back to the bundled asset, then rebuilds the
 * list from the ID constants. makeLanguageArray and getTranslationForLanguage turn code lists,
 * such as those from the three list builders at the end, into readable names: the first from the
 * loaded JSON text, the second from Android string resources.
 */
package com.ralvora.privilege3;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class StringManager
{
    /**
     * Each constant's name is the JSON key initManager looks up, and its ordinal is its index in
     * stringData. Renaming a constant changes which key is read, while adding or reordering
     * constants needs no other change because the list is rebuilt from values() on every load.
     */
    public enum ID {
        about,
        acquiring_license,
        added_to_download_queue,
        all_content,
        all_credits_used,
        allow_mobile,
        already_registered,
        app_title,
        audio_arabic, //Arabic
        audio_czech,
        audio_danish,
        audio_dutch,
        audio_english, //English
        audio_finnish,
        audio_french, //French
        audio_german, //German
        audio_greek, //Greek
        audio_hindi,
        audio_hungarian,
        audio_indonesian,
        audio_italian,
        audio_japanese,
        audio_language,
        audio_malay,
        audio_norwegian,
        audio_polish,
        audio_portuguese, //Portuguese
        audio_portuguese_br,
        audio_russian, //Russian
        audio_simplified_chinese,
        audio_slovak,
        audio_spanish, //Spanish
        audio_spanish_lam,
        audio_swedish,
        audio_thai,
        audio_traditional_mandarin, //Traditional Mandarin
        audio_turkish,
        audio_vietnamese,
        bufferring,
        cancel,
        cannot_find_1,
        cannot_find_2,
        cannot_find_3,
        cannot_find_4,
        cannot_find_5,
        cannot_find_code,
        cellular_data,
        change_password,
        check_connection,
        choose_movies,
        confirm,
        confirm_new_password,
        confirm_password_label,
        connect_to_wifi,
        contact_address,
        content_not_found,
        continue_on,
        create_account,
        data_rates,
        delete,
        delete_confirm,
        delete_confirm_episode,
        delete_movie,
        director,
        dont_show_me,
        download,
        download_language,
        download_later,
        download_location,
        download_manager,
        download_to_manager_paused,
        download_movie,
        download_movie_audio_sub,
        download_movie_just_audio,
        download_movie_title,
        download_saved_to_internal,
        download_saved_to_sd_card,
        download_season_episode,
        download_to_device,
        download_to_manager,
        download_to_sd_card,
        downloading,
        downloading_new,
        email_address,
        email_sent,
        enter_email,
        entered_password_doesnt_match,
        episode,
        error,
        faqs,
        faqs_link,
        forgot_password,
        forgotten_password,
        general_network_error,
        generic_network_failure,
        help,
        incorrect_password,
        info_button_1,
        info_button_2,
        info_button_3,
        invalid_code,
        invalid_email,
        invalid_password,
        keep,
        lang_unavailable,
        language_setting_change,
        log_in,
        login_error,
        logout,
        logout_pm,
        manage_download,
        manage_movie,
        menu_redemption_code,
        more_movie_selections,
        movie_unavailable,
        movies_selected,
        my_collection,
        network_error,
        new_password,
        new_password_saved,
        not_enough_space,
        not_enough_space_free_space,
        off,
        ok,
        old_password,
        on,
        password,
        password_match_fail,
        password_requirements,
        paste_here,
        paused,
        phone_memory,
        play,
        please_connect,
        please_enter_your_details,
        privacy,
        privacy_link,
        queued,
        redeem,
        redeem_credits,
        redeemed,
        request_error,
        request_time_error,
        required_fields,
        save,
        sd_card,
        sd_card_removed,
        season_episode,
        select_your_movies,
        select_your_titles,
        selectStore_body,
        service_unavailable,
        session_expired_error,
        settings,
        starring,
        submit,
        subtitle_language,
        subtitles,
        support_contact,
        synopsis,
        temporary_password,
        terms,
        terms_agreement,
        terms_link,
        terms_not_accepted,
        terms_of_use,
        territory_not_found,
        territory_support_error,
        thanks_for_registering,
        the_blacklist,
        try_again,
        verify_age_and_accept,
        video_error,
        watch_trailer,
        welcome_to_pm,
        wifi_lost,
        year_entry_error,
        your_voucher_code,
        redeem_credits_new,
        /**
         * These two constants also get list entries, since initManager walks every constant.
         * COUNT_ALWAYS_LAST only sets the initial capacity of stringData, and PLACE_HOLDER sits
         * after it, so that capacity is two less than the number of entries actually stored.
         */
        COUNT_ALWAYS_LAST,
        PLACE_HOLDER,
    }

    /**
     * Loaded strings in ordinal order; the list is empty until initManager runs and is shared by
     * every caller because it is static.
     */
    private static List<String> stringData = new ArrayList<String>(ID.COUNT_ALWAYS_LAST.ordinal());
    /**
     * Set after a failed read or parse so the next attempt skips the cached file and reads the
     * bundled asset; cleared again at the end of every completed load.
     */
    private static boolean parseFailure = false;

    /**
     * Reads the whole file into memory, decodes it and parses it as one JSON object, then fills
     * stringData with one entry per ID constant. On a first failure it calls itself once, reading
     * from the asset; if that also fails the list is filled with empty strings, so after this
     * returns every ordinal has an entry.
     */
    public static void initManager(Context context)
    {
    	// Starts empty so that, if both reads fail, the loop below still runs and stores an empty
    	// string for every ID.
    	JSONObject stringJSON = new JSONObject();
    	try
    	{
            ByteArrayOutputStream dataBuilder = new ByteArrayOutputStream();
	        InputStream is;
	        String languageCode = LocationHelper.getLanguageForLocale(context);
	        // Lowercased with Locale.ENGLISH so the asset name doesn't depend on the device
	        // locale's casing rules; for a code of EN the asset is en.json.
	        String fileName = languageCode.toLowerCase(Locale.ENGLISH) + ".json";
	        // The cached copy is named by the code exactly as returned, with no lowercasing or
	        // extension, so for EN the cache file is EN inside the cache directory while the asset
	        // is en.json.
	        File cacheLocation = new File(context.getCacheDir(), languageCode);
	        // After a failure, parseFailure forces the bundled asset even when a cache file
	        // exists, which is how the retry in the catch block avoids rereading the same file.
	        if(cacheLocation.exists() && !parseFailure)
	        	is = new FileInputStream(cacheLocation);
	        else
	        	is = context.getResources().getAssets().open(fileName);
	        byte[] buffer = new byte[1024];
	        while (true)
	        {
	        		// read may fill only part of the buffer, so only amountRead bytes are copied;
	        		// -1 marks the end of the stream.
	        		int amountRead = is.read(buffer);
	        		if(amountRead == -1)
	        			break;
	            dataBuilder.write(buffer, 0, amountRead);
	        }
	        is.close();
	        // The whole file is decoded at once as UTF-16BE, so both the cached file and the
	        // asset must be stored in that encoding.
	        final String fileData = new String(dataBuilder.toByteArray(), Charset.forName("UTF-16BE"));
	            		
	        // Throws on malformed text or on a top-level value that is not an object, which sends
	        // control to the retry below.
	        stringJSON = new JSONObject(fileData);	
    	}
    	catch(Exception e)
    	{
    		//failure to parse file. Retry once from the bundled assets, otherwise use empty data.
    		Log.e("String Manager", "Strings failed to load");
    		e.printStackTrace();
    		// Only the first failure retries; on the second, parseFailure is already true, so
    		// execution falls through and fills the list from the empty object.
    		if(!parseFailure)
    		{
	    		parseFailure = true;
	    		// The recursive call reads the asset because parseFailure is now true and
	    		// completes its own load; the return stops this call from filling the list a
	    		// second time.
	    		initManager(context);
	    		return;
    		}
    	}
        
        // Cleared first so a repeated call replaces the old entries rather than appending after
        // them and shifting every index.
        stringData.clear();
        //load in data from the parsed JSONObject
        for(ID buildID : ID.values())
        {    
            // values() is in ordinal order, so the string for ID.about lands at index 0; optString
            // yields an empty string for a missing key instead of throwing.
            stringData.add(stringJSON.optString(buildID.name(), ""));
        }
        
        // Reset so the next call tries the cache file again.
        parseFailure = false;
    }
    
    /**
     * Returns the text for id, or an empty string when the list is shorter than the ordinal, as it
     * is before initManager has run.
     */
    public static String getString(ID id)
    {
        final int index = id.ordinal();
        
        if(index > -1 && index < stringData.size())
            return stringData.get(index);
        
        return "";
    }
    
    /**
     * Builds one display entry per input code, in the same order, by putting the prefix before the
     * loaded audio-language text; matching ignores case, so en and EN give the same result. For
     * prefix "Audio: " and codes ["fr", "xx"], the result is the prefix plus the audio_french
     * text, then Other Language!!! (xx) with no prefix. Each code is dereferenced, so a null entry
     * must be removed first.
     */
    public static ArrayList<String> makeLanguageArray(String prefix, ArrayList<String> languages)
    {
        ArrayList<String> newLanguages = new ArrayList<String>();
        String language;
        for(int i = 0; i < languages.size(); i++)
        {
            language = languages.get(i);
    		if(language.equalsIgnoreCase("AR"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_arabic));
	        }
	        else if(language.equalsIgnoreCase("CN"))
	        {
	        	// CN selects the traditional Mandarin text, while ZH further down selects
	        	// simplified Chinese, so the two codes are not interchangeable.
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_traditional_mandarin));
	        }
	        else if(language.equalsIgnoreCase("CS"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_czech));
	        }
	        else if(language.equalsIgnoreCase("DE"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_german));			        	
	        }
	        else if(language.equalsIgnoreCase("PL"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_polish));			        	
	        }
	        else if(language.equalsIgnoreCase("EL"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_greek));			        	
	        }
	        else if(language.equalsIgnoreCase("EN"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_english));			        	
	        }
	        else if(language.equalsIgnoreCase("ES"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_spanish));			        	
	        }
	        else if(language.equalsIgnoreCase("FR"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_french));			        	
	        }
	        else if(language.equalsIgnoreCase("HI"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_hindi));			        	
	        }
	        else if(language.equalsIgnoreCase("HU"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_hungarian));			        	
	        }
	        else if(language.equalsIgnoreCase("ID"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_indonesian));			        	
	        }
	        else if(language.equalsIgnoreCase("MS"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_malay));			        	
	        }
	        else if(language.equalsIgnoreCase("NL"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_dutch));			        	
	        }
	        else if(language.equalsIgnoreCase("NO"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_norwegian));			        	
	        }
	        else if(language.equalsIgnoreCase("PT"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_portuguese));			        	
	        }
	        else if(language.equalsIgnoreCase("PP"))
	        {
	        	// PP selects the audio_portuguese_br text, kept separate from PT.
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_portuguese_br));			        	
	        }
	        else if(language.equalsIgnoreCase("RU"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_russian));			        	
	        }
	        else if(language.equalsIgnoreCase("SK"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_slovak));			        	
	        }
	        else if(language.equalsIgnoreCase("SV"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_swedish));			        	
	        }
	        else if(language.equalsIgnoreCase("TH"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_thai));			        	
	        }
	        else if(language.equalsIgnoreCase("TR"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_turkish));			        	
	        }
	        else if(language.equalsIgnoreCase("ZH"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_simplified_chinese));			        	
	        }
	        else if(language.equalsIgnoreCase("FI"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_finnish));			        	
	        }
	        else if(language.equalsIgnoreCase("DA"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_danish));			        	
	        }
	        else if(language.equalsIgnoreCase("JA"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_japanese));			        	
	        }
	        else if(language.equalsIgnoreCase("VI"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_vietnamese));			        	
	        }
	        else if(language.equalsIgnoreCase("IT"))
	        {
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_italian));			        	
	        }
	        else if(language.equalsIgnoreCase("CA"))
	        {
	        	// CA selects the audio_spanish_lam text, distinct from ES.
	        	newLanguages.add(prefix + StringManager.getString(StringManager.ID.audio_spanish_lam));			        	
	        }
	        else
	        {
	        	// Any code not matched above lands here; the marker carries the original code but
	        	// not the prefix.
	        	newLanguages.add("Other Language!!! (" + language + ")");
	        }
        }
        
        return newLanguages;
    }

    /**
     * Maps the same codes as makeLanguageArray to a language name, but reads Android string
     * resources through the Context instead of the loaded JSON, so it doesn't depend on
     * initManager having run. Matching ignores case, an unknown code returns the Other Language
     * marker with the code, and a null code throws as soon as equalsIgnoreCase is called on it.
     */
    public static String getTranslationForLanguage(String language, Context context) {
    	if(language.equalsIgnoreCase("AR"))
        {
        	return context.getString(R.string.lang_arabic);
        }
        else if(language.equalsIgnoreCase("CN"))
        {
        	return context.getString(R.string.lang_traditional_mandarin);
        }
        else if(language.equalsIgnoreCase("CS"))
        {
        	return context.getString(R.string.lang_czech);
        }
        else if(language.equalsIgnoreCase("DE"))
        {
        	return context.getString(R.string.lang_german);			        	
        }
        else if(language.equalsIgnoreCase("PL"))
        {
        	return context.getString(R.string.lang_polish);			        	
        }
        else if(language.equalsIgnoreCase("EL"))
        {
        	return context.getString(R.string.lang_greek);			        	
        }
        else if(language.equalsIgnoreCase("EN"))
        {
        	return context.getString(R.string.lang_english);			        	
        }
        else if(language.equalsIgnoreCase("ES"))
        {
        	return context.getString(R.string.lang_spanish);			        	
        }
        else if(language.equalsIgnoreCase("FR"))
        {
        	return context.getString(R.string.lang_french);			        	
        }
        else if(language.equalsIgnoreCase("HI"))
        {
        	return context.getString(R.string.lang_hindi);			        	
        }
        else if(language.equalsIgnoreCase("HU"))
        {
        	return context.getString(R.string.lang_hungarian);			        	
        }
        else if(language.equalsIgnoreCase("ID"))
        {
        	return context.getString(R.string.lang_indonesian);			        	
        }
        else if(language.equalsIgnoreCase("MS"))
        {
        	return context.getString(R.string.lang_malay);			        	
        }
        else if(language.equalsIgnoreCase("NL"))
        {
        	return context.getString(R.string.lang_dutch);			        	
        }
        else if(language.equalsIgnoreCase("NO"))
        {
        	return context.getString(R.string.lang_norwegian);			        	
        }
        else if(language.equalsIgnoreCase("PT"))
        {
        	return context.getString(R.string.lang_portugese);			        	
        }
        else if(language.equalsIgnoreCase("PP"))
        {
        	return context.getString(R.string.lang_portugese_br);			        	
        }
        else if(language.equalsIgnoreCase("RU"))
        {
        	return context.getString(R.string.lang_russian);			        	
        }
        else if(language.equalsIgnoreCase("SK"))
        {
        	return context.getString(R.string.lang_slovak);			        	
        }
        else if(language.equalsIgnoreCase("SV"))
        {
        	return context.getString(R.string.lang_swedish);			        	
        }
        else if(language.equalsIgnoreCase("TH"))
        {
        	return context.getString(R.string.lang_thai);			        	
        }
        else if(language.equalsIgnoreCase("TR"))
        {
        	return context.getString(R.string.lang_turkish);			        	
        }
        else if(language.equalsIgnoreCase("ZH"))
        {
        	return context.getString(R.string.lang_simplified_chinese);			        	
        }
        else if(language.equalsIgnoreCase("FI"))
        {
        	return context.getString(R.string.lang_finnish);			        	
        }
        else if(language.equalsIgnoreCase("DA"))
        {
        	return context.getString(R.string.lang_danish);			        	
        }
        else if(language.equalsIgnoreCase("IT"))
        {
        	return context.getString(R.string.lang_italian);			        	
        }
        else if(language.equalsIgnoreCase("JA"))
        {
        	return context.getString(R.string.lang_japanese);			        	
        }
        else if(language.equalsIgnoreCase("VI"))
        {
        	return context.getString(R.string.lang_vietnamese);			        	
        }
        else if(language.equalsIgnoreCase("CA"))
        {
        	return context.getString(R.string.lang_spanish_lam);			        	
        }
        else
        {
        	return "Other Language!!! (" + language + ")";
        }
    }

    /**
     * Looks up id and substitutes the arguments with String.format in the default locale. If the
     * stored text were "%s of %s", arguments "2" and "5" would give "2 of 5". When formatting
     * throws, for example on a missing argument, the error is logged with the ID name and the
     * unformatted text is returned, so callers always get a string.
     */
    public static String formatString(ID id, String...objects)
    {
    	String baseString = getString(id);
    	try
    	{
    		baseString = String.format(baseString, objects);
    	}
    	catch(Exception e)
    	{
    		Log.e("StringManager", "Issue with string ID - " + id.name());
    	}
    	
    	return baseString;
    }

	/**
	 * Returns a new list on each call, so callers may change it freely; all seven codes are
	 * handled by both mapping methods.
	 */
	public static ArrayList<String> getAudioLanguageList() {
		ArrayList<String> audioLangs = new ArrayList<String>();
		audioLangs.add("AR");
		audioLangs.add("EN");
		audioLangs.add("FR");
		audioLangs.add("DE");
		audioLangs.add("PT");
		audioLangs.add("RU");
		audioLangs.add("ES");
		return audioLangs;
	}

	/**
	 * Builds a fresh list of nineteen subtitle codes plus one further entry, twenty items in all.
	 */
	public static ArrayList<String> getSubLanguageList() {
		ArrayList<String> subLangs = new ArrayList<String>();
		subLangs.add("AR");
		subLangs.add("CS");
		subLangs.add("NL");
		subLangs.add("EN");
		subLangs.add("FR");
		subLangs.add("DE");
		subLangs.add("EL");
		subLangs.add("HU");
		subLangs.add("NO");
		subLangs.add("PL");
		subLangs.add("PT");
		subLangs.add("PP");
		subLangs.add("RU");
		subLangs.add("SK");
		subLangs.add("ES");
		subLangs.add("SV");
		subLangs.add("TH");
		subLangs.add("CN");
		subLangs.add("TR");
		// This entry is null, not a code; both mapping methods call equalsIgnoreCase on every code
		// they receive, so a caller must handle it before passing the list on.
		subLangs.add(null);
		return subLangs;
	}

	/**
	 * Twenty-three codes, each matched by both mapping methods; ZH appears here, while the
	 * subtitle list has only CN.
	 */
	public static ArrayList<String> getAppLanguageList() {
		ArrayList<String> languages = new ArrayList<String>();
		languages.add("AR");
		languages.add("CN");
		languages.add("CS");
		languages.add("DE");
		languages.add("EL");
		languages.add("EN");
		languages.add("ES");
		languages.add("FR");
		languages.add("HI");
		languages.add("HU");
		languages.add("ID");
		languages.add("MS");
		languages.add("NL");
		languages.add("NO");
		languages.add("PL");
		languages.add("PP");
		languages.add("PT");
		languages.add("RU");
		languages.add("SK");
		languages.add("SV");
		languages.add("TH");
		languages.add("TR");
		languages.add("ZH");
		return languages;
	}
}
