/*
 * Loads cover, skin and preview images for OnlineResActivity through three tiers: an in-memory map
 * of soft references keyed by URL, a disk file named by the URL's MD5 under PathHolder.RES, and a
 * network download queued on TaskCache. getThumbnail and getPreIcon return at once, giving null
 * when the image must be fetched. The downloaders later write the file and hand the bitmap back,
 * thumbnails through a listener registered per URL and previews straight to the activity. Both
 * paths share mIconsMap and the disk naming, so a file saved by a downloader is what the next
 * lookup decodes.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenrora.R;
import com.fenrora.api.net.OnDownloadListener;
import com.fenrora.api.net.OnImageReadyListener;
import com.fenrora.api.net.OnRequestStatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.OnlineResActivity;
import com.fenrora.core.util.Md5Util;
import com.fenrora.core.util.PathHolder;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.NetworkTaskBuilder;
import com.fenrora.networks.TaskCache;
import com.fenrora.util.GUtility;
import com.tormedex.util.AssetUtils;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ResIcons {
    final String TAG = "ResIcons";
    /**
     * Field initializers run before this body, so options already exists here. On any screen other
     * than xhdpi it is set to tag decoded thumbnail files as xhdpi bitmaps; on xhdpi it keeps its
     * default.
     */
    public ResIcons(OnlineResActivity viewer){
        mActivity = viewer;
        DisplayMetrics disMetrics = viewer.getResources().getDisplayMetrics();
        switch (disMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_XHIGH:
				break;
			default:
			    options.inDensity = DisplayMetrics.DENSITY_XHIGH;
				break;
        }
    }
    /**
     * type picks the bundled fallback used only when the holder has no thumbnail URL: 0 gives the
     * cover drawable, 1 the skin drawable, and any other value gives null.
     */
    public Bitmap getThumbnail(int type, ResHolder holder, OnImageReadyListener listener){
    	Bitmap bm = null;
    	String url = holder.getThumb();
    	if(TextUtils.isEmpty(url)){
    		switch(type){
    		case 0:
    			bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.cover_thumb);
    			break;
    		case 1:
    			bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.skin_thumb);
    			break; 
    		}
    	}else{
	    	// A cleared soft reference falls through to the disk read, as if the URL had never
	    	// been cached.
	    	SoftReference<Bitmap> reference = mIconsMap.get(url);
	        if (reference != null) {
	            bm = reference.get();
	            if(bm != null)
	            	return bm;
	        }
	        String iconPath = PathHolder.RES + Md5Util.getMD5(url);
	        bm = BitmapFactory.decodeFile(iconPath, options);
	        if(bm != null){
	        	mIconsMap.put(url, new SoftReference<Bitmap>(bm));
	        }else{
	        	// On a miss the listener is stored under the URL and null is returned. A later
	        	// miss for the same URL replaces the stored listener, and each miss queues its own
	        	// download.
	        	if(listener != null){
	        		mListeners.put(url, listener);
	        	}
	        	 NetworkTask task = NetworkTaskBuilder.create(url, new ThumbDownloader());
	   	         task.setOnRequestStatusListener(new MyListener());
	   	         TaskCache.pushTask(task);
	        }
    	}
    	return bm;
    }
    
    HashMap<String, OnImageReadyListener> mListeners = new HashMap<String, OnImageReadyListener>();
    OnlineResActivity mActivity;
    class MyListener implements OnRequestStatusListener{
        @Override
        public void onStatusChanged(NetworkTask networkTask, TaskStatus data) {
        }
        @Override
        public Context getContext() {
        	return mActivity.getApplicationContext();
        }
    }
    private final BitmapFactory.Options options = new BitmapFactory.Options();
    class ThumbDownloader implements OnDownloadListener{

		@Override
		public void onDownloading(NetworkTask networkTask,
				HttpResponse httpResponse, String urlDest) {
			// The task's toString() is the key for the file name, the listener map and the cache,
			// so it must equal the URL given to getThumbnail for the waiting listener to be found.
			String tag = networkTask.toString();
			InputStream input = null;
			try {
				input = httpResponse.getEntity().getContent();
	            if(input != null){
	            	Bitmap bm = BitmapFactory.decodeStream(input);
	            	String iconPath = PathHolder.RES + Md5Util.getMD5(tag);
	            	GUtility.saveBitmap(iconPath, bm);
	            	input.close();
	            	if(bm != null && !bm.isRecycled()) bm.recycle();
	            	
	            	// Re-reading the saved file with options gives the listener the same density
	            	// tagging that getThumbnail applies to disk hits.
	            	bm = BitmapFactory.decodeFile(iconPath, options);
	            	// Removing the listener makes it fire at most once.
	            	OnImageReadyListener listener = mListeners.remove(tag);
	            	if(listener != null) listener.onImageReady(tag, bm);
	            	mIconsMap.put(tag, new SoftReference<Bitmap>(bm));
	            }else{
	            	OnImageReadyListener listener = mListeners.remove(tag);
	            	if(listener != null) listener.onImageFailure(TaskStatus.FAILURE);
	            }
			} catch (IllegalStateException e) {
				e.printStackTrace();
				notifyFailure(tag);
			} catch (IOException e) {
				e.printStackTrace();
				notifyFailure(tag);
			}catch(Exception e){
				e.printStackTrace();
				notifyFailure(tag);
			} finally {
				AssetUtils.closeQuietly(input);
			}
		}

		/**
		 * All three catch blocks use this. Removing the entry means a URL that failed has no
		 * listener left, so a later call to getThumbnail must pass one again.
		 */
		private void notifyFailure(String tag) {
			OnImageReadyListener listener = mListeners.remove(tag);
			if(listener != null) listener.onImageFailure(TaskStatus.FAILURE);
		}
	
		@Override
		public void onConnectTimeOut(TaskStatus status) {
			
		}
    	
    }
    
    HashMap<String, SoftReference<Bitmap>> mIconsMap = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Unlike getThumbnail, an empty preview URL returns null with no fallback, and the file is
	 * decoded without options. A downloaded preview is not put in mIconsMap here; the next call
	 * picks it up from disk.
	 */
	public Bitmap getPreIcon(ResHolder holder) {
		String url = holder.getPreview(); 
		if (TextUtils.isEmpty(url)) return null;
		SoftReference<Bitmap> reference = mIconsMap.get(url);
        Bitmap bm = null;
    	if (reference != null) {
            bm = reference.get();
            if(bm != null)
            	return bm;
        }
        String iconPath = PathHolder.RES + Md5Util.getMD5(url);
        bm = BitmapFactory.decodeFile(iconPath);
        if(bm != null){
        	mIconsMap.put(url, new SoftReference<Bitmap>(bm));
        }else{
        	 NetworkTask task = NetworkTaskBuilder.create(url, new PreviewDownloader());
 	         task.setOnRequestStatusListener(new MyListener());
 	         TaskCache.pushTask(task);
        }
		return bm;
	}
	
	
	
    class PreviewDownloader implements OnDownloadListener{

		@Override
		public void onDownloading(NetworkTask networkTask, HttpResponse httpResponse, String urlDest) {
			InputStream input = null;
			try {
				input = httpResponse.getEntity().getContent();
	            if(input != null){
	            	int downLen = 0;
	            	int currentLen;
	            	double iconSize = httpResponse.getEntity().getContentLength();
	            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            	
	            	int buffSize = 4096;
	            	byte[] buff = new byte[buffSize];
	            	while((currentLen = input.read(buff)) != -1){
	            		downLen += currentLen;
	            		baos.write(buff, 0, currentLen);
	            		// Progress is bytes read over the entity's declared length, e.g. 8192 of
	            		// 16384 bytes gives 0.5; the double keeps the division from truncating to
	            		// 0.
	            		mActivity.updatePreIcon(downLen/iconSize);
	            	}
	            	int len = baos.size();
	            	Bitmap bm = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, len);
	            	input.close();
	            	
	            	String iconPath = PathHolder.RES + Md5Util.getMD5(networkTask.toString());
	            	GUtility.saveBitmap(iconPath, bm);
	            	mActivity.onPreIconDownloaded(bm);
	            }else{
	            	mActivity.onPreIconDownloadFail(TaskStatus.FAILURE);
	            }
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mActivity.onPreIconDownloadFail(TaskStatus.FAILURE);
			} catch (IOException e) {
				e.printStackTrace();
				mActivity.onPreIconDownloadFail(TaskStatus.FAILURE);
			}catch(Exception e){
				e.printStackTrace();
				mActivity.onPreIconDownloadFail(TaskStatus.FAILURE);
			} finally {
				AssetUtils.closeQuietly(input);
			}
		}
	
		@Override
		public void onConnectTimeOut(TaskStatus status) {
			mActivity.onPreIconDownloadFail(TaskStatus.TIMEOUT);
		}
    	
    }

}
