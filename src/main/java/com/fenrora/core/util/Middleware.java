/*
 * Keeps the shelf's book list in one process-wide instance and mirrors changes to a serialized
 * cache file under PathHolder.SYS. The constructor and getHolders() load that file, drop entries
 * whose files are gone and recount the marked entries. insert, delete and addHolders change
 * mHolders and then rewrite the whole file. A mark count tracks entries flagged as added;
 * cutMark() saves through the activity given to setAnyview(), so that must be set before any mark
 * is removed. isDataSetChanged is raised by inserts and deletes and is cleared only by callers.
 */
package com.fenrora.core.util;

import com.fenrora.api.util.FormatFactory;
import com.fenrora.core.LocalScannerActivity;
import com.fenrora.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 中间件，临时记录书架下所记录的书籍，
 * 书架内的书籍有所改动时都会在这里做保存/修改操作
 */
public final class Middleware {

    /**
     * Created by the first getInstance() call and kept for the rest of the process.
     */
    private static Middleware middleware;
    /**
     * Used only by cutMark() to post the save onto the UI thread; it stays null until setAnyview()
     * is called.
     */
    private LocalScannerActivity mAnyview;

    private int mMarkCount = 0; // 用来记录mHolders中被标记的个数
    private boolean isDataSetChanged = false;// 数据集是否被改变
    /*
     * 缓存变量
	 */
    /**
     * Middleware的缓存文件名<br>
     * .holder.cache
     */
    private final String mCacheName = PathHolder.SYS + ".holder.cache";
    /**
     * Live list handed out by getHolders(); insert re-sorts it, and the whole ArrayList is
     * serialized as one object.
     */
    private final ArrayList<FileIndexHolder> mHolders = new ArrayList<FileIndexHolder>();

    private Middleware() {
        // Loading here means the first getInstance() already reflects the cache file, with
        // vanished files filtered out.
        loadHolderCache();
    }

    public static synchronized Middleware getInstance() {
        if (middleware == null) {
            middleware = new Middleware();
        }
        return middleware;
    }

    /**
     * 获得书籍列表
     * 
     */
    public ArrayList<FileIndexHolder> getHolders() {
        // An empty list triggers a reload from the cache, so after clear() the next call brings
        // the saved entries back unless an empty list was saved first.
        if (mHolders.size() == 0) {
            loadHolderCache();
        }
        return mHolders;
    }

    /**
     * 设置引用的本地扫描活动，用于在UI线程中保存数据
     * 
     */
    public void setAnyview(LocalScannerActivity anyview) {
        this.mAnyview = anyview;
    }

    /**
     * 标记数增加一
     */
    public synchronized void plusMark() {
        this.mMarkCount++;
    }

    /**
     * 获取标记数
     */
    public int getMarkCount() {
        return mMarkCount;
    }

    /**
     * 让增加标识位为0
     */
    public void resetMark() {
        mMarkCount = 0;
    }

    /**
     * 标记数减一, 表明减少一个数据<br>
     * <font color='red'>操作过程会触发保存本地数据过程</font>
     */
    public synchronized void cutMark() {
        // The guard keeps the count from going below zero; at zero nothing is saved either.
        if (mMarkCount > 0) {
            mMarkCount--;
            // The save is posted rather than run here, and mAnyview must be non-null or this call
            // throws.
            mAnyview.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveHolderCache();
                }
            });
        }
    }

    /**
     * 是否有标记的存在
     * 
     * @return
     */
    public boolean hasMark() {
        return mMarkCount > 0;
    }

    /**
     * 是否存在数据
     * 
     * @return
     */
    public boolean hasDatas() {
        return mHolders.size() > 0;
    }

    /**
     * 销毁不必要的东西
     */
    public void clear() {
        // Only memory is cleared; the cache file keeps its entries.
        mMarkCount = 0;
        mHolders.clear();
    }

    /**
     * 添加所有的数据<br>
     * 
     * @param holders
     *            用户添加的数据
     */
    public void addHolders(ArrayList<FileIndexHolder> holders) {
        // Replaces the contents rather than merging, then writes the new list out.
        mHolders.clear();
        mHolders.addAll(holders);
        saveHolderCache();
    }

    /**
     * 插入一条新记录<br>
     * 保存数据
     * 
     * @param filepath
     *            要插入的文件路径
     */
    public synchronized void insert(String filepath, boolean isAddmark) {
        // Paths whose format FormatFactory rejects are dropped without a save.
        if (FormatFactory.accept(filepath)) {
            insert(new File(filepath), isAddmark);
        }
    }

    /**
     * 插入一条新记录<br>
     * 保存数据
     * 
     * @param file
     *            要插入的文件
     */
    public synchronized void insert(File file, boolean isAddmark) {
        // The path is stored absolute so delete(String) and search() can match it by exact string
        // equality.
        FileIndexHolder holder = new FileIndexHolder();
        holder.setPath(file.getAbsolutePath());
        holder.setInfo(Utility.fileInfo(file, ""));
        // plusMark() triggers no save of its own; the save at the end of this method covers the
        // new flag.
        if (isAddmark) {
            holder.setAddMark(true);
            plusMark();
        }
        // There is no check for an entry with the same path, so callers that need uniqueness can
        // ask search() first.
        mHolders.add(holder);
        // Sorting uses FileIndexHolder's natural order, so indexes taken before the insert may now
        // point at other entries.
        Collections.sort(mHolders);
        isDataSetChanged = true;
        saveHolderCache();
    }

    /**
     * 删除一条记录<br>
     * 保存本地数据<br>
     * <font color='red'>注意声明了: 删除时的绝对路径字符串必须与所需要删除的相同</font>
     * 
     * @param path
     *            要删除的记录
     */
    public void delete(String path) {
        boolean has = false;
        int index = 0;
        // Stops at the first match, so if the path occurs twice only one copy is removed.
        for (int k = 0; k < mHolders.size(); k++) {
            if (path.equals(mHolders.get(k).getPath())) {
                isDataSetChanged = true;
                index = k;
                has = true;
                break;
            }
        }
        // A path not in the list leaves both the list and the cache file untouched.
        if (has) {
            mHolders.remove(index);
            saveHolderCache();
        }
    }

    /**
     * 删除一条记录<br>
     * 保存本地数据
     * 
     * @param index
     *            要删除记录索引
     */
    public void delete(int index) {
        // Out-of-range indexes, including any index on an empty list, are ignored without saving.
        if ((index >= 0) & (index <= mHolders.size() - 1)) {
            mHolders.remove(index);
            saveHolderCache();
            isDataSetChanged = true;
        }
    }

    /**
     * 查询指定路径是否存在
     * 
     * @param path
     *            要查找的路径
     * @return(true)存在 or (false)不存在
     */
    public boolean search(String path) {
        // Returns true only if some entry's path equals the argument; the else branch makes an
        // empty shelf return false.
        boolean have = true;
        if (mHolders.size() > 0) {
            for (FileIndexHolder h : mHolders) {
                if (path.equals(h.getPath())) {
                    have = true;
                    break;
                } else {
                    have = false;
                    continue;
                }
            }
        } else
            have = false;
        return have;
    }

    public boolean isDataSetChanged() {
        return isDataSetChanged;
    }

    public void setDataSetChanged(boolean isDataSetChanged) {
        this.isDataSetChanged = isDataSetChanged;
    }

    @SuppressWarnings("unchecked")
    private void loadHolderCache() {
        try {
            File file = new File(mCacheName);
            // With no cache file the list is left as it is and only the finally block runs.
            if (file.exists()) {
                mHolders.clear();
                FileInputStream stream = new FileInputStream(file);
                try {
                    ObjectInputStream ois = new ObjectInputStream(stream);
                    // The file holds what saveHolderCache() wrote: one serialized ArrayList of
                    // FileIndexHolder.
                    ArrayList<FileIndexHolder> holders = (ArrayList<FileIndexHolder>) ois
                            .readObject();
                    mHolders.addAll(holders);
                    stream.close();
                    ois.close();
                    holders.clear();
                } finally {
                    stream.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every failure is only logged; since mHolders was cleared first, a failed read leaves
            // it empty, and the finally block still runs.
            e.printStackTrace();
        } finally {
            // 统计标记数，并移除已不存在的文件
            mMarkCount = 0;
            if (mHolders.size() > 0) {
                ArrayList<FileIndexHolder> tempholder = null;
                for (FileIndexHolder holder : mHolders) {
                    File temp = new File(holder.getPath());
                    // A mark counts only while its file exists, matching the removal below; e.g.
                    // three marked entries with one file gone give a count of two.
                    if (holder.isAddMark() && temp.exists()) {
                        plusMark();// 标记计数增加
                    }
                    if (!temp.exists()) {
                        if (null == tempholder)
                            tempholder = new ArrayList<FileIndexHolder>();
                        tempholder.add(holder);
                    }
                }
                // Removal waits until after the loop, because removing during the for-each would
                // throw ConcurrentModificationException; the pruned list is not written back until
                // the next save.
                if (null != tempholder && tempholder.size() > 0) {
                    mHolders.removeAll(tempholder);
                }
            }
        }
    }

    /**
     * A false mark goes through cutMark(), which also schedules a save; position must be a valid
     * index or get() throws.
     */
    public void setAddMark(int position, boolean mark) {
        // The count rises by one when mark is true and drops by one when it is false.
        if (mark) {
            plusMark();
        } else {
            cutMark();// 让标记计数-1
        }
        mHolders.get(position).setAddMark(mark);
    }

    public void saveHolderCache() {
        // An empty list is written too, so loadHolderCache() does not bring deleted entries back.
        try {
            File file = new File(mCacheName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream stream = new FileOutputStream(file);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(stream);
                oos.writeObject(mHolders);
                stream.close();
                oos.close();
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
