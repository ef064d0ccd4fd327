/*
 * Offers one method per server call: each sends a request through ApiClient and turns the response
 * string into a bean through ResponseParser. A lazily created singleton holds the single ApiClient
 * and ResponseParser pair, both built from the Context of the first getInstance call. Most methods
 * pass JSONException from parsing up to the caller; the three-argument getPreLoad swallows errors,
 * and the event and upload-log methods ignore the response.
 */
package com.tormedex.net;

import android.app.Activity;
import android.content.Context;

import com.tormedex.bean.AutoSearchLenovoBeanInfo;
import com.tormedex.bean.BSPageHtmlResBeanInfo;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.BookInfoResBeanInfo;
import com.tormedex.bean.BookListByTypeResBeanInfo;
import com.tormedex.bean.BookListGoLookResBeanInfo;
import com.tormedex.bean.BookstoreSearchBeanInfo;
import com.tormedex.bean.BookstoreSearchResultBeanInfo;
import com.tormedex.bean.ChannelTypeResBeanInfo;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew;
import com.tormedex.bean.ClassifyRecomBeanInfo;
import com.tormedex.bean.GeXinResBeanInfo;
import com.tormedex.bean.LogoPictureBean;
import com.tormedex.bean.MonthlyBagInfoBean;
import com.tormedex.bean.MonthlyPayBean;
import com.tormedex.bean.PayUploadResBean;
import com.tormedex.bean.PreLoadResBean;
import com.tormedex.bean.PublicResBean;
import com.tormedex.bean.RankTopResBeanInfo;
import com.tormedex.bean.RegisterBean;
import com.tormedex.bean.RegisterParameter;
import com.tormedex.bean.ShelfBookUpdateBean;
import com.tormedex.bean.UploadQueryBean;
import com.tormedex.bean.UploadResBean;
import com.tormedex.pub.PublicResInfo;
import com.tormedex.util.LogUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 数据获取管理类
 */
public class DataRequestManager {

    /**
     * Set once under the class lock in getInstance and never reset.
     */
    private static DataRequestManager instance;

    ResponseParser responseParser;

    ApiClient requestBuilder;

    private DataRequestManager(Context context) {
        this.requestBuilder = new ApiClient(context);
        this.responseParser = new ResponseParser(context);
    }

    /**
     * Double-checked locking: the outer check skips the lock once created, the inner check keeps
     * two racing threads from both constructing. Later calls ignore their context, so the first
     * caller's Context is kept for the life of the process.
     */
    public static DataRequestManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DataRequestManager.class) {
                if (instance == null) {
                    instance = new DataRequestManager(context);
                }
            }
        }
        return instance;
    }

    public static boolean enabled = false;

    /**
     * 获取渠道
     */
    public ChannelTypeResBeanInfo getChannelType(String channelTypeText) throws JSONException {

        // Byte order mark U+FEFF; asset text saved with one would otherwise start with a non-JSON
        // character.
        String removeFlag = "\ufeff";

        if (channelTypeText != null && channelTypeText.startsWith(removeFlag)) {
            channelTypeText = channelTypeText.substring(1);
        }

        ChannelTypeResBeanInfo channelTypeResBeanInfo = responseParser.parseChannelType(channelTypeText);
        return channelTypeResBeanInfo;
    }

    /**
     * 获取书城页面信息.
     */
    public BSPageHtmlResBeanInfo getBSPageHtml(String url, String pageId, String pageIndex, String pageSize,
                                              String version, String extra) throws JSONException {
        String response = requestBuilder.fetchBookstorePage(url, pageId, pageIndex, pageSize, version, extra);
        BSPageHtmlResBeanInfo bsPageHtmlResBeanInfo = responseParser.parseBSPageHtml(response);
        return bsPageHtmlResBeanInfo;
    }

    /**
     * 获取logo图片
     */
    public LogoPictureBean getLogoPicture(Activity activity) throws JSONException {

        // The logo bean is parsed from the fetchPayConfig response, logged raw at debug level
        // first.
        String responseStr = requestBuilder.fetchPayConfig(activity);
        LogUtil.debug("服务器返回LogoPicture: " + responseStr);
        LogoPictureBean logoPictureBean = responseParser.parseLogoPicture(responseStr);
        return logoPictureBean;
    }

    /**
     * 获取分类页面信息.
     */
    public ClassificationTypeResBeanInfoNew getClassification() throws JSONException {
        String responseStr = requestBuilder.fetchBookstoreConfig();
        ClassificationTypeResBeanInfoNew classificationTypeResBeanInfo = responseParser.parseClassification(responseStr);
        return classificationTypeResBeanInfo;
    }

    /**
     * 自动联想搜索.
     */
    public AutoSearchLenovoBeanInfo getAutoSearch(String content) throws JSONException {
        String responseStr = requestBuilder.fetchSearchHint(content);
        LogUtil.debug("搜索" + responseStr);
        AutoSearchLenovoBeanInfo autoSearchBeanInfo = responseParser.parseAutoSearch(responseStr);
        return autoSearchBeanInfo;
    }

    /**
     * 书城搜索.
     */
    public BookstoreSearchResultBeanInfo searchBookstore(String bookname, String index, String rows) throws JSONException {
        String response = requestBuilder.searchBookList(bookname, index, rows);
        BookstoreSearchResultBeanInfo bookstoreSearchResultBeanInfo = responseParser.parseSearchBookstore(response);
        return bookstoreSearchResultBeanInfo;
    }

    /**
     * 热词.
     */
    public BookstoreSearchBeanInfo getBookstoreSearch() throws JSONException {
        String response = requestBuilder.fetchHotWords();
        BookstoreSearchBeanInfo bookstoreSearchBeanInfo = responseParser.parseBookstoreSearch(response);
        return bookstoreSearchBeanInfo;
    }

    /**
     * 获取书籍的评论.
     */
    public BookInfoResBeanInfo.CommentResBeanInfo getComments(String bookid) throws JSONException {
        // Comments are parsed out of the same response that fetchBookInfo returns.
        String response = requestBuilder.fetchBookInfo(bookid);
        BookInfoResBeanInfo.CommentResBeanInfo commentResBeanInfo = responseParser.parseComments(response);
        return commentResBeanInfo;
    }

    /**
     * 获取分类推荐信息.
     */
    public ClassifyRecomBeanInfo getClassifyRecom(String page, String pageSize, String typeId) throws JSONException {
        String response = requestBuilder.fetchPagedBooks(page, pageSize, typeId);
        ClassifyRecomBeanInfo classifyRecomBeanInfo = responseParser.parseClassifyRecom(response);
        return classifyRecomBeanInfo;
    }

    /**
     * 根据类型获取书籍列表.
     */
    public BookListByTypeResBeanInfo getBookListByType(String listValue, String index, String totalNum, String listType) throws JSONException {
        // This four-argument overload uses fetchBookList; the three-argument one below uses
        // fetchCategoryBooks, and both share parseBookListByType.
        String response = requestBuilder.fetchBookList(listValue, index, totalNum, listType);
        BookListByTypeResBeanInfo bookListByTypeResBeanInfo = responseParser.parseBookListByType(response);
        return bookListByTypeResBeanInfo;
    }


    /**
     * 获取分类下的书籍
     */
    public BookListByTypeResBeanInfo getBookListByType(String typeId, String pageIndex, String pageSize) throws JSONException {
        String response = requestBuilder.fetchCategoryBooks(typeId, pageIndex, pageSize);
        BookListByTypeResBeanInfo bookListByTypeResBeanInfo = responseParser.parseBookListByType(response);
        return bookListByTypeResBeanInfo;
    }

    /**
     * 上传书籍.
     */
    public UploadResBean uploadBook(String bookId, String chapterId, String content)
            throws JSONException {
        String response = requestBuilder.uploadChapterContent(bookId, chapterId, content);
        UploadResBean uploadResBean = responseParser.parseUpload(response);
        return uploadResBean;
    }


    /**
     * 上传支付信息.
     */
    public PayUploadResBean uploadPay(ArrayList info) throws JSONException {
        String response = requestBuilder.fetchBatchInfo(info);
        PayUploadResBean payUploadResBean = responseParser.parsePayUpload(response);
        return payUploadResBean;
    }

    /**
     * 查询上传状态.
     */
    public UploadQueryBean queryUpload(JSONArray list) throws JSONException {
        String response = requestBuilder.fetchChapterStatus(list);
        UploadQueryBean uploadQueryBean = responseParser.parseUploadQuery(response);
        return uploadQueryBean;
    }

    /**
     * 获取包月支付信息.
     */
    public MonthlyPayBean getMonthlyPay() throws JSONException {
        String str = requestBuilder.fetchChannelConfig();
        MonthlyPayBean monthlyPayBeanInfo = responseParser.parseMonthlyPay(str);
        return monthlyPayBeanInfo;
    }

    /**
     * 获取排行榜的信息.
     */
    public RankTopResBeanInfo getRankTop() throws JSONException {
        String str = requestBuilder.fetchRankTop();
        RankTopResBeanInfo rankTopResBeanInfo = responseParser.parseRankTop(str);
        return rankTopResBeanInfo;
    }

    /**
     * 注册信息.
     */
    public RegisterBean register(RegisterParameter registerParameter) throws JSONException {
        String str = requestBuilder.registerDevice(registerParameter);
        LogUtil.debug("服务器返回: " + str);
        // Besides the response, the parser receives AppIdentity.getIdentity().
        RegisterBean registerBean = responseParser.parseRegister(str, AppIdentity.getIdentity());
        return registerBean;
    }

    /**
     * 批量更新信息.
     */
    public ShelfBookUpdateBean getShelfBookUpdate(String bookids) throws JSONException {
        String str = requestBuilder.fetchBooksByIds(bookids);
        LogUtil.debug("服务器返回ShelfBookUpdate: " + str);
        ShelfBookUpdateBean shelfBookUpdate = responseParser.parseShelfBookUpdate(str);
        return shelfBookUpdate;
    }


    /**
     * 获取订阅信息.
     */
    public MonthlyBagInfoBean getMonthlyBag(String bookindex, String bookrows, String isNewBookStore) throws JSONException {

        String requeststr = requestBuilder.fetchNewBooks(bookindex, bookrows, isNewBookStore);
        MonthlyBagInfoBean mMonthlyBagInfoBean = responseParser.parseMonthlyBag(requeststr);
        return mMonthlyBagInfoBean;
    }

    /**
     * 获取书籍预加载.
     * @param bookInfo   bookInfo
     * @param catalogid  catalogid
     * @param descendnum descendnum
     * @param activity   activity
     * @return PreLoadResBean
     */
    public PreLoadResBean getPreLoad(BookInfo bookInfo, String catalogid, String descendnum, Object activity) throws JSONException {
        // A null book returns null without any request being sent.
        if (bookInfo == null) {
            return null;
        }
        // activity may be null; the three-argument getPreLoad passes null here.
        String str = requestBuilder.fetchChapterPayStatus(bookInfo, catalogid, descendnum, activity);
        PreLoadResBean mPreLoadResBean = responseParser.parsePreLoad(str);
        return mPreLoadResBean;
    }

    /**
     * Same shape as getPreLoad but requests through fetchBuyChapters; the response goes through
     * the same parsePreLoad.
     */
    public PreLoadResBean getPreLoad2(BookInfo bookInfo, String catalogid, String descendnum) throws JSONException {
        if (bookInfo == null) {
            return null;
        }
        String str = requestBuilder.fetchBuyChapters(bookInfo, catalogid, descendnum);
        PreLoadResBean mPreLoadResBean = responseParser.parsePreLoad(str);
        return mPreLoadResBean;
    }


    /**
     * 获取书籍预加载.
     */
    public PreLoadResBean getPreLoad(BookInfo mBookInfo, String catalogID, String descendnum) {
        // Wraps the four-argument getPreLoad with a null activity and turns any exception into a
        // null result after printing the stack trace, so callers null-check instead of catching.
        PreLoadResBean mPreLoadResBean = null;
        try {
            mPreLoadResBean = getPreLoad(mBookInfo, catalogID, descendnum, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPreLoadResBean;
    }

    /**
     * 根据类型获取书籍列表.
     */
    public BookListGoLookResBeanInfo getBookListGoLook(String keyword, String index, String totalNum)
            throws JSONException {

        String response = requestBuilder.searchBooks(keyword, index, totalNum);
        BookListGoLookResBeanInfo bookListgoLookResBeanInfo = responseParser.parseBookListGoLook(response);
        return bookListgoLookResBeanInfo;
    }

    /**
     * 获取书籍的章节目录.
     * @param marketId  marketId
     * @param chapterId chapterId
     * @return ChapterInfoResBeanInfo
     */
    public BookInfoResBeanInfo.ChapterInfoResBeanInfo getChapterInfo(BookInfo bookinfo, String marketId, String chapterId,
                                                                     String chapterPayWay, String chapterEndId,
                                                                     String blockList) throws JSONException {
        // A null book returns null before any request.
        if (bookinfo == null) {
            return null;
        }

        String response = requestBuilder.fetchChapterBlock(bookinfo, marketId,
                chapterId, chapterPayWay, chapterEndId, blockList);
        // Only parsing is timed, not the request above. Example: start 1000 ms and end 1045 ms log
        // "parseChapter time=45".
        long mStartTime = System.currentTimeMillis();
        BookInfoResBeanInfo.ChapterInfoResBeanInfo chapterInfoResBeanInfo = responseParser.parseChapterInfo(response);
        long mEndTime = System.currentTimeMillis();
        ApiClient.writeLog("parseChapter time=" + (mEndTime - mStartTime));
        return chapterInfoResBeanInfo;
    }

    /**
     * 获取书籍的详细信息.
     * @param id bookid
     */
    public BookInfoResBeanInfo getBookInfo(String id, int isdefautbook) throws JSONException {
        // Delegates with a null activity.
        return getBookInfo(id, isdefautbook, null);
    }

    /**
     * 获取书籍的详细信息.
     * @param id           id
     * @param activity     activity
     * @param isdefautbook isdefautbook
     * @return BookInfoResBeanInfo
     */
    public BookInfoResBeanInfo getBookInfo(String id, int isdefautbook, Object activity) throws JSONException {
        // The id, flag and activity go to fetchWeixinBookStatus, and parseBookInfo builds the bean
        // from its response.
        String response = requestBuilder.fetchWeixinBookStatus(id, isdefautbook, activity);
        BookInfoResBeanInfo bookInfoResBeanInfo = responseParser.parseBookInfo(response);
        return bookInfoResBeanInfo;
    }


    /**
     * 上传事件信息
     * @param webTag webTag
     */
    public String reportEvent(String webTag) {
        // The request's result is discarded and an empty string is always returned.
        requestBuilder.fetchBookDetail(webTag);
        return "";
    }

    /**
     * 上传信息
     * @param params params
     */
    public PublicResBean submitPublic(Map<String, Object> params) {
        // Always returns null, whatever the upload's outcome.
        requestBuilder.uploadLogIfOnline(params);
        return null;
    }


    /**
     * 上传信息
     * @param params params
     */
    public void submitStatistics(Map<String, Object> params) {
        // Unlike submitPublic, this calls uploadLog directly and returns nothing.
        requestBuilder.uploadLog(params);
    }

    /**
     * 上传反馈信息
     */
    public PublicResInfo getCommonRecord(String type, String introduction) throws JSONException {
        String submitFeedbackStr = requestBuilder.submitFeedback(type, introduction);
        PublicResInfo commonRecordResBeanInfo = responseParser.parsePublicRes(submitFeedbackStr);
        return commonRecordResBeanInfo;
    }

    /**
     * 在后台启动线程方便线程执行
     */
    public void runInBackground(Context context, Map<String, Object> params) {
        // Starts a new thread per call, giving it this manager, the params and the context, and
        // returns at once without waiting.
        Thread postThread = new BackgroundRequestThread(this, params, context);
        postThread.start();
    }


    /**
     * 查询订单信息
     */
    public String queryOrder(String orderid) throws JSONException {
        // The order id goes to fetchFromUrl, and the parsed result is a plain String.
        String requeststr = requestBuilder.fetchFromUrl(orderid);
        String str = responseParser.parseQueryOrder(requeststr);
        return str;
    }

    /**
     * 获取个推信息
     */
    public GeXinResBeanInfo getPushInfo(String cid) throws JSONException {
        String response = requestBuilder.fetchPushInfo(cid);
        GeXinResBeanInfo geXinResBeanInfo = responseParser.parseGeXin(response);
        return geXinResBeanInfo;
    }

    public String getBooksByIdList(String text) {
        // Returns the raw response unparsed; parsing is left to the caller.
        String response = requestBuilder.fetchBooksByIdList(text);
        return response;
    }

}
