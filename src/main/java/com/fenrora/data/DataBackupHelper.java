/*
 * Saves account text, named list text, reading history and bookmark records to local files, and
 * reads them back. Account and list data are stored as the raw bytes of a string through
 * FileOperator under a bare name. The delete methods and restoreHistory address files as
 * PathHolder.SYS plus that same name. History is packed into one length-prefixed binary blob with
 * DataOutputStream and replayed into HistoryManagement on restore. Bookmark files sit in the
 * MARKPOINT directory, named by the hashCode of the book path plus a suffix, and each load method
 * reads fields in exactly the order its matching write method writes them.
 */
package com.fenrora.data;

import android.content.Context;

import com.fenrora.core.util.FileOperator;
import com.fenrora.core.util.PathHolder;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.RandomFile;
import com.dravirio.bean.NewMarkPointBean;
import com.tormedex.util.AssetUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 用户api部分的数据备份辅助类
 */
public class DataBackupHelper {

    /**
     * 保存用户api明文信息
     * @param accountInfo
     */
    public static void backupAccountInfo(final String accountInfo) {
        // The stored text is the account info, a newline, then ADiskPort.mAccountToken, so
        // getAccountInfo can split it back into lines: info "name" with token "t1" is saved as
        // "name\nt1" and read back as ["name", "t1"].
        StringBuilder account = new StringBuilder(accountInfo);
        account.append("\n").append(ADiskPort.mAccountToken);
        FileOperator.write("account.db", account.toString().getBytes());
    }
    
    /**
     * 异步保存用户api明文信息
     * @param accountInfo
     */
    public static void backupAccountInfoBy_sync(final String accountInfo)
    {
        // Runs the write on a new thread and returns at once, so the file may not exist yet when
        // this returns. Unlike backupAccountInfo, it writes accountInfo as given, with no token
        // line appended.
        new Thread(){
           public void run()
           {
               FileOperator.write("account.db", accountInfo.getBytes());
           }
        }.start();
    }
    
    /**
     * 获取用户api明文信息
     * 
     * @return 按行拆分的字符串数组
     */
    public static String[] getAccountInfo() {

        // A null read and a zero-length read both give null rather than an empty array, so callers
        // must null-check before indexing lines.
        byte[] accountInfo = FileOperator.read("account.db");       
        
        if ((accountInfo != null) && (accountInfo.length > 0)) {
            // Decodes with the platform default charset, the same one getBytes uses in the
            // writers.
            return (new String(accountInfo)).split("\n");
        } else {
            return null;
        }
    }

    /**
     * 删除本地的用户api明文信息
     */
    public static void deleteAccountInfo() {
        // Removes only the copy under PathHolder.SYS, and ignores the result of delete.
        File file = new File(PathHolder.SYS + "account.db");
        
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 备份列表
     * 
     * @param name
     *            文件名称
     * @param listInfo
     *            列表
     */
    public static void backupListInfo(final String name,
            final String listInfo) {
        // Encodes with the default charset; a null listInfo throws NullPointerException here.
        FileOperator.write(name, listInfo.getBytes());
    }
    
    /**
     * 获取列表
     * @param name
     * @return
     */
    public static String getListInfo(final String name) {
        // Null or empty content yields null, so callers cannot tell an empty list from a missing
        // file.
        byte[] listInfo = FileOperator.read(name);       
        
        if ((listInfo != null) && (listInfo.length > 0)) {
            return new String(listInfo);
        } else {
            return null;
        }
    }
    
    /**
     * Does nothing when the file is absent.
     */
    public static void deleteListInfo(final String name) {
        File file = new File(PathHolder.SYS + name);
        
        if (file.exists()) {
            file.delete();
        }
    }

	/**
	 * 备份阅读历史纪录数据
	 * 
	 * int ver : 版本号 int num : 数量 num [ int len : 长度 byte[] data : 内容 ]
	 * 
	 * @param context
	 */
	public static void backupHistory(Context context) {
		ArrayList<ReaderHistoryBean> historyBeans = new ArrayList<ReaderHistoryBean>();
		HistoryManagement.getAllReadHistory(context,historyBeans);
		
		// With no history, the old backup is deleted rather than rewritten with a zero count, so a
		// later restoreHistory fails to open the file and adds nothing.
		if ((historyBeans != null) && (historyBeans.size() != 0)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// 版本信息
				dos.writeInt(1);
				// 阅读历史数量
				dos.writeInt(historyBeans.size());

				// Layout is int version, int count, then for each record an int length and that
				// many bytes. A null encoding is written as length 0 with no bytes. Example:
				// records of 10 bytes and null give 4+4+4+10+4 = 26 bytes.
				for (int i = 0; i < historyBeans.size(); i++) {
					ReaderHistoryBean his = historyBeans.get(i);
					byte[] abytes = his.getBytes();
					
					if (abytes == null) {
						dos.writeInt(0);
					} else {
						dos.writeInt(abytes.length);
						dos.write(abytes);
					}
				}

				// Closing the DataOutputStream flushes it before toByteArray is taken; closing a
				// ByteArrayOutputStream has no effect.
				dos.close();
				baos.close();
				FileOperator.write("history.db", baos.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			RandomFile.delete(PathHolder.SYS + "history.db");
		}
	}
	
	public static void restoreHistory(Context mContext) {
		FileInputStream fis = null;
		DataInputStream dis = null;

		try {
			fis = new FileInputStream(PathHolder.SYS + "history.db");
			dis = new DataInputStream(fis);
			// The version is read only to advance the stream; any value is accepted.
			dis.readInt(); // 版本号

			int num = dis.readInt(); // 阅读历史数量
			// 读取每条阅读历史
			for (int i = 0; i < num; i++) {
				int len = dis.readInt();

				// Length 0 marks a record that had no bytes when written, so it is skipped without
				// reading data.
				if (len != 0) {
					byte[] b = new byte[len];
					dis.readFully(b);
					// A record that fails to parse or add ends the loop; entries added before it
					// stay, and later ones are dropped.
					try {
						ReaderHistoryBean his = ReaderHistoryBean.getReaderHistory(b);
						HistoryManagement.addHistory(mContext,his);
					} catch (Throwable e) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// A missing file or truncated data (EOFException) also ends the restore here, keeping
			// entries already added.
			e.printStackTrace();
		} finally {
			try {
				// 关闭流
				if (fis != null) {
					fis.close();
				}

				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * 读取标签数据：int 数量
	 * </br>newline 描述内容
	 * @param fullpath
	 * @param suffix
	 * @return
	 */
	public static final MarkPointBean[] loadMarkPointBeans(String fullpath, String suffix) {
		// A null directory or path gives null. The file name is the path's hashCode plus suffix,
		// so "a" with ".marks" maps to ".../97.marks".
		File file = PathHolder.getDirByAbs(PathHolder.MARKPOINT);
		if(file==null || fullpath==null) {
			return null;
		}
		
		Vector<MarkPointBean> temps = new Vector<MarkPointBean>();
		FileInputStream fis = null;
		String path = file.getAbsolutePath() 
				+ "/" 
				+ fullpath.hashCode() 
				+ suffix;
		
		if(PathHolder.fileExist(path)) {
			try {				
				fis = new FileInputStream(path);
		        DataInputStream dis = new DataInputStream(fis);
		        
				// Each record holds int type, int chapter, int offset, a modified-UTF describe and
				// a long createTime. A long updateTime follows only when the same suffix test used
				// in writeMarkPointBeans passes.
				int rpCount = dis.readInt();
				int i;
				MarkPointBean mp;
				for (i = 0; i < rpCount; i ++) {
					int type = dis.readInt();
					int chapter = dis.readInt();
					int offset = dis.readInt();
					String describe = dis.readUTF();
					mp = new MarkPointBean(type, chapter, offset, describe);
					mp.createTime = dis.readLong();	// long 創建時間
					if(suffix != ".marks") {
						mp.updateTime = dis.readLong();	// long 修改時間
					}
					temps.add(mp);
				}
				
				dis.close();
				fis.close();
				
				// Copies the Vector into an array, keeping file order.
				MarkPointBean[] beans = new MarkPointBean[temps.size()];
				for(i = 0; i < beans.length; i ++) {
					beans[i] = temps.elementAt(i);
				}
				return beans;
			} catch(Exception e) {
				e.printStackTrace();
				AssetUtils.closeQuietly(fis);
			}
		}
		return null;
	}
	
	/**
	 * 返回标签文件的字节数据
	 * @param fullpath
	 * @param suffix
	 * @return
	 */
	public static final byte[] loadMarkPointBeanBytes(String fullpath, String suffix) {
		// Builds the same file path as loadMarkPointBeans, but returns the raw file bytes. The
		// array is sized from the file length cast to int.
		File file = PathHolder.getDirByAbs(PathHolder.MARKPOINT);
		if(file==null || fullpath==null) {
			return null;
		}
		
		String path = file.getAbsolutePath() 
				+ "/" 
				+ fullpath.hashCode() 
				+ suffix;
		
		if(PathHolder.fileExist(path)) {
			File f = new File(path);
			byte[] bs = new byte[(int)f.length()];
			FileInputStream fis = null;
			
			try {				
				fis = new FileInputStream(f);
		        fis.read(bs);
				fis.close();
				
				return bs;
			} catch(Exception e) {
				e.printStackTrace();
				AssetUtils.closeQuietly(fis);
			}
		}
		return null;
	}
	
	/**
	 * 写入标签数据：int 数量
	 * </br>newline 描述内容
	 * @param fullpath
	 * @param suffix 
	 * @param marks null 删除数据文件
	 * @return 是否成功
	 */
	public static final boolean writeMarkPointBeans(String fullpath, MarkPointBean[] marks, String suffix) {
		// A null marks array deletes the file and returns the result of that delete.
		File file = PathHolder.getDirByAbs(PathHolder.MARKPOINT);
		if(file==null || fullpath==null) {
			return false;
		}
		
		String path = file.getAbsolutePath() 
				+ "/" 
				+ fullpath.hashCode() 
				+ suffix;
		
		if(marks == null) {	// 删除数据文件
			return RandomFile.delete(path);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			int rpCount = marks.length;
			dos.writeInt(rpCount);
			MarkPointBean mp;
			for (int i = 0; i < rpCount; i++) {
				mp = marks[i];
				dos.writeInt(mp.type);
				dos.writeInt(mp.chapter);
				dos.writeInt(mp.offset);
				// writeUTF throws on null, so a null describe is replaced with a single space.
				// This also changes the caller's bean.
				if(mp.describe==null) {
					mp.describe = " ";
				}
				dos.writeUTF(mp.describe);
				dos.writeLong(mp.createTime);
				if(suffix != ".marks") {
					dos.writeLong(mp.updateTime);
				}
			}
			
			dos.close();
			baos.close();
			
			// The result is that of RandomFile.write; an exception while encoding returns false
			// and writes nothing.
			return RandomFile.write(path, baos.toByteArray());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 读取标签数据：int 数量
	 * </br>newline 描述内容
	 * @param fullpath
	 * @param suffix
	 * @return
	 */
	public static final NewMarkPointBean[] loadNewMarkPoints(String fullpath, String suffix) {
		File file = PathHolder.getDirByAbs(PathHolder.MARKPOINT);
		if(file==null || fullpath==null) {
			return null;
		}
		
		ArrayList<NewMarkPointBean> temps = new ArrayList<NewMarkPointBean>();
		FileInputStream fis = null;
		String path = file.getAbsolutePath() 
				+ "/" 
				+ fullpath.hashCode() 
				+ suffix;
		
		if(PathHolder.fileExist(path)) {
			try {				
				fis = new FileInputStream(path);
		        DataInputStream dis = new DataInputStream(fis);
		        
				// Each record is twelve UTF strings, from bookId to percent, in the same order
				// writeNewMarkPoints uses.
				int rpCount = dis.readInt();
				for(int i = 0; i < rpCount; i++) {
					NewMarkPointBean nmp = new NewMarkPointBean();
					nmp.bookId = dis.readUTF();
					nmp.md5 = dis.readUTF();
					nmp.title = dis.readUTF();
					nmp.bookType = dis.readUTF();
					nmp.size = dis.readUTF();
					
					nmp.chapterId = dis.readUTF();
					nmp.chapterName = dis.readUTF();
					nmp.offset = dis.readUTF();
					
					nmp.snapTxt = dis.readUTF();
					nmp.dateTime = dis.readUTF();
					nmp.version = dis.readUTF();
					nmp.percent = dis.readUTF();
					temps.add(nmp);
				}
				dis.close();
				fis.close();
				
				NewMarkPointBean[] beans = new NewMarkPointBean[temps.size()];
				temps.toArray(beans);
				return beans;
			} catch(Exception e) {
				e.printStackTrace();
				AssetUtils.closeQuietly(fis);
			}
		}
		return null;
	}
	
	/**
	 * 写入标签数据：int 数量
	 * </br>newline 描述内容
	 * @param fullpath
	 * @param suffix 
	 * @param marks null 删除数据文件
	 * @return 是否成功
	 */
	public static final boolean writeNewMarkPoints(String fullpath, NewMarkPointBean[] marks, String suffix) {
		File file = PathHolder.getDirByAbs(PathHolder.MARKPOINT);
		if(file==null || fullpath==null) {
			return false;
		}
		
		String path = file.getAbsolutePath() 
				+ "/" 
				+ fullpath.hashCode() 
				+ suffix;
		
		if(marks == null) {	// 删除数据文件
			return RandomFile.delete(path);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			int rpCount = marks.length;
			dos.writeInt(rpCount);
			for (int i = 0; i < rpCount; i++) {
				NewMarkPointBean nmp = marks[i];
				// A null field makes writeUTF throw NullPointerException, and a string over 65535
				// encoded bytes makes it throw UTFDataFormatException. Either is caught, nothing
				// is written, and the method returns false.
				dos.writeUTF(nmp.bookId);
				dos.writeUTF(nmp.md5);
				dos.writeUTF(nmp.title);
				dos.writeUTF(nmp.bookType);
				dos.writeUTF(nmp.size);
				
				dos.writeUTF(nmp.chapterId);
				dos.writeUTF(nmp.chapterName);
				dos.writeUTF(nmp.offset);

				dos.writeUTF(nmp.snapTxt);
				dos.writeUTF(nmp.dateTime);
				dos.writeUTF(nmp.version);
				dos.writeUTF(nmp.percent);
			}
			
			dos.close();
			baos.close();
			
			return RandomFile.write(path, baos.toByteArray());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
