package com.fenrora.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Exposes the History table of HistoryDbHelper under the com.fenrora authority.
 */
public class ReaderHistoryContentProvider extends ContentProvider{
    HistoryDbHelper dbHelper;
    /**
     * Reassigned at the start of every operation, so it holds only the database that the last call
     * fetched.
     */
    SQLiteDatabase database;
    public static final String AUTHORITY = "com.fenrora";

    public static final String PATH_GET_ALL = "get_all";
    public static final String PATH_BY_PATH = "bypath";

    public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.anyview.history";
    public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.anyview.history";

    public static final Uri CONTENT_URI_GET_ALL = Uri.parse("content://" + AUTHORITY + "/" + PATH_GET_ALL);

    public static final int MATCH_GET_ALL =  1;
    public static final int MATCH_BY_PATH = 2;
    /**
     * Built once in the static block, it returns NO_MATCH (-1) for any URI that was not added
     * there.
     */
    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, PATH_GET_ALL, MATCH_GET_ALL);
        // The # wildcard matches only a numeric segment, so bypath/12 matches and bypath/abc does
        // not.
        URI_MATCHER.addURI(AUTHORITY, PATH_BY_PATH + "/#", MATCH_BY_PATH);
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        database = dbHelper.getWritableDatabase();
        long i = 0;
        // Any URI other than get_all falls through, deleting nothing and returning 0. With
        // get_all, a null selection deletes every row in History.
        switch(match){
            case MATCH_GET_ALL:
                i=database.delete("History", selection, selectionArgs);
                break;
        }
        return (int) i;
    }

    @Override
    public String getType(Uri uri) {
        String type = "";
        int match = URI_MATCHER.match(uri);
        switch (match){
            case MATCH_GET_ALL:
                type = MIME_TYPE_DIR;
                break;
            case MATCH_BY_PATH:
                type = MIME_TYPE_ITEM;
                break;
            default:
                // An unknown URI throws here instead of returning a type.
                throw new RuntimeException("uri is not match any content type");
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        database = dbHelper.getWritableDatabase();
        long id;
        switch(match){
            case MATCH_GET_ALL:
                id=database.insert("History", null, values);
                break;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened by the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new HistoryDbHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor=null;

        int match = URI_MATCHER.match(uri);
        database = dbHelper.getReadableDatabase();
        // For any URI other than get_all, the cursor stays null and null is returned.
        switch(match){
            case MATCH_GET_ALL:
                cursor=database.query("History", projection, selection, selectionArgs, null,null,sortOrder);
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        database = dbHelper.getWritableDatabase();
        long i = 0;
        // As in delete, only get_all changes rows. The result is the number of rows updated, and 0
        // for other URIs.
        switch(match){
            case MATCH_GET_ALL:
                i=database.update("History", values, selection, selectionArgs);
                break;
        }
        return (int) i;

    }
}
