/*
 * Holds app-wide compile-time constants: base URLs for the content service and a code that selects
 * among them, debug and locale flags, an invalid-id sentinel, a byte-size unit and the separators
 * for building query strings.
 */
package com.ralvora.privilege3;

/**
 * Constants used across the app
 */
public final class Constants {
    
    // Config URL
    public static final String PROD_URL = "https://api.streaming.example/ContentService.svc/";
    public static final String STAGE_URL = "http://api.streaming.example:7357/ContentService.svc/";
    public static final String QA_URL = "http://api.streaming.example:9494/ContentService.svc/";
    
    public static final int SERVER_PRODUCTION = 0;
    public static final int SERVER_QA = 1;
    public static final int SERVER_STAGE = 2;
    /**
     * Set to the production code; of the three URLs, only PROD_URL uses https and the default
     * port.
     */
    public static final int SERVER = SERVER_PRODUCTION;
    
    public static final boolean IS_DEBUG = false;
    
    public static final int INVALID_ID = -1;
    
    /**
     * 1,048,576 bytes.
     */
    public static final long MEGABYTE = 1024L * 1024L;
    
    // Query string separators
    public static final String EQUAL_SIGN = "=";
    public static final String QUERY_SEPERATOR = "&";
    public static final String COMPONENT_SEPERATOR = "|";
    
    public static final boolean LOCAL_STRINGS = false;
    
    public static final boolean LOCALE_HACK = false;
    
}
