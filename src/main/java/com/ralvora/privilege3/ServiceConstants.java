/*
 * Shared constants for the download and network code: file-type codes and file endings, language
 * and content type codes, the result codes compared with a response's mResponseCode, the
 * request-code enum, and white-label title strings. Fields declared in an interface are implicitly
 * public static final. Int and String fields of this kind are compile-time constants that are
 * copied into the code that uses them, so a changed value only takes effect in code that is
 * recompiled.
 */
package com.ralvora.privilege3;

public interface ServiceConstants {


	//API Constants
	public static final int FILE_TYPE_VIDEO = 1;
	public static final int FILE_TYPE_AUDIO = 2;
	public static final int FILE_TYPE_SUBTITLE_VTT = 3;
	public static final int FILE_TYPE_SUBTITLE_SRT = 4;
	public static final int FILE_TYPE_SUBTITLE_ISMT = 5;
	public static final int FILE_TYPE_MSS = 6;
	public static final int FILE_TYPE_TRACK = 7;
	public static final int FILE_TYPE_FORCED_SRT = 8;
	public static final int FILE_TYPE_FORCED_VTT = 9;
	/**
	 * Each ending includes its leading dot, so it can be appended straight to a base file name.
	 */
	public static final String FILE_ENDING_VIDEO = ".ismv";
	public static final String FILE_ENDING_AUDIO = ".isma";
	public static final String FILE_ENDING_SUBTITLE_SRT = ".srt";
	public static final String FILE_ENDING_SUBTITLE_VTT = ".vtt";
	public static final String FILE_ENDING_SUBTITLE_ISMT = ".ismt";
	public static final String FILE_ENDING_TRACK = ".ismc";
	
	/**
	 * Numerically, BOTH (3) equals AUDIO | SUBS (1 | 2).
	 */
	public static final int LANGUAGE_TYPE_AUDIO = 1;
	public static final int LANGUAGE_TYPE_SUBS = 2;
	public static final int LANGUAGE_TYPE_BOTH = 3;
	
	/**
	 * These are plain ints that reuse the values 1 and 2, so the compiler will not catch a
	 * FILE_TYPE or LANGUAGE_TYPE constant passed where a CONTENT_TYPE is expected.
	 */
	public static final int CONTENT_TYPE_MOVIE = 1;
	public static final int CONTENT_TYPE_SERIES = 2;
	
	
	
	/**
	 * The codes fall into bands: 10000 to 10006, 20000 to 20013, 30000 to 30001 and 40000 to
	 * 40045, plus -1. In RetrieveDownloadInfo only SUCCESS lets processing continue; every other
	 * code, including the SUCCESS_ variants, is handed to the caller's listener.
	 */
	public static interface CallbackConstants {
		public static final int SUCCESS = 10000;
		public static final int SUCCESS_INVALID_LANGUAGE = 10001;
		public static final int SUCCESS_ALREAD_REDEEMED = 10002;
		public static final int SUCCESS_TEMPORARY_PASSWORD_USED = 10003;
		public static final int SUCCESS_INVALID_VOUCHER = 10004;
		public static final int SUCCESS_FAILED_EMAIL = 10005;
		public static final int SUCCESS_REDEEMED = 10006;
		/**
		 * This is the only negative code and lies outside every band above.
		 */
		public static final int GENERIC_NETWORK_ERROR = -1;
		public static final int SERVER_ERROR = 20000;
		public static final int UNKNOWN_WHITE_LABEL_ERROR = 20001;
		public static final int UNKNOWN_CAMPAIN_GROUP_ERROR = 20002;
		public static final int UNKNOWN_DEVICE_ERROR = 20003;
		public static final int UNKNOWN_CONSUMER_ERROR = 20004;
		public static final int UNKNOWN_SESSION_ERROR = 20005;
		public static final int CODE_GENERATION_ERROR = 20006;
		public static final int PRODUCT_UNKNOWN_ERROR = 20007;
		public static final int SESSION_ERROR = 20008;
		public static final int REGISTRATION_FAILED = 20009;
		public static final int FAILED_TO_REGISTER_DEVICE = 20010;
		public static final int FAILED_TO_UPDATE_DOWNLOAD_STATE = 20011;
		public static final int FAILED_TO_SEND_EMAIL = 20012;
		public static final int FAILED_TO_REDEEM_VOUCHER = 20013;
		/**
		 * This is declared before THIRD_PARTY_INACTIVE but has the higher value; declaration order
		 * has no effect on int constants.
		 */
		public static final int INVALID_API_KEY = 30001;
		public static final int THIRD_PARTY_INACTIVE = 30000;
		public static final int INVALID_NONCE = 40000;
		public static final int INVALID_SESSION_ID = 40001;
		public static final int INVALID_TEMPORARY_PASSWORD = 40002;
		public static final int INVALID_PASSWORD = 40003;
		public static final int INVALID_VOUCHER_CODE = 40004;
		public static final int INVALID_USERNAME_OR_PASSWORD = 40005;
		public static final int INVALID_DOWNLOAD_REQUEST_CODE = 40006;
		public static final int INVALID_LICENSE_REQUEST_CODE = 40007;
		public static final int INVALID_EMAIL_FORMAT = 40008;
		public static final int INVALID_PASSWORD_FORMAT = 40009;
		public static final int INVALID_COUNTRY_CODE = 40010;
		public static final int SESSION_EXPIRED = 40011;
		public static final int DEVICE_ID_REQUIRED = 40012;
		public static final int DECLINED_PRIVACY_POLICY = 40013;
		public static final int DECLINED_TERMS_AND_CONDITIONS = 40014;
		public static final int AGE_NOT_CHECKED = 40015;
		public static final int ACCOUNT_EXISTS = 40016;
		public static final int VOUCHER_CODE_REQUIRED = 40017;
		public static final int VOUCHER_CODE_INVALID = 40018;
		public static final int VOUCHER_CODE_EXPIRED = 40019;
		public static final int VOUCHER_CODE_USED = 40020;
		public static final int NOT_ENOUGH_CREDITS = 40021;
		public static final int DEVICE_MODEL_REQUIRED = 40022;
		public static final int FAILED_TO_REDEEM_PRODUCT = 40023;
		public static final int PASSWORDS_DO_NOT_MATCH = 40024;
		public static final int NO_CONTENT_FOUND = 40025;
		public static final int INVALID_REDEMPTION = 40026;
		public static final int AUTO_REDEMPTION_UNAVAILABLE = 40027;
		public static final int DELIVERY_TYPE_NOT_ALLOWED = 40028;
		public static final int PARENT_PRODUCT_NOT_REDEEMED = 40029;
		public static final int PURCHASE_LOCATION_REQUIRED = 40030;
		public static final int CHILD_PRODUCT_NOT_ACTIVE = 40031;
		public static final int DOWNLOAD_LIMIT_EXCEEDED = 40032;
		public static final int NOT_PRIMARY_DEVICE = 40033;
		public static final int VOUCHER_REDEMPTION_UNAVAILABLE = 40034;
		public static final int PROMOTION_UNAVAILABLE = 40035;
		public static final int MOVIE_CREDIT_REDEMPTION_UNAVAILABLE = 40036;
		public static final int DOWNLOAD_UNAVAILABLE = 40037;
		public static final int INVALID_IP_COUNTRY = 40038;
		public static final int NO_CONTENT_PATH = 40039;
		public static final int SPDID_REQUIRED = 40040;
		public static final int INVALID_SPDID = 40041;
		public static final int SPDID_EXPIRED = 40042;
		public static final int SPDID_RAW_DEVICE_INVALID = 40043;
		public static final int PARENT_PRODUCT_UNAVAILABLE = 40044;
		public static final int DEVICE_NO_LONGER_ACTIVE = 40045;
		
	}
	
	/**
	 * Each constant's ordinal() follows declaration order, so inserting or reordering entries
	 * shifts the ordinal of every later entry. Any code that relies on ordinals would then see
	 * different numbers.
	 */
	public static enum ApiRequestCode {
		IS_THIRD_PARTY_ACTIVE,
		IS_INFO_CONTENT_UP_TO_DATE,
		REQUEST_WHITELABEL_SPECIFIC_INFO_CONTENT,
		IS_MOVIE_LIST_UP_TO_DATE,
		REQUEST_MOVIE_LIST,
		GET_MOVIE_OF_THE_MONTH,
		IS_MOVIE_METADATA_UP_TO_DATE,
		REQUEST_MOVIE_METADATA,
		REQUEST_MOVIE_METADATA_USING_DRM_CONTENT_ID,
		REQUEST_PURCHASE_LOCATIONS,
		REQUEST_AGE_CHECK_SETTINGS,
		REGISTER,
		FORGOTTEN_PASSWORD,
		LOGIN,
		REDEEM_VOUCHER,
		CHANGE_PASSWORD,
		CHANGE_TEMPORARY_PASSWORD,
		REQUEST_DOWNLOADED_MOVIES,
		GET_ONE_TIME_LICENSE_REQUEST_CODE,
		REQUEST_LICENSE_URL,
		GET_DOWNLOAD_CREDITS,
		GET_ONE_TIME_DOWNLOAD_REQUEST_CODE,
		DOWNLOAD_MOVIE,
		REPORT_DOWNLOADED_MOVIE,
		RENEW_SESSION,
		REPORT_ERROR,
		REQUEST_LOCATION,
		REPORT_DOWNLOAD_STATE,
		REQUEST_LEGALS_CONTENT,
		GET_LANGUAGE_OPTIONS,
		REDEEM_PARENT_PRODUCTS,
		AUTOMATIC_VOUCHER_REDEMPTION,
		AUTOMATIC_REDEEMED_PARENTS
	}
	
	public static interface WhiteLabelType {
		/**
		 * The string holds the literal "&amp;" entity text rather than a bare ampersand, so any
		 * title matched against it must keep that escaped form.
		 */
		public static final String TERMS = "PNY: Terms &amp; Conditions";
		/**
		 * PRIVACY uses the same "PNY: " prefix as TERMS, while CONTACT_US and FAQ have no prefix,
		 * so each title has to be matched exactly as written.
		 */
		public static final String PRIVACY = "PNY: Privacy Policy";
		public static final String CONTACT_US = "Contact Us";
		public static final String FAQ = "FAQs";
	}
	
}
