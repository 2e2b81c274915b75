package com.ralvora.privilege3.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract between the movies provider and applications. Contains columns that are exposed to
 * clients at the higher level.
 */
public final class MoviesContract {

    /**
     * The provider must be registered under this same authority, or URIs built from AUTHORITY_URI
     * resolve to nothing.
     */
    public static final String AUTHORITY = "com.teleca.radius.movies";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Columns from the Movies list table.
     * 
     */
    public static final class MoviesList implements BaseColumns {
        public static final String CATGORIES_ID = "categories_id";
        
        public static final String MOVIE_ID = "movie_id";
        
        public static final String MOVIE_THUMBNAIL_URL = "movie_thumbnail_url";
        
        public static final String MOVIE_THUMBNAIL_PATH = "movie_thumbnail_path";
        
        public static final String MOVIE_TITLE = "movie_title";
        
        /**
         * These qualified names hard-code the table name "browselist". They must change together
         * with Tables.TABLE_BROWSE_LIST.
         */
        public static final String CONCRETE_BASE_ID = "browselist._id";
        
        public static final String CONCRETE_MOVIE_ID = "browselist.movie_id";
        
        public static final String CONCRETE_MOVIE_TITLE = "browselist.movie_title";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "movielist");

        /**
         * The directory for a collection of movie list.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies";      

        /**
         * The directory for movie list.
         */
        public static final String CONTENT_DIRECTORY = "movielist";
    }

    /**
     * Columns from Movies Meta data table.
     * 
     */
    public static final class MovieMetaData implements BaseColumns {
        /**
         * Same column name as in the browse list, packshot, crew and cast tables. Joins use
         * CONCRETE_MOVIE_ID to tell them apart.
         */
        public static final String MOVIE_ID = "movie_id";
        
        /**
         * The stored column is "movie_title", identical to MoviesList.MOVIE_TITLE. Unqualified use
         * in a join is ambiguous.
         */
        public static final String MOVIE_NAME = "movie_title";
        
        public static final String MOVIE_TRAILER = "movie_trailer";
        
        public static final String MOVIE_RATING = "movie_rating";
        
        public static final String MOVIE_SYNOPSIS = "movie_synopsis";
        
        public static final String MOVIE_YEAR = "movie_year";
        
        public static final String MOVIE_DURATION = "movie_duration";
        
        public static final String MOVIE_COPYRIGHT = "movie_copyright";
        
        public static final String MOVIE_TOTAL_BYTES = "movie_total_bytes";
        
        public static final String MOVIE_LAST_UPDATED = "movie_last_updated";
        
        public static final String MOVIE_IS_DWNLOADED = "is_movie_downloaded";
        
        public static final String MOVIE_IS_DECRYPTED = "is_movie_decrypted";
        
        public static final String MOVIE_DWNL_PATH = "movie_dwnld_path";
        
        public static final String MOVIE_NUM_TIMES_DWNLD = "no_of_times_dwnld";
        
        public static final String MOVIE_NUM_LCSN_REM = "licence_remaining";
        
        public static final String MOVIE_LAST_DOWNLOADED_TIME = "last_downloaded_time";
                
        public static final String MOVIE_FILE_PATH = "movie_file_path";
        
        public static final String MOVIE_PLAY_PATH = "movie_play_path";
        
        public static final String MOVIE_LICENSE = "movie_license";

        /**
         * Hard-codes the table name "metaData", which must stay equal to Tables.TABLE_META_DATA.
         */
        public static final String CONCRETE_MOVIE_ID = "metaData.movie_id";
        
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "metaData");

        /**
         * The directory for a collection of movie meta data.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_metadata";      

        /**
         * The directory for movie meta data.
         */
        public static final String CONTENT_DIRECTORY = "metaData";
        
        /**
         * The DOWNLOAD* and DECRYPT* groups share the values 0 to 2. A stored int does not say
         * which group it came from.
         */
        public static final int DOWNLOAD = 0;
        
        public static final int DOWNLOADING = 1;
        
        public static final int DOWNLOADED = 2;
        
        
        public static final int DECRYPT = 0;
        
        public static final int DECRYPTING = 1;
        
        public static final int DECRYPTED = 2;
    }
    
    
    /**
     * Columns from Movies packshot table.
     * 
     */
    public static final class PackShot implements BaseColumns {        
        
        /**TYPE Movie of the month*/
        public static final String TYPE_MOVIE_OF_MONTH = "MovieOfTheMonth";
        
        /**TYPE Large*/
        public static final String TYPE_LARGE = "Large";
        
        /**TYPE Thumbnail*/
        public static final String TYPE_THIMBNAIL = "Thumbnail";
        
        public static final String MOVIE_ID = "movie_id";
        
        /**
         * The constant says type, but the stored column is named "packshot_name".
         */
        public static final String MOVIE_PACKSHOT_TYPE = "packshot_name";
        
        public static final String MOVIE_PACKSHOT_URL = "packshot_url";
        
        public static final String MOVIE_PACKSHOT_PATH = "packshot_path";
        
        public static final String MOVIE_PACKSHOT_WIDTH = "packshot_width";
        
        public static final String MOVIE_PACKSHOT_HEIGHT = "packshot_height";
        
        
        
        
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "packshot");

        /**
         * The directory for a collection of movie packshots.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_packshot";      

        /**
         * The directory for movie packshots.
         */
        public static final String CONTENT_DIRECTORY = "packshot";
    }
    
    /**
     * Column from Purchase Location table.
     *
     */
    public static final class PurchaseLocation implements BaseColumns {        
              
        /**
         * This id is a separate INTEGER column, distinct from the autoincrement _id. It has no
         * uniqueness constraint.
         */
        public static final String PURCHASE_LOCATION_ID = "purchase_location_id";
        
        public static final String PURCHASE_LOCATION_NAME = "purchase_location_name";        
        
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "purchase_locations");

        /**
         * The directory for a collection of purchase locations.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_purchase_location";      

        /**
         * The directory for purchase locations.
         */
        public static final String CONTENT_DIRECTORY = "purchase_locations";
    }
    
    /**
     * Column from Crew table.
     *
     */
    public static final class Crew implements BaseColumns {        

        /**
         * The crew table is created with MovieMetaData.MOVIE_ID. Both constants are "movie_id", so
         * either name selects the same column.
         */
        public static final String MOVIE_ID = "movie_id";
        
        public static final String MOVIE_CREW_NAME = "movie_crew_name";
        
        public static final String MOVIE_CREW_ROLE = "movie_crew_role";
        
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "crew");

        /**
         * The directory for a collection of movie crew.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_crew";      

        /**
         * The directory for movie crew.
         */
        public static final String CONTENT_DIRECTORY = "crew";
    }
    
    /**
     * Column from Cast table.
     *
     */
    public static final class Cast implements BaseColumns {        

        /**
         * The cast table is created with MovieMetaData.MOVIE_ID. Both constants are "movie_id", so
         * either name selects the same column.
         */
        public static final String MOVIE_ID = "movie_id";
        
        public static final String MOVIE_CAST_NAME = "movie_cast_name";
        
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "cast");

        /**
         * The directory for a collection of movie cast.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/my_movies_cast";      

        /**
         * The directory for movie cast.
         */
        public static final String CONTENT_DIRECTORY = "cast";
    }
}
