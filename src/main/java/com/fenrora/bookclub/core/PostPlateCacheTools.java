/*
 * Caches JSON array text in a post_plate.xml file under PathHolder.SYS and reads it back as
 * BookClubBean objects. savePostPlate writes the raw text, and getPostPlateFromCache reads it with
 * getPlateItem and parses it with BookClubBean.parseArray. Write and read errors are swallowed or
 * only printed, so callers get null instead of an exception.
 */
package com.fenrora.bookclub.core;

import android.text.TextUtils;

import com.fenrora.bookclub.core.bean.BookClubBean;
import com.fenrora.core.util.PathHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PostPlateCacheTools {
    public static void savePostPlate(String json) {
        // Null or empty text skips the write, so any file cached earlier stays as it is.
        if (!TextUtils.isEmpty(json)) {
            try {
                FileOutputStream fos = new FileOutputStream(PathHolder.SYS + "post_plate.xml");
                try {
                    // getBytes encodes with the platform default charset, and the
                    // InputStreamReader in getPlateItem decodes with the same default.
                    fos.write(json.getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static List<BookClubBean> getPostPlateFromCache() {
        ArrayList<BookClubBean> beans = null;
        File f = new File(PathHolder.SYS + "post_plate.xml");
        try {
        	JSONArray obj = null;
        	// When no cache file exists, beans stays null, so callers must handle a null list and
        	// not just an empty one.
        	if(f.exists()){
        		obj = getPlateItem(f);
        		beans = BookClubBean.parseArray(obj);
        	}
			
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return beans;
    }

    
    public static JSONArray getPlateItem(File file) {
    	JSONArray obj = null;
        try {
            InputStreamReader in = new InputStreamReader(new FileInputStream(file));
            BufferedReader br = new BufferedReader(in);
            try {
                StringBuffer sbf = new StringBuffer();
                char buf[] = new char[8 * 1024];
                // Reads 8K chars at a time until read returns -1 at end of stream, appending only
                // the i chars each call filled.
                for (int i; (i = br.read(buf)) != -1; ) {
                    sbf.append(buf, 0, i);
                }
                obj = new JSONArray(sbf.toString());
            } finally {
                in.close();
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;

    }
    
    
    /**
     * Reads the whole stream as one JSON array, like the File overload; any read or parse failure
     * is printed and yields null.
     */
    public static JSONArray getPlateItem(InputStream is) {
    	JSONArray obj = null;
        try {
            InputStreamReader in = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(in);
            StringBuffer sbf = new StringBuffer();
            char buf[] = new char[8 * 1024];
            for (int i; (i = br.read(buf)) != -1; ) {
                sbf.append(buf, 0, i);
            }
            obj = new JSONArray(sbf.toString());
            in.close();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;

    }

}
