package com.tormedex.util;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求参数转JSON
 */
public class JsonUtils {

    public static String toJson(Map map) {
        return toObject(map).toString();
    }

    private static JSONObject toObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                json.put(String.valueOf(e.getKey()), value(e.getValue()));
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return json;
    }

    private static Object value(Object v) {
        if (v instanceof Map) {
            return toObject((Map<?, ?>) v);
        } else if (v instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) v) {
                array.put(value(o));
            }
            return array;
        }
        return v == null ? JSONObject.NULL : v;
    }
}
