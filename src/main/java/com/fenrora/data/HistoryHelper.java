/*
 * Opens and versions the SQLite database history.db, holding the table and column names and the
 * CREATE TABLE statements for reading history, original history, book notes and app downloads. On
 * a new database, onCreate builds all four tables. For an existing one with a lower stored
 * version, onUpgrade runs cumulative version checks that add columns or tables in order.
 * onDeleteTable drops a table by name and rebuilds History or booknote. The name constants are
 * public so queries can use the same strings the schema SQL uses.
 */
package com.fenrora.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravirio.util.PLog;

/**
 * 库表辅助类
 */
public class HistoryHelper extends SQLiteOpenHelper {

    /**
     * 日志标识
     */
    private static final String TAG = "HistoryHelper";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade with the stored
     * old version on existing databases.
     */
    private static final int VERSION = 7;

    public static final String DB_NAME = "history.db";

    /**
     * The string values, not the constant names, are the real column names; "auhtor" and
     * "encodeing" are spelled that way in stored schemas. Changing a value renames the column only
     * in newly created tables.
     */
    public static final String HISTORY_ID = "id";
    public static final String HISTORY_PATH = "path";
    public static final String HISTORY_BOOK_NAME = "book_name";
    public static final String HISTORY_BOOK_COVER = "book_cover";
    public static final String HISTORY_LAST_READ_FILE = "last_read_file";
    public static final String HISTORY_OFFSET = "offset";
    public static final String HISTORY_FILE_SIZE = "filesize";

    public static final String HISTORY_DOCUMENT_SIZE = "documentsize";

    public static final String HISTORY_AUTHOR = "auhtor";

    public static final String HISTORY_PUBLISHER = "publish";

    public static final String HISTORY_DESCRIBE = "describe";

    public static final String HISTORY_ENCODING = "encodeing";

    public static final String HISTORY_UPDATE_TIME = "updatetime";

    public static final String HISTORY_BOM_LENTH = "bom";

    /**
     * Used only as a column of OriginalHistory.
     */
    public static final String ChATPER_UPDATE_TIME = "servertime";

    public static final String HISTORY_TABLE_NAME = "History";

    public static final String ORI_HISTORY_TABLE_NAME = "OriginalHistory";

    public static final String HISTORY_IS_UPLOAD = "is_upload";

    public static final String HISTORY_MD5 = "md5";

    public static final String HISTORY_PASSWORD = "password";

    public static final String HISTORY_LOCKED = "locked";

    public static final String BOOKNOTE_TABLE_NAME = "booknote";//笔记表

    /**
     * The id columns in History, booknote and AppDownloadHistory all share the name "id", and
     * booknote reuses "book_name". Each table still gets its own constant.
     */
    public static final String BOOKNOTE_ID = "id";

    /**
     * 书籍内容id
     */
    public static final String BOOKNOTE_BOOK_ID = "book_id";

    /**
     * 笔记保存时间
     */
    public static final String BOOKNOTE_POST_TIME = "post_time";

    /**
     * 笔记显示的位置初
     */
    public static final String BOOKNOTE_POSITION_BEGIN = "position_begin";

    /**
     * 笔记显示结束位置
     */
    public static final String BOOKNOTE_POSITION_END = "position_end";

    /**
     * 被高亮的文字
     */
    public static final String BOOKNOTE_REFERENCE = "reference";

    /**
     * 笔记内容文本
     */
    public static final String BOOKNOTE_CONTENT = "content";

    /**
     * 是否需要删除的标志
     */
    public static final String BOOKNOTE_IS_NEED_DELETE = "is_need_delete";

    /**
     * aikan 笔记所在服务器的Id
     */
    public static final String BOOKNOTE_ID_IN_SERVICE = "service_id";

    public static final String BOOKNOTE_IS_NEED_UPLOAD = "is_need_upload";

    public static final String BOOKNOTE_BOOK_TYPE = "book_type";//书籍类型

    /**
     * These two are column values rather than column names; the schema SQL here does not use them.
     */
    public static final String BOOKTYPE_AIKAN="aikan";

    public static final String BOOKTYPE_LOCAL="local";

    public static final String BOOKNOTE_BOOK_PATH = "book_path";//书籍路径

    public static final String BOOKNOTE_BOOK_NAME="book_name";

    public static final String APP_TABLE_NAME = "AppDownloadHistory";//游戏下载表


    public static final String APP_ID = "id";

    public static final String APP_NAME = "name";

    public static final String APP_PACKAGE = "package_name";

    public static final String APP_ICON_URL = "icon_url";//图标的url

    public static final String APP_SHORT_DESCRIPTION = "short_description";

    public static final String APP_SIZE = "size";

    public static final String APP_DOWNLOAD_URL = "download_url";

    public static final String APP_DOWNLOAD_COUNT = "download_count";

    public static final String APP_STATUS = "status";

    public static final String APP_PROGRESS = "progress";

    public static final String APP_LOCATION = "location";//安装后的安装路径


    public HistoryHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when no database file exists, so it must build the full current
        // schema; onUpgrade steps are not applied after it.
        createHistoryTable(db);
        createBookNoteTable(db);
        createOrigialBookTable(db);
        createGameDownloadTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks are independent and run in order, so an old version gets every block
        // it matches. From 1: three History columns, then is_upload and md5, booknote and the
        // download table. From 3: md5, booknote and the download table. From 6: the download table
        // only.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD "
                    + HISTORY_BOOK_NAME + " TEXT");
            db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD "
                    + HISTORY_BOOK_COVER + " TEXT");
            db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD "
                    + HISTORY_LAST_READ_FILE + " TEXT");

        }
        PLog.i(TAG, "当前的oldVersion:" + oldVersion);
        // Versions 1 and 2 get md5 here and version 3 gets it in the next block, so each old
        // version adds md5 exactly once.
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD "
                    + HISTORY_IS_UPLOAD + " INTEGER");
            db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD "
                    + HISTORY_MD5 + " TEXT");

        }

        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD "
                    + HISTORY_MD5 + " TEXT");
        }
		//如果版本小于等于4 则创建booknote表
        if (oldVersion <= 4) {
            // booknote is created with its current columns, including book_type and book_path, so
            // the version 5 block below is needed only where booknote already existed.
            createBookNoteTable(db);
        }
        //如果版本为5 则添加book_type和book_path字段
        if (oldVersion == 5) {
            db.execSQL("ALTER TABLE " + BOOKNOTE_TABLE_NAME + " ADD "
                    + BOOKNOTE_BOOK_TYPE + " TEXT");
            db.execSQL("ALTER TABLE " + BOOKNOTE_TABLE_NAME + " ADD "
                    + BOOKNOTE_BOOK_PATH + " TEXT");
        }
        if (oldVersion <= 6) {
            createGameDownloadTable(db);
        }

    }

    /**
     * 删除表
     *
     * @param tableName 表名称
     */
    public void onDeleteTable(String tableName) {
        try {
            // getWritableDatabase may itself create or upgrade the database before the drop runs.
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            // Only History and booknote are rebuilt here; any other dropped table stays absent.
            if (HISTORY_TABLE_NAME.endsWith(tableName)) {
                createHistoryTable(db);
            }
            if (BOOKNOTE_TABLE_NAME.equals(tableName)) {
                createBookNoteTable(db);
            }
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createBookNoteTable(SQLiteDatabase db) {
        // Also used by onUpgrade for versions 4 and lower, so it must always describe the full
        // current booknote schema.
        String createSql = "CREATE TABLE IF NOT EXISTS " + BOOKNOTE_TABLE_NAME
                + " (" + BOOKNOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BOOKNOTE_BOOK_ID + " TEXT, "
                + BOOKNOTE_BOOK_NAME + " TEXT, "
                + BOOKNOTE_ID_IN_SERVICE + " nvarchar(10), "
                + BOOKNOTE_POST_TIME + " TEXT, "
                + BOOKNOTE_POSITION_BEGIN + " INTEGER, "
                + BOOKNOTE_POSITION_END + " INTEGER, "
                + BOOKNOTE_REFERENCE + " TEXT, "
                + BOOKNOTE_CONTENT + " TEXT, "
                + BOOKNOTE_IS_NEED_DELETE + " INTEGER, "
                + BOOKNOTE_BOOK_PATH + " text , "
                + BOOKNOTE_BOOK_TYPE + " text , "
                + BOOKNOTE_IS_NEED_UPLOAD + " INTEGER "
                + ")";
        db.execSQL(createSql);
    }

    private void createUserExpierenceBookTable(SQLiteDatabase db) {
        // Builds the same statement as createBookNoteTable, so it creates or keeps the booknote
        // table.
        String createSql = "CREATE TABLE IF NOT EXISTS " + BOOKNOTE_TABLE_NAME
                + " (" + BOOKNOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BOOKNOTE_BOOK_ID + " TEXT, "
                + BOOKNOTE_BOOK_NAME + " TEXT, "
                + BOOKNOTE_ID_IN_SERVICE + " nvarchar(10), "
                + BOOKNOTE_POST_TIME + " TEXT, "
                + BOOKNOTE_POSITION_BEGIN + " INTEGER, "
                + BOOKNOTE_POSITION_END + " INTEGER, "
                + BOOKNOTE_REFERENCE + " TEXT, "
                + BOOKNOTE_CONTENT + " TEXT, "
                + BOOKNOTE_IS_NEED_DELETE + " INTEGER, "
                + BOOKNOTE_BOOK_PATH + " text , "
                + BOOKNOTE_BOOK_TYPE + " text , "
                + BOOKNOTE_IS_NEED_UPLOAD + " INTEGER "
                + ")";
        db.execSQL(createSql);
    }


    /**
     * 创建历史列表
     *
     * @param db
     */
    private void createHistoryTable(final SQLiteDatabase db) {
        // Holds every History column at once, including the locked flag and password. IF NOT
        // EXISTS makes it a no-op when History is already present.
        String createSql = "CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE_NAME
                + " (" + HISTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HISTORY_PATH + " TEXT, "
                + HISTORY_LOCKED + " INTEGER, "// 锁上或没锁
                + HISTORY_PASSWORD + " TEXT, " // 密码
                + HISTORY_BOOK_NAME + " TEXT, "
                + HISTORY_BOOK_COVER + " TEXT, "
                + HISTORY_LAST_READ_FILE + " TEXT, "
                + HISTORY_OFFSET + " INTEGER, "
                + HISTORY_FILE_SIZE + " INTEGER, "
                + HISTORY_DOCUMENT_SIZE + " INTEGER, "
                + HISTORY_AUTHOR + " TEXT, "
                + HISTORY_PUBLISHER + " TEXT, "
                + HISTORY_DESCRIBE + " TEXT, "
                + HISTORY_ENCODING + " INTEGER, "
                + HISTORY_BOM_LENTH + " INTEGER, "
                + HISTORY_IS_UPLOAD + " INTEGER, "
                + HISTORY_MD5 + " TEXT, "
                + HISTORY_UPDATE_TIME + " INTEGER"
                + ")";
        db.execSQL(createSql);
    }

    /**
     * 创建原始的历史阅读列表
     *
     * @param db
     */
    private void createOrigialBookTable(final SQLiteDatabase db) {
        // Lacks the cover, upload, md5, locked and password columns of History, and has servertime
        // instead.
        String createSql = "CREATE TABLE IF NOT EXISTS " + ORI_HISTORY_TABLE_NAME
                + " (" + HISTORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + HISTORY_PATH + " TEXT, "
                + HISTORY_BOOK_NAME + " TEXT, "
                + HISTORY_LAST_READ_FILE + " TEXT, "
                + HISTORY_OFFSET + " INTEGER, "
                + HISTORY_FILE_SIZE + " INTEGER, "
                + HISTORY_DOCUMENT_SIZE + " INTEGER, "
                + HISTORY_AUTHOR + " TEXT, "
                + HISTORY_PUBLISHER + " TEXT, "
                + HISTORY_DESCRIBE + " TEXT, "
                + HISTORY_ENCODING + " INTEGER, "
                + ChATPER_UPDATE_TIME + " INTEGER,"
                + HISTORY_BOM_LENTH + " INTEGER"
                + ")";
        db.execSQL(createSql);
    }


    //create AppDownloadHistory Table
    private void createGameDownloadTable(final SQLiteDatabase db) {
        // Text columns default to the four-letter string 'NULL', not SQL NULL, so an insert that
        // omits them stores that text. The '0' defaults on INTEGER columns are stored as the
        // integer 0 through SQLite type affinity.
        String createSql = "CREATE TABLE IF NOT EXISTS " + APP_TABLE_NAME
                + " (" + APP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + APP_NAME + " TEXT DEFAULT('NULL'), "
                + APP_PACKAGE + " TEXT DEFAULT('NULL'), "
                + APP_ICON_URL + " TEXT DEFAULT('NULL'),"
                + APP_SHORT_DESCRIPTION + " TEXT DEFAULT('NULL'),"
                + APP_SIZE + " INTEGER DEFAULT(0),"
                + APP_DOWNLOAD_URL + " TEXT DEFAULT('NULL'),"
                + APP_DOWNLOAD_COUNT + " INTEGER DEFAULT(0),"
                + APP_STATUS + " INTEGER DEFAULT('0'), "
                + APP_PROGRESS + " INTEGER DEFAULT('0'), "
                + APP_LOCATION + " TEXT DEFAULT('NULL') "
                + ")";
        db.execSQL(createSql);

    }
}
