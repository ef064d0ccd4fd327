/*
 * Routes a book to the screen that can show it. Existing files pass through openFile,
 * openFileWithName, openPath or openPathWithName into openByType, which records the book as the
 * application's current book and picks an activity from the format FormatDetector derives from the
 * extension. openHistory handles history records whose file is absent: records ending in .aikan
 * are fetched off the UI thread behind the shared progressDialog, .origi records are reconciled
 * with their original-record entry, and anything else goes to the caller's HistoryCallback.
 * cacheCover saves a store book's cover once, and the two add-download methods hand a
 * NetworkFileInfo to a download service by intent.
 */
package com.fenrora.api.network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.AppConstants;
import com.fenrora.api.FormatType;
import com.fenrora.api.HistoryCallback;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.Book;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.AikanReaderActivity;
import com.fenrora.core.ArchiveExplorer;
import com.fenrora.core.CartoonReaderActivity;
import com.fenrora.core.ImageScanActivity;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.core.TextReaderActivity;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.library.NetworkFileInfo;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.networks.TaskPool;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.ReadActivity;
import com.dravirio.log.AppLog;

import java.io.File;

/**
 * Helpers to open book files, history items and to add download tasks
 */
public final class BookOpener {

    /**
     * Log tag used by openByType; the KUAIKAN branch logs with the same literal written out.
     */
    final static String TAG = "ViewerEntry";


    /**
     * Built with the calling activity and reused by later calls from that same activity.
     */
    static BaseDialog progressDialog;


    /**
     * Saves a store book's cover into AppPaths.RES_DIR, but only when the automatic cover download
     * preference is on and no file yet exists at RES_DIR plus the hash of the book id with .aikan
     * appended; for book id 42 the key is "42.aikan". The fetch goes through TaskPool, and the
     * listener acts only on TaskStatus.WAITING_HANDLE.
     */
    public static void cacheCover(final Activity activity, AkBookInfo akBookInfo) {

        if (AppPreferences.isAutoDownloadCover(activity)) {

            final String coverKey = akBookInfo.bookId + ".aikan";
            final File cover = new File(AppPaths.RES_DIR + coverKey.hashCode());
            if (!cover.exists()) {

                NetworkTask task = TaskFactory.obtain(akBookInfo.bookCoverUrl, new StatusListener() {

                    @Override
                    public Context getContext() {
                        return activity;
                    }

                    @Override
                    public void onStatusChanged(NetworkTask task, TaskStatus status) {
                        if (status == TaskStatus.WAITING_HANDLE) {
                            byte[] netContent = null;
                            // Any failure while decoding or saving, including a null body reaching
                            // netContent.length, is caught and ignored, so no cover is written and
                            // nothing is reported.
                            try {
                                netContent = task.getResponseBody();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(netContent, 0, netContent.length);
                                // BitmapFactory returns null for bytes it cannot decode, and those
                                // bytes are skipped.
                                if ((bitmap != null)) {
                                    CoverBuilder.saveCover(activity, AppPaths.RES_DIR, coverKey, bitmap);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                // The method returns once the task is queued; the saving happens later, in the
                // listener.
                TaskPool.enqueue(task);
            }

        }

    }


    /**
     * Open the history item
     *
     * @param activity
     * @param bean     the bean as a history record or a online store's item
     */
    public static void openHistory(final Activity activity, final ReaderHistoryBean bean, HistoryCallback hisCallback) {
        File file = new File(bean.getFullpath());
        // A record whose file still exists opens like any local file, whatever its suffix, so the
        // suffix branches below run only for paths with nothing on disk.
        if (file.exists()) {
            openFileWithName(activity, file, bean.getBookName(), true);
        } else {
            // The current book is set before the store lookup, so it stays set even when that
            // lookup later fails.
            if (bean.getFullpath().endsWith(".aikan")) {
                String bookname = bean.getBookName();
                ((AnyviewApp) activity.getApplication()).setCurrentBook(new Book(
                        FormatType.KUAIKAN, bean.getFullpath(), bookname, true));

                String fullpath = bean.getFullpath();

                // The record path is the book id followed by the six-character suffix .aikan, so
                // "123.aikan" yields the id "123".
                final String bookid = fullpath.substring(0, fullpath.length() - 6);

                // The static dialog is rebuilt only when it is absent or owned by another
                // activity, so repeated opens from one activity reuse it. Cancelling only closes
                // the dialog: the listener is empty, and the worker thread keeps running and may
                // still start the reader.
                if (progressDialog == null || progressDialog.getOwnerActivity() != activity) {
                    progressDialog = new BaseDialog.Builder(activity)
                            .setWaitingMessage(activity.getString(R.string.dialog_wait))
                            .getDialog();
                    progressDialog.setOwnerActivity(activity);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    progressDialog
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            });

                }
                progressDialog.show();

                new Thread() {
                    public void run() {

                        // The book info lookup runs on this worker thread. The dialog is dismissed
                        // on the UI thread before the result is checked, so it closes on success
                        // and on failure alike.
                        final AkBookInfo info = AkBookService.bookInfoGet(activity, bookid);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });

                        // A null info ends the open with a toast posted to the UI thread; no
                        // reader starts and the history is left as it was.
                        if (info == null) {

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ToastHelper.show(activity,"书城暂时无法访问或书已下架，请稍候再尝试打开，更多的信息请联系书城客服咨询");
                                }
                            });


                        } else {

                            // The reader receives the fetched info and the record's last position;
                            // afterwards the cover is cached and the record is upserted into
                            // history.
                            Intent aikan = new Intent(activity, AikanReaderActivity.class);
                            aikan.putExtra("bookinfo", info);
                            aikan.putExtra("lastposition", bean.getLastReaderPosition());
                            activity.startActivity(aikan);
                            activity.overridePendingTransition(R.anim.zoom_enter, R.anim.fade_exit);

                            cacheCover(activity, info);
                            HistoryManager.upsertRecord(activity, bean);
                        }

                    }
                }.start();
            } else if (bean.getFullpath().endsWith(".origi")) {
                String bookname = bean.getBookName();
                String bookid = bean.getFullpath();
                bookid = bookid.substring(0, bookid.length() - 6);

                // When no original record matches this path, one is built as a copy of bean, and
                // bean itself is saved with position 0. The reader then gets that 0 as
                // lastposition while the copy keeps the old value: for a bean at position 500 with
                // no match, orihis holds 500 and the intent carries 0.
                ReaderHistoryBean orihis = HistoryManager.getOriginalRecordByPath(
                        activity, bean.getFullpath());

                if (orihis == null) {
                    orihis = new ReaderHistoryBean();
                    orihis.setBookName(bean.getBookName());
                    orihis.setBom(bean.getBom());
                    orihis.setFullpath(bean.getFullpath());
                    orihis.setLastReaderPosition(bean.getLastReaderPosition());
                    orihis.setFilesize(bean.getFilesize());
                    orihis.setDocmentsize(bean.getDocmentsize());
                    orihis.setAuthor(bean.getAuthor());
                    orihis.setEncoding(bean.getEncoding());
                    orihis.setLastReadFile(bean.getLastReadFile());

                    bean.setLastReaderPosition(0);
                    HistoryManager.saveRecord(activity, bean);

                }

                ((AnyviewApp) activity.getApplication()).setCurrentBook(new Book(
                        FormatType.ORIGINAL, orihis.getFullpath(), bookname, true, orihis
                        .getLastReadFile()));
                // The original record is saved on every open, whether it was found or just built.
                HistoryManager.saveOriginalRecord(activity, orihis);
                Intent orig = new Intent(activity, OriReaderActivity.class);

                orig.putExtra("lastposition", bean.getLastReaderPosition());

                activity.startActivity(orig);

            } else if (bean.getFullpath().endsWith(".store")) {
                return;

            } else {
                // Any other missing file is left to the caller; with a null callback the call does
                // nothing.
                if (hisCallback != null) {
                    hisCallback.onHistoryItem(bean);
                }
            }
        }
    }

    /**
     * Open a file by it's file path,for some file types they will has a separated viewer
     *
     * @param entry the content
     * @param file  the file to open
     */
    public static void openFile(Activity entry, File file) {
        // A null activity fails fast. A file that is null, missing, a directory or unreadable
        // shows the does-not-exist toast instead of throwing.
        if (entry == null) {
            throw new IllegalArgumentException("The argument Application must be non-null");
        }

        if (file != null && file.exists() && file.isFile() && file.canRead()) {

            // The empty name makes openByType derive the name from the file path, and the book
            // counts as in the library.
            openByType(entry, file.getAbsolutePath(), "", true);
        } else {
            ToastHelper.show(entry, entry.getString(R.string.file_dose_not_exist));
        }
    }

    /**
     * Open a file by it's file path,for some file types they will has a separated viewer
     *
     * @param entry the content
     * @param file  the file
     * @param name  the given name
     */
    public static void openFileWithName(Activity entry, File file, String name, boolean inLibrary) {
        if (entry == null) {
            throw new IllegalArgumentException("The argument Application must be non-null");
        }

        if (file != null && file.exists() && file.isFile() && file.canRead()) {
            // Unlike openFile, the caller's name and library flag are passed on; a null or empty
            // name still falls back to the file name.
            openByType(entry, file.getAbsolutePath(), name, inLibrary);
        } else {
            ToastHelper.show(entry, entry.getString(R.string.file_dose_not_exist));

        }
    }

    /**
     * Open a file by it's file path,for some file types they will has a separated viewer
     *
     * @param entry the content
     * @param path  the full path of the book file
     */
    public static void openPath(Activity entry, String path) {
        // TextUtils.isEmpty is true for null as well as "", so both throw here. A non-empty path
        // that names no readable file gets the toast from openFile instead.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The argument full path of the file open must non-null");
        }
        openFile(entry, new File(path));
    }

    /**
     * Open a file by it's file path,for some file types they will has a separated viewer
     *
     * @param entry the content
     * @param path  the full path of the book file
     * @param book  the book name
     */
    public static void openPathWithName(Activity entry, String path, String book) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The argument full path of the file open must non-null");
        }
        openFileWithName(entry, new File(path), book, true);
    }

    /**
     * Open the file according to the file type
     *
     * @param entry      the entry content
     * @param path       the path of the book
     * @param bookName   book name
     * @param inLibrary  in library
     */
    static void openByType(Activity entry, String path, String bookName, boolean inLibrary) {
        AppLog.logWarn(TAG, "The target file path is " + path);

        if (TextUtils.isEmpty(bookName)) {
            bookName = FileUtils.getFileName(path, false);
            AppLog.logWarn(TAG, "The target book name is " + bookName);
        }

        AnyviewApp app = (AnyviewApp) entry.getApplication();
        FormatType format = FormatDetector.getFormat(path);
        // The current book is set before the switch, so it is replaced even for formats that open
        // nothing, such as AIKAN_STORE or unsupported types.
        app.setCurrentBook(new Book(format, path, bookName, inLibrary));

        Intent intent = null;
        switch (format) {
            case TXT: {
                intent = new Intent(app, TextReaderActivity.class);
                break;
            }
            case EPUB: {
                intent = new Intent(app, ReadActivity.class);
                break;
            }
            case UMD: {
                // Reads the first ten bytes and picks the viewer from the byte at index 9. A value
                // of 1 selects the text reader and 2 the cartoon reader; any other value leaves
                // intent null, so nothing opens and no toast appears.
                ArchiveEntryReader reader = ArchiveEntryReader.open(path);
                byte[] umdHead = reader.readBytes(10);
                reader.close();
                if (umdHead[9] == AppConstants.FLAG_ONE) {
                    intent = new Intent(app, TextReaderActivity.class);
                } else if (umdHead[9] == AppConstants.FLAG_TWO) {
                    intent = new Intent(app, CartoonReaderActivity.class);
                }
                break;
            }
            case RAR:
            case ZIP: {
                intent = new Intent(app, ArchiveExplorer.class);
                break;
            }
            case HTM:
            case HTML:
            case XHTML: {
                intent = new Intent(app, WebActivity.class);
                intent.putExtra("web_url", "file://" + path);
                intent.putExtra("web_title", bookName);

                break;
            }
            case KUAIKAN: {
                // This case is reached only for an existing .aikan file, and the id is the full
                // path without its six-character suffix.
                String bookId = path.substring(0, path.length() - 6);
                AppLog.logVerbose("ViewerEntry", "bookid:" + bookId);
                // Unlike openHistory, this lookup runs on the calling thread.
                final AkBookInfo info = AkBookService.bookInfoGet(entry, bookId);
                if (info == null) {
                    ToastHelper.show(entry, "书城暂时无法访问或书已下架，请稍候再尝试打开，更多的信息请联系书城客服咨询");
                    break;
                }

                // This branch starts its own activity without FLAG_ACTIVITY_NEW_TASK and returns,
                // so the shared start at the end is skipped.
                intent = new Intent(entry, AikanReaderActivity.class);
                intent.putExtra("bookinfo", info);
                entry.startActivity(intent);
                entry.overridePendingTransition(R.anim.zoom_enter, R.anim.fade_exit);

                cacheCover(entry, info);

                return;
            }
            // Store entries produce no intent and no toast.
            case AIKAN_STORE: {
                break;
            }
            case JPEG:
            case JPG:
            case PNG:
            case GIF: {
                intent = new Intent(app, ImageScanActivity.class);

                break;
            }
            // PDF, MOBI, DOC and every other type without a case, including UNKNOW, only get the
            // unsupported-file toast.
            default: {
                Toast.makeText(app, R.string.unspport_file, Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // Every intent that reaches this point was built with the application context and gets
        // FLAG_ACTIVITY_NEW_TASK before the activity starts it.
        if (intent != null) {

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            entry.startActivity(intent);
        }

    }


    /**
     * Add a new download task to the service
     *
     * @param context the context
     * @param info    the file info to download
     */
    public static void addDownloadTask(Context context, NetworkFileInfo info) {
        // An intent carrying the action and this package. The service registered for
        // LIBRARY_DOWNLOAD_ACTION receives info under DOWNLOAD_BUNDLE_EXTRA. The toast appears at
        // once, before the service has handled anything.
        Intent intent = new Intent();
        intent.setAction(AppConstants.LIBRARY_DOWNLOAD_ACTION);
        intent.setPackage(context.getPackageName());

        Bundle data = new Bundle();
        data.putSerializable(AppConstants.DOWNLOAD_BUNDLE_EXTRA, info);
        intent.putExtras(data);
        context.startService(intent);
        ToastHelper.show(context, context.getString(R.string.toast_has_add_task));
    }


    /**
     * Add a new download task to the service
     *
     * @param context the context
     * @param info    the file info to download
     */
    public static void addAdiskDownloadTask(Context context, NetworkFileInfo info) {
        // Same steps as addDownloadTask, routed by ADISK_DOWNLOAD_ACTION instead. The info travels
        // under the same DOWNLOAD_BUNDLE_EXTRA key, and the toast likewise shows before the
        // service acts.
        Intent intent = new Intent();
        intent.setAction(AppConstants.ADISK_DOWNLOAD_ACTION);
        intent.setPackage(context.getPackageName());

        Bundle data = new Bundle();
        data.putSerializable(AppConstants.DOWNLOAD_BUNDLE_EXTRA, info);
        intent.putExtras(data);
        context.startService(intent);
        ToastHelper.show(context, context.getString(R.string.toast_has_add_task));
    }
}
