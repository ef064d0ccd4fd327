/*
 * Loads a remote image through the shared NetworkIconCache and shows it in a view, falling back to
 * the default avatar drawable when loading fails. Each full overload expands the URL template,
 * passes a listener plus the cache type, and shows any bitmap that getImage returns at once.
 * Results delivered through the listener are posted to the Activity's UI thread, since views may
 * only be changed there. Overloads taking a CallbackBitmap also store the bitmap in its field and
 * call notifichange, and the IconImageView overloads pass the User and Activity along to that
 * view.
 */
package com.fenrora.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fenrora.Configurationses;
import com.fenrora.R;
import com.fenrora.adisk.UriTemplate;
import com.fenrora.adisk.bean.ADisk;
import com.fenrora.adisk.bean.User;
import com.fenrora.api.net.OnImageReadyListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.bookclub.core.BookClubPostsDetailActivity;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.core.util.PathHolder;

import java.util.HashMap;
import java.util.Map;

public class ImageCaCheUtil {

	/**
	 * Uses the PathHolder.BEFORE_REC cache type and Configurationses.LARGE_IMAGE_SIZE.
	 */
	public static void getImage(String avaterUrl,ImageView icon,Activity context){
		getImage(avaterUrl, icon, context, PathHolder.BEFORE_REC, Configurationses.LARGE_IMAGE_SIZE);
	}
	public static void getImage(String avaterUrl,ImageView icon,Activity context,BookClubPostsDetailActivity.CallbackBitmap callbackbitmpa){
		getImage(avaterUrl, icon, context, PathHolder.BEFORE_REC, Configurationses.LARGE_IMAGE_SIZE, callbackbitmpa);
	}
	/**
	 * Same as the basic form but files the image under the PathHolder.USERICON cache type.
	 */
	public static void getUserImage(String avaterUrl,ImageView icon,Activity context){
		getImage(avaterUrl, icon, context, PathHolder.USERICON, Configurationses.LARGE_IMAGE_SIZE);
	}
	public static void getImage(String avaterUrl,ImageView icon,Activity context,int size){
		getImage(avaterUrl, icon, context, PathHolder.BEFORE_REC, size);
	}
	public static void getImage(String avaterUrl,ImageView icon,final Activity context,String type, int size){		
		NetworkIconCache mImageLoader = NetworkIconCache.getInstance();
		UriTemplate uriTemplate = new UriTemplate(avaterUrl);
		final Map<String, String> vars = new HashMap<String, String>();
		// The template's size variable is filled from ADisk.IMAGE_SIZE.
		vars.put("size", "" + ADisk.IMAGE_SIZE);
		final ImageView icons = icon;
		// The listener reads final copies of the view and Activity, because an anonymous class can
		// only capture final or effectively final locals.
		Bitmap bit = mImageLoader.getImage(new OnImageReadyListener()
		{
			@Override
			public void onImageReady(String uri, Bitmap bitmap)
			{
				context.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (icons != null)
								{
										icons.setImageBitmap(bitmap);
								}
						}});
			}
			@Override
			public void onImageFailure(final TaskStatus stat)
			{		
				context.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// On failure the view shows the bundled default avatar instead.
						if (icons != null)
							icons.setImageResource(R.drawable.icon_defultavatar);
					}
				});
			}
			@Override
			public Context getContext()
			{
				return context;
			}
		}, type, uriTemplate.expand(vars));
		// A non-null return is shown immediately on the calling thread, without waiting for the
		// listener.
		if (bit != null)
			icon.setImageBitmap(bit);	
	}
	
	/**
	 * Same flow as the five-argument form, but the loaded bitmap is also handed to the
	 * CallbackBitmap so the caller can reuse it.
	 */
	public static void getImage(String avaterUrl,ImageView icon,final Activity context,String type, int size, final BookClubPostsDetailActivity.CallbackBitmap callbackbitmpa){		
		NetworkIconCache mImageLoader = NetworkIconCache.getInstance();
		UriTemplate uriTemplate = new UriTemplate(avaterUrl);
		final Map<String, String> vars = new HashMap<String, String>();
		vars.put("size", "" + ADisk.IMAGE_SIZE);
		final ImageView icons = icon;
		Bitmap bit = mImageLoader.getImage(new OnImageReadyListener()
		{
			@Override
			public void onImageReady(String uri, Bitmap bitmap)
			{
				final Bitmap bitmeps = bitmap;
				context.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (icons != null)
								{
									callbackbitmpa.bitmap = bitmeps;
								}
								// notifichange runs on the UI thread after the field is set, so
								// the callback can read either the argument or the field.
								callbackbitmpa.notifichange(bitmeps);
								icons.setImageBitmap(bitmap);
						}});
			}
			@Override
			public void onImageFailure(final TaskStatus stat)
			{		
				context.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						if (icons != null)
							icons.setImageResource(R.drawable.icon_defultavatar);
					}
				});
			}@Override
			public Context getContext()
			{
				return context;
			}
			}, type, uriTemplate.expand(vars));
		if (bit != null){
			icon.setImageBitmap(bit);
			// A bitmap returned right away reaches the callback the same way as one delivered to
			// the listener.
			callbackbitmpa.bitmap = bit;
			callbackbitmpa.notifichange(bit);
		}	
	}
	
	/**
	 * Variant for IconImageView, whose three-argument setImageBitmap also receives the User and
	 * Activity.
	 */
	public static void getImage(String avaterUrl,com.fenrora.v1.view.IconImageView icon,Activity context,String type, int size,User user){
		NetworkIconCache mImageLoader = NetworkIconCache.getInstance();
		UriTemplate uriTemplate = new UriTemplate(avaterUrl);
		final Map<String, String> vars = new HashMap<String, String>();
		vars.put("size", "" + ADisk.IMAGE_SIZE);
		final com.fenrora.v1.view.IconImageView icons = icon;
		final Activity contexts = context;
		final User users = user;
		Bitmap bit = mImageLoader.getImage(new OnImageReadyListener()
		{
			@Override
			public void onImageReady(String uri, Bitmap bitmap)
			{
				contexts.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								icons.setImageBitmap(bitmap,users,contexts);
						}});
			}
			@Override
			public void onImageFailure(final TaskStatus stat)
			{		
				contexts.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						icons.setImageResource(R.drawable.icon_defultavatar);
					}
				});
			}
			@Override
			public Context getContext()
			{
				return contexts;
			}
		}, type, uriTemplate.expand(vars));
		if (bit != null)
			icons.setImageBitmap(bit);	
	}
	
/**
 * Combines the IconImageView variant with the CallbackBitmap notification.
 */
public static void getImage(String avaterUrl,com.fenrora.v1.view.IconImageView icon,Activity context,String type, int size,User user, final BookClubPostsDetailActivity.CallbackBitmap callbackbitmap){
		
		NetworkIconCache mImageLoader = NetworkIconCache.getInstance();
		UriTemplate uriTemplate = new UriTemplate(avaterUrl);
		final Map<String, String> vars = new HashMap<String, String>();
		vars.put("size", "" + ADisk.IMAGE_SIZE);
		final com.fenrora.v1.view.IconImageView icons = icon;
		final Activity contexts = context;
		final User users = user;
		Bitmap bit = mImageLoader.getImage(new OnImageReadyListener()
		{
			@Override
			public void onImageReady(String uri, Bitmap bitmap)
			{
				final Bitmap bitmeps = bitmap;
				contexts.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The field is set before notifichange so the callback sees the
								// new bitmap when it is notified.
								callbackbitmap.bitmap = bitmeps;
								callbackbitmap.notifichange(bitmeps);
								icons.setImageBitmap(bitmap,users,contexts);
						}});
			}
			@Override
			public void onImageFailure(final TaskStatus stat)
			{		
				contexts.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						icons.setImageResource(R.drawable.icon_defultavatar);
					}
				});
			}@Override
			public Context getContext()
			{
				return contexts;
			}
			}, type, uriTemplate.expand(vars));
		if (bit != null){
			icons.setImageBitmap(bit);
			callbackbitmap.bitmap = bit;
			callbackbitmap.notifichange(bit);
		}	
	}
}
