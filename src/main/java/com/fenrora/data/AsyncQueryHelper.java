package com.fenrora.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.fenrora.core.QueryCallback;

public class AsyncQueryHelper extends AsyncQueryHandler{
    QueryCallback callback;
    public AsyncQueryHelper(ContentResolver cr,QueryCallback callback) {
        super(cr);
        this.callback=callback;
    }
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) { 
        super.onQueryComplete(token, cookie, cursor); 
    } 
    @Override
    public void startQuery(int token, Object cookie, Uri uri,String[] projection, String selection, String[] selectionArgs,
    		String orderBy) { 
    	super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
    }
    
}
