/*
 * Provides static helpers for an Android app. They build text for file sizes, file dates and
 * elapsed time, and handle paths and file names. They also read whole streams and files, unpack
 * archive entries into the temp directory, and size list and grid views to show every row. Small
 * files are kept in the app's private storage, and toast messages report a task status. fileInfo
 * and filetime share the static calendar, setting its time from the file on each call before
 * formatting it. Unpacking an archive entry goes from the name check, to folder creation, to
 * readFullyData, and then to RandomFile.write.
 */
package com.fenrora.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.PathHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.amse.ys.zip.ZipFile;
import org.archive.api.ArchiveEntry;

public class Utility {

	private static final int K = 1024;
	private static final int MILLION = 1024*1024;

	/**
	 * A directory gives "<count> <items> ", where count is its number of entries, or 0 when
	 * listing fails; the size and then the date in DATE_FORMAT follow. A directory's size stays 0,
	 * so it shows "0B". A file shows its length, so a 2048-byte file gives "2KB, " followed by its
	 * date.
	 */
	public static final String fileInfo(File file, String items) throws SecurityException{
		StringBuffer sb = new StringBuffer();
		long size = 0;
		if (file != null && file.isDirectory()) {
			File[] lists = file.listFiles();
			long count = lists==null? 0: lists.length;
			sb.append(count).append(" ").append(items).append(" ");
		}else{
			size = file.length();
		}
		if (size >= 0)
			sb.append(sizeString(size)).append(", ");
		calendar.setTimeInMillis(file.lastModified());
		sb.append(Utility.DATE_FORMAT.format(calendar.getTime())) ;
		return sb.toString();
	}
	static final String TAG = "Utility";
	/**
	 * 系统的日历.
	 */
	public static final Calendar calendar = Calendar.getInstance();
	/**
	 * 文件时间格式化.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public static final String sizeString(long size) {
		StringBuffer sb = new StringBuffer();
		sizeString(sb, size);
		return sb.toString();
	}

	public static void sizeString(StringBuffer sb, long size){
		// Above 1 MiB, the whole MiB count is followed by the leftover in tenths of a MiB.
		// 1,572,864 bytes gives m=1 and 5 tenths, so "1.5M". Exactly 1024 bytes
		// gives "1024B", and zero or negative sizes give "0B".
		if (size > MILLION) {
			long m = size / MILLION;
			size -= m * MILLION;
			sb.append(m).append('.');
			size = size * 10 / MILLION;
			// 只保留一位小数
			while(size>9)size/=10;
			sb.append(size).append("M");
		} else if (size > K)
			sb.append(size / K).append("KB");
		else if(size>0)
			sb.append(size).append("B");
		else
			sb.append("0B");
	}

	/**
	 * 格式化文件时间.
	 */
	public static final String filetime(File file) {
		StringBuffer sb = new StringBuffer();
		calendar.setTimeInMillis(file.lastModified());
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sb.append(d.format(calendar.getTime()));
		return sb.toString();
	}

	public static final String timestring(long time) {
		StringBuffer sb = new StringBuffer();
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sb.append(d.format(new Date(time)));
		return sb.toString();
	}


	/** 秒 */
	public static final long TIME_SECOND = 1000L ;
	/** 分钟 */
	public static final long TIME_MINU = 60L*1000;
	/** 小时 */
	public static final long TIME_HOUR = 60L*TIME_MINU;
	/** 天 */
	public static final long TIME_DAY = 24L*TIME_HOUR;
	/** 月 */
	public static final long TIME_MONTH = 30l*TIME_DAY;
	/** 年*/
	public static final long TIME_YEAR = 360*TIME_DAY;

	/**
	 * 将时间格式化为*前、*刚才
	 */
	public static String time2String(long time){
		String result = "";
		long currentTime = System.currentTimeMillis();

		// ln is the age in milliseconds. Counts are whole units rounded down, with a month of 30
		// days and a year of 360, so 90 minutes gives 1 hour. A time of zero or less reads as just
		// now. A time in the future matches no branch and gives "".
		long ln = currentTime-time;
		if((ln>=0&&ln<=TIME_MINU)||time<=0){
			result = "刚刚";
		}else if(ln>=TIME_MINU&&ln<TIME_HOUR){
			result = ln/TIME_MINU + "分钟前";
		}else if(ln>=TIME_HOUR&&ln<TIME_DAY){
			result = ln/TIME_HOUR + "小时前";
		}else if(ln>=TIME_DAY&&ln<TIME_MONTH){
			result = ln/TIME_DAY + "天前";
		}else if(ln>=TIME_MONTH&&ln<TIME_YEAR){
			result = ln/TIME_MONTH + "月前";
		}else if(ln>=TIME_YEAR){
			result = ln/TIME_YEAR + "年前";
		}
		return result;
	}

	/**
	 * 获取字数字符串【如：1,234】
	 */
	public static String wordCountFormat(int wordCount) {
		// Uses the default locale's number format, so the grouping mark depends on the device
		// locale.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setGroupingSize(3);
		return df.format(wordCount);
	}

	public static String getFilename(String fullpath){
		return getFileName(fullpath, true);
	}
	
	public static String getFileName(String fullpath, boolean suffix){
		if (null == fullpath || "".equals(fullpath)) {
			return "";
		}
		// Copies characters backwards from the end to the last '/', skipping one trailing '/', so
		// "/a/b/" gives "b". Without suffix, the text from the last '.' is removed unless that dot
		// comes first: "dir/book.txt" gives "book", while ".cfg" stays.
		char[] chs = fullpath.toCharArray();
		StringBuffer sb = new StringBuffer();
		int index = chs.length-1;
		if(chs[index]=='/'){
			index = index-1;
		}
		for(int i=index;i>-1;i--){
			if(chs[i]=='/'){
				break;
			}
			sb.insert(0, chs[i]);
		}
		if(!suffix){
			index = sb.lastIndexOf(".");
			if(index>0){
				sb.delete(index, sb.length());
			}
		}
		return sb.toString();
	}
	
	public static final byte[] getAssets(Context context, String filename) throws Exception{
		byte[] data;
		FileInputStream fis = null;
		// Looks first for the file under PathHolder.ANYVIEW. If it cannot be opened, the app's
		// assets are read using only the last segment of the name. Either way, the buffer is sized
		// from available() and filled by a single read.
		try {
			fis = new FileInputStream(PathHolder.ANYVIEW+filename);
		} catch (Exception e) {
		}
		if(fis == null)
		{
			InputStream is = context.getAssets().open(Utility.getFileName(filename,true));
			try {
				data = new byte[is.available()];
				is.read(data);
			} finally {
				is.close();
			}
		}
		else
		{
			try {
				data = new byte[fis.available()];
				fis.read(data);
			} finally {
				fis.close();
			}
		}
		return data;
	}

	public static final boolean exist(String path) {
		boolean exist = false;
		// Any exception during the check, such as one from a null path, reports false.
		try {
			exist = new File(path).exists();
		} catch (Exception e) {
		}
		return exist;
	}

	/**
	 * 获取路径.
	 */
	public static String getPath(String root, String src) {
		// root should end in '/'; searching from length-2 skips that last slash. Each leading
		// "../" cuts one directory, so "/a/b/c/" with "../x" gives "/a/b/x". When the '/' found is
		// at index 0 or is absent, the loop stops and the rest of src, "../" included, is appended
		// as it is.
		String path = root;
		while(src.startsWith("../")){
			int index = path.lastIndexOf('/', path.length()-2);
			if(index<=0){
				break;
			}
			path = path.substring(0, index+1);
			src = src.substring("../".length(), src.length()); 
		}
		path = path + src;

		return path;
	}
	
	public static final void writeZipentry(ZipFile zipfile, ArchiveEntry entry) {
		String name= entry.getEntryName();
		// Entry names are joined to PathHolder.TEMP. An entry whose name resolves outside that
		// directory, such as one with a leading "../", is skipped and nothing is written.
		String topath = PathHolder.TEMP+name;
		if(!isWithin(PathHolder.TEMP, topath)){
			return;
		}
		writeZipentry(zipfile, entry, topath);
	}

	private static boolean isWithin(String base, String path) {
		try {
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			// Adding the separator stops a sibling such as "/tmpx" from matching the base "/tmp",
			// and the base itself also fails the test. Canonical paths resolve "..", and an
			// IOException counts as outside.
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public static final void writeZipentry(ZipFile zipfile, ArchiveEntry entry, String topath) {
		int index = topath.lastIndexOf('/');
		// Creates the parent folders first. If they cannot be made, the entry is dropped silently;
		// read and write errors are only logged.
		if(index>-1){
			File f = new File(topath.substring(0, index));
			if(!f.exists() && !f.mkdirs()){
				return;
			}
		}
		try {
			byte[] data = readFullyData(zipfile.getInputStream(entry.getEntryName()));
			RandomFile.write(topath, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 完全读取inputstream类型数据.
	 */
	public static final byte[] readFullyData(InputStream is) throws Exception{
		byte[] buf = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = -1;
		try {
			// Reading stops at the first read that returns 0 or -1. The stream is closed here even
			// on error, so callers must not reuse it.
			while((len = is.read(buf))>0){
				baos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		baos.close();
		return baos.toByteArray();
	}

	/**
	 * 动态设置listview的高度
	 * @param listView
	 */        
	public static void setListViewHeightBasedOnChildren(ListView listView) {        
		// 获取listview的adapter        
		ListAdapter listAdapter = listView.getAdapter();         
		if (listAdapter == null) {           
			return;        
		}         
		int len = listAdapter.getCount();         
		int totalHeight = 0; //总列高        
		for (int i = 0; i < len; i++) {      
			// measure(0, 0) passes UNSPECIFIED specs, so each row takes its natural height. Every
			// row view is built fresh, with no recycled view passed in.
			View listItem = listAdapter.getView(i, null, listView);            
			// 计算子项View 的宽高            
			listItem.measure(0, 0);             
			// 统计所有子项的总高度          
			totalHeight += listItem.getMeasuredHeight();           
		}         

		ViewGroup.LayoutParams params = listView.getLayoutParams();       
		// n rows have n - 1 dividers between them, so three rows of 50 with a divider of 2 give
		// 154.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() -1));       
		// listView.getDividerHeight()获取子项间分隔符的高度     
		// params.height设置ListView完全显示需要的高度       
		listView.setLayoutParams(params);    
	}
	
	/**
	 * 动态设置GridView的高度
	 * @param gridiew
	 */        
	public static void setGridViewHeightBasedOnChildren(GridView gridiew) {        
		// 获取gridview的adapter        
		ListAdapter listAdapter = gridiew.getAdapter();         
		if (listAdapter == null) {           
			return;        
		}         
		int len = listAdapter.getCount();         
		int totalHeight = 0; //总列高        
		// numColumns is kept at 1 or more, so the modulo below never divides by zero.
		int numColumns = Math.max(1, gridiew.getNumColumns());
		int rowHeight = 0;
		for (int i = 0; i < len; i++) {      
			View listItem = listAdapter.getView(i, null, gridiew);          
			// 计算子项View 的宽高            
			listItem.measure(0, 0);             
			// 统计每行最高子项的高度
			rowHeight = Math.max(rowHeight, listItem.getMeasuredHeight());
			// A row ends after every numColumns-th item or at the last item, so 5 items in 2
			// columns give rows {0,1}, {2,3} and {4}.
			if ((i + 1) % numColumns == 0 || i == len - 1) {
				totalHeight += rowHeight;
				rowHeight = 0;
			}
		}         

		ViewGroup.LayoutParams params = gridiew.getLayoutParams();       
		// Each row adds the measured height of its tallest item.
		params.height = totalHeight;       
		// params.height设置GridView完全显示需要的高度       
		gridiew.setLayoutParams(params);    
	}
	
	
	public static final boolean apkExist(Context context, String pakageName){
		boolean exist = false;
		if(pakageName !=null && !"".equals(pakageName)){
			try {
				// The lookup throws when the package is not installed, which leaves exist false. A
				// null or empty name gives false without any lookup.
				context.getPackageManager().getApplicationInfo(pakageName, PackageManager.GET_META_DATA);
				exist = true;
			} catch (Exception e1) {
			}
		}
		return exist;
	}
	
	public static final boolean app_save(Context context, String file, byte[] data){
		boolean save = false;
		try{
			// Writes into the app's private files directory, replacing any file of the same name.
			// Any failure returns false.
			String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
			File f = new File(path, file);
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			save = true;
		}catch (Exception e) {
		}
		return save;
	}
	
	public static final byte[] app_read(Context context, String file){
		try{
			String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
			File f = new File(path, file);
			if(f.exists()){
				// The buffer size is the file length cast to int. A missing file or any error
				// returns null.
				byte[] data = new byte[(int) f.length()];
				FileInputStream fis = new FileInputStream(f); 
				try {
					fis.read(data);
				} finally {
					fis.close();
				}
				return data;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final long app_filetime(Context context, String file){
		try{
			String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
			File f = new File(path, file);
			if(f.exists()){
				return f.lastModified();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// -1 marks a missing file or an error.
		return -1;
	}
	
	public static final int byteToShort(byte[] bytes){
		// Reads two bytes big-endian, and the first byte keeps its sign, so {0x01, 0x02} gives 258
		// and {-1, -2} gives -2.
		return (bytes[0]<<8)+(bytes[1]&0xff);
	}
	
	public static char[] unicode;
	/**
	 * 显示错误信息 
	 * @param status
	 */
	public static void showError(Context context, TaskStatus status) {
		// FAILURE and TIMEOUT show the same timeout message, and a status without a case shows
		// nothing. Each toast uses the application context.
		switch (status) {
		case FAILURE:
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
			break;
		case CODE_404:
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.network_file_not_found), Toast.LENGTH_SHORT).show();
			break;
		case CODE_503:
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.server503), Toast.LENGTH_SHORT).show();
			break;
		case TIMEOUT:
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.network_timeout), Toast.LENGTH_SHORT).show();
			break;
		case INVALID_HTTP_URL:
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.invalid_url), Toast.LENGTH_SHORT).show();
			break;
		case NETWORK_UNAVAILABLE:
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
}
