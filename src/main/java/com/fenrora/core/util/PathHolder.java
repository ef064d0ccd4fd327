/*
 * Builds the app's folder layout under the external storage root and offers small file-name
 * helpers. Every path constant is computed once, when the class loads, from getRoot, and ends with
 * a slash so that a file name can be appended directly; mkAllPath creates a fixed subset of these
 * folders. getNotExistName and getRenameString together produce a free name inside a folder.
 * getDirByAbs and getDirByRel create a folder and return its File, or null on failure.
 */
package com.fenrora.core.util;

import android.os.Environment;

import java.io.File;

/**
 * 定义文件路径
 * 
 * NOTICE: 路径请以/结尾
 */
public final class PathHolder {
	/**
	 * 获取存储卡根目录
	 * @see {@link Environment#getExternalStorageDirectory()}
	 */
	public static String getRoot(){
		// The trailing slash is cut so that constants built as getRoot() plus "/" and a folder
		// name never contain a double slash.
		String ret = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(ret.endsWith("/")) ret = ret.substring(0, ret.length()-1);
		return ret;
	}
	
	/**
	 * 获取MNT目录
	 */
	public static String getMNT() {
		return Environment.getExternalStorageDirectory().getParent();
	}
	
	/**
	 * 创建所有所需目录
	 * @return 是否成功
	 */
	public static boolean mkAllPath(){		
		boolean ret = false;
		// Only the folders listed here are created; READ_BG, GAME, BOOKCLUB, USERICON, UPLOADIMG
		// and SAVEIMG are not in this list.
		String pathes[] = {
			ANYVIEW, SYS, TEMP, RES, FONTS,XML,MARKPOINT,UPLOAD,BOOKS,DETAIL,SHUCANG, SHUCANG_INFO, COVERS_CACHE,BEFORE_REC,SP_BIG_ICON, FRONT_COVERS,SKINS,THEMES,SYNCHRO,USER_BOOK_NOTE,USER_MESSAGE
			};
		for(int i=0; i<pathes.length; i++){
			// Stops at the first folder that can't be made and returns false, so the entries after
			// it are not attempted.
			if(true != mkdir(new File(pathes[i]))){
				return ret;
			}
		}
		ret = true;
		return ret;
	}
	
	/**
	 * 创建目录，若不存在
	 * @param path 要创建的目录
	 * @return 是否创建成功
	 */
	static boolean mkdir(File path){
		// Any existing path counts as success; otherwise mkdirs also creates missing parent
		// folders.
		return path.exists() ? true : path.mkdirs();
	}
	
	
	/**
	 * 获得当前目录下不冲突的文件名
	 * @param localPath		当前目录
	 * @param name			当前文件名
	 * @return	不冲突的名称
	 */
	public static String getNotExistName(String localPath,String name){
		String newName = name;
		// Recurses until a free name is found, one rename step per collision: with a.txt and
		// a(1).txt present, a.txt gives a(1).txt and then a(2).txt.
		File file = new File(localPath,name);
		if(file.exists()){
			newName = getRenameString(name);
			newName = getNotExistName(localPath, newName);
		}
		return newName;
	}
	
	
	/**
	 * 传入当前名字 获得修改名 例如 a.txt 获取a(1).txt
	 * 					   			a(1).txt 获取a(2).txt
	 * @param name 当前文件名
	 * @return 修改后的文件名
	 */
	public static String getRenameString(String name){
		String resultName = "";
		int index = 0;
		String suffixName = "";
		// Splits off the extension together with its dot; a name ending in a dot, such as "a.",
		// keeps the dot in the base and becomes "a.(1)".
		index = name.lastIndexOf(".");
		if(index != -1 && index != name.length() - 1){ //有后缀名且后缀名不为空
			suffixName = name.substring(index);
			name = name.substring(0,index);
		}
		// 只在去掉后缀名的部分中查找括号
		index = name.lastIndexOf("(");
		// The parenthesis must come after the first character: in "(3).txt" it is at index 0, so
		// the else branch runs and gives "(3)(1).txt".
		if(index > 0){
			if(!name.endsWith(")")){//结尾不是括号
				name += "(1)";
				resultName = name;
			}else{ //结尾是括号要判断括号里面的内容是否是数字
				String countText = "";
				int count = 0;
				// The text between the last "(" and the closing ")", for example "1" for "a(1)".
				countText = name.substring(index+1, name.length()-1);
				try{
					count = Integer.valueOf(countText); //保证能转成数字 
					// The round-trip length check rejects numbers that parse but are written
					// differently: "a(01)" becomes "a(01)(1)", not "a(2)".
					if(countText.length() == String.valueOf(count).length()){ //保证括号里面全部都是数字
						count += 1;
						resultName = name.substring(0, index+1);
						resultName += count;
						resultName += ")";
					}else{
						name += "(1)";
						resultName = name;
					}
				}catch(NumberFormatException e){
					// Non-numeric text in the parentheses, as in "a(x)", lands here and gets "(1)"
					// appended.
					e.printStackTrace();
					name += "(1)";
					resultName = name;
				}
				
			}
		}else{
			resultName += name;
			resultName += "(1)";
		}
		resultName += suffixName;
		return resultName;
	}
	
	/**
	 * 检查文件是否存在
	 * @param fullpath 文件路径
	 * @return 是否存在
	 */
	public static boolean fileExist(String fullpath){
		File file = new File(fullpath);
		return file.exists() && file.canRead();
	}
	
	/**
     * 获取后缀名 （如扩展名 .jpg、.txt）；没有后缀名时返回原文件名
     * @return 后缀名
     */
    public static String getSuffix(String filename) {
        String suffix = "";
        if(null == filename || filename.endsWith("/")){
            return suffix;
        }
        suffix = filename;
        int off = filename.lastIndexOf('.');
        // With no dot, or only a leading dot (off 0), the whole name is returned unchanged and not
        // lowercased; otherwise "Cover.JPG" gives ".jpg".
        if(off > 0) {
            suffix = filename.substring(off);
            suffix = suffix.toLowerCase();
        }
        return suffix;
    }
	/**
	 * 创建指定绝对路径文件夹并返回之；创建失败返回null
	 * @param path 文件夹绝对路径
	 * @return 文件夹或null
	 */
	public static File getDirByAbs(String path){
		return getDirByAbs(path, true);
	}
	
	/**
	 * 创建指定绝对路径文件夹并返回之；创建失败返回null
	 * @param path 文件夹绝对路径
	 * @param write 未使用
	 * @return 文件夹或null
	 */
	public static File getDirByAbs(String path, boolean write){
		// The write flag plays no part; the result depends only on mkdir.
		File dir = new File(path);
		boolean iswork = mkdir(dir);
		if(false == iswork){
			dir = null;
		}
		return dir;
	}

	/**
	 * 创建相对存储卡根的目录并返回之；创建失败返回null
	 * 
	 * @see {@link PathHolder#getRoot()}
	 * @param path 文件夹绝对路径或相对存储卡根目录的路径
	 * @param write 是否需要写权限
	 * @return 文件夹或null
	 */
	public static File getDirByRel(String path, boolean write) {
		String state = Environment.getExternalStorageState();
		// Continues only when the card is mounted writable, or mounted read-only and write is
		// not requested.
		if(Environment.MEDIA_MOUNTED.equals(state) || 
				(!write && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))){
			try {
				String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
				File file = null;
				// A path already under the storage root is used as given; any other path is
				// treated as relative, so "books" and "/books" both map to the root plus "/books".
				if(path.startsWith(storageRoot)){ //绝对路径?
					file = new File(path);
				} 
				else{					
					if(path.startsWith("/")){
						path = storageRoot + path;
					}
					else{
						path = storageRoot + "/" + path;
					}
					file = new File(path);
				}
				// An existing folder passes if it is readable, or writable when write is
				// requested. Otherwise mkdirs is tried and the same check is repeated, so an
				// existing but inaccessible folder ends in null, because mkdirs returns false for
				// it.
				if( (file.exists() && (file.canRead() || (write && file.canWrite()) )) 
						|| (file.mkdirs() && (file.canRead() || (write && file.canWrite()) )))
				{
					return file;
				}
			} catch (Exception e) {
				// Any exception, including one from a null path, ends in the null return below.
				e.printStackTrace();
			}
			
		}		
		return null;
	}
	
	/**
	 * Static initializers run in declaration order, so constants built on TEMP, RES, SHUCANG or
	 * FRONT_COVERS must stay below them.
	 */
	public static final String ANYVIEW		= getRoot() + "/Anyview/";
	
	public static final String SYS			= getRoot() + "/Anyview/sys/";
	
	/** 自定义的背景图片 */
	public static final String READ_BG		= getRoot() + "/Anyview/readbg/";
	
	/**书籍笔记保存路径*/
	public static final String USER_BOOK_NOTE		= getRoot() + "/Anyview/notes/";
	
	/**个人消息保存路径*/
	public static final String USER_MESSAGE		= getRoot() + "/Anyview/msg/";
	
	/** 各种临时文件的存放文件夹 */
	public static final String TEMP			= getRoot() + "/Anyview/temp/";	
	
	public static final String SYNCHRO		= getRoot() + "/Anyview/synchro/";	
    
	public static final String GAME			= getRoot() + "/Anyview/game/";	

    /**
     * 记录暂存目录
     */
	public static final String RECORDS		= TEMP;
	
	/**
	 * 上传图片临时路径
	 */
	public static final String UPLOAD		= TEMP + "temp/";
	
	/**
	 * 书籍详情图片临时路径
	 */
	public static final String DETAIL		= TEMP + "detail/";
	
	/**
	 * 书籍ICON临时路径
	 */
	public static final String SHUCANG		= TEMP + "shucang/";
	
	/**
	 * 书籍介绍图片临时路径
	 */
	public static final String SHUCANG_INFO = SHUCANG + "info/";
	
	/**
	 * 书籍改变之前的推荐图片路径
	 */
	public static final String BEFORE_REC		= TEMP + "rec/";	
	
	public static final String BOOKCLUB		= TEMP +"forumnode/";
	
	public static final String SP_BIG_ICON   = TEMP +"hot/";
	
	/**
	 * 依次为资源文件，Skins header_background文件夹下，Theme换肤文件夹下，字体文件夹
	 */
	public static final String RES			= getRoot() +"/Anyview/res/";
	
	public static final String SKINS		= RES + "skins/";
	
	public static final String THEMES		= RES + "themes/";
	
	public static final String FONTS		= RES + "fonts/";
		
	public static final String XML			= RES + "xmls/";
	
	/**
	 * 书籍封面保存目录
	 */
	public static final String FRONT_COVERS 	=	RES + "front-covers/";
	
	public static final String COVERS_CACHE		=	FRONT_COVERS + "cache/";
	
	/**
	 * 章节断点保存目录
	 */
	public static final String MARKPOINT	=	getRoot() + "/Anyview/chapters/";
	
	/**
	 * 图书保存目录
	 */
	public static final String BOOKS		=	getRoot() + "/Anyview/Books/";
	
	/**
	 * 用户头像本地路径
	 */
	public static final String USERICON		=	getRoot() + "/Anyview/UserIcon/";
	
	/**
	 * 用户上传图像本地路径
	 */
	public static final String UPLOADIMG	=	getRoot() + "/Anyview/UploadImg/";	
	
	/**
	 * 如果选择保存那么保存到此存放
	 */
	public static final String SAVEIMG		=	getRoot() + "/Anyview/SaveImg/";
	
	/**
	 * 历史文件名
	 */
	public static final String HISTORY_NAME		= "history.db";
	
	/**
	 * 帐号文件名
	 */
	public static final String ACCOUNT_NAME		= "account.db";
	
	/**
	 * CONFIG文件名
	 */
	public static final String CONFIG_NAME		= "anyview.db";
	
	/**
	 * 封面列表文件名
	 */
	public static final String COVER_LIST		= "cover.db";
	/**
	 * 数据文件夹
	 */
	public static final String DATADIR			= "/data/data/com.fenrora/";
	/**
	 * 字体列表文件名
	 */
	public static final String FONT_LIST		= "font.db";
	/**
	 * 阅读界面背景列表文件名
	 */
	public static final String READ_BG_LIST		= "read_bg.db";
	/**<br/>
	 * 记录文件扩展名
	 */
	public static final String RECS				= ".recs";
	/**<br/>
	 * 闪屏数据文件扩展名
	 */
	public static final String SPLASH			= ".splash";
	/**<br/>
	 * 同步列表文件名
	 */
	public static final String SYNCHRO_LIST		= "synchro.db";
}
