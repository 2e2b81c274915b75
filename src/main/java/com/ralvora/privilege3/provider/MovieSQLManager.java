/*
 * Creates and opens the SQLite database behind the movies provider: a browse list table, a
 * metadata table with crew and cast tables, pack shot and purchase location tables, and two views
 * joining browse list and metadata. getInstance lazily builds one shared helper, and the
 * synchronized database getters serialize opening across threads. SQLiteOpenHelper calls onCreate
 * when the database file does not yet exist; onCreate builds every table first and the two views
 * last. Column names come from MoviesContract, so renaming a constant there changes the schema
 * created here.
 */
package com.ralvora.privilege3.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.ralvora.privilege3.provider.MoviesContract.Cast;
import com.ralvora.privilege3.provider.MoviesContract.Crew;
import com.ralvora.privilege3.provider.MoviesContract.MovieMetaData;
import com.ralvora.privilege3.provider.MoviesContract.MoviesList;
import com.ralvora.privilege3.provider.MoviesContract.PackShot;
import com.ralvora.privilege3.provider.MoviesContract.PurchaseLocation;

/**
 * SQLiteOpenHelper to manage MovieProvider database.
 */
public class MovieSQLManager extends SQLiteOpenHelper {

    /* Tables */
    static final class Tables {
        /** List of Movies */
        public static final String TABLE_BROWSE_LIST = "browselist";
        
        /** List of meta data */
        public static final String TABLE_META_DATA = "metaData";
        
        /** Thumb List */
        public static final String TABLE_THUMB_LIST = "thumbList";
        
        /** Download List */
        public static final String TABLE_DWNLD_LIST = "downalod_list";
        
        /** Table Pack IMG */
        public static final String TABLE_PACK_IMG = "pack_img_path";
        
        /** Table Pack Shot */
        public static final String TABLE_PACK_SHOT = "packshot";
        
        /** Table Purchase Location */
        public static final String TABLE_PURCHASE_LOCATION = "purchase_location";        
        
        /** Table Crew */
        public static final String TABLE_CREW = "crew";        
        
        /** Table Cast */
        public static final String TABLE_CAST = "cast";        
    }
    
    /**
     * Both views join browselist and metaData on movie_id; they differ in which table keeps every
     * row and in how many metadata columns they expose.
     */
    static final class Views {
        /** Movie List View  */
        public static final String VIEW_MOVIE_LIST = "movieslist";
        
        /** Browse List View  */
        public static final String VIEW_BROWSE_LIST = "browseviewlist";
    }

    static final String DATABASE_NAME = "movieProvider.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * existing installs go through onUpgrade rather than onCreate.
     */
    static final int DATABASE_VERSION = 1;

    /**
     * Only the Context from the first getInstance call is used; Contexts passed in later calls are
     * ignored once this is set.
     */
    private static MovieSQLManager mInstance = null;
    public MovieSQLManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Synchronized on the class, so two threads calling at once cannot each construct a helper.
     */
    static synchronized MovieSQLManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MovieSQLManager(context);
        }
        
        return mInstance;
    }

    /**
     * Synchronized on this helper, so a reader and a writer that both open the database wait for
     * each other instead of racing to open or create the file.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }
    
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The views come last because they select from browselist and metaData, which the calls
        // before them create.
        createMovieListTb(db);
        createMovieMetaTb(db);
        createPackShotTb(db);
        createPurchaseLocationTb(db);
        createMoviesListView(db);
        createBrowseListView(db);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    
    private void createMovieListTb(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(Tables.TABLE_BROWSE_LIST).append(" (");
        // AUTOINCREMENT stops SQLite from reusing an _id after its row is deleted.
        sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // movie_id is not declared unique; the views use it to match browse rows to metaData rows
        // with the same value.
        sb.append(MoviesList.MOVIE_ID).append(" INTEGER,");
        sb.append(MoviesList.MOVIE_THUMBNAIL_URL).append(" TEXT,");
        sb.append(MoviesList.MOVIE_TITLE).append(" TEXT,");
        sb.append(MoviesList.MOVIE_THUMBNAIL_PATH).append(" TEXT");
        sb.append(" )");
        db.execSQL(sb.toString());
    }

	/**
	 * Creates metaData, crew and cast, all carrying the same movie_id column name so rows can be
	 * matched to a movie. No foreign key is declared, so rows for ids absent from other tables are
	 * accepted.
	 */
	private void createMovieMetaTb(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		// MOVIE_NAME resolves to movie_title, the same name browselist uses. Total bytes is
		// declared LONG, which SQLite gives NUMERIC affinity, so whole byte counts are still
		// stored as integers.
		sb.append(Tables.TABLE_META_DATA).append(" (")
				.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(MovieMetaData.MOVIE_ID + " INTEGER,")
				.append(MovieMetaData.MOVIE_NAME + " TEXT,")
				.append(MovieMetaData.MOVIE_TRAILER + " TEXT,")
				.append(MovieMetaData.MOVIE_RATING + " TEXT,")
				.append(MovieMetaData.MOVIE_SYNOPSIS + " TEXT,")
				.append(MovieMetaData.MOVIE_YEAR + " INTEGER,")
				.append(MovieMetaData.MOVIE_DURATION + " TEXT,")
				.append(MovieMetaData.MOVIE_COPYRIGHT + " TEXT,")
				.append(MovieMetaData.MOVIE_TOTAL_BYTES + " LONG,")
				.append(MovieMetaData.MOVIE_LAST_UPDATED + " TEXT,")
				.append(MovieMetaData.MOVIE_IS_DWNLOADED + " INTEGER,")
				.append(MovieMetaData.MOVIE_IS_DECRYPTED + " INTEGER,")
				.append(MovieMetaData.MOVIE_NUM_TIMES_DWNLD + " INTEGER,")
				.append(MovieMetaData.MOVIE_NUM_LCSN_REM + " INTEGER,")
				.append(MovieMetaData.MOVIE_LAST_DOWNLOADED_TIME + " TEXT,")
				.append(MovieMetaData.MOVIE_DWNL_PATH + " TEXT,")
				.append(MovieMetaData.MOVIE_FILE_PATH + " TEXT, ")
				.append(MovieMetaData.MOVIE_PLAY_PATH + " TEXT,")
				.append(MovieMetaData.MOVIE_LICENSE + " TEXT ")
				.append(")");
		db.execSQL(sb.toString());
		
		sb = new StringBuilder("CREATE TABLE ");
        // Crew holds one row per person and role, so a movie with a director and two writers has
        // three rows sharing its movie_id.
        sb.append(Tables.TABLE_CREW).append(" (")
                .append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(MovieMetaData.MOVIE_ID + " INTEGER,")
                .append(Crew.MOVIE_CREW_NAME + " TEXT,")    
                .append(Crew.MOVIE_CREW_ROLE + " TEXT ")
                .append(")");
        db.execSQL(sb.toString());  
        
        sb = new StringBuilder("CREATE TABLE ");
        // Cast keeps one name per row and, unlike crew, has no role column.
        sb.append(Tables.TABLE_CAST).append(" (")
                .append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(MovieMetaData.MOVIE_ID + " INTEGER,")
                .append(Cast.MOVIE_CAST_NAME + " TEXT ")
                .append(")");
        
		db.execSQL(sb.toString());  
	}
	
	/**
	 * Each row stores one image's type string, remote URL, local path, and pixel width and height.
	 * movie_id is not unique, so a movie can have one row per image.
	 */
	private void createPackShotTb(SQLiteDatabase db) {
	    StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(Tables.TABLE_PACK_SHOT).append(" (")
                .append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(MovieMetaData.MOVIE_ID + " INTEGER,")
                .append(PackShot.MOVIE_PACKSHOT_TYPE + " TEXT,")
                .append(PackShot.MOVIE_PACKSHOT_URL + " TEXT,")
                .append(PackShot.MOVIE_PACKSHOT_PATH + " TEXT,")
                .append(PackShot.MOVIE_PACKSHOT_WIDTH + " INTEGER,")
                .append(PackShot.MOVIE_PACKSHOT_HEIGHT + " INTEGER ")
                .append(")");        
        db.execSQL(sb.toString()); 
	}
	
	/**
	 * Purchase location rows carry their own purchase_location_id next to the AUTOINCREMENT _id
	 * and have no movie_id column.
	 */
	private void createPurchaseLocationTb(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(Tables.TABLE_PURCHASE_LOCATION).append(" (")
                .append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(PurchaseLocation.PURCHASE_LOCATION_ID + " INTEGER,")
                .append(PurchaseLocation.PURCHASE_LOCATION_NAME + " TEXT")
                .append(" )");
        db.execSQL(sb.toString());
    }
	
	private void createMoviesListView(SQLiteDatabase db) {
        // Dropping first lets this run when the view already exists, since CREATE VIEW without IF
        // NOT EXISTS fails on a duplicate name.
        db.execSQL("DROP VIEW IF EXISTS " + Views.VIEW_MOVIE_LIST + ";");
        StringBuilder sb = new StringBuilder();
        // _id, movie_id and movie_title exist in both tables, so they are qualified with
        // browselist to avoid ambiguous column errors. Every other listed column appears in only
        // one of the two tables.
        sb.append(MoviesList.CONCRETE_BASE_ID)
                .append(", ")
                .append(MoviesList.CONCRETE_MOVIE_ID)
                .append(", ")
                .append(MoviesList.MOVIE_THUMBNAIL_PATH)
                .append(", ")
                .append(MoviesList.MOVIE_THUMBNAIL_URL)
                .append(", ")
                .append(MoviesList.CONCRETE_MOVIE_TITLE)
                .append(",")
                .append(MovieMetaData.MOVIE_TRAILER)
                .append(",")
                .append(MovieMetaData.MOVIE_RATING)
                .append(",")
                .append(MovieMetaData.MOVIE_SYNOPSIS)
                .append(",")
                .append(MovieMetaData.MOVIE_YEAR)
                .append(",")
                .append(MovieMetaData.MOVIE_DURATION)
                .append(",")
                .append(MovieMetaData.MOVIE_COPYRIGHT)
                .append(",")
                .append(MovieMetaData.MOVIE_TOTAL_BYTES)
                .append(",")
                .append(MovieMetaData.MOVIE_LAST_UPDATED)
                .append(",")
                .append(MovieMetaData.MOVIE_IS_DWNLOADED)
                .append(",")
                .append(MovieMetaData.MOVIE_IS_DECRYPTED)
                .append(",")
                .append(MovieMetaData.MOVIE_DWNL_PATH) 
                .append(",")
                .append(MovieMetaData.MOVIE_NUM_TIMES_DWNLD)
                .append(",")
                .append(MovieMetaData.MOVIE_NUM_LCSN_REM)
                .append(",")
                .append(MovieMetaData.MOVIE_LAST_DOWNLOADED_TIME)
                .append(",")
                .append(MovieMetaData.MOVIE_FILE_PATH)
                .append(", ")
                .append(MovieMetaData.MOVIE_PLAY_PATH)
                .append(", ")
                .append(MovieMetaData.MOVIE_LICENSE);      
        
        final StringBuilder columnSelect = new StringBuilder();
        columnSelect.append("SELECT ");
        columnSelect.append(sb.toString());
        columnSelect.append(" FROM ");
        columnSelect.append(Tables.TABLE_META_DATA);
        // The join starts from metaData, so every metadata row is kept. A movie with metadata but
        // no browse row appears with null browselist _id, movie_id and title, because those three
        // columns are taken from browselist.
        columnSelect.append(" LEFT OUTER JOIN ");
        columnSelect.append(Tables.TABLE_BROWSE_LIST);
        columnSelect.append(" ON (");
        columnSelect.append(MoviesList.CONCRETE_MOVIE_ID).append("=").append(MovieMetaData.CONCRETE_MOVIE_ID);
        columnSelect.append(")");
        
        StringBuilder sb2 = new StringBuilder("CREATE VIEW ");
        sb2.append(Views.VIEW_MOVIE_LIST).append(" AS ").append(columnSelect);
        db.execSQL(sb2.toString());   
    }
	
	/**
	 * Builds a narrower view for browsing: the browse list columns plus only the download flag,
	 * decrypt flag and file path from metaData.
	 */
	private void createBrowseListView(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS " + Views.VIEW_BROWSE_LIST + ";");
        StringBuilder sb = new StringBuilder();
        sb.append(MoviesList.CONCRETE_BASE_ID)
                .append(", ")
                .append(MoviesList.CONCRETE_MOVIE_ID)
                .append(", ")
                .append(MoviesList.MOVIE_THUMBNAIL_PATH)
                .append(", ")
                .append(MoviesList.MOVIE_THUMBNAIL_URL)
                .append(", ")
                .append(MoviesList.CONCRETE_MOVIE_TITLE)
                .append(",")
                .append(MovieMetaData.MOVIE_IS_DWNLOADED)
                .append(",")
                .append(MovieMetaData.MOVIE_IS_DECRYPTED)
                .append(",")
                .append(MovieMetaData.MOVIE_FILE_PATH);         
        
        final StringBuilder columnSelect = new StringBuilder();
        columnSelect.append("SELECT ");
        columnSelect.append(sb.toString());
        columnSelect.append(" FROM ");
        columnSelect.append(Tables.TABLE_BROWSE_LIST);
        // The join goes the other way here, so every browse row is kept. A browsed movie with no
        // metaData row shows null flags and file path. If two metaData rows share a movie_id, the
        // matching browse row appears twice.
        columnSelect.append(" LEFT OUTER JOIN ");
        columnSelect.append(Tables.TABLE_META_DATA);
        columnSelect.append(" ON (");
        columnSelect.append(MoviesList.CONCRETE_MOVIE_ID).append("=").append(MovieMetaData.CONCRETE_MOVIE_ID);
        columnSelect.append(")");
        
        StringBuilder sb2 = new StringBuilder("CREATE VIEW ");
        sb2.append(Views.VIEW_BROWSE_LIST).append(" AS ").append(columnSelect);
        db.execSQL(sb2.toString());   
    }
}
