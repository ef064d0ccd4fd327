/*
 * Stores the book club plates as a JSON array text in post_plate.xml under AppPaths.SYS_DIR.
 * savePlates overwrites that file, and loadPlates reads it back through readPlateFile and hands
 * the array to BookClubBean.parseArray. readPlateStream parses the same format from any stream.
 * Read and parse errors are printed and give null instead of an exception.
 */
package com.fenrora.bookclub.core;

import android.text.TextUtils;

import com.fenrora.bookclub.core.bean.BookClubBean;
import com.fenrora.core.util.AppPaths;
import com.tormedex.util.AssetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PlateStorage {
	public static List<BookClubBean> loadPlates() {
		List<BookClubBean> plates = null;
		File postPlateFile = new File(AppPaths.SYS_DIR + "post_plate.xml");
		try {
			// A missing file yields null, not an empty list.
			if (postPlateFile.exists()) {
				JSONArray boardArray = null;
				boardArray = readPlateFile(postPlateFile);
				plates = BookClubBean.parseArray(boardArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return plates;
	}

	public static JSONArray readPlateFile(File file) {
		JSONArray plates = null;
		InputStreamReader brd = null;
		try {
			brd = new InputStreamReader(new FileInputStream(
					file));
			BufferedReader br = new BufferedReader(brd);

			StringBuffer sb = new StringBuffer();
			char[] b = new char[8192];
			int n;

			// Reads 8192-char chunks until read returns -1, so the whole file is in memory before
			// parsing.
			while ((n = br.read(b)) != -1)
				sb.append(b, 0, n);
			plates = new JSONArray(sb.toString());
			brd.close();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the reader on the exception path too, where the closes above are skipped.
			AssetUtils.closeQuietly(brd);
		}
		return plates;
	}

	public static JSONArray readPlateStream(InputStream is) {
		JSONArray plates = null;
		try {
			// Decodes with the platform default charset, like readPlateFile and the getBytes call
			// in savePlates.
			InputStreamReader brd = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(brd);

			StringBuffer sb = new StringBuffer();
			char[] b = new char[8192];
			int n;

			while ((n = br.read(b)) != -1)
				sb.append(b, 0, n);
			plates = new JSONArray(sb.toString());
			brd.close();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plates;
	}

	/*
	 * jsonText, the plates JSON
	 */
	public static void savePlates(String jsonText) {
		// Null or empty text leaves the existing file unchanged.
		if(TextUtils.isEmpty(jsonText))
			return;
		String storageFile = AppPaths.SYS_DIR + "post_plate.xml";

		FileOutputStream out = null;
		try {
			// Opening without append replaces the previous file contents.
			out = new FileOutputStream(storageFile);
			out.write(jsonText.getBytes());
			out.close();
		} catch (Exception e) {

		} finally {
			AssetUtils.closeQuietly(out);
		}
	}

}
