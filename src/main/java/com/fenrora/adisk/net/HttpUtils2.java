/*
 * Static helpers that each perform one blocking HTTP call and return the reply as a string, a
 * boolean or a status code. Most use HttpURLConnection; putEmpty and deleteRequest use
 * DefaultHttpClient and shut its connection manager down afterwards. Every method except
 * uploadFile sends an Authorization header of the form token plus SynchroApi's access token.
 * Exceptions are caught and printed or swallowed, so callers see an empty string, false or -1
 * instead of an error.
 */
package com.fenrora.adisk.net;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;
import com.tormedex.util.AssetUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils2 {
	
	/**
	 * 上传图片
	 * @param actionUrl 提交地址
	 * @param filePath 上传文件的路径
	 */
	public static String uploadFile(String actionUrl,String filePath){
		// Set only after the whole reply has been read, so any exception leaves the empty string.
		String result = "";
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		FileInputStream fis = null;
		// The same boundary goes in the Content-Type header and frames the single file part; the
		// body ends with the boundary followed by two hyphens.
		String BOUNDARY = "AnyviewPhotox"; 
        String PREFIX = "--", LINE_END = "\r\n"; 
        String CONTENT_TYPE = "multipart/form-data;boundary=";   
        try {
			URL url = new URL(actionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Caching is turned off so every upload reaches the server.
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Content-Type must carry the boundary so the server can split the multipart body.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + BOUNDARY); 
            conn.setRequestProperty("Accept-Language", "en-us"); 
            conn.setRequestProperty("Accept-Encoding", "gzip");
            dos = new DataOutputStream(conn.getOutputStream());
            // The part header names the form field upload with a fixed file name; the blank line
            // written after the headers separates them from the raw file bytes.
            dos.writeBytes(PREFIX + BOUNDARY + LINE_END);
            dos.writeBytes("Content-Disposition: form-data; " + "name=\"upload\";filename=\"" + "ios.jpg" + "\"" + LINE_END); 
            dos.writeBytes("Content-Type: " + "application/octet-stream" + LINE_END); 
            dos.writeBytes("Content-Transfer-Encoding:binary" + LINE_END);
            dos.writeBytes(LINE_END);
            fis = new FileInputStream(filePath);
            // The file is streamed in 1 KB chunks, so it is never held whole in memory.
            byte[] buffer = new byte[1024];
            int count = 0; 
            while ((count = fis.read(buffer)) != -1) { 
                dos.write(buffer, 0, count); 
            }  
            // This CRLF ends the file data before the closing delimiter.
            dos.writeBytes(LINE_END);  
            dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);                                
            fis.close();     
            dos.flush(); 
            InputStream is = null; 
            if(conn.getResponseCode()==200) { 
                is = conn.getInputStream(); 
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int ch; 
            // Bytes are collected and the reply is decoded as UTF-8.
            while ((ch = is.read()) != -1) { 
                b.write(ch);
            } 
            dos.close(); 
            is.close();
            result = new String(b.toByteArray(), "UTF-8");
		} catch (Exception e) {
		} finally {
			// Closing again is harmless when the explicit closes already ran, and covers the
			// streams when an exception skipped them.
			AssetUtils.closeQuietly(fis);
			AssetUtils.closeQuietly(dos);
			if (conn != null) {
				conn.disconnect();
			}
		}
        return result;
	}
	/**
	 * put 二进制数据
	 */
	public static final String putBytes(String ref,byte[] data){
        // Sends data unchanged as the request body with a JSON content type; the caller must
        // supply bytes already encoded.
        String result = ""; 
        
        try {
			URL url = new URL(ref);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Authorization", "token "
						+ SynchroApi.getAccessToken());
            conn.setRequestProperty("Connection","Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept-Language", "en-us");
            conn.setDoOutput(true);
            OutputStream output = conn.getOutputStream();
            output.write(data);
            output.flush();
            output.close();
            conn.connect();
            InputStream is = null; 
            if(conn.getResponseCode()==200) { 
                is = conn.getInputStream(); 
            }
        	ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
            int ch; 
            while ((ch = is.read()) != -1) {
            	bos.write(ch);
            }
            if(is != null){
            	is.close();
            }
            bos.close();
            result = new String(bos.toByteArray(),"UTF-8");
            AppLog.logVerbose("conn","put=====================================>"+result);
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return result;
	}
	public static final boolean putEmpty(String ref){
        // True only for a 204 reply; any other status or an I/O failure gives false.
        boolean result = false; 
        // A fresh client is created per call and shut down in finally, so no connection outlives
        // the request.
        HttpClient client = new DefaultHttpClient();
        // The PUT carries no body, only the token header.
        HttpPut put = new HttpPut(ref);
        put.addHeader("Authorization", "token "
				+ SynchroApi.getAccessToken());
        try {
			HttpResponse res = client.execute(put);
			result = res.getStatusLine().getStatusCode()==204;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
        return result;
	}
	public static final int postText(String ref,String str){
        // Returns the raw status code without reading the body, or -1 if anything throws before a
        // code is read.
        int result = -1; 
        try {
			URL url = new URL(ref);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "token "
					+ SynchroApi.getAccessToken());
            conn.setDoOutput(true);
            OutputStream output = conn.getOutputStream();
            // The text is sent as UTF-8 bytes with no Content-Type set.
            output.write(str.getBytes("UTF-8"));
            output.flush();
            output.close();
            result = conn.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return result;
	}

	/**
	 * post 二进制数据
	 */
	public static final String postBytes(String ref,byte[] data){
        // Like putBytes but with POST and an image/png content type, and the reply is not logged.
        String result = ""; 
        
        try {
			URL url = new URL(ref);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "token "
					+ SynchroApi.getAccessToken());
            conn.setRequestProperty("Content-Type", "image/png");
            OutputStream output = conn.getOutputStream();
            
            output.write(data);
            output.flush();
            output.close();
            InputStream is = null; 
            if(conn.getResponseCode()==200) { 
                is = conn.getInputStream(); 
            }
        	ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
            int ch; 
            while ((ch = is.read()) != -1) {
            	bos.write(ch);
            }
            if(is != null){
            	is.close();
            }
            bos.close();
            result = new String(bos.toByteArray(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return result;
	}
	
	/**
	 * delete 请求
	 */
	public static final boolean deleteRequest(String ref){
		// True only when the server answers 204; other codes and I/O errors give false.
		boolean result = false;
		HttpDelete delete = new HttpDelete(ref);
		HttpClient client = new DefaultHttpClient();
		
		delete.addHeader("Authorization", "token "
				+ SynchroApi.getAccessToken());
		try {
			HttpResponse res = client.execute(delete);
			result = res.getStatusLine().getStatusCode()==204;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}
	/**
	 * 发送get请求，获取文本数据
	 */
	public static final String getText(String url){
        // Returns the body of a 200 reply decoded as UTF-8; any other status gives an empty
        // string.
        String result = ""; 
        try {
			URL ref = new URL(url); 
			HttpURLConnection conn = (HttpURLConnection) ref  
			        .openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", "token "
					+ SynchroApi.getAccessToken());
			conn.setRequestProperty("Charset", "UTF-8");
			
			int code = conn.getResponseCode();
			// The status code is logged before the body is read, whatever it is.
			AppLog.logVerbose("conn","=================================>errorCode:"+code);
			InputStream is = null; 
			if(code==200) { 
				is = conn.getInputStream();
			}
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	// Guarded reads keep a non-200 reply from touching a stream that was never opened.
        	if(is != null){
        		int ch; 
                while ((ch = is.read()) != -1) { 
                	bos.write(ch);
                }
        	}
            if(is != null){
            	is.close();
            }
            bos.close();
            result = new String(bos.toByteArray(),"UTF-8");
            AppLog.logVerbose("conn","get=====================================>"+result);
		} catch (IOException e) {
			e.printStackTrace();
		} 
        return result;
        
	}
	/**
	 * 发送post请求，获取文本数据；失败时记录响应码和错误消息
	 */
	public static final String postBytesLogged(String url,byte[] data){
        // Unlike the other POST helpers, any code up to 200 is read as success, and larger codes
        // have their error body logged.
        String result = ""; 
        
        try {
			URL ref = new URL(url); 
			HttpURLConnection conn = (HttpURLConnection) ref  
			        .openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "token "
					+ SynchroApi.getAccessToken());
			conn.setDoOutput(true);
            OutputStream output = conn.getOutputStream();
			
			output.write(data);
            output.flush();
            output.close();
			
			InputStream is = null; 
			if(conn.getResponseCode()<=200) { 
				is = conn.getInputStream();
			} else {
				// A single read takes at most 8192 bytes of the error body for the log message.
				byte[] buffer = new byte[8192];
				InputStream es = conn.getErrorStream();
				try {
					es.read(buffer);
				} finally {
					AssetUtils.closeQuietly(es);
				}
				String err = new String(buffer);
				AppLog.logInfo("获取数据失败：响应码："+conn.getResponseCode()+",错误消息："+err);
			}
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		int ch; 
            while ((ch = is.read()) != -1) { 
            	bos.write(ch);
            }
            if(is != null){
            	is.close();
            }
            bos.close();
            result = new String(bos.toByteArray(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return result;
	}
}
