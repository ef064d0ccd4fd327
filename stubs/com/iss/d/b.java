// Stand-in for the bookstore SDK's hash helper: MD5 as lower-case hex.
package com.iss.d;

import java.security.MessageDigest;

public class b {
	public static String a(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
