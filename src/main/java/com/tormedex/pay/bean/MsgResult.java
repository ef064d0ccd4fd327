/*
 * Carries the outcome of an operation as public mutable fields: a success flag, a message-what
 * value, an optional exception, an ErrType with code and description, and a string map for extra
 * results. The static key constants name entries in that map, such as URLs, SMS content, book and
 * chapter data, prices, phone number and password. Every map value is a String, so numbers and
 * flags such as prices or isvip arrive as text the reader must parse. Fields are read and written
 * directly, with no accessors or checks.
 */
package com.tormedex.pay.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * The defaults describe a failure: relult is false, what is ObserverConstants.FAIL (400), there is
 * no exception, and the ErrType reports an unknown error with an empty code. A result that no one
 * fills in therefore reads as failed.
 */
public class MsgResult {
    /**
     * 回调结果
     */
    public boolean relult = false;
    /**
     * msg.what
     */
    public int what = ObserverConstants.FAIL;
    /**
     * 当有异常发生时，记录异常；
     */
    public Exception exception = null;
    /**
     * 错误信息
     */
    public ErrType errType = new ErrType();
    /**
     * 结果
     */
    public Map<String, String> map = new HashMap<>();
    /**
     * 充值金额
     */
    public static final String RECHARGE_AMOUNT = "recharge_amount";
    /**
     * url
     */
    public static final String URL = "url";
    /**
     * redirect_url
     */
    public static final String REDIRECT_URL = "redirect_url";
    /**
     * 是否新URL
     */
    public static final String IS_NEW_PAY_URL = "isNewPayUrl";
    /**
     * url
     */
    public static final String MONTH_CONFIRM_URL = "MonthConfirmUrl";
    /**
     * url
     */
    public static final String MONTH_CANCEL_URL = "MonthCancelUrl";
    /**
     * 短信内容
     */
    public static final String SMS_CONTENT = "SMS_CONTENT";
    /**
     * 是否是vip
     */
    public static final String IS_VIP = "isvip";
    /**
     * 订单状态
     */
    public static final String ORDER_STATE = "order_state";
    /**
     * 错误信息
     */
    public static final String ERR_DES = "errdes";
    /**
     * errCOde
     */
    public static final String ERR_CODE = "err_code";
    /**
     * ERR_PAGE
     */
    public static final String ERR_PAGE = "err_page";
    /**
     * ERR_STACK
     */
    public static final String ERR_STACK = "err_stack";
    /**
     * 书籍id
     */
    public static final String BOOK_ID = "book_id";
    /**
     * 章节内容
     */
    public static final String CHAPTER_CONTENT = "chapter_content";
    /**
     * referer
     */
    public static final String REFERER = "referer";
    /**
     * 包月id
     */
    public static final String MONTH_BAG_ID = "nid";
    /**
     * cookies
     */
    public static final String COOKIES = "cookies";
    /**
     * 手机号码
     */
    public static final String PHONE_NUM = "phone_num";
    /**
     * 密码
     */
    public static final String PASSWORD = "password";
    /**
     * 鉴权码
     */
    public static final String IDENTIFY_CODE = "identify_code";
    /**
     * 支付次数
     */
    public static final String PAY_TIMES = "pay_times";
    /**
     * 是预加载吗
     */
    public static final String IS_PRELOADING = "isPreloading";
    /**
     * 书城价格
     */
    public static final String MARKET_PRICE = "marketPrice";
    /**
     * 消费价格
     */
    public static final String CONSUME_PRICE = "consumePrice";
    /**
     * 书籍属性
     */
    public static final String BOOK_ATTRIBUTE = "bookAttribute";
    /**
     * 订购关系
     */
    public static final String ORDER_RELATIONSHIP = "orderRelationShip";

}
