package com.fenrora.library;

/**
 * Each constant keys a base URL in SPAPIFactory. A new constant needs a map entry there, plus a
 * case in generateSPUrlBy if it builds URLs, or that method throws.
 */
public enum SPApiMark {
	// 搜索接口
	SEARCH, 
	
	// 详情接口
	DETAIL, 
	
	// 评论接口
	COMMENT, 
	
	// 最热标签
	HOT_TAG,
	
	// 书籍排行榜
	BOOK_TOP, 
	
	// 热字接口
	HOT_WORD, 
	
	// 书苑最新加入API
	NEW_BOOK, 
	
	// 按类浏览接口
	CATEGORY, 
	
	// 热门书籍接口
	HOT_BOOKS, 
	
	// 漫画榜单
	BOOK_BOARD,
	
	// 热门作者
	HOT_AUTHOR,
	
	// 封面信息
	BOOK_COVER, 
	
	// 封面数据
	COVER_DATA, 
	
	// 根据标签获取列表
	HOT_TAG_LISTS, 
	
	// 根据排名获取列表
	BOOK_TOP_LISTS, 
	
	// 根据类别获取列表
	CATEGORY_LISTS, 
	
	// 根据板块获取列表
	BOOK_BOARD_LISTS, 
	
	// 根据作者获取列表
	HOT_AUTHOR_LISTS,
	
	// 热门推荐
	RECOMMEND,
	
	/**
	 *  根据作者推荐
	 *  根据分类推荐
	 */
	RECOMMEND_BY_AUTHOR, RECOMMEND_BY_CATEGORY,
	
	// 小说章节
	NOVEL_CHAPTER,
	// 小说分类
	NOVEL_CATEGORY,
	//小说在分类下的列表
	NOVEL_CATEGORY_LISTS,
	
	// 热门小说
	NOVEL_HOT,
	
	// 小说最近更新
	NOVEL_LAST,
	
	// 封面图
	IMAGE_BIG, IMAGE_SMALL, IMAGE_LARGE, IMAGE_MEDIUM,
	
	
	// AnyView推荐
	ANYVIEW_REC, 
	
	// AnyView评论
	ANYVIEW_COMMENT, 
	
	// AnyView相关推荐
	ANYVIEW_REL_REC
}
