/*
 * Links a reader to the local book database and to a bound PerpareDataService. The static methods
 * read and write books, chapter lists and the reading position through DbUtils, and refresh data
 * from the server through DataRequestManager. The instance methods need the bind context and the
 * service. bind hands this object to a BookServiceConnection, but no method in this class assigns
 * mService, and bookBodyGet and bookBodyPrepare call it, so it must be set before they run.
 * bookBodyGet first tries a downloaded chapter file through loadChapterContent and falls back to
 * mService.loadChapter when that gives nothing. loadChapterContent sleeps in a loop, and the
 * server calls wait for their results, so all of these block the calling thread.
 */
package cn.tormedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.TextUtils;

import com.tormedex.activity.reader.ReaderUtils;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.BookInfoResBeanInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.bean.ShelfBookUpdateBean;
import com.tormedex.bean.ShelfBookUpdateBean.ShelfBookStatus;
import com.tormedex.net.DataRequestManager;
import com.tormedex.service.CatelogSaver;
import com.tormedex.service.ChapterLoadParams;
import com.tormedex.service.InsertBookTask;
import com.tormedex.service.PerpareDataService;
import com.tormedex.service.PrepareIdHelper;
import com.tormedex.util.AppPrefs;
import com.tormedex.util.AssetUtils;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读服务 ，提供给阅读器调用，提供本地阅读支持
 */
public class AkBookService {

    /**
     * act,需要绑定的上下文
     * */
    Context context;

    /**
     * 阅读服务管家， 所有的服务处理，都依靠它，他是所有阅读功能的处理者
     * */
    public PerpareDataService mService;
    /**
     * Returned by isBindService; inside this class it is only ever written as false, first here
     * and then by unBind.
     */
    boolean connected = false;
    /**
     * Kept from bind so unBind can hand the same connection to unbindService; it stays null if
     * bind never ran or context was null.
     */
    private ServiceConnection connection;

    /**
     * 构造函数，
     * @param context 活动上下文
     * */
    public AkBookService(Context context) {
        // bookBodyGet and bookBodyPrepare cast this context to Activity, so they need an Activity
        // here; every database lookup in the instance methods also goes through it.
        this.context = context;
    }

    /**
     * 读取章节内容，章节下载中时等待下载完成
     *
     * @param info        bookinfo
     * @param catelogInfo catelogInfo
     * @return 带章节内容的图书信息，无内容时为null
     */
    AkBookInfo loadChapterContent(BookInfo info, CatelogInfo catelogInfo) {
        AkBookInfo akBookInfo = null;
        if (catelogInfo != null) {
            // Reads the chapter row again instead of trusting the passed object, so the download
            // state checked below is the current one.
            CatelogInfo catalogInfo = DbUtils.findCatelog(context, catelogInfo.bookid, catelogInfo.catelogid);
            // Polls every 200 ms while isdownload is "-1", with no timeout; the wait ends only
            // when the row's state changes or the row is gone.
            while ("-1".equals(catalogInfo.isdownload)) {
                try {
                    //章节下载中，等待下载完成
                    Thread.sleep(200);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                catalogInfo = DbUtils.findCatelog(context, catalogInfo.bookid, catalogInfo.catelogid);
                // A row removed while it is still downloading ends the wait with no content.
                if (catalogInfo == null) {
                    return null;
                }
            }
            String content = null;
            // The file is read only when isdownload is "0" and the file at path exists; any other
            // state leaves content null, and the method then returns null.
            if ("0".equals(catalogInfo.isdownload) && new File(catalogInfo.path).exists()) {
                try {
                    // isread is set to "0" and saved before the file is read, so the mark is
                    // stored even if the read then fails.
                    catalogInfo.isread = "0";
                    DbUtils.updateCatelog(context, catalogInfo);
                    content = AssetUtils.readFileContent(catalogInfo.path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Empty or unread content returns null, and bookBodyGet then hands the chapter to the
            // service.
            if (!TextUtils.isEmpty(content)) {
                akBookInfo = UtilAk.bookinfoToAk(info);
                // bookinfoToAk copied the book's saved current chapter into cId; this replaces it
                // with the chapter that was actually loaded.
                akBookInfo.cId = catalogInfo.catelogid;
                akBookInfo.cName = catalogInfo.catelogname;
                akBookInfo.cContent = content;
            }
        }
        return akBookInfo;
    }

    /**
     * 从服务器获取图书信息和目录并存入数据库
     *
     * @param context 上下文
     * @param bookId  图书id
     * @return 数据库中的图书，失败时为null
     */
    private static synchronized com.tormedex.bean.BookInfo loadBookFromServer(Context context, String bookId) {
        // The method is static synchronized, so calls for any books run one at a time and two
        // fetches never save a catalogue at once.
        com.tormedex.bean.BookInfo result = null;
        if (context != null && !android.text.TextUtils.isEmpty(bookId)) {
            try {
                // A book that is not stored yet is requested with isdefautbook 1; a stored book
                // sends its own value.
                int isdefautbook = 1;
                com.tormedex.bean.BookInfo bookInfo = DbUtils.findBook(context, bookId);
                if (bookInfo != null) {
                    isdefautbook = bookInfo.isdefautbook;
                }
                // A null anywhere in this call chain throws into the catch below, which returns
                // null without reading the database again.
                com.tormedex.bean.BookInfoResBeanInfo.BookDetailInfoResBean detailInfoResBean = com.tormedex.net.DataRequestManager.getInstance(context).getBookInfo(bookId, isdefautbook).getBookInfoBean().getBookDetailInfoResBean();
                // If the response has no book id, nothing is saved, but the method still returns
                // whatever the database already holds for bookId.
                if (detailInfoResBean != null && !android.text.TextUtils.isEmpty(detailInfoResBean.getBookId())) {
                    // A book missing from the database is only built in memory here so it can be
                    // passed to the chapter request; this method does not insert it itself.
                    if (bookInfo == null) {
                        bookInfo = new com.tormedex.bean.BookInfo();
                        bookInfo.bookid = bookId;
                        bookInfo.isdefautbook = isdefautbook;
                        bookInfo.setRechargeParams(detailInfoResBean.getPayWay(), detailInfoResBean.getSourceFrom());
                    }
                    String marketId = detailInfoResBean.getMarketId();
                    List catelogList = com.tormedex.net.DataRequestManager.getInstance(context).getChapterInfo(bookInfo, marketId, "", "0", "", "").getChapterInfoList();
                    // The chapter list is copied into a new ArrayList before saving; a null list
                    // makes addAll throw, and the catch below handles it.
                    List list = new ArrayList<>();
                    list.addAll(catelogList);
                    CatelogSaver.save(context, list, detailInfoResBean, true, null);
                }
            } catch (Exception e) {
                LogUtil.logException(e);
                return null;
            }
            // The result is read back from the database, so the caller gets the stored row and not
            // the server response.
            result = DbUtils.findBook(context, bookId);
        }
        return result;
    }

    /**
     * sdk信息打印
     *
     * @param log log内容
     */
    private static void log(String log) {
        LogUtil.debug("_AkBookService_" + log);
    }

    /**
     * 根据bid将book从书架上删除
     *
     * @param bid 图书id
     */
    public static void bookDbDelete(Context context, String bid) {
        log("delBook,bid:" + bid);
        BookInfo book = null;
        // A null or empty bid skips the lookup, so nothing is deleted.
        if (!TextUtils.isEmpty(bid)) {
            book = com.tormedex.util.DbUtils.findBook(context, bid);
        }
        if (book != null) {
            // Chapter rows are removed first, then the book row, both keyed by the stored bookid.
            DbUtils.deleteCatelogs(context, book.bookid);
            DbUtils.deleteBookInfo(context, book);
        }
    }

    /**
     * 根据bid获取书本信息
     *
     * @param context
     * @param bid     图书id
     * @return 图书信息对象, 可为null
     */
    public static AkBookInfo bookInfoGet(Context context, String bid) {
        log("getBook,bid:" + bid);
        // bid is not checked here; a missing book gives null, because bookinfoToAk returns null
        // for null input.
        BookInfo findBook = com.tormedex.util.DbUtils.findBook(context, bid);
        return UtilAk.bookinfoToAk(findBook);
    }

    /**
     * 获取所有的书
     *
     * @return 所有书
     */
    public static ArrayList bookInfoGetAll(Context context) {
        log("getAllBooks");
        ArrayList<BookInfo> allBooks = DbUtils.findAllAddedBooks(context);
        ArrayList<AkBookInfo> list = new ArrayList<AkBookInfo>();
        // Null rows are skipped, so the list can be shorter than the database result but never
        // holds null.
        for (BookInfo bookInfo : allBooks) {
            if (bookInfo != null) {
                AkBookInfo akBookInfo = UtilAk.bookinfoToAk(bookInfo);
                list.add(akBookInfo);
            }
        }
        return list;
    }

    /**
     * 根据bookid保存当前阅读的章节
     *
     * @param bid       图书id
     * @param catelogId 章节id
     */
    public static void bookInfoSet(Context context, String bid, String catelogId) {
        if (context != null && !TextUtils.isEmpty(bid) && !TextUtils.isEmpty(catelogId)) {
            BookInfo book = DbUtils.findBook(context, bid);
            if (book != null) {
                // The loaded row only proves the book exists; the update is sent with a new
                // BookInfo that carries just bookid and currentCatelogId.
                BookInfo info = new BookInfo();
                info.bookid = bid;
                info.currentCatelogId = catelogId;
                DbUtils.updateBook(context, info);
            }
        }
    }

    /**
     * 查询图书更新数
     *
     * @param context 上下文
     * @param books   书籍
     * @return 更新信息的JSON数组字符串
     */
    public static String bookNewGetAll(final Context context, final ArrayList books) {
        log("updateCount,books:" + books);
        JSONArray jsonArray = new JSONArray();
        if (books != null && books.size() > 0) {
            // Builds a comma-separated list of bookId:lastChapterId pairs and adds -def to the id
            // of books whose isdefautbook is 2. For example, book a (isdefautbook 2, last chapter
            // 10) and book b (last chapter 7) give "a-def:10,b:7,".
            String bookParam = "";
            for (Object bookObj : books) {
                // Each element must be an AkBookInfo; any other type throws ClassCastException,
                // which is not caught inside this loop.
                AkBookInfo book = (AkBookInfo) bookObj;
                String bookId = book.bookId;
                BookInfo bookInfo = DbUtils.findBook(context, bookId);
                // Books that are not in the database are left out of the request, and so are
                // stored books with no chapters.
                if (bookInfo != null) {
                    String bookItem = bookId;
                    if (2 == bookInfo.isdefautbook) {
                        bookItem = bookItem + "-def";
                    }
                    try {
                        CatelogInfo lastCatelog = DbUtils.findLastCatelog(context, bookId);
                        if (lastCatelog != null) {
                            bookParam = bookParam + bookItem + ":" + lastCatelog.catelogid + ",";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while reading a last chapter stops the loop, so later books
                        // are not sent, but the pairs already built are still queried.
                        break;
                    }
                }
            }

            if (!"".equals(bookParam)) {
                // Removes the trailing comma left by the loop.
                bookParam = bookParam.substring(0, bookParam.length() - 1);
                if (!TextUtils.isEmpty(bookParam)) {
                    try {
                        ShelfBookUpdateBean shelfBookUpdateBean = DataRequestManager.getInstance(context).getShelfBookUpdate(bookParam);
                        // Only a response whose public status is "0" is used; any other reply
                        // gives an empty array.
                        if (shelfBookUpdateBean != null && shelfBookUpdateBean.getPublicBean() != null && "0".equals(shelfBookUpdateBean.getPublicBean().getStatus())) {
                            List<ShelfBookStatus> statusList = shelfBookUpdateBean.getShelfBookStatusList();
                            if (statusList != null && statusList.size() > 0) {
                                for (ShelfBookStatus shelfBookStatus : statusList) {
                                    JSONObject json = new JSONObject();
                                    BookInfo bookInfo = DbUtils.findBook(context, shelfBookStatus.bookid);
                                    // Books with isUpdate 3 are skipped, because chapterListGet
                                    // sets 3 while it refreshes a catalogue; this keeps a refresh
                                    // in progress from being overwritten.
                                    if (bookInfo != null && bookInfo.isUpdate != 3) {
                                        // The update goes through a new BookInfo that holds only
                                        // the fields to change, with bookid, payStatus and
                                        // marketId copied from the stored row.
                                        BookInfo bookInfoTemp = new BookInfo();
                                        bookInfoTemp.bookid = bookInfo.bookid;
                                        bookInfoTemp.payStatus = bookInfo.payStatus;
                                        bookInfoTemp.marketId = bookInfo.marketId;
                                        // A newChapter count of 0 sets isUpdate to 2, the state
                                        // chapterListGet needs before it refreshes when biquge is
                                        // 1; otherwise isUpdate is left as the new object holds
                                        // it.
                                        if (shelfBookStatus.newChapter == 0) {
                                            bookInfoTemp.isUpdate = 2;
                                        }
                                        if (5 != shelfBookStatus.marketStatus && 3 != shelfBookStatus.marketStatus && (5 == bookInfoTemp.marketStatus || 3 == bookInfoTemp.marketStatus)) {
                                            bookInfoTemp.payStatus = 1;
                                        }
                                        bookInfoTemp.marketStatus = shelfBookStatus.marketStatus;
                                        // The server's marketId replaces the stored one only when
                                        // it is not empty.
                                        if (!TextUtils.isEmpty(shelfBookStatus.marketId)) {
                                            bookInfoTemp.marketId = shelfBookStatus.marketId;
                                        }
                                        DbUtils.updateBook(context, bookInfoTemp);
                                        json.put("bookId", bookInfoTemp.bookid);
                                        // updateTime is the local clock at the moment of this
                                        // check, not a time sent by the server.
                                        json.put("updateTime", System.currentTimeMillis());
                                        json.put("isUpdate", bookInfoTemp.isUpdate);
                                        jsonArray.put(json);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A network or JSON failure is logged, and the entries added before it are
                        // still returned.
                        LogUtil.logException(e);
                    }
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * 获取图书章节列表
     *
     * @return 章节列表
     */
    public static AkChapterInfo[] chapterListGet(Context context, String bookId, int biquge) {
        log("getChapterList,bid:" + bookId);
        AkChapterInfo[] akCatelogInfoList = null;
        if (context != null && !TextUtils.isEmpty(bookId)) {
            final BookInfo bookInfo = com.tormedex.util.DbUtils.findBook(context, bookId);
            boolean available = false;
            // biquge 1 refreshes only a stored book whose isUpdate is 2, biquge 2 always
            // refreshes, and any other value just reads the stored chapters.
            if (1 == biquge) {
                if (null != bookInfo) {
                    if (bookInfo.isUpdate == 2) {
                        available = true;
                    }
                }
            } else if (2 == biquge) {
                available = true;
            }

            if (available) {
                BookInfo bookInfoTemp = new BookInfo();
                bookInfoTemp.bookid = bookId;
                try {
                    // isUpdate 3 marks a running refresh, which makes bookNewGetAll skip this book
                    // until the refresh ends.
                    bookInfoTemp.isUpdate = 3;//正在更新
                    DbUtils.updateBook(context, bookInfoTemp);
                    // This request always sends isdefautbook 1, while loadBookFromServer sends the
                    // stored value.
                    BookInfoResBeanInfo.BookDetailInfoResBean detailInfoResBean = DataRequestManager.getInstance(context).getBookInfo(bookId, 1).getBookInfoBean().getBookDetailInfoResBean();
                    String marketId = detailInfoResBean.getMarketId();

                    List list = DataRequestManager.getInstance(context).getChapterInfo(bookInfo, marketId, "", "0", "", "").getChapterInfoList();
                    CatelogSaver.save(context, list, detailInfoResBean, false, null);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                // This runs after the try even when the fetch failed, so a failed refresh still
                // ends with isUpdate 1.
                bookInfoTemp.isUpdate = 1;//更新完毕
                DbUtils.updateBook(context, bookInfoTemp);
            }

            // The result is always read from the database, so it includes a refresh that was just
            // saved; a book with no chapters gives null, not an empty array.
            ArrayList<CatelogInfo> catelogInfoList = com.tormedex.util.DbUtils.findCatelogsByBook(context, bookId);
            if (catelogInfoList != null && !catelogInfoList.isEmpty()) {
                int count = catelogInfoList.size();
                akCatelogInfoList = new AkChapterInfo[count];
                for (int i = 0; i < count; i++) {
                    akCatelogInfoList[i] = UtilAk.toAkChepterInfo(catelogInfoList.get(i));
                }
            }
        }
        return akCatelogInfoList;
    }

    /**
     * 初始化内置书籍为数据库对象
     *
     * @param context 上下文
     */
    public static void initInsertBook(final Context context) {
        if (!AppPrefs.getInstance(context).getBoolean("is.book.init")) {
            // Calling run() executes the task on the calling thread; once the is.book.init
            // preference is true, the task is skipped.
            new InsertBookTask(context, 0L).run();
        }
    }

    /**
     * 初始化内置书籍为数据库对象
     *
     * @param context  上下文
     * @param listener 进度监听
     */
    public static void initInsertBook(final Context context, AkListenerProgress listener) {
        if (!AppPrefs.getInstance(context).getBoolean("is.book.init")) {
            // Same check as the overload above, but the task gets the progress listener instead of
            // 0L.
            new InsertBookTask(context, listener).run();
        }
    }

    /**
     * 绑定者
     *
     * @param actSub 绑定服务成功回调
     */
    public void bind(AkListenerCall actSub) {
        log("bind");
        // A null context skips binding; BIND_AUTO_CREATE creates the service if it is not running
        // yet.
        if (context != null) {
            connection = new BookServiceConnection(this, actSub);
            Intent intent = new Intent(context, PerpareDataService.class);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 获取章节内容
     *
     * @param bid    图书id
     * @param cid    图书章节id
     * @param action 选择上一章还是下一章节
     * @param actSub 监听
     */
    public void bookBodyGet(final String bid, String cid, int action, final AkListenerCall actSub) {
        log("getContent,bid:" + bid + " cid:" + cid + " action:" + action);
        if (TextUtils.isEmpty(bid)) {
            // actSub is called on every path, so it must not be null.
            actSub.onFail(0, "图书id不能为空");
            return;
        }
        boolean noCatelog = false;
        BookInfo bookInfo = DbUtils.findBook(context, bid);
        // A book that is stored but has no chapter rows is also fetched again, so that its
        // catalogue gets saved.
        noCatelog = DbUtils.hasNoCatelog(context, bid);
        if (bookInfo == null || noCatelog) {
            //查询不到就网上查去
            bookInfo = AkBookService.loadBookFromServer(context, bid);
            if (bookInfo == null) {
                actSub.onFail(0, "获取失败");
                return;
            }
        }
        // An empty cid resumes from the saved currentCatelogId, or else from the first chapter in
        // order; a book with no chapters fails the check below.
        if (TextUtils.isEmpty(cid)) {//如果是空的就从数据库找当前记录
            if (!TextUtils.isEmpty(bookInfo.currentCatelogId)) {
                cid = bookInfo.currentCatelogId;
            } else {//没历史记录就查第一章
                CatelogInfo firstCatelog = DbUtils.findFirstCatelogOrdered(context, bid);
                if (firstCatelog != null) {
                    cid = firstCatelog.catelogid;
                }
            }
        }

        if (TextUtils.isEmpty(cid)) {
            actSub.onFail(0, "章节id不能为空");
            return;
        }
        CatelogInfo catelogInfo;
        String source;
        // action 2 moves to the chapter after cid, action 3 to the one before it, and any other
        // value loads cid itself; source "1", "2" or "3" records which case it was for
        // ChapterLoadParams.
        switch (action) {
            case 2:
                source = "1";
                catelogInfo = DbUtils.findCatelogAndNext(context, bid, cid);
                break;
            case 3:
                source = "2";
                catelogInfo = DbUtils.findCatelogAndPrevious(context, bid, cid);
                break;
            default:
                source = "3";
                catelogInfo = DbUtils.findCatelog(context, bid, cid);
                break;
        }
        if (catelogInfo != null) {
            // Only the in-memory book changes here; the saved position changes through bookInfoSet
            // after a local hit.
            bookInfo.currentCatelogId = catelogInfo.catelogid;

            if (catelogInfo.isAvailable()) {
                // When ispay is "0", the local file is used only if the limit confirm status is
                // not 1 and ReaderUtils.readMask returns false; otherwise the chapter goes to the
                // service.
                if ("0".equals(catelogInfo.ispay)) {
                    if (bookInfo.getLimitConfirmStatus() != 1 && !ReaderUtils.readMask(context, bid)) {
                        AkBookInfo content = loadChapterContent(bookInfo, catelogInfo);
                        if (content != null) {
                            // The position is saved only after content is found, so a failed read
                            // does not move the reader's place.
                            AkBookService.bookInfoSet(context, bid, catelogInfo.catelogid);
                            actSub.onComplete(0, 1, content);
                            return;
                        }
                    }
                } else {
                    AkBookInfo content = loadChapterContent(bookInfo, catelogInfo);
                    if (content != null) {
                        AkBookService.bookInfoSet(context, bid, catelogInfo.catelogid);
                        actSub.onComplete(0, 1, content);
                        return;
                    }
                }
            }
            // Every path without local content ends here: the service loads the chapter and
            // ChapterLoadCallback reports to actSub. The cast throws ClassCastException if context
            // is not an Activity.
            ChapterLoadParams bsp = new ChapterLoadParams(source, bookInfo);
            mService.loadChapter(bookInfo, catelogInfo, bsp, new ChapterLoadCallback(this, 2, (Activity) context, actSub, bid, catelogInfo, bookInfo));
        } else {
            // There is no chapter in the requested direction, for example no next chapter after
            // the last one.
            actSub.onFail(0, "没有章节");
        }
    }

    /**
     * 预加载图书内容
     *
     * @param bid    图书id
     * @param cid    章节id
     * @param action 选择上一章还是下一章节
     */
    public void bookBodyPrepare(String bid, String cid, int action) {
        log("contentPrepare,bid:" + bid + " cid:" + cid + " action:" + action);
        // Empty ids do nothing; unlike bookBodyGet, a missing book is not fetched from the server,
        // so bookInfo can be null below.
        if (!TextUtils.isEmpty(bid) && !TextUtils.isEmpty(cid)) {
            BookInfo bookInfo = DbUtils.findBook(context, bid);
            CatelogInfo catelogInfo;
            String source;
            switch (action) {
                case 2:
                    source = "1";
                    catelogInfo = DbUtils.findCatelogAndNext(context, bid, cid);
                    break;
                case 3:
                    source = "2";
                    catelogInfo = DbUtils.findCatelogAndPrevious(context, bid, cid);
                    break;
                default:
                    source = "3";
                    catelogInfo = DbUtils.findCatelog(context, bid, cid);
                    break;
            }
            // The neighbouring chapter is preloaded only when it exists, but prepareBook runs
            // either way.
            if (catelogInfo != null) {
                mService.preloadChapter(bookInfo, catelogInfo, (Activity) context);
            }
            ChapterLoadParams bsp = new ChapterLoadParams(source, bookInfo);
            // getPrepareId takes mService, so the service must already be set.
            mService.prepareBook(bookInfo, PrepareIdHelper.getPrepareId(mService), (Activity) context, bsp);
        }
    }

    /**
     * 章节是否是第一章
     *
     * @param bid 图书id
     * @param cid 目录id
     * @return boolean 成功或失败
     */
    public boolean catelogIsFirst(final String bid, final String cid) {
        log("catelogIsFirst,bid:" + bid + " cid:" + cid);
        // Starts as true, so a lookup that throws also counts as first; the result is false only
        // when a previous chapter is found.
        boolean catelogIsFirst = true;
        try {
            CatelogInfo catelogInfo = DbUtils.findCatelogAndPrevious(context, bid, cid);
            if (catelogInfo != null) {
                catelogIsFirst = false;
            }

        } catch (Exception e) {
        }
        return catelogIsFirst;
    }

    /**
     * 章节是否是最后一章
     *
     * @param bid 图书id
     * @param cid 目录id
     * @return boolean 成功或失败
     */
    public boolean catelogIsLast(final String bid, final String cid) {
        log("catelogIsLast,bid:" + bid + " cid:" + cid);
        // Mirrors catelogIsFirst with the next chapter; an error also gives true.
        boolean catelogIsLastCatelog = true;
        try {
            CatelogInfo catelogInfo = DbUtils.findCatelogAndNext(context, bid, cid);
            if (catelogInfo != null) {
                catelogIsLastCatelog = false;
            }

        } catch (Exception e) {
        }
        return catelogIsLastCatelog;
    }

    /**
     * 获取图书的第一个章节id
     *
     * @param bid 图书id
     */
    public String getCatelogIdFirst(final String bid) {
        log("getCatelogIdFirst,bid:" + bid);
        // An empty string comes back when the book has no chapters or the lookup throws.
        String firstCatelogId = "";
        try {
            CatelogInfo catelogInfo = DbUtils.findFirstCatelogOrdered(context, bid);
            if (catelogInfo == null) {
                firstCatelogId = "";
            } else {
                firstCatelogId = catelogInfo.catelogid;
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return firstCatelogId;
    }

    /**
     * 获取图书的最后一个章节id
     *
     * @param bid 图书id
     */
    public String getCatelogIdLast(final String bid) {
        log("getCatelogIdLast,bid:" + bid);
        // As in getCatelogIdFirst, no chapters or an error gives an empty string.
        String catelogLastId = "";
        try {
            final CatelogInfo catelogInfo = DbUtils.findLastCatelogOrdered(context, bid);
            if (catelogInfo == null) {
                catelogLastId = "";
            } else {
                catelogLastId = catelogInfo.catelogid;
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return catelogLastId;
    }

    /**
     * 判断是否绑定了服务
     *
     * @return 是否绑定了服务
     */
    public boolean isBindService() {
        return connected;
    }

    public void openBookReader(final String bid, final String cid, final int action, final AkListenerCall actSub) {

    }

    /**
     * 解绑者
     */
    public void unBind() {
        log("unbind");
        // unbindService is called only when bind has created a connection; connected is reset to
        // false either way.
        if (connection != null && context != null) {
            context.unbindService(connection);
        }
        connected = false;
    }

}
