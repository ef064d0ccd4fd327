/*
 * Turns a SPApiMark plus an ArgWrapper into a request URL. A static block fills APIS with one base
 * address per mark, several pairs sharing a base. generateSPUrlBy clears the shared BUFFER,
 * appends that base and then the query parameters the mark needs. getAPIBy returns a base alone,
 * and getArrayNameBy gives a key string per mark, falling back to "result" for any mark it does
 * not list.
 */
package com.fenrora.library;

import com.fenrora.synchro.SynchroApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class SPAPIFactory {

	private static final HashMap<SPApiMark, String> APIS;
	/**
	 * One buffer is reused by every generateSPUrlBy call, so it has to be emptied before each
	 * build.
	 */
	private static final StringBuffer BUFFER;

	static {
		BUFFER = new StringBuffer();
		APIS = new HashMap<SPApiMark, String>();
		APIS.put(SPApiMark.SEARCH, "http://api.shupeng.com/search");
		APIS.put(SPApiMark.DETAIL, "http://api.shupeng.com/book");
		APIS.put(SPApiMark.COMMENT, "http://api.shupeng.com/cmnt");
		APIS.put(SPApiMark.HOT_WORD, "http://api.shupeng.com/hotword");
		APIS.put(SPApiMark.NEW_BOOK, "http://api.shupeng.com/newbook");
		APIS.put(SPApiMark.HOT_BOOKS, "http://api.shupeng.com/hotbook");
		APIS.put(SPApiMark.HOT_TAG, "http://api.shupeng.com/tag");
		// HOT_TAG and HOT_TAG_LISTS share this base; the lists form differs only by the tagname
		// parameter added in generateSPUrlBy. The other *_LISTS pairs below work the same way with
		// topid, cid, boardid or name.
		APIS.put(SPApiMark.HOT_TAG_LISTS, "http://api.shupeng.com/tag");
		APIS.put(SPApiMark.BOOK_TOP, "http://api.shupeng.com/top");
		APIS.put(SPApiMark.BOOK_TOP_LISTS, "http://api.shupeng.com/top");
		APIS.put(SPApiMark.CATEGORY, "http://api.shupeng.com/category");
		APIS.put(SPApiMark.CATEGORY_LISTS, "http://api.shupeng.com/category");
		APIS.put(SPApiMark.BOOK_BOARD, "http://api.shupeng.com/board");
		APIS.put(SPApiMark.BOOK_BOARD_LISTS, "http://api.shupeng.com/board");
		APIS.put(SPApiMark.HOT_AUTHOR, "http://api.shupeng.com/hotauthor");
		APIS.put(SPApiMark.HOT_AUTHOR_LISTS, "http://api.shupeng.com/hotauthor");
		APIS.put(SPApiMark.RECOMMEND, "http://api.shupeng.com/rec");
		APIS.put(SPApiMark.RECOMMEND_BY_AUTHOR, "http://api.shupeng.com/rec/author");
		APIS.put(SPApiMark.RECOMMEND_BY_CATEGORY, "http://api.shupeng.com/rec/category");
		APIS.put(SPApiMark.NOVEL_HOT, "http://api.shupeng.com/netnovel/hot");
		APIS.put(SPApiMark.NOVEL_LAST, "http://api.shupeng.com/netnovel/update");
		APIS.put(SPApiMark.NOVEL_CHAPTER, "http://api.shupeng.com/chapter/list");
		APIS.put(SPApiMark.NOVEL_CATEGORY, "http://api.shupeng.com/netnovel/category");
		APIS.put(SPApiMark.NOVEL_CATEGORY_LISTS, "http://api.shupeng.com/netnovel/category");
		APIS.put(SPApiMark.BOOK_COVER, "http://api.shupeng.com/cover");
		// These three bases are concatenated from SynchroApi.BASE_URL once, when this class is
		// first loaded.
		APIS.put(SPApiMark.ANYVIEW_REC, SynchroApi.BASE_URL + "v1/recommend/");
		APIS.put(SPApiMark.ANYVIEW_COMMENT, SynchroApi.BASE_URL + "comment/");
		APIS.put(SPApiMark.ANYVIEW_REL_REC, SynchroApi.BASE_URL + "rel/");
		APIS.put(SPApiMark.IMAGE_BIG, "http://a.cdn123.net/img/b/");
		APIS.put(SPApiMark.IMAGE_LARGE, "http://a.cdn123.net/img/l/");
		// COVER_DATA and IMAGE_LARGE resolve to the same base.
		APIS.put(SPApiMark.COVER_DATA, "http://a.cdn123.net/img/l/");
		APIS.put(SPApiMark.IMAGE_SMALL, "http://a.cdn123.net/img/s/");
		APIS.put(SPApiMark.IMAGE_MEDIUM, "http://a.cdn123.net/img/m/");
	}

	public static String generateSPUrlBy(final ArgWrapper wrap) throws UnsupportedEncodingException {
		// Without this reset the previous call's URL would stay at the front of the result.
		BUFFER.delete(0, BUFFER.length());
		final SPApiMark apiMark = wrap.getSPApiMark();
		// A null mark appends the text "null" here and then throws NullPointerException at the
		// switch below.
		BUFFER.append(APIS.get(apiMark));
		switch (apiMark) {
		case HOT_AUTHOR:	// 热门作者
			BUFFER.append("?length=").append(wrap.getLength());
			break;
		case HOT_TAG:	// 标签
			BUFFER.append("?p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			BUFFER.append("&default=0");	// 加入排序字段
			break;
		case HOT_WORD:	// 热字
		case BOOK_BOARD:	// 漫画榜单
		case NEW_BOOK:	// 新书速递
		case CATEGORY:	// 按类浏览
		case NOVEL_HOT:	// 热门小说
		case HOT_BOOKS:	// 热门书籍
		case NOVEL_LAST:
		case NOVEL_CATEGORY:
			// These marks take only paging, so page 2 with psize 20 gives the base followed by
			// "?p=2&psize=20".
			BUFFER.append("?p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			break;
		case BOOK_TOP:	// 书籍排行榜
		// These two marks use the bare base with no query string.
		case BOOK_COVER:	
			break;
		case DETAIL:	// 书籍详情
			BUFFER.append("?id=").append(wrap.getId());
			break;
		case COMMENT:	// 书评信息
			BUFFER.append("?p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			BUFFER.append("&bookid=").append(wrap.getId());
			break;
		case SEARCH:	// 搜书
			// URLEncoder turns spaces into '+' and non-ASCII text into UTF-8 percent escapes. For
			// example, keyword "a b" with page 1 and psize 10 gives "?q=a+b&p=1&psize=10".
			BUFFER.append("?q=").append(URLEncoder.encode(wrap.getKeyword(), "UTF-8"));
			BUFFER.append("&p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			break;
		case HOT_TAG_LISTS:	// 热门标签列表
			BUFFER.append("?p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			BUFFER.append("&default=0");	// 加入排序字段
			BUFFER.append("&tagname=").append(URLEncoder.encode(wrap.getKeyword(), "UTF-8"));
			break;
		case BOOK_TOP_LISTS:	// 书籍排行榜列表
			BUFFER.append("?p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			BUFFER.append("&topid=").append(wrap.getId());
			break;
		case CATEGORY_LISTS:	// 按类浏览列表
			// Both the category and subcategory ids are sent, ahead of paging.
			BUFFER.append("?cid=").append(wrap.getCid());
			BUFFER.append("&scid=").append(wrap.getScid());
			BUFFER.append("&p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			break;
		case HOT_AUTHOR_LISTS:	// 热门作者列表
			BUFFER.append("?name=").append(URLEncoder.encode(wrap.getKeyword(), "UTF-8"));
			BUFFER.append("&p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			break;
		case BOOK_BOARD_LISTS:	// 漫画榜单
			BUFFER.append("?p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			BUFFER.append("&boardid=").append(wrap.getId());
			break;
		case RECOMMEND:	// 热门推荐
			BUFFER.append("?bookid=").append(wrap.getId());
			BUFFER.append("&length=").append(wrap.getLength());
			break;
		case RECOMMEND_BY_AUTHOR:
		case RECOMMEND_BY_CATEGORY:	// 按类推荐和按作者推荐二合一
			// Both recommendation-by marks take only the book id and differ only in base path.
			BUFFER.append("?bookid=").append(wrap.getId());
			break;
		case NOVEL_CHAPTER:	// 小说章节
			BUFFER.append("?bookid=").append(wrap.getId());
			BUFFER.append("&p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			break;
		case NOVEL_CATEGORY_LISTS:
			BUFFER.append("?p=").append(wrap.getPage());
			BUFFER.append("&psize=").append(wrap.getPsize());
			BUFFER.append("&cid=").append(wrap.getCid());
			break;
		case ANYVIEW_REC:
			// The id goes straight after the base's trailing slash as a path segment, with no
			// query string.
			BUFFER.append(wrap.getId());
			break;
		default:
			// Marks without a case land here even though APIS holds a base for them. These include
			// the image marks, COVER_DATA and the two other marks built on SynchroApi.BASE_URL.
			throw new IllegalArgumentException("The value of apiMark invalid");
		}
		return BUFFER.toString();
	}

	public static String getAPIBy(SPApiMark mark) {
		// Returns the base with no query, including for marks that generateSPUrlBy rejects.
		return APIS.get(mark);
	}

	public static String getArrayNameBy(SPApiMark mark) {
		String temp;
		switch (mark) {
		case SEARCH:	// 搜索
			temp = "matches";
			break;
		case HOT_WORD:
			temp = "list";
			break;
		case HOT_TAG:	// 热门标签
			temp = "taglist";
			break;
		case COMMENT:
			temp = "cmntlist";	// 书评列表
			break;
		case BOOK_BOARD:	// 漫画榜单
			temp = "boardlist";
			break;
		case NEW_BOOK:	// 新书速递
		case HOT_TAG_LISTS:	// 标签列表
		case BOOK_TOP_LISTS:	// 排行榜列表
		case CATEGORY_LISTS:	// 按类浏览列表
		case HOT_AUTHOR_LISTS:	// 热门作者列表
		case BOOK_BOARD_LISTS:	// 漫画列表
		case RECOMMEND_BY_CATEGORY:	// 按类推荐
			// Seven marks share this key, among them NEW_BOOK, which the URL builder groups with
			// the plain paging marks instead.
			temp = "booklist";
			break;
		default:
			// Any mark not listed above, such as DETAIL, HOT_AUTHOR or RECOMMEND, gets this key.
			temp = "result";
		}
		return temp;
	}

}
