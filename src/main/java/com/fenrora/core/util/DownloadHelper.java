/*
 * Formats download status and progress for display, and derives a file name and extension for a
 * new download. buildFileName is the entry point. It takes the extension from getExtension, and
 * the base name from the caller or from getFileNameFromResponse. It then replaces path-illegal
 * characters and adds a numbered suffix until the name is unused in the books directory. The name
 * comes from the Content-Disposition header, then from the URL's last path segment. The extension
 * comes from that name, then from the content type, and finally defaults to ".txt".
 */
package com.fenrora.core.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.fenrora.R;
import com.fenrora.util.FileUtils;
import com.fenrora.library.RemoteWrapper;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadHelper {
	
	static final String TAG = "DownloadHelper";
	
	final static long ONE_M = 1024*1024;
	
	final static String UNKNOWN_TEXT = "未知";
	
	/**
	 * Matches "attachment; filename=..." at the end of the header, in any letter case. Group 1
	 * captures an optional opening quote, and \1 requires the same quote to close it. Group 2 is
	 * the bare name, so attachment; filename="a b.txt" yields a b.txt.
	 */
	private static final Pattern DISPOSITION_PATTERN = Pattern.compile(
			"attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The two arrays are paired by index, so they must keep the same length and order.
	 */
	private static final String[] ILLEGAL_CHARS = { "/","\\",":","?","*","|","<",">"};
	private static final String[] ILLEGAL_CHARS_REPLACEMENTS = { " "," ","：","：","："," ","《","》"};

	private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#.##");

	/**
	 * Fallback for content types that MimeTypeMap does not know. Keys are lowercase because the
	 * lookup lowercases the MIME type.
	 */
	private static final HashMap<String, String> MIME_EXTENSIONS;

	static {

		MIME_EXTENSIONS = new HashMap<String, String>();
		MIME_EXTENSIONS.put("text/plain", ".txt");
		MIME_EXTENSIONS.put("application/x-octet-stream", ".txt");
		MIME_EXTENSIONS.put("application/x-msdownload", ".txt");
		MIME_EXTENSIONS.put("application/force-download", ".txt");

		MIME_EXTENSIONS.put("application/x-rar-compressed", ".rar"); 
		MIME_EXTENSIONS.put("application/x-zip-compressed", ".zip"); 
		MIME_EXTENSIONS.put("application/octet-stream", ".rar");
		MIME_EXTENSIONS.put("application/x-tar", ".tar");

		MIME_EXTENSIONS.put("application/epub+zip", ".epub");
		MIME_EXTENSIONS.put("application/zip", ".zip");	
		
		MIME_EXTENSIONS.put("text/html", ".html");	
	}

	private static final File DOWNLOAD_DIR = new File(AppPaths.BOOKS_DIR);


	/**
	 * 获得下载的状态图标
	 **/
	public synchronized static int getDownloadIcon(int type) {
		// Code 3 and any code not listed below keep the downloading icon.
		int iconId = R.drawable.icon_downloading;
		switch (type) {

		case 1:
			iconId = R.drawable.icon_download_waiting;
			break;
		case 2:
			iconId = R.drawable.icon_download_pause;
			break;
		case 4:
			iconId = R.drawable.icon_download_failure;
			break;
		case 5:
			iconId = R.drawable.icon_download_successed;
			break;

		}
		return iconId;
	}
	
	
	/**
	 * 格式化好的下载进度信息
	 */
	public synchronized static String formatProgress(int status,long totalBytes,long current){
		StringBuffer sb = new StringBuffer();
		
		switch(status){
			case 1:
			case 2:
			case 3:
			case 4: {

				// With an unknown total only the current size is shown. Otherwise a percentage
				// with up to two decimals is added; for example, current 1 and total 3 give
				// 33.33%.
				if(totalBytes <= 0){
					FileUtils.appendSize(sb, current);
					sb.append("/").append(UNKNOWN_TEXT);
				}else{
					FileUtils.appendSize(sb, current);
					sb.append("/");
					FileUtils.appendSize(sb, totalBytes);
					sb.append("    ").append(SIZE_FORMAT.format(current * 100.0/ totalBytes)).append("%");
				}
			}break;
			case 5: {
					// A finished download shows only its total size.
					FileUtils.appendSize(sb, totalBytes);
			}break;
			
			default :{
				sb.append(UNKNOWN_TEXT);
			}break;	
		}
		
		return sb.toString();
	}
	
	public synchronized static String formatInfo(RemoteWrapper data){
		StringBuffer sb = new StringBuffer();
		
		sb.append("位置：");
		sb.append(data.getFilepath());
		sb.append("\n大小：");
		
		sb.append(FileUtils.formatSize(data.getFileSize()));
		sb.append("\n状态：");
		switch(data.getState()){
			case 1:{
				sb.append("等待中!");
			}break;
			case 2:{
				sb.append("下载中!");
			}break;
			case 3:{
				sb.append("暂停中!");
			}break;
			case 5:{
				sb.append("下载完成!");
			}break;
			default :{
				sb.append("下载失败!");
			}break;
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns a string resource id; any code not listed maps to the waiting text.
	 */
	public synchronized static int getStatusText(int downloadStatus){
		int res;
		switch(downloadStatus){
			case 2:{ 
				res = R.string.downloading;
			}break;
			case 3:{
				res = R.string.download_pause;
			}break;
			case 4:{
				res = R.string.download_retry;
			}break;
			case 5:{ 
				res = R.string.downloaded;
			}break;
			
			default : {
				res = R.string.download_waiting;
			}break;
		}
		
		return res;
	}
	
	/**
	 * Each occurrence of an illegal character is replaced with the same mapping that
	 * FileNameUtil.replaceIllegalChars uses.
	 */
	public static String sanitizeFileName(String fileName) {
		
	    for(int i = 0; i < ILLEGAL_CHARS.length; i++){
	    	fileName = fileName.replace(ILLEGAL_CHARS[i],ILLEGAL_CHARS_REPLACEMENTS[i]);
	    }
	    
	    return fileName;
	}
	
	/**
	 * Returns null when the header does not match the attachment pattern.
	 */
	private static String extractFilename(String disposition) {
		
		try{
			Matcher m = DISPOSITION_PATTERN.matcher(disposition);
			if (m.find()) {
				return m.group(2);
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String getFileNameFromResponse(String url,HttpResponse response){
		
		String fileName = null;
		Header header = response.getFirstHeader("Content-disposition");
		if(header == null)
			header = response.getFirstHeader("Contentdisposition");
		
		if(header != null){
			//Content-disposition=attachment; filename=坐标.txt
			String headerValue = header.getValue();
			AppLog.logWarn(TAG,"The content disposition is "+headerValue);
			
			fileName = extractFilename(headerValue);
			if (null != fileName) {
		        // Keeps only the part after the last slash, so "dir/a.txt" becomes "a.txt"; a name
		        // without a slash is left as it is.
		        int slashIndex = fileName.lastIndexOf('/') + 1;
		        if (slashIndex > 0) {
		            fileName = fileName.substring(slashIndex);
				}
		    }
		}
		
		if( null == fileName ) {
            String newUrl = Uri.decode(url);
			if (null != newUrl) {
				int queryIndex = newUrl.indexOf('?');
				if (queryIndex > 0) {
					newUrl = newUrl.substring(0, queryIndex);
				}
				
				if (!newUrl.endsWith("/")) {
					int index = newUrl.lastIndexOf('/') + 1;
					if (index > 0) {
						fileName = newUrl.substring(index);
					}
				}
			}
		}
		
		return fileName;
	}
	
	public static String buildFileName(String fileName,String url,HttpResponse response){
		
		// The extension is computed first from the raw response. A caller-supplied name is used as
		// given, while a derived name loses its extension, so "book.txt" becomes "book". A
		// leading-dot name such as ".txt" keeps its dot, because only pos > 0 strips.
		String extension = getExtension(url,response);
		if(TextUtils.isEmpty(fileName)){
			fileName = getFileNameFromResponse(url, response);
			if (null == fileName)
				fileName = UNKNOWN_TEXT;
			int pos = fileName.lastIndexOf(".");
			if ( pos > 0 )
			     fileName = fileName.substring(0, pos);
		}
		
		String finalName = sanitizeFileName(fileName);
		// uniqueFileName works on the bare name, so the extension is appended only once, here.
		return uniqueFileName(finalName, finalName,extension,0)+extension;
	}
	
	/**
	 * Any file in the directory whose name contains nodeName+extension counts as a clash. The
	 * method then recurses with rawName plus the next index. For example, if "book.txt" and
	 * "book(1).txt" both exist, "book" becomes "book(2)". When listFiles returns null, for example
	 * because the directory is missing, the name is returned unchanged.
	 */
	public synchronized static String uniqueFileName(String rawName,String nodeName,String extension,int nameIndex){

	    File[] files = DOWNLOAD_DIR.listFiles();
	    if(files == null)
	    	  return nodeName;
	    
	    for(File file : files ){
	    	
	    	  if( file.getName().contains(nodeName+extension)  ){

	  	    	nameIndex++;
		  	    nodeName = rawName + "("+nameIndex+")";
		  	    nodeName = uniqueFileName(rawName, nodeName,extension,nameIndex);
		  	    return nodeName;
	    	            
	    	  }
	    }
	       
	    return nodeName;
	}
	
	/**
	 * A name taken from the response wins. Next comes MimeTypeMap, whose extension gets a leading
	 * dot, then the local table. The table needs an exact key, so a content type carrying
	 * parameters does not match it.
	 */
	public static String getExtension(String url,HttpResponse response){
		
	    String fileName = getFileNameFromResponse(url,response);
	    if(!TextUtils.isEmpty(fileName) && fileName.contains(".")){
	    	return fileName.substring(fileName.lastIndexOf("."));
	    }
	    
		try {
		
			Header header = response.getEntity().getContentType();
			
			if( header != null ){
			
				String mimeType = header.getValue();
				AppLog.logWarn(TAG,"the mimetype is "+mimeType);
				if( null != mimeType ) {
					String mapperExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if( null != mapperExt )
					    return "."+mapperExt;
					
					String mappedExt = MIME_EXTENSIONS.get(mimeType.toLowerCase());
					if( null != mappedExt )
						return mappedExt;
				}
			}
			
		} catch (Exception e) {
			// Any exception here, for example a missing entity, falls through to the ".txt"
			// default.
			e.printStackTrace();
		}
		
		return ".txt";
	}
}
