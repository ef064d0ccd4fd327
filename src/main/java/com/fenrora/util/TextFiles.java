/*
 * Reads and writes whole text files or streams as Strings with the platform default charset. Each
 * method closes what it opens, and I/O errors are printed instead of thrown.
 */
package com.fenrora.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 文件工具类<br>
 * 
 * 文本文件与字符串之间的读写
 * 
 */
public class TextFiles {
	/**
	 * 读取文件转换成字符串
	 */
	public static String readFile(File f) {
		
		String data = null;
		try {
			// Reads in 4K-character chunks. Returns null when the file is missing or unreadable,
			// and returns an empty string for an empty file.
			char[] buff = new char[4 * 1024];
			FileReader reader = new FileReader(f);
			StringBuilder buffer = new StringBuilder();
			int n = -1;
			try {
				while ((n = reader.read(buff)) != -1) {
					buffer.append(new String(buff, 0, n));
				}
			} finally {
				reader.close();
			}
			data = buffer.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Reads the whole stream with the default charset and closes it. Returns null on a read
	 * error.
	 */
	public static String readStream(InputStream stream) {
		InputStreamReader isr = new InputStreamReader(stream);
		BufferedReader reader = new BufferedReader(isr);
		StringBuilder buff = new StringBuilder();
		char[] buffer = new char[8192];
		try {
			int n = -1;
			try {
				while ((n = reader.read(buffer)) != -1) {
					buff.append(buffer, 0, n);
				}
			} finally {
				reader.close();
			}
			// Closing the BufferedReader already closed the stream underneath, so this second
			// close has no further effect.
			stream.close();
			return buff.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The caller's stream is closed before return, whether or not the write succeeds.
	 */
	public static void writeStream(FileOutputStream stream,String info){
		OutputStreamWriter isr = new OutputStreamWriter(stream);
		BufferedWriter writer = new BufferedWriter(isr);
		try {
			try {
				writer.write(info);
			} finally {
				writer.close();
			}
			stream.close();
			isr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any existing file content.
	 */
	public static void writeFile(String info,File f){
		FileWriter writer;
		try {
			writer = new FileWriter(f);
			try {
				writer.write(info);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
