/*
 * Opens and versions the SQLite database history.db through SQLiteOpenHelper. The helper calls
 * onCreate for a new file and onUpgrade when the stored version is below DB_VERSION. A new
 * database gets four tables, History, booknote, OriginalHistory and AppDownloadHistory, while
 * onUpgrade adds columns and tables step by step by old version. The column-name constants must
 * match the literal names in the create statements, so both change together. dropTable drops a
 * table and rebuilds History or booknote from their create statements.
 */
package com.fenrora.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravirio.log.AppLog;

public class HistoryDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "HistoryHelper";
    public static final String DB_NAME = "history.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases with their stored
     * version. Each new step needs a branch there and the same columns in the create methods, so
     * new and upgraded databases agree.
     */
    private static final int DB_VERSION = 7;
    public static final String TABLE_HISTORY = "History";
    public static final String HISTORY_ID = "id";
    public static final String PATH = "path";
    public static final String LOCKED = "locked";
    public static final String PASSWORD = "password";
    public static final String BOOK_NAME = "book_name";
    public static final String BOOK_COVER = "book_cover";
    public static final String LAST_READ_FILE = "last_read_file";
    public static final String OFFSET = "offset";
    public static final String FILE_SIZE = "filesize";
    public static final String DOCUMENT_SIZE = "documentsize";
    /**
     * The value keeps the exact spelling the column has in the History and OriginalHistory create
     * statements; changing only one side breaks queries on that column.
     */
    public static final String AUTHOR = "auhtor";
    public static final String PUBLISH = "publish";
    public static final String DESCRIBE = "describe";
    /**
     * Spelled as the column is in the create statements, so it must stay in step with them.
     */
    public static final String ENCODING = "encodeing";
    public static final String BOM = "bom";
    public static final String UPDATE_TIME = "updatetime";
    public static final String MD5 = "md5";
    public static final String TABLE_BOOKNOTE = "booknote";
    /**
     * Each table uses the same id column name, so these constants share the value of HISTORY_ID.
     */
    public static final String BOOKNOTE_ID = "id";
    public static final String SERVICE_ID = "service_id";
    public static final String BOOK_ID = "book_id";
    public static final String NOTE_BOOK_NAME = "book_name";
    public static final String POST_TIME = "post_time";
    public static final String POSITION_BEGIN = "position_begin";
    public static final String POSITION_END = "position_end";
    public static final String REFERENCE = "reference";
    public static final String CONTENT = "content";
    public static final String IS_NEED_DELETE = "is_need_delete";
    public static final String BOOK_PATH = "book_path";
    public static final String BOOK_TYPE = "book_type";
    public static final String AIKAN_VALUE = "aikan";
    public static final String LOCAL = "local";
    public static final String IS_NEED_UPLOAD = "is_need_upload";
    public static final String TABLE_APP_DOWNLOAD_HISTORY = "AppDownloadHistory";
    public static final String APP_DOWNLOAD_ID = "id";
    public static final String APP_NAME = "name";
    public static final String PACKAGE_NAME = "package_name";
    public static final String ICON_URL = "icon_url";
    public static final String SHORT_DESCRIPTION = "short_description";
    public static final String APP_SIZE = "size";
    public static final String DOWNLOAD_URL = "download_url";
    public static final String DOWNLOAD_COUNT = "download_count";
    public static final String DOWNLOAD_STATUS = "status";
    public static final String DOWNLOAD_PROGRESS = "progress";
    public static final String DOWNLOAD_LOCATION = "location";

    public static final String IS_UPLOAD = "is_upload";

    public static final String TABLE_ORIGINAL_HISTORY = "OriginalHistory";
    public static final String SERVER_TIME = "servertime";

    /**
     * SQLiteOpenHelper opens the database lazily, on the first getWritableDatabase or
     * getReadableDatabase call, not in this constructor.
     */
    public HistoryDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    /**
     * Drops the named table if present, then rebuilds it when it is History or booknote; other
     * dropped tables, such as AppDownloadHistory, stay gone. The database is closed afterwards,
     * and the helper reopens it on the next get call. SQLite and other errors are printed, not
     * thrown.
     */
    public void dropTable(String tableName) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            if("History".endsWith(tableName)){
                createHistoryTable(db);
            }
            if (TABLE_BOOKNOTE.equals(tableName)) {
                createBooknoteTable(db);
            }
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        createHistoryTable(db);
        createBooknoteTable(db);
        createOriginalHistoryTable(db);
        createAppDownloadHistoryTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE History ADD book_name TEXT");
            db.execSQL("ALTER TABLE History ADD book_cover TEXT");
            db.execSQL("ALTER TABLE History ADD last_read_file TEXT");
        }
        AppLog.logVerbose(TAG, "当前的oldVersion:" + oldVersion);
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE History ADD is_upload INTEGER");
            db.execSQL("ALTER TABLE History ADD md5 TEXT");
        }
        // A version 3 database gets md5 here because the step above only runs for version 2 or
        // older; running both would add the column twice.
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE History ADD md5 TEXT");
        }
        if (oldVersion <= 4) {
            createBooknoteTable(db);
        }
        // A version 4 or older database gets these two columns from createBooknoteTable above,
        // whose statement already includes them; only a version 5 table needs them added.
        if (oldVersion == 5) {
            db.execSQL("ALTER TABLE booknote ADD book_type TEXT");
            db.execSQL("ALTER TABLE booknote ADD book_path TEXT");
        }
        if(oldVersion <= 6)
            createAppDownloadHistoryTable(db);
    }

    /**
     * Lists every column the upgrades add to History, so a new database matches an upgraded one.
     */
    private void createHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_HISTORY
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, locked INTEGER, password TEXT, book_name TEXT, book_cover TEXT, last_read_file TEXT, offset INTEGER, filesize INTEGER, documentsize INTEGER, auhtor TEXT, publish TEXT, describe TEXT, encodeing INTEGER, bom INTEGER, is_upload INTEGER, md5 TEXT, updatetime INTEGER)");
    }

    private void createBooknoteTableLegacy(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_BOOKNOTE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT, book_name TEXT, service_id nvarchar(10), post_time TEXT, position_begin INTEGER, position_end INTEGER, reference TEXT, content TEXT, is_need_delete INTEGER, book_path text , book_type text , is_need_upload INTEGER )");
    }

    /**
     * service_id is declared nvarchar(10), which SQLite treats as TEXT affinity and does not hold
     * to ten characters.
     */
    private void createBooknoteTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_BOOKNOTE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT, book_name TEXT, service_id nvarchar(10), post_time TEXT, position_begin INTEGER, position_end INTEGER, reference TEXT, content TEXT, is_need_delete INTEGER, book_path text , book_type text , is_need_upload INTEGER )");

    }

    private void createOriginalHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_ORIGINAL_HISTORY
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, book_name TEXT, last_read_file TEXT, offset INTEGER, filesize INTEGER, documentsize INTEGER, auhtor TEXT, publish TEXT, describe TEXT, encodeing INTEGER, servertime INTEGER,bom INTEGER)");
    }

    /**
     * The text defaults are the four-letter string 'NULL', not a SQL null, so rows inserted
     * without those values hold that string. The quoted '0' defaults are stored as 0 under INTEGER
     * affinity.
     */
    private void createAppDownloadHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_APP_DOWNLOAD_HISTORY
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT('NULL'), package_name TEXT DEFAULT('NULL'), " +
                "icon_url TEXT DEFAULT('NULL'),short_description TEXT DEFAULT('NULL'),size INTEGER DEFAULT(0),download_url TEXT DEFAULT('NULL')," +
                "download_count INTEGER DEFAULT(0),status INTEGER DEFAULT('0'), progress INTEGER DEFAULT('0'), " +
                "location TEXT DEFAULT('NULL') )");
    }
}
