package com.fenrora.core.util;

import android.os.Environment;

import java.io.File;

public final class AppPaths {
	public static final String APP_DATA_DIR = "/data/data/com.fenrora/";

	public static final String MAIN_DB = "anyview.db";
	public static final String HISTORY_DB = "history.db";
	public static final String ACCOUNT_DB = "account.db";
	public static final String SYNCHRO_DB = "synchro.db";
	public static final String FONT_DB = "font.db";
	public static final String READ_BG_DB = "read_bg.db";
	public static final String COVER_DB = "cover.db";
	public static final String SPLASH_SUFFIX = ".splash";

	public static final String RECS_SUFFIX = ".recs";
	//Anyview
	public static final String ANYVIEW_DIR = getStorageRoot() + "/Anyview/";
	public static final String SYS_DIR = getStorageRoot() + "/Anyview/sys/";
	public static final String READBG_DIR = getStorageRoot() + "/Anyview/readbg/";
	public static final String NOTES_DIR = getStorageRoot()+ "/Anyview/notes/";
	public static final String MSG_DIR = getStorageRoot() + "/Anyview/msg/";
	public static final String TEMP_DIR = getStorageRoot() + "/Anyview/temp/";
	public static final String SYNCHRO_DIR = getStorageRoot() + "/Anyview/synchro/";
	public static final String GAME_DIR = getStorageRoot()	+ "/Anyview/game/";
	//temp
	public static final String TEMP_DIR_ALIAS = TEMP_DIR;
	public static final String TEMP_SUB_DIR = TEMP_DIR + "temp/";
	public static final String DETAIL_DIR = TEMP_DIR + "detail/";
	public static final String SHUCANG_DIR = TEMP_DIR +"shucang/";
	public static final String INFO_DIR = SHUCANG_DIR + "info/";
	public static final String REC_DIR = TEMP_DIR + "rec/";
	public static final String FORUMNODE_DIR = TEMP_DIR + "forumnode/";
	public static final String HOT_DIR = TEMP_DIR + "hot/";
	//res
	public static final String RES_DIR = getStorageRoot() + "/Anyview/res/";
	public static final String SKINS_DIR = RES_DIR + "skins/";
	public static final String THEMES_DIR = RES_DIR + "themes/";
	public static final String FONTS_DIR = RES_DIR + "fonts/";
	public static final String XMLS_DIR = RES_DIR + "xmls/";
	public static final String FRONT_COVERS_DIR = RES_DIR	+ "front-covers/";
	public static final String COVER_CACHE_DIR = FRONT_COVERS_DIR + "cache/";
	
	public static final String CHAPTERS_DIR = getStorageRoot() +"/Anyview/chapters/";
	public static final String BOOKS_DIR = getStorageRoot() +"/Anyview/Books/";

	public static final String USER_ICON_DIR = getStorageRoot() + "/Anyview/UserIcon/";
	public static final String UPLOAD_IMG_DIR = getStorageRoot()+ "/Anyview/UploadImg/";

	public static final String SAVE_IMG_DIR = getStorageRoot() + "/Anyview/SaveImg/";

	public static File makeDir(String path, boolean allowRo) {
		File f = new File(path);
		return true != ensureDirExists(f) ? null : f;
	}

	public static String getStorageRoot() {
		String parent = Environment.getExternalStorageDirectory().getAbsolutePath();
		return parent.endsWith("/") ? parent.substring(0, parent.length() - 1) : parent;
	}
	
	// appends "(1)" to the base name, or increments an existing "(n)" suffix
	public static String makeUniqueName(String name) {
		String extension, key;
		int index = name.lastIndexOf(".");
		if (index == -1 || index == name.length() - 1) {
			extension = "";
			key = name;
		} else {
			extension = name.substring(index);
			key = name.substring(0, index);
		}
		if ((index = name.lastIndexOf("(")) > 0) {
			if (!key.endsWith(")"))
				key += "(1)";
			else {
				int count;
				String temp = key.substring(index + 1, key.length() - 1);
				try {
					if (temp.length() == String.valueOf(count = Integer.valueOf(temp)).length())
						key = key.substring(0, index + 1) + (count + 1) + ")";
					else
						key += "(1)";
				} catch (NumberFormatException e) {
					e.printStackTrace();
					key += "(1)";
				}
			}
		}else
			key += "(1)";
		return key + extension;
	}
	
	public static String resolveUniqueName(String parent, String file){
		return new File(parent, file).exists() ? resolveUniqueName(parent, makeUniqueName(file)) : file; 
	}

	static boolean ensureDirExists(File dir) {
		return !dir.exists() ? dir.mkdirs() : true;
	}
	
	public static File ensureDirectory(String path){
		return makeDir(path, true);
	}
	
	public static File getWritableDir(String dirName, boolean dirWritable) {
		File dir = null;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState) || (!dirWritable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))) {
			try {
				String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (dirName.startsWith(storageRoot)) {
					dir = new File(dirName);
				} else {
					if (dirName.startsWith("/"))
						dir = new File(storageRoot + dirName);
					else
						dir = new File(storageRoot + "/" + dirName);
				}
				if ((dir.exists() && (dir.canRead() || (dirWritable && dir.canWrite())))
						|| (dir.mkdirs() && (dir.canRead() || (dirWritable && dir.canWrite()))))
					return dir;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static String getStorageParent(){
		return Environment.getExternalStorageDirectory().getParent();
	}
	
	public static boolean allDirsExist(){
		boolean success = true;
		final String[] PATHS = new String[] { ANYVIEW_DIR, SYS_DIR,TEMP_DIR, RES_DIR, FONTS_DIR, XMLS_DIR, CHAPTERS_DIR,
				TEMP_SUB_DIR, BOOKS_DIR, DETAIL_DIR, SHUCANG_DIR, INFO_DIR,
				COVER_CACHE_DIR, REC_DIR, HOT_DIR, FRONT_COVERS_DIR,
				SKINS_DIR, THEMES_DIR, SYNCHRO_DIR, NOTES_DIR, MSG_DIR };
		for(int i=0;i<PATHS.length;i++)
			if(!ensureDirExists(new File(PATHS[i]))){
				success = false;
				break;
			}
		return success;
	}
	
	public static boolean isReadable(String filepath) {
		File file = new File(filepath);
		return file.exists() && file.canRead();
	}
	
	public static String getExtension(String file_name) {
		if (file_name == null || file_name.endsWith("/"))
			return "";
		else {
			int pos = file_name.lastIndexOf('.');
			return pos > 0 ? file_name.substring(pos).toLowerCase() : "";
		}
	}
}
