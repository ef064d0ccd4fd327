package com.tormedex.bean;

import android.content.Context;

import com.iss.bean.BaseBean;
import com.tormedex.util.AppPrefs;

/**
 * 书架图书（数据库一行）
 */
public class BookInfo extends BaseBean {
    public String bookid;
    public String bookname;
    public String author;
    public String coverurl;
    public String currentCatelogId;
    /** 1 普通书，2 内置书 */
    public int isdefautbook;
    /** 1 已更新，2 有新章节，3 正在更新 */
    public int isUpdate;
    public int payStatus;
    public String marketId;
    public int marketStatus;
    /** 2 已加入书架 */
    public int isAddBook;
    public int bookfrom;
    public long time;
    public String payWay;
    public String sourceFrom;
    public int limitConfirmStatus;

    public void setRechargeParams(String payWay, String sourceFrom) {
        this.payWay = payWay;
        this.sourceFrom = sourceFrom;
    }

    public int getLimitConfirmStatus() {
        return limitConfirmStatus;
    }

    /**
     * 图书的支付方式，未设置时取应用的支付方式
     */
    public int payWay(Context context) {
        try {
            return Integer.parseInt(payWay);
        } catch (Exception e) {
            return AppPrefs.getInstance(context).getPayWay();
        }
    }
}
