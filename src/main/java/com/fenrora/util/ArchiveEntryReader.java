/*
 * Reads either a plain file or one entry of a zip archive, addressed as "archive.zip#entry",
 * through one sequential InputStream while tracking the read position and total length, and also
 * offers static helpers that extract zip or rar entries, write, append, read, rename and delete
 * files. A reader is built and opened by open(); skipTo and readBytes then move forward through
 * the stream, and a backward skip reopens the stream from the start. extract runs on a worker
 * thread and reports to a Handler; release interrupts that thread and closes the stream and
 * archive. Instance and static methods share the static lastError.
 */
package com.fenrora.util;

import android.content.Context;
import android.os.Handler;

import com.dravirio.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Vector;

/**
 * 
 * 同时支持普通文件和压缩文件，简单的对InputStream的封装
 * 
 */
public class ArchiveEntryReader {
	static final String RANDOM_FILE_TAG = "RandomFile";
	/**
	 * Static, so it is shared by every reader, the static helpers and the extract thread; a
	 * successful readBytes resets it to null.
	 */
	private static String lastError = null;
	private InputStream inputStream;
	private boolean opened = false;
	private int position = 0;
	/**
	 * Stays -1 until a stream opens; it then holds the entry's total size or the file length, cast
	 * to int.
	 */
	private int length = -1;
	private String filePath;
	private org.amse.ys.zip.LocalFileHeader entryHeader = null;
	private org.amse.ys.zip.ZipFile zipFile = null;

	/**
	 * Splits at the first ".zip#", matched case-insensitively. For example, "/sd/book.ZIP#ch1.txt"
	 * gives zipPath "/sd/book.ZIP" (pos + 4 keeps the extension) and entry "ch1.txt". If opening
	 * fails, entryHeader stays null and openStream treats the whole string as a plain path.
	 */
	private ArchiveEntryReader(String filePath) {
		this.filePath = filePath;
		int pos = filePath.toLowerCase().indexOf(".zip#");
		if (pos > -1) {
			String zipPath = filePath.substring(0, pos + 4);
			String entryName = filePath.substring(pos + 5);
			try {
				this.zipFile = new org.amse.ys.zip.ZipFile(zipPath);
				this.entryHeader = this.zipFile.getEntry(entryName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null only when openStream throws. A plain path that does not exist still yields a
	 * reader, with opened false, so its reads return null.
	 */
	public static final ArchiveEntryReader open(String fileName) {
		try {
			lastError = null;
			ArchiveEntryReader in = new ArchiveEntryReader(fileName);
			in.openStream();
			return in;
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		return null;
	}

	public static final String getLastErrorMessage() {
		return lastError;
	}

	/**
	 * Writes one rar entry to extractTo. The output is closed in the finally block before success
	 * is returned; on any failure the partial file is deleted and false is returned.
	 */
	public static boolean extractRarEntry(Context ctx,
			de.innosystec.unrar.rarfile.FileHeader rfh,
			org.amse.ys.zip.ZipEntry ze, String extractTo, boolean recursive) {
		try {
			FileOutputStream out = new FileOutputStream(extractTo);
			try {
				rfh.getArchive().extractFile(rfh, out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			new File(extractTo).delete();
		}
		return false;
	}

	private Thread extractThread;

	public ArchiveEntryReader() {
	}

	/**
	 * Extracts one entry of a .zip or .rar archive into dir on a worker thread, then sends the
	 * handler 102 with the extracted file's path, or 101 when it fails.
	 */
	public void extract(final Handler handler, final String archive, final String dir,
			final String entryName) {
		// Kept in a field so that release() can interrupt it.
		extractThread = new Thread() {
			public void run() {
				// Backslashes become '/' so that entry names nest correctly; dir "/sd/out" with
				// entry "a\\b.txt" gives "/sd/out/a/b.txt".
				String target = dir + "/" + entryName.replace('\\', '/');
				boolean done = false;
				try {
					// If the entry name resolves outside dir, for example through "..", nothing is
					// written, done stays false and 101 is sent.
					if (isInsideDirectory(dir, target)) {
						new File(target).getParentFile().mkdirs();
						// Chosen by extension, ignoring case; every name not ending in ".rar" is
						// opened as a zip.
						if (archive.toLowerCase().endsWith(".rar")) {
							de.innosystec.unrar.Archive rar = new de.innosystec.unrar.Archive(new File(archive));
							try {
								// Takes the first header whose name matches exactly; with no
								// match, done stays false.
								for (de.innosystec.unrar.rarfile.FileHeader h : rar.getArchiveEntries()) {
									if (entryName.equals(h.getEntryName())) {
										done = extractRarEntry(null, h, null, target, false);
										break;
									}
								}
							} finally {
								rar.close();
							}
						} else {
							// Stored in the instance field so that release() closes it through
							// close().
							zipFile = new org.amse.ys.zip.ZipFile(archive);
							org.amse.ys.zip.LocalFileHeader lfh = zipFile.getEntry(entryName);
							done = lfh != null && extractEntry(null, zipFile, lfh, target, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					lastError = e.getMessage();
				}
				// The interrupt only suppresses this message; extraction itself runs to
				// completion. The message object is target whether extraction succeeded or failed.
				if (!isInterrupted()) {
					handler.sendMessage(handler.obtainMessage(done ? 102 : 101, target));
				}
			}
		};
		extractThread.start();
	}

	public void release() {
		if (extractThread != null) {
			extractThread.interrupt();
		}
		close();
	}

	/**
	 * Returns false only when the entry has no input stream; IOExceptions propagate to the caller.
	 */
	public static boolean extractEntry(Context ctx, org.amse.ys.zip.ZipFile zip,
			org.amse.ys.zip.LocalFileHeader lfh, String extractTo,
			boolean recursive) throws IOException {
		boolean result = false;
		InputStream inStream = zip.getInputStream(lfh.getEntryName());
		if (inStream != null) {
			int d = 0;
			FileOutputStream outputStream = new FileOutputStream(extractTo);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((d = inStream.read()) != -1) {
				// The size check runs before each write, so chunks of 4097 bytes reach the file:
				// once 4097 bytes are buffered, the next byte flushes them and the buffer is
				// reset.
				if (out.size() > 0x1000) {
					outputStream.write(out.toByteArray());
					out.reset();
				}
				out.write(d);
			}
			// Writes the remaining tail; an empty entry produces a zero-length file.
			outputStream.write(out.toByteArray());
			outputStream.close();
			out.close();
			inStream.close();
			result = true;
		}
		return result;
	}

	/**
	 * Empties directories depth-first and then deletes them; a plain file is deleted only if it is
	 * writable. The result is always true, whatever was deleted.
	 */
	public static final boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error.
			if (children != null && children.length > 0) {
				for (File child : children)
					deleteRecursively(child);
			}
			file.delete();
		} else {
			if (file.canWrite()) {
				file.delete();
			}
		}
		return true;
	}

	/**
	 * Copies in 4096-byte chunks and closes both streams on success; returns false on any
	 * IOException.
	 */
	public static final boolean writeStreamToFile(String filePath,
			InputStream stream) {
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(filePath);
			byte[] streamBytes = new byte[0x1000];// 4096
			int bytesRead;
			// Stops on a read of 0 as well as at end of stream (-1).
			while ((bytesRead = stream.read(streamBytes)) > 0)
				outputStream.write(streamBytes, 0, bytesRead);
			outputStream.close();
			stream.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens or creates the file, seeks to its end and appends the text as UTF-8; the finally block
	 * also closes the file when a write fails.
	 */
	public static final boolean appendText(String filePath, String text) {
		RandomAccessFile randomFile = null;
		try {
			randomFile = new RandomAccessFile(filePath, "rw");
			randomFile.seek(randomFile.length());
			randomFile.write(text.getBytes("UTF-8"));
			randomFile.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (randomFile != null) {
				try {
					randomFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Creates the parent directories from the part up to the last '/'; "/sd/a/b.bin" creates
	 * "/sd/a/".
	 */
	public static final boolean writeBytes(String filePath, byte[] buffer) {
		FileOutputStream fileOutputStream = null;
		try {
			String fileDir = filePath.substring(0,
					filePath.lastIndexOf('/') + 1);
			File fd = new File(fileDir);
			fd.mkdirs();
			fileOutputStream = new FileOutputStream(filePath);
			fileOutputStream.write(buffer);
			fileOutputStream.flush();
			fileOutputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			AppLog.logVerbose("FileNotFoundExceptionjdoe", "文件异常");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			AppLog.logVerbose("IOExceptionjdoe", "文件异常");
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Directory mode applies only when both the entry name and extractTo end in '/'. Failures
	 * inside that mode are printed and skipped, and the return value is always true.
	 */
	public static boolean extractEntryOrDirectory(Context ctx,
			org.amse.ys.zip.ZipFile zip, org.amse.ys.zip.LocalFileHeader lfh,
			String extractTo, boolean recursive) throws IOException {
		if (lfh.getEntryName().endsWith("/") && extractTo.endsWith("/")) {
			String currentFolder = "";
			// For entry "a/b/", currentFolder is "a/b/". Every entry under that prefix except
			// the directory itself is selected.
			int pos = lfh.getEntryName().lastIndexOf('/');
			if (pos > -1) {
				currentFolder = lfh.getEntryName().substring(0, pos + 1);
			}
			Vector<org.amse.ys.zip.LocalFileHeader> lfhList = new Vector<org.amse.ys.zip.LocalFileHeader>();
			List<org.amse.ys.zip.LocalFileHeader> headerList = zip
					.getArchiveEntries();
			for (int i = 0, size = headerList.size(); i < size; ++i) {
				org.amse.ys.zip.LocalFileHeader f = headerList.get(i);
				String entryName = f.getEntryName();
				if ("".equals(currentFolder)) {
					if (entryName.indexOf('/') < 0 || entryName.endsWith("/"))
						lfhList.add(headerList.get(i));
				} else {
					// Selects entries at any depth under the prefix, for example "a/b/x.txt" and
					// "a/b/c/y.txt".
					if (!currentFolder.equals(entryName)
							&& entryName.startsWith(currentFolder)) {
						lfhList.add(headerList.get(i));
					}
				}
			}
			for (int i = 0, size = lfhList.size(); i < size; ++i) {
				String dstPath = extractTo
						+ lfhList.elementAt(i).getEntryName();
				// Trimmed to the parent directory for mkdirs; extractTo "/out/" with entry
				// "a/b/c/y.txt" gives "/out/a/b/c/".
				pos = dstPath.lastIndexOf('/');
				if (pos > -1) {
					dstPath = dstPath.substring(0, pos + 1);
				}
				try {
					// Entries that resolve outside extractTo are skipped silently.
					if (!isInsideDirectory(extractTo, extractTo
							+ lfhList.elementAt(i).getEntryName())) {
						continue;
					}
					File dir = new File(dstPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					extractEntry(ctx, zip, lfhList.elementAt(i), extractTo
							+ lfhList.elementAt(i).getEntryName(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The false result of extractEntry is dropped here; only an IOException reaches the
			// caller.
			extractEntry(ctx, zip, lfh, extractTo, recursive);
		}
		return true;
	}

	/**
	 * Canonical paths resolve "..", so comparing them decides containment. The trailing separator
	 * stops base "/sd/out" from matching "/sd/out2/x"; the base path itself counts as inside.
	 */
	private static boolean isInsideDirectory(String baseDir, String path)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (target.equals(base)) {
			return true;
		}
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Returns the renameTo result; exceptions are swallowed and give false.
	 */
	public static final boolean renameFile(String oldName, String newName) {
		boolean result = false;
		try {
			File oldFile = new File(oldName);
			File newFile = new File(newName);
			result = oldFile.renameTo(newFile);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Allocates the file length cast to int and fills it with one read call; returns null when the
	 * file is missing or on an IOException.
	 */
	public static final byte[] readFileBytes(String filePath) {
		byte[] buf = null;
		File f = new File(filePath);
		if (f.exists()) {
			buf = new byte[(int) f.length()];
			FileInputStream input = null;
			try {
				input = new FileInputStream(f);
				input.read(buf);
			} catch (FileNotFoundException e) {
				buf = null;
				e.printStackTrace();
			} catch (IOException e) {
				buf = null;
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return buf;
	}

	/**
	 * Delegates to deleteRecursively, so it always returns true.
	 */
	public static final boolean deleteFile(final String filePath) {
		return deleteRecursively(new File(filePath));
	}

	/**
	 * Writes the static field, so the message is visible through getLastErrorMessage and to every
	 * other reader.
	 */
	private void setLastError(String str) {
		lastError = str;
	}

	/**
	 * Resets position and length first, which lets a backward skipTo restart from byte 0. The zip
	 * branch closes only the stream and keeps zipFile open for reuse; a missing plain file leaves
	 * opened false without throwing.
	 */
	private void openStream() throws IOException {
		opened = false;
		position = 0;
		length = -1;
		if (this.entryHeader != null) {
			closeStream();
			length = (int) this.entryHeader.getTotalSize();
			this.inputStream = this.zipFile.getInputStream(this.entryHeader
					.getEntryName());
			opened = true;
		} else {
			close();
			File file = new File(filePath);
			if (file != null && file.exists() && file.isFile()) {
				length = (int) file.length();
				inputStream = new FileInputStream(file);
				opened = true;
			}
		}
	}

	/**
	 * Returns false when the reader is not opened, when newPos is past length, or when newPos
	 * equals the current position.
	 */
	public boolean skipTo(long newPos) {
		boolean result = true;
		if (opened && newPos <= length) {
			if (newPos > position) {
				try {
					// Advances by the bytes actually skipped, which may be fewer than requested;
					// the result stays true in that case.
					position += (int) inputStream.skip(newPos - position);
				} catch (IOException e) {
					result = false;
					setLastError(e.getMessage());
				}
			} else if (newPos < position) {
				try {
					// Backward move: from position 100 to 40, the stream reopens at 0 and the
					// recursive call skips 40. The inner call's result is not reflected in this
					// method's result.
					openStream();
					skipTo(newPos);
				} catch (Exception e) {
					result = false;
					setLastError(e.getMessage());
				}

			} else {
				// already at the requested position
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Reads at most min(n, length - position) bytes, looping until that count is reached or the
	 * stream ends. For length 10, position 8 and n 5, it reads 2 bytes. At the end of the data it
	 * returns an empty array, and it returns null when the reader is not opened or on an
	 * IOException.
	 */
	public byte[] readBytes(int n) {
		if (opened && position <= length) {
			int rest = Math.min(n, length - position);
			try {
				int len = 0;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] buf = new byte[rest];
				while (rest > 0 && (len = inputStream.read(buf, 0, rest)) > 0) {
					buffer.write(buf, 0, len);
					rest -= len;
				}
				buffer.close();
				byte[] byts = buffer.toByteArray();
				position += byts.length;
				setLastError(null);
				return byts;
			} catch (IOException e) {
				setLastError(e.getMessage());
			}
		}
		return null;
	}

	/**
	 * The field is cleared only when close succeeds.
	 */
	public void closeStream() {
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the stream and then the archive; errors from closing the archive are ignored, and the
	 * zipFile field is kept.
	 */
	public void close() {
		closeStream();
		if (this.zipFile != null) {
			try {
				this.zipFile.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reading this stream directly bypasses the position tracking of readBytes and skipTo.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	public int getPosition() {
		return position;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Masks the byte to 0..255 and returns -1 at the end of the data or on an error, like
	 * InputStream.read.
	 */
	public int readByte() {
		byte[] buffer = readBytes(1);
		if (buffer != null && buffer.length == 1)
			return buffer[0] & 0xFF;
		else
			return -1;
	}

	/**
	 * Returns the same static value as getLastErrorMessage.
	 */
	public String getLastError() {
		return lastError;
	}

}
