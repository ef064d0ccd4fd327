/*
 * Static helpers that read and write whole files as byte arrays, under AppPaths.SYS_DIR or a fixed
 * app data directory, and that delete files and directory trees. The path-based read, write and
 * delete methods are static synchronized, so they run one at a time on the class lock. The
 * recursive delete methods are not synchronized. Errors are printed, and callers get false or null
 * instead of an exception.
 */
package com.fenrora.core.util;

import com.dravirio.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileStorage {

	/**
	 * A directory must be emptied by deleteChildren first, because File.delete fails on a
	 * non-empty directory. A missing file does nothing, and the results of delete are ignored.
	 */
	public static void delete(File file) {
		
		if (file.exists()) {
			
			if (file.isDirectory()) {
				
				deleteChildren(file);
				file.delete();
				
			}
			else {
				
				file.delete();
				
			}
			
		}
		
	}
	
	public static synchronized boolean writeBytes(String path, byte[] bytes) {
		
		// The caller's path is appended to SYS_DIR as is, with no separator added.
		File file = new File(AppPaths.SYS_DIR + path);
		
		// An existing file is deleted and then created again by FileOutputStream. A missing file
		// is created first, and an IOException while creating it returns false.
		if (file.exists()) {
			
			file.delete();
			
		}
		else {
			
			try {
				
				file.createNewFile();
				
			} catch (IOException e) {
				
				e.printStackTrace();
				return false;
				
			}
			
		}

		FileOutputStream out = null;
		
		try {
			
			out = new FileOutputStream(file);
			
			out.write(bytes);
			out.flush();
			out.close();
			
			// Returns true only after write, flush and close have all succeeded.
			return true;
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		finally {
			
			// Closes out on the paths where write or flush threw.
			if (out != null) {
				
				try {
					
					out.close();
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
				}
				
			}
			
		}
		
		return false;
		
	}
	
	public static synchronized byte[] readBytes(String path) {
		
		File file = new File(AppPaths.SYS_DIR + path);

		if (file.exists()) {
		
			// The buffer is sized from file.length() cast to int, so the file must fit in the int
			// range.
			byte[] bytes = new byte[(int)file.length()];
			
			FileInputStream in = null;
			
			try {
				
				in = new FileInputStream(file);
				in.read(bytes);
				
				return bytes;
				
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
			finally {
				
				if (in != null) {
					
					try {
						
						in.close();
						
					} catch (IOException e) {
						
						e.printStackTrace();
						
					}
					
				}
				
			}
			
		}
		else {
			
			// A missing file is logged and gives null. Read errors also end in null at the bottom.
			AppLog.logInfo("Record.load", "file does not exist: " + file.getAbsolutePath());
			
		}
		
		return null;
		
	}
	
	/**
	 * Works depth first. Each subdirectory is emptied before its own delete. A null listFiles
	 * result, for a non-directory or an I/O error, does nothing.
	 */
	private static void deleteChildren(File file) {
		
		File[] files = file.listFiles();
		if ((files != null) && (files.length > 0)) {
			
			for (File child : files) {
				
				if (child.isDirectory()) {
					
					deleteChildren(child);
					child.delete();
					
				}
				else {
					
					child.delete();
					
				}
				
			}
			
		}
		
	}

	/**
	 * Writes under the fixed app data directory. Unlike writeBytes, it keeps an existing file, and
	 * FileOutputStream truncates it. A missing file must be made by createNewFile returning true,
	 * or the method returns false.
	 */
	public static synchronized boolean writeAppBytes(String path, byte[] bytes) {
	
		File file = new File("/data/data/com.fenrora/" + path);
		
		if (!file.exists()) {
			
			boolean isNew = false;
			try {
				
				isNew = file.createNewFile();
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
			if (!isNew) {
				
				AppLog.logInfo("Record.save", "unable to create file: " + file.getAbsolutePath());
				return false;
				
			}
			
		}

		FileOutputStream out = null;
		
		try {
			
			out = new FileOutputStream(file);
			
			out.write(bytes);
			out.flush();
			out.close();
			
			return true;
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		finally {
			
			if (out != null) {
				
				try {
					
					out.close();
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
				}
				
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Works like readBytes, but resolves the path under the fixed app data directory instead of
	 * SYS_DIR.
	 */
	public static synchronized byte[] readAppBytes(String path) {
		
		File file = new File("/data/data/com.fenrora/" + path);

		if (file.exists()) {
		
			byte[] bytes = new byte[(int)file.length()];
			
			FileInputStream in = null;
			
			try {
				
				in = new FileInputStream(file);
				in.read(bytes);
				
				return bytes;
				
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
			finally {
				
				if (in != null) {
					
					try {
						
						in.close();
						
					} catch (IOException e) {
						
						e.printStackTrace();
						
					}
					
				}
				
			}
			
		}
		else {
			
			AppLog.logInfo("Record.load", "file does not exist: " + file.getAbsolutePath());
			
		}
		
		return null;
		
	}
	
	/**
	 * Resolves against SYS_DIR, not the app data directory. A file that is already absent counts
	 * as deleted and returns true.
	 */
	public static synchronized boolean deleteAppFile(String path) {
		
		File file = new File(AppPaths.SYS_DIR + path);
		
		if (file.exists()) {
			
			return file.delete();
			
		}
		
		return true;
		
	}
	
}
