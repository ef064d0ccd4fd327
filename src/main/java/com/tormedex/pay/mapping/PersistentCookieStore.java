/*
 * Wraps a cookie store class loaded by simple name through JarClassLoader. Every operation looks
 * up its methods by reflection and fetches the store's instance through its static
 * getInstance(Context). Nothing is cached here besides the class handle. Failures are logged
 * through LogUtil, except in getStringCookies, which swallows them.
 */
package com.tormedex.pay.mapping;

import android.content.Context;

import com.tormedex.util.LogUtil;
import com.tormedex.pay.classload.JarClassLoader;

import org.apache.http.cookie.Cookie;

import java.lang.reflect.Method;

public class PersistentCookieStore {

	private Context context;

	/**
	 * Resolved once in the constructor. If it is null, every call throws a NullPointerException
	 * that its own catch absorbs.
	 */
	private Class cookieSotre;

	public PersistentCookieStore(Context context){
		this.context = context;
		cookieSotre = JarClassLoader.getInstance(context).loadClassBySimple("PersistentCookieStore");
	}

	public void addCookie(Cookie cookie){
		try {
			Method m = cookieSotre.getDeclaredMethod("addCookie",new Class[]{Cookie.class});
			Method get = cookieSotre.getDeclaredMethod("getInstance", Context.class);
			Object obj = get.invoke(null, context);

			m.invoke(obj, cookie);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}
	
	public void clear(){
		try {
			Method m = cookieSotre.getDeclaredMethod("clear");
			Method get = cookieSotre.getDeclaredMethod("getInstance", Context.class);
			Object obj = get.invoke(null, context);
			m.invoke(obj);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	public String getStringCookies(){
		// Stays "" when any lookup or invocation throws.
		String cookie = "";
		try {
			Method get = cookieSotre.getDeclaredMethod("getStringCookies");
			Method get1 = cookieSotre.getDeclaredMethod("getInstance", Context.class);
			Object obj = get1.invoke(null, context);
			// If the target returns null, null is returned rather than "".
			cookie = (String) get.invoke(obj);
		} catch (Exception e) {
		}
		return cookie;
	}
	
}
