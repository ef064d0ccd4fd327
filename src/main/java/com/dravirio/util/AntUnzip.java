/*
 * Opens a zip archive with the Ant zip classes and extracts its entries under a target folder.
 * setFile first closes any archive already open through destroy, then keeps the new one in the
 * shared zipFile field, which the other calls read. getNameArray, unZipAll, getZipEntry and
 * getInputStream return an empty, false or null result when no archive is open. Both extraction
 * paths call buildPath before building file names, so targetDir always ends with "/" and entry
 * names can simply be appended. Bytes are copied through a buffer of bufferSize bytes.
 */
package com.dravirio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class AntUnzip {
	/** 需要解压的zip文件 */
	private File file;
	private ZipFile zipFile;
	/** 缓冲大小 512 */
	private int bufferSize = 512;
	/** 解压目标文件夹 */
	private String targetDir = null;
	/** 包中字符串名称数组 */
	private String[] nameArray = null;
	
	
	/**
	 * Wraps the path in a File and delegates, so the same checks and result apply.
	 */
	public boolean setFile(String unZipFileFullName)
	{
		return setFile(new File(unZipFileFullName));
	}
	
	/**
	 * Returns true only when the path names an existing, non-empty regular file that ZipFile can
	 * open. On any failure both file and zipFile are cleared, so later calls see no archive.
	 */
	public boolean setFile(File unZipFile)
	{
		boolean result = false;
		// The previous archive is closed before its reference is replaced, so its handle is not
		// left open.
		destroy();
		this.file = unZipFile;
		if( file.exists() && file.isDirectory() == false && file.length() > 0)
		{
			try {
				zipFile = new ZipFile(file);
				result = true;
			} catch (IOException e) {
				this.file = null;
				zipFile = null;
			}
		}
		else
		{
			this.file = null;
			zipFile = null;
		}	
		return result;
	}
	
	public ZipFile getZipFile() {
		return zipFile;
	}
	
	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}
	
	/**
	 * Collects every entry name that is not empty, in enumeration order, and also keeps the result
	 * in nameArray. With no archive open it returns a zero-length array, not null.
	 */
	public String[] getNameArray()
	{
		ArrayList<String> nameList = new ArrayList<String>();
		if(zipFile != null)
		{
			Enumeration<ZipEntry> emu = zipFile.getEntries();
			while(emu.hasMoreElements())
			{
				ZipEntry zipEntry = null;
				try {
					zipEntry = emu.nextElement();
				} catch (NoSuchElementException e) {
					continue;
				}
				if(zipEntry.getName() != null && zipEntry.getName().length() > 0)
				{
					nameList.add(zipEntry.getName());
				}
			}
		}
		nameArray =  nameList.toArray(new String[nameList.size()]);
		return nameArray;
	}
	
	/**
	 * Returns true only when the whole enumeration finishes. The first IOException stops
	 * extraction and returns false; files written before it stay on disk.
	 */
	public boolean unZipAll()
	{
		boolean result = false;
		if(zipFile != null )
		{    
			byte[] buf = new byte[bufferSize];
			buildPath();
			Enumeration<ZipEntry> emu;
			try {
				emu = zipFile.getEntries();
				while(emu.hasMoreElements())
				{
					ZipEntry zipEntry = null;
					try {
						zipEntry = emu.nextElement();
					} catch (NoSuchElementException e) {
						continue;
					}
					// After buildPath, targetDir "/sd/book/" and entry "OEBPS/a.html" give
					// "/sd/book/OEBPS/a.html".
					File itemFile = new File(targetDir + zipEntry.getName());
					// skip entries that would end up outside the target directory
					if(!itemFile.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator))
						continue;
					// directory entries only need the directory itself
					if(zipEntry.isDirectory())
					{
						itemFile.mkdirs();
						continue;
					}
					File parent = itemFile.getParentFile();
					// A file entry can come before any entry for its folder, so missing parent
					// folders are created on demand.
					if(parent != null && parent.exists() == false)
					{
						parent.mkdirs();
					}
					InputStream is = zipFile.getInputStream(zipEntry);
					try {
				    FileOutputStream fos = new FileOutputStream(itemFile);
					// The nested finally blocks close the output and then the input, even when
					// creating the output or copying throws.
					try {
					while(true)
					{
						int tempSize;
						tempSize = is.read(buf);
						// read returns -1 at the end of the entry, so the loop stops on any value
						// that is not positive.
						if(tempSize <= 0) break;
						fos.write(buf, 0, tempSize);
					} 
					} finally {
					fos.close();
					}
					} finally {
					is.close();
					}
				}
				result = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return result;
	}
	
	public ZipEntry getZipEntry(String name)
	{
		return zipFile == null ? null : zipFile.getEntry(name);
	}
	
	/**
	 * Returns null when the entry is missing or cannot be opened. Closing the stream is left to
	 * the caller.
	 */
	public InputStream getInputStream(String name)
	{
		InputStream input = null;
		ZipEntry zipEntry = getZipEntry(name);
		if(zipEntry != null)
		{
			try {
				input = zipFile.getInputStream(zipEntry);
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return input;
	}
	
	public void unZipItem(String zipeEntryName, String newFullName)
	{
		ZipEntry zipEntry = getZipEntry(zipeEntryName);
		if(zipEntry != null)
			unZipItem(zipEntry, newFullName);
	}
	
	/**
	 * A non-empty newFullName is used directly as the destination. Otherwise the path is built
	 * from targetDir and the entry name, and the entry is skipped when that path resolves outside
	 * targetDir. Errors are printed and not reported back.
	 */
	public void unZipItem(ZipEntry zipEntry, String newFullName)
	{
		byte[] buf = new byte[bufferSize];
		buildPath();
		File itemFile;
		if(newFullName != null && newFullName.length() > 0 )
			itemFile = new File(newFullName);
		else
		{
			itemFile = new File(targetDir + zipEntry.getName());
			if(!isInsideTargetDir(itemFile))
				return;
		}
		if(zipEntry.isDirectory())
			itemFile.mkdirs();
		else
		{
			try {
				File parent = itemFile.getParentFile();
				if(parent != null && parent.exists() == false)
				{
					parent.mkdirs();
				}
				InputStream is = zipFile.getInputStream(zipEntry);
				try {
			    FileOutputStream fos = new FileOutputStream(itemFile);
				try {
				while(true)
				{
					int tempSize;
					tempSize = is.read(buf);
					if(tempSize <= 0) break;
					fos.write(buf, 0, tempSize);
				}
				} finally {
				fos.close();
				}
				} finally {
				is.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." segments before the check. Appending the separator stops
	 * "/sd/book2/x" from matching "/sd/book". An IOException counts as outside.
	 */
	private boolean isInsideTargetDir(File itemFile)
	{
		try {
			return itemFile.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Needs a prior successful setFile when targetDir is null, because the default is the
	 * archive's parent folder. "/" is appended only if it is not already there.
	 */
	public void buildPath()
	{
		if(targetDir == null) targetDir = file.getAbsoluteFile().getParent();
		if(targetDir.endsWith("/") == false) targetDir += "/";
	}
	
	/**
	 * Errors while closing are ignored, and zipFile is set to null in every case. The file field
	 * is not cleared here.
	 */
	public void destroy()
	{
		try {
			if(zipFile != null)
			zipFile.close();
		} catch (IOException e) {
		}
		zipFile = null;
	}
}
