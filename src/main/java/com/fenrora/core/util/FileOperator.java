/*
 * Reads, writes and deletes whole files as byte arrays, either under the PathHolder.SYS prefix or
 * under a fixed application data directory. The four read and write methods and delete(String) are
 * static synchronized on the class, so calls among them do not interleave; delete(File) and its
 * helper delDir are not. Failures come back as a false or null return after the stack trace is
 * printed, never as an exception.
 */
package com.fenrora.core.util;

import com.dravirio.util.PLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileOperator {
	/**
	 * Replaces the file's contents with buffer. An existing file is deleted first and the output
	 * stream then creates it anew. A missing file is created explicitly, and the call returns
	 * false if that throws. It returns true only when write, flush and close all succeed.
	 */
	public static synchronized boolean write(String fileName, byte[] buffer){
		File file = new File(PathHolder.SYS + fileName);
		
		FileOutputStream fos = null;
		if(file.exists()){
			file.delete();
		}else{
			try{
				file.createNewFile();
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}
		}
		
		try{
			fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.flush();
			// This close and the one in finally can both run; a second close on a FileOutputStream
			// has no effect, so the finally close only matters when write or flush threw.
			fos.close();
			return true;
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(fos != null){
				try{
					fos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	/**
	 * Unlike write, an existing file is kept and truncated when the stream opens. A missing file
	 * must be created successfully, or the call logs and returns false.
	 */
	public static synchronized boolean writeToDataDir(String fileName, byte[] buffer){
		File file = new File("/data/data/com.fenrora/" + fileName);
		
		FileOutputStream fos = null;
		if(!file.exists()){
			boolean create = false;
			try{
				create = file.createNewFile();
			}catch(Exception e){
				e.printStackTrace();
			}
			if(!create){
				PLog.e("Record.save","unable to create file: " + file.getAbsolutePath());
				return false;
			}
		}
		
		try{
			fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.flush();
			fos.close();
			return true;
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(fos != null){
				try{
					fos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	/**
	 * Returns the whole file as bytes, or null when the file is absent or opening or reading it
	 * throws.
	 */
	public static synchronized byte[] read(String fileName){
		File file = new File(PathHolder.SYS + fileName);
		if(!file.exists()){
			PLog.e("Record.load", "file does not exist: " + file.getAbsolutePath());
			return null;
		}

		FileInputStream fis = null;
		// The buffer is sized from the file length at this moment, cast to int, so a 1200-byte
		// file gives a 1200-byte array passed to a single read call.
		byte[] buffer = new byte[(int)file.length()];
		try{
			fis = new FileInputStream(file);
			fis.read(buffer);
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return null;
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}finally{
			if(fis != null){
				try{
					fis.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}
	/**
	 * Same as read, but fileName is resolved against the fixed data directory instead of
	 * PathHolder.SYS.
	 */
	public static synchronized byte[] readFromDataDir(String fileName){
		File file = new File("/data/data/com.fenrora/" + fileName);
		if(!file.exists()){
			PLog.e("Record.load", "file does not exist: " + file.getAbsolutePath());
			return null;
		}
		
		FileInputStream fis = null;
		byte[] buffer = new byte[(int)file.length()];
		try{
			fis = new FileInputStream(file);
			fis.read(buffer);
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return null;
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}finally{
			if(fis != null){
				try{
					fis.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}

	/**
	 * Returns true when the file was already absent, otherwise the result of File.delete.
	 */
	public static synchronized boolean delete(String fileName){
		File f = new File(PathHolder.SYS + fileName);
		if(f.exists()){
			return f.delete();
		}
		return true;
	}
	/**
	 * Directories are emptied recursively before they are deleted, since File.delete fails on a
	 * non-empty directory. Individual deletion results are ignored.
	 */
	public static void delete(File file){
		if(file.exists()){
			if(file.isDirectory()){
				delDir(file);
				file.delete();
			}else{
				file.delete();
			}
		}
	}
	private static void delDir(File fileDir){
		final File[] files = fileDir.listFiles();
		// A directory that is empty, or cannot be listed (null), needs no work.
		if(files == null || files.length <= 0) return;

		for(File file : files){
			if(file.isDirectory()){
				delDir(file);
				file.delete();
			}else{
				file.delete();
			}
		}
	}
}
