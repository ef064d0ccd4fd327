/*
 * Holds an error as a code string plus a Chinese description, alongside int constants for result
 * and error kinds and fixed message strings. setErrCode(int, int) is the main path: it looks the
 * error number up in setErrDes(int) to fill the description, then builds the code by appending the
 * two-digit error number to the action code. The String setters overwrite either field directly
 * and do not keep the two fields in step. It implements Serializable so instances can travel
 * wherever Java serialization is used.
 */
package com.tormedex.pay.bean;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * 错误
 */
public class ErrType implements Serializable {
    /**
     * An explicit serialVersionUID stops the JVM from computing one from the class shape. Adding
     * constants or methods therefore does not by itself break deserialization of stored instances.
     */
    private static final long serialVersionUID = 6984825252237313450L;
    /**
     * 成功
     */
    public static final int SUCESS = 0;
    /**
     * 界面返回键取消
     */
    public static final int VIEW_BACK = 1;
    /**
     * 系统返回键取消
     */
    public static final int SYSTEM_BACK = 2;
    /**
     * 登录超时
     */
    public static final int LOGIN_TIME_OUT = 3;
    /**
     * 未登录
     */
    public static final int NOTLOGIN = 4;
    /**
     * 失败
     */
    public static final int FAIL = 10;

    /**
     * 取消支付提示
     */
    public static final String CANCEL_TOAST = "未完成支付，订单已取消";
    /**
     * 支付异常提示
     */
    public static final String ORDER_ERR_TOAST = "支付异常，请稍后再试";
    /**
     * 网络不可用
     */
    public static final String NETWORK_CANT_USE = "当前网络不可用,请检查网络设置!";

    public static final String NETWORK_NOT_COOL = "当前网络不给力,请稍后再试!";
    /**
     * 登录失败
     */
    public static final String LOGIN_FAIL_DES = "登录失败，请稍后再试";
    /**
     * 书籍下架
     */
    public static final String BOOK_DOWN_SHELF = "本书临时下架，上架后我们会第一时间通知您";

    /**
     * 今日消费过多
     */
    public static final int CONSUME_BEYOND = 76;
    /**
     * 没有找到章节
     */
    public static final int CHAPTER_NOT_FIND = 77;
    /**
     * 短信发送已提交
     */
    public static final int SMS_SEND_COMMIT = 78;
    /**
     * 短信发送次数超限
     */
    public static final int SMS_SEND_NMU_LIMIT = 79;
    /**
     * 没有存在SD卡
     */
    public static final int NO_SD_CARD = 80;
    /**
     * 请求参数非法
     */
    public static final int ILLEGAL_PARAMETER = 81;
    /**
     * 预加载失败
     */
    public static final int PRE_LOAD_FIAL = 82;
    /**
     * 不支持批量购买
     */
    public static final int NOT_SUPPORT_BATCH_PAY = 83;
    /**
     * 系统记录手机处于停机状态
     */
    public static final int PHONE_SHUT_DOWN = 84;
    /**
     * 话费余额不足
     */
    public static final int MONEY_NOT_ENOUGH = 85;
    /**
     * 账号被锁
     */
    public static final int ACCOUNT_LOCKED = 86;

    /**
     * BOOK_ID_EMPTY and BOOK_UNDER_FRAME both map to the same off-shelf message in setErrDes(int).
     */
    public static final int BOOK_ID_EMPTY = 87;

    public static final int BOOK_UNDER_FRAME = 88;


	/* 本地错误 */

    /**
     * 页面无法解析
     */
    public static final int PAGE_CANNOT_RESOLVE = 89;
    /**
     * 页面内容为空
     */
    public static final int PAGE_CONTENT_EMPTY = 90;
    /**
     * 配置文件错误
     */
    public static final int CONF_FILE_ERR = 91;
    /**
     * 域名无法解析
     */
    public static final int DOMAIN_CANNOT_RESOLVE = 92;
    /**
     * 网络地址不合法
     */
    public static final int MALFORMED_URL = 93;
    /**
     * 联网失败
     */
    public static final int NETWORK_FAIL = 94;
    /**
     * 短信发送失败
     */
    public static final int SMS_SEND_FAIL = 95;
    /**
     * 没有网络连接
     */
    public static final int NO_NETWORK_CONNECTION = 96;
    /**
     * 未知运营商
     */
    public static final int UNKNOWN_OPERATORS = 97;
    /**
     * SIM卡不存在，请插入SIM卡
     */
    public static final int NO_SIM_CARD = 98;
    /**
     * 未知错误
     */
    public static final int UNKNOW_ERROE = 99;

    /**
     * With these defaults, an instance whose setters were never called reports an empty code and
     * the unknown-error description.
     */
    private String errCode = "";
    private String errDes = "未知错误";

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrDes(String errDes) {
        this.errDes = errDes;
    }

    /**
     * set
     *
     * @param actionCode actionCode
     * @param errCode    errCode
     */
    public void setErrCode(int actionCode, int errCode) {
        setErrDes(errCode);
        // setErrDes runs first on the raw number. The code is then the action code's decimal
        // digits followed by the error number padded to at least two digits. For example,
        // actionCode 43 and errCode 85 give "4385", errCode 7 gives "4307", and errCode 100 gives
        // "43100".
        this.errCode = actionCode + errcodeFormat(errCode);
    }

    public String getErrDes() {
        return errDes;
    }

    /**
     * Any number without a case falls to the default unknown-error text, the same text
     * UNKNOW_ERROE gets. This includes negatives, 5 to 9 and 11 to 75. This private overload
     * differs from the public String setter only by parameter type, and within this class only
     * setErrCode(int, int) calls it.
     */
    private void setErrDes(int errCode) {
        String des;
        switch (errCode) {
            case SUCESS:
                des = "成功";
                break;
            case VIEW_BACK:
                des = "界面返回键取消";
                break;
            case SYSTEM_BACK:
                des = "系统返回键取消";
                break;
            case LOGIN_TIME_OUT:
                des = "登录超时,请稍后再试";
                break;
            case NOTLOGIN:
                des = "未登录";
                break;
            case FAIL:
                des = "失败";
                break;
            case CONSUME_BEYOND:
                des = "您今天的消费已经超资!";
                break;
            case CHAPTER_NOT_FIND:
                des = "对不起，找不到章节内容。";
                break;
            case SMS_SEND_COMMIT:
                des = "短信发送已提交";
                break;
            case SMS_SEND_NMU_LIMIT:
                des = "短信发送超出次数限制";
                break;
            case NO_SD_CARD:
                des = "存储卡不存在，请插入存储卡!";
                break;
            case ILLEGAL_PARAMETER:
                des = "参数非法";
                break;
            case PRE_LOAD_FIAL:
                des = "预加载失败";
                break;
            case NOT_SUPPORT_BATCH_PAY:
                des = "暂不支持批量购买";
                break;
            case PHONE_SHUT_DOWN:
                des = "系统记录手机处于停机状态";
                break;
            case MONEY_NOT_ENOUGH:
                des = "话费余额不足,请及时充值";
                break;
            case ACCOUNT_LOCKED:
                des = "账号被锁定";
                break;
            case BOOK_ID_EMPTY:
                des = "本书临时下架，上架后我们会第一时间通知您!";
                break;
            case BOOK_UNDER_FRAME:
                des = "本书临时下架，上架后我们会第一时间通知您!";
                break;

            case PAGE_CANNOT_RESOLVE:
                des = "页面无法解析";
                break;
            case PAGE_CONTENT_EMPTY:
                des = "页面内容为空";
                break;
            case CONF_FILE_ERR:
                des = "配置文件错误";
                break;
            case DOMAIN_CANNOT_RESOLVE:
                des = "域名无法解析";
                break;
            case MALFORMED_URL:
                des = "网络地址不合法";
                break;
            case NETWORK_FAIL:
                des = "联网失败";
                break;
            case SMS_SEND_FAIL:
                des = "短信发送失败";
                break;
            case NO_NETWORK_CONNECTION:
                des = "没有网络连接";
                break;
            case UNKNOWN_OPERATORS:
                des = "未知运营商";
                break;
            case NO_SIM_CARD:
                des = "SIM卡不存在，请插入SIM卡";
                break;
            case UNKNOW_ERROE:
                des = "未知错误";
                break;
            default:
                des = "未知错误";
                break;
        }
        this.errDes = des;
    }

    /**
     * errcodeFormat
     *
     * @param errCode errCode
     * @return String
     */
    public static String errcodeFormat(int errCode) {
        // The "00" pattern pads to at least two digits and never truncates: 5 becomes "05", 85
        // stays "85", 123 stays "123", and -3 becomes "-03". A new DecimalFormat is created on
        // each call because instances are not thread-safe.
        DecimalFormat df = new DecimalFormat("00");
        return df.format(errCode);
    }

}
