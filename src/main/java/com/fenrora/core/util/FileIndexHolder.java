/*
 * Wraps a file name for an alphabetically indexed, sorted list. compareTo orders holders by a sort
 * key: the pinyin of the upper-cased file name with FileNameUtil's separator characters removed.
 * As a side effect it records this holder's initial and letter index. The index exists only after
 * compareWith has run on this holder, for example during sorting. The sortKey field set through
 * setSortKey is separate from the key compareWith builds.
 */
package com.fenrora.core.util;

import android.text.TextUtils;

import com.fenrora.util.FileUtils;

import java.io.Serializable;

public final class FileIndexHolder implements Serializable , Comparable{
	

	private static final long serialVersionUID = 8892976416539886596L;
	
	static final String TAG = "FileIndexHolder";

	private int index = -1;
	
	private String initial = "";
	
	private String name;
	
	public boolean selected;

	private boolean hidden  = false;

	private String sortKey ;

	public void setHidden(boolean value) {hidden = value;};
	
	/**
	 * 追加到缓冲区后去除分隔符
	 */
	private String toSortKey(StringBuffer sb,String name){
		sb.append(name);
		return FileNameUtil.stripChars(sb.toString());
	}
	
	/**
	 * 比较排序键，并记录首字母序号（A-Z为1-26）
	 */
	public int compareWith(FileIndexHolder rightHolder){
		
		StringBuffer sb = new StringBuffer();
		String str = FileUtils.getFileName(name).toUpperCase();

		if (TextUtils.isEmpty(initial)) 
           initial = FileNameUtil.stripChars(str).substring(0, 1);
		
		// This local key shadows the sortKey field, which compareWith never reads or writes.
		String sortKey = toSortKey(sb, com.fenrora.util.PinyinUtils.toPinyin(str));
		if(index < 0)
			index = sortKey.charAt(0) - 64;
		
		// The shared buffer is emptied so the left key does not prefix the right one.
		sb.delete(0, sb.length());
		String rightKey = toSortKey(sb, com.fenrora.util.PinyinUtils.toPinyin(FileUtils.getFileName(rightHolder.name).toUpperCase()));
		
		return  sortKey.compareTo(rightKey);
	}
	
	public String getInitial(){
		String str = FileUtils.getFileName(name).toUpperCase();

		if (TextUtils.isEmpty(initial)) 
           initial = FileNameUtil.stripChars(str).substring(0, 1);
		
		return initial;
	}
	
	public void setName(String value) {
		name = value;
	}
	
	public int getIndex(){
       // Any value outside 0..27, including the unset -1, is reported and stored as 0.
       if(index < 0 || index > 27)
    	   index = 0;
       return index;
	}
	
	public void setSortKey(String value){sortKey = value;};
	
	public String getName() {
		return name;
	}

	@Override
	public int compareTo(Object another) {
		return compareWith((FileIndexHolder)another);
	}

	public String getSortKey(){return this.sortKey;}


	public boolean isHidden(){return hidden;}
}
