/*
 * Wraps a PublicResBean parsed from the "pub" object of a JSON response. The cursor,
 * content-values and toJSON conversions all return null, so only the JSON path yields data.
 */
package com.tormedex.pub;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormedex.bean.PublicResBean;
import com.iss.bean.BaseBean;

import org.json.JSONObject;

public class PublicResInfo extends BaseBean {
    private PublicResBean publicRes;

    public PublicResInfo() {

    }

    public PublicResBean getPublicRes() {
        return publicRes;
    }

    public PublicResInfo parseCursor(Cursor c) {
        return null;
    }

    public PublicResInfo fromJSON(JSONObject j) {
        if (j != null) {
            // If "pub" is missing, optJSONObject returns null and that null is passed to the
            // bean's parser. A null j leaves publicRes unchanged and still returns this.
            JSONObject tmpjson = j.optJSONObject("pub");
            publicRes = new PublicResBean();
            publicRes.parseJSON(tmpjson);
        }

        return this;
    }

    @Override
    public ContentValues beanToValues() {
        return null;
    }

    @Override
    public Object cursorToBean(Cursor cursor) {
        return parseCursor(cursor);
    }

    @Override
    public Object parseJSON(JSONObject j) {
        return fromJSON(j);
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
