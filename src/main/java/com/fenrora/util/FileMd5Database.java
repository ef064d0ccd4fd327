/*
 * Keeps a SQLite table of absolute file paths with their size, an md5 string, a read time and a
 * saved flag. indexFiles adds files of at least MIN_SIZE bytes with an empty md5 and resets the
 * flag when a size changes. updateMd5 and recordRead fill in the hash and read time.
 * getPendingFile and getNextEntry page through rows with saved = 0 one at a time in ascending id
 * order, and markSaved sets the flag for a list of ids. Each method opens its own database handle
 * and closes it before returning.
 */
package com.fenrora.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONObject;

public class FileMd5Database extends SQLiteOpenHelper {

	public static final String DB_NAME = "filemd5";
	public static final String TABLE_NAME = "filemd5";
	
	private static final int DB_VERSION = 1;  
	private static Hashtable<String, Integer> fileIds = new Hashtable<String, Integer>();
	
	/**
	 * 5*8*1024 = 40960 bytes; a shorter file is not indexed.
	 */
	public final static int MIN_SIZE = 5*8*1024;

    public FileMd5Database(Context context) {  
        super(context, DB_NAME, null, DB_VERSION);  
    }  
  
    @Override  
    public void onCreate(SQLiteDatabase db) {  
        // AUTOINCREMENT ids grow over time, which lets the "id > ?" paging resume after the last
        // id returned. An empty md5value means no hash yet, and saved 0 means the row is pending.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (id INTEGER primary key AUTOINCREMENT, name TEXT, size INTEGER, " +
        		"md5value TEXT, readtime INTEGER, saved INTEGER)");  
    }  
  
    @Override  
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
 
    }  
    
    private void indexFile(File file)
    {
    	// File.length() is 0 for a file that does not exist, so such paths are skipped as well.
    	if (file.length() < MIN_SIZE)
    	{
    		return;
    	}
    	
    	//check database if file is exists
    	String columns[] = {"id, size"};
    	String wheres[] = { file.getAbsolutePath() };
        SQLiteDatabase sqlite = this.getReadableDatabase();
        // The single string "id, size" expands to two result columns, read as indexes 0 and 1. If
        // several rows share a path, the one with the lowest id is used.
        Cursor cs = sqlite.query(TABLE_NAME, columns, "`name`=?",
        		wheres, null, null, "id asc");
        int fileId = 0;
        long fileSize = 0;
        if (cs.moveToNext())
        {
        	fileId = cs.getInt(0);
        	fileSize = cs.getLong(1);
        }
        
        cs.close();
        sqlite.close();
    	
        //if not files in database, add it as new record
        if (fileId == 0)
        {
	        sqlite = this.getWritableDatabase();
	        ContentValues cv = new ContentValues();  
	        cv.put("name", file.getAbsolutePath());
	        cv.put("size", file.length());
	        cv.put("md5value", "");
	        cv.put("readtime", 0);
	        cv.put("saved", 0);
	        sqlite.insert(TABLE_NAME, "", cv);
	        sqlite.close();
        }
        else if (fileSize != file.length())
        {
        	//file size changed, let's update
        	sqlite = this.getWritableDatabase();
        	ContentValues cv = new ContentValues();
        	cv.put("size", file.length());
        	cv.put("saved", 0);
        	// A changed size resets saved to 0 so the pending queries offer the row again. The
        	// stored md5value is left unchanged.
        	sqlite.update(TABLE_NAME, cv, "id = ?", new String[] { String.valueOf(fileId) });
        	sqlite.close();
        }
    }
    
   
    public JSONObject getPendingFile(int startId)
    {
    	JSONObject entry = new JSONObject();
    	//get one record that is not saved, has an md5 value and an id greater than startId
    	String[] cols = new String[] {"id, name, size, md5value, readtime"};
    	SQLiteDatabase sqlite = this.getReadableDatabase();
    	// The limit "0, 1" means offset 0 and count 1, so at most one row comes back. Rows without
    	// a hash are skipped, and the caller passes the last id it got as startId to fetch the
    	// next row.
    	Cursor cs = sqlite.query(TABLE_NAME, cols, "md5value <> '' and id > ? and saved = 0", new String[] {String.valueOf(startId)}, 
    			null, null, "id asc", "0, 1");
    	
    	if (cs.moveToNext())
    	{
    		try {
    			entry.put("id", cs.getInt(0));
	    		// Only the file's own name goes into the JSON, not its directory.
	    		entry.put("name", new File(cs.getString(1)).getName());
	    		entry.put("size", cs.getInt(2));
	    		entry.put("md5value", cs.getString(3));
	    		entry.put("readtime", cs.getLong(4));
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    
    	cs.close();
    	sqlite.close();
    	// When no row matches, the result is an empty JSONObject with no "id" key.
    	return entry;
    }
    
    public void indexFiles(File root, File[] files)
    {
    	// A null array, as File.listFiles returns for a non-directory, indexes nothing.
    	if (files == null)
    	{
    		return;
    	}
    	
    	for (File file : files) {
			
    		this.indexFile(file);
		}
    }
    
    public void updateMd5(String file, String md5)
    {
        SQLiteDatabase sqlite = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("md5value", md5);
        // Updates every row whose name equals this string exactly, so it must be the absolute path
        // stored by indexFile. A name that matches no row changes nothing.
        sqlite.update(TABLE_NAME, cv, "name = ?", new String[] {file});
        sqlite.close();
    }
    
    /**
     * Add or update one read record in filemd5 table
     */
    public void recordRead(String file, String md5, long readTime) {
    	
    	//check if md5/file exists
    	String cols[] = new String[] { "id" };
    	SQLiteDatabase sqlite = this.getReadableDatabase();
    	// Both the hash and the path must match, so a path recorded with a new hash gets a new row
    	// instead of updating the old one.
    	Cursor cs = sqlite.query(TABLE_NAME, cols, "md5value = ? and `name` = ?", 
    			new String[] { md5, file }, null, null, "id asc");
    
    	int fid = 0;
    	if (cs.moveToNext())
    	{
    		fid = cs.getInt(0);
    	}
    	else
    	{
    		fid = 0;
    	}
    	
    	//if exists record, update readtime, else insert new record
    	cs.close();
    	sqlite.close();
    	
		sqlite = this.getWritableDatabase();
    	ContentValues cv = new ContentValues();
    
    	if (fid == 0)
    	{
	    	File f = new File(file);
	    	cv.put("name", f.getAbsolutePath());
	        // A new row takes its size from the file on disk at the time of this call.
	        cv.put("size", f.length());
	        cv.put("md5value", md5);
	    	cv.put("readtime", readTime);
	    	
	    	//not saved
	    	cv.put("saved", 0);
	        sqlite.insert(TABLE_NAME, "", cv);   
    	}
    	else
    	{
    		cv.put("readtime", readTime);
    		// Resetting saved makes this read appear again in getPendingFile and getNextEntry.
    		cv.put("saved", 0);
    		sqlite.update(TABLE_NAME, cv, "id = ?", new String[] { String.valueOf(fid) });
    	}
    	
    	sqlite.close();
    }
    
    public void markSaved(String fileIds[], int value)
    {
    	SQLiteDatabase sqlite = this.getWritableDatabase();
    	// All updates run in one transaction: they commit together, or none commit if any
    	// statement throws.
    	sqlite.beginTransaction();

    	try {
    		for (int i = 0; i < fileIds.length; i++)
    		{
    			sqlite.execSQL("UPDATE " + TABLE_NAME + " SET saved = ? WHERE id = ?", new Object[] { value, fileIds[i] });
    		}
    		
    		sqlite.setTransactionSuccessful();
		} finally {
			sqlite.endTransaction();
		}
    	
    	sqlite.close();
    }
    
    public String[] getNextEntry(String maxId)
    {
    	// All three strings stay empty when no pending row is left, which tells the caller the end
    	// has been reached.
    	String result[] = { "", "", "" };
    	
    	SQLiteDatabase sqlite = this.getReadableDatabase();
    	
    	// Unlike getPendingFile, this includes rows whose md5 is still empty and returns the full
    	// stored path.
    	Cursor cs = sqlite.query(FileMd5Database.TABLE_NAME, new String[] { "id, name, md5value" }, "saved = 0 and id > ?", new String[] { maxId }, 
    			null, null, "id asc", "0, 1");

    	if (cs.moveToNext())
    	{
    		result[0] = cs.getString(0);
    		result[1] = cs.getString(1);
    		result[2] = cs.getString(2);
    	}
    	
    	cs.close();
    	sqlite.close();
    	
    	return result;
    }
}
