package com.tormedex.bean;


import java.io.Serializable;

/**
 * 包月支付信息
 */
public class MonthlyPayBean implements Serializable {
    public PublicResBean publicBean;
    public String price;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public String getPrice() {
        return price;
    }
}
