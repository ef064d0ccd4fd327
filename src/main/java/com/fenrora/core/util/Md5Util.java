/*
 * Computes MD5 digests as lowercase hexadecimal strings, either of a file's contents or of a
 * string's bytes.
 */
package com.fenrora.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * The file is streamed through a DigestInputStream in 4096-byte reads. The empty loop only
	 * drains the stream, and the digest updates as bytes pass through. Any error returns null.
	 */
	public  static String md5OfFile(File file)
	{
	    int bufferSize = 4096;
	    byte[] buffer = new byte[bufferSize];
	    
	    try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			FileInputStream fi = new FileInputStream(file);
		    DigestInputStream dis = new DigestInputStream(fi, md5);
			while (dis.read(buffer) > -1);
		    MessageDigest md = dis.getMessageDigest();
		    dis.close();
		    byte[] digest = md.digest();
		    StringBuffer sb = new StringBuffer();

		    for (byte b : digest)
		    {
		        // Writes two uppercase hex digits per byte, so 16 bytes give 32 characters, and
		        // these are lowercased at the end. For example, byte 0x0A becomes "0A" and then
		        // "0a".
		        sb.append(String.format("%02X",b));
		    }

		    return sb.toString().toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return null;
	}
	
	public static String md5OfString(String message) {
		String digest=null;
	    try
	    {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so the digest of non-ASCII text depends
	        // on that charset.
	        md.update(message.getBytes()); 
	        byte[] hash =  md.digest();
	        StringBuffer sb = new StringBuffer();
	        for (byte b : hash)
	        {
	            sb.append(String.format("%02X", b));
	        }

	        return sb.toString().toLowerCase();
	    }
	    catch (NoSuchAlgorithmException e)
	    {    
	        e.printStackTrace(); 
	        // If MD5 is not available, the result is the decimal String.hashCode instead of 32 hex
	        // characters.
	        digest = message.hashCode() + "";
	    }
	    
	    return digest;

	}
}
