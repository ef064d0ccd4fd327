/*
 * Turns a JSON response into a set of bookstore page URLs. parseJSON reads the "pri" object and
 * copies its five string fields into a new NewBookStoreAddress. The other BaseBean conversions
 * (toJSON, cursorToBean, beanToValues) return null, so this bean only works in the JSON-to-object
 * direction.
 */
package com.tormedex.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.iss.bean.BaseBean;

import org.json.JSONObject;

/**
 *  书城页面地址
 */
public class H5BookSoreBean extends BaseBean {
    /**
     * Stays null unless parseJSON finds a "pri" object, so readers must null-check it.
     */
    public NewBookStoreAddress mNewBookStoreAddress;

    @Override
    public JSONObject toJSON() {
        return null;
    }

    @Override
    public H5BookSoreBean cursorToBean(Cursor cursor) {
        return null;
    }

    @Override
    public ContentValues beanToValues() {
        return null;
    }

    @Override
    public H5BookSoreBean parseJSON(JSONObject jsonObject) {

        // optJSONObject gives null when "pri" is absent or not an object; the address is then left
        // as it was and this is still returned.
        JSONObject pri = jsonObject.optJSONObject("pri");
        if (pri != null) {
            mNewBookStoreAddress = new NewBookStoreAddress();
            // optString yields an empty string, not null, for a missing key, so each URL is
            // non-null once the address object exists.
            mNewBookStoreAddress.setCategory(pri.optString("category"));
            mNewBookStoreAddress.setIndex(pri.optString("index"));
            mNewBookStoreAddress.setSearch(pri.optString("search"));
            mNewBookStoreAddress.setRank(pri.optString("rank"));
            mNewBookStoreAddress.setHelp(pri.optString("help"));
        }
        return this;
    }

    /**
     * Inner, non-static class tied to its enclosing bean; the getters rename the fields, e.g.
     * getClassifyUrl returns category and getFeatureUrl returns index.
     */
    public class NewBookStoreAddress {
        /** 排行*/
        private String rank;
        /** 分类*/
        private String category;
        /** 特色*/
        private String index;
        /** 搜索*/
        private String search;
        /** 帮助*/
        private String help;

        public void setCategory(String category) {
            this.category = category;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public void setHelp(String help) {
            this.help = help;
        }

        public void setRank(String rank) {
            this.rank = rank;
        }

        public void setSearch(String search) {
            this.search = search;
        }

        public String getHelpUrl() {
            return help;
        }

        public String getClassifyUrl() {

            return category;
        }

        public String getFeatureUrl() {
            return index;
        }

        public String getRankUrl() {
            return rank;
        }

        public String getSearchUrl() {
            return search;
        }

        @Override
        public String toString() {
            return "NewBookStoreAddress{" +
                    "rank='" + rank + '\'' +
                    ", category='" + category + '\'' +
                    ", index='" + index + '\'' +
                    ", search='" + search + '\'' +
                    ", help='" + help + '\'' +
                    '}';
        }
    }
}
