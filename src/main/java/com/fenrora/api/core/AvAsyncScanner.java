/*
 * Base class for a file scan that runs on its own thread and reports to a Handler by message
 * codes. A constructor fixes the Handler and the root folder, and the filter and recursion flag
 * can be changed by setters. start() runs scan() on a new thread with those settings and a shared
 * results list. The subclass then reports through dispatchMessage, which posts the matching code
 * to the Handler. cancel() only sets a volatile flag that scan can read through isCancelled.
 */
package com.fenrora.api.core;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.fenrora.core.util.ExtensionFileFilter;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

/**
 * 扫描资源文件基类
 * @param <T>扫描结果的类型
 */
public abstract class AvAsyncScanner<T> implements Runnable {
  public static final int SCAN_FINISHED = 100;
  public static final int SCAN_FAILED = 101;
  public static final int SCAN_RECORD_START = 102;
  public static final int SCAN_RECORD_COMPLETE = 103;
  public static final int SCAN_PROGRESS = 104;
  public static final int SCAN_CANCEL = 105;
  final String TAG = "AvAsyncScanner";

  /**
   * volatile, so a write from cancel() on one thread is seen by a scan running on the thread made
   * by start().
   */
  private volatile boolean cancelled = false;
  private boolean recursive = false;
  private boolean enabled = true;

  /**
   * The subclass fills this list in place, and the same list object is what SCAN_FINISHED
   * delivers.
   */
  private final ArrayList<T> results = new ArrayList<T>();

  private ExtensionFileFilter filter;
  private Handler handler;

  // Root directory
  private String rootPath;

  public AvAsyncScanner(Handler h) {
    this(h, null);
  }

  public AvAsyncScanner(final Handler h, final String rootPath) {
    this(h, rootPath, null);
  }

  public AvAsyncScanner(final Handler h, final String rootPath, final ExtensionFileFilter f) {
    if (h == null) {
      throw new IllegalArgumentException("The argument Handler must be non-null");
    }
    handler = h;

    // With no root given, the default is the parent of external storage, unless that parent is
    // shorter than "/mnt". For example, "/mnt/sdcard" becomes "/mnt", while "/sdcard" yields ""
    // (length 0) and stays "/sdcard".
    if (TextUtils.isEmpty(rootPath)) {
      this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
      String path = this.rootPath.substring(0, this.rootPath.lastIndexOf("/"));

      if (path.length() >= "/mnt".length()) {
        this.rootPath = path;
      }
    }
    else {
      this.rootPath = rootPath;
    }

    filter = f;
  }

  /**
   * Uses the default root and no filter.
   */
  public AvAsyncScanner(Handler h, boolean rec) {
    this(h, null);
    recursive = rec;
  }

  public void dispatchMessage(int what, String param) {
    AppLog.logVerbose(TAG, "The scanner scanned");
    switch (what) {
    case SCAN_CANCEL:
      handler.sendEmptyMessage(SCAN_CANCEL);
      break;

    case SCAN_FAILED:
      handler.sendEmptyMessage(SCAN_FAILED);
      break;

    case SCAN_FINISHED:
      // The message object is the live results list, not a copy, so it must not be changed while
      // the handler reads it.
      handler.sendMessage(handler.obtainMessage(SCAN_FINISHED, results));
      break;

    case SCAN_PROGRESS:
      handler.sendEmptyMessage(SCAN_PROGRESS);
      break;

    case SCAN_RECORD_COMPLETE:
      // param is carried only by the two record codes; every other code ignores it, and unknown
      // codes send nothing.
      handler.sendMessage(handler.obtainMessage(SCAN_RECORD_COMPLETE, param));
      break;

    case SCAN_RECORD_START:
      handler.sendMessage(handler.obtainMessage(SCAN_RECORD_START, param));
      break;

    default:
      break;
    }
  }

  public void pause(long milliseconds) throws InterruptedException {
    // Blocks whichever thread calls it and passes any interrupt on as InterruptedException.
    Thread.sleep(milliseconds);
  }

  public void setFilter(ExtensionFileFilter f) {
    this.filter = f;
  }

  protected abstract void scan(ArrayList<T> l, String root, ExtensionFileFilter filter, boolean recursive);

  public void setRecursive(boolean b) {
    recursive = b;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
  * 启动一个新的线程来扫描设备的资源文件
  * @see java.lang.Runnable#run()
  */
  public void start()
  {
    // Each call starts another thread, so two calls run two scans that both append to the same
    // results list.
    Thread scan = new Thread(this);
    scan.start();
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * start the scan
   */
  @Override
  public void run() {
    // The fields are read once as run begins, so setFilter or setRecursive calls after that do not
    // change a scan already under way.
    scan(results, rootPath, filter, recursive);
  }

}
