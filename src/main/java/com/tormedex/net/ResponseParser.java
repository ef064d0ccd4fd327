package com.tormedex.net;

import android.content.Context;
import android.text.TextUtils;

import com.tormedex.bean.AutoSearchLenovoBeanInfo;
import com.tormedex.bean.BSPageHtmlResBeanInfo;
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
import com.tormedex.bean.ShelfBookUpdateBean;
import com.tormedex.bean.UploadQueryBean;
import com.tormedex.bean.UploadResBean;
import com.tormedex.pub.PublicResInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回解析：{"pub":{公共部分}, "pri":{数据}}，数据的键即bean的字段名
 */
public class ResponseParser {

    public ResponseParser(Context context) {
    }

    private static JSONObject root(String response) throws JSONException {
        if (TextUtils.isEmpty(response)) {
            throw new JSONException("empty response");
        }
        return new JSONObject(response);
    }

    /**
     * 按字段名把返回填入bean；publicBean取自pub，其余取自pri
     */
    private static <T> T parse(String response, Class<T> type) throws JSONException {
        JSONObject root = root(response);
        T bean = fill(newInstance(type), root.optJSONObject("pri"));
        try {
            Field pub = type.getField("publicBean");
            pub.set(bean, fill(new PublicResBean(), root.optJSONObject("pub")));
        } catch (NoSuchFieldException e) {
            // bean without public part
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return bean;
    }

    private static <T> T newInstance(Class<T> type) throws JSONException {
        try {
            if (type.getEnclosingClass() != null && !java.lang.reflect.Modifier.isStatic(type.getModifiers())) {
                // 内部类（数据库bean）：由外部类的实例创建
                Object outer = newInstance(type.getEnclosingClass());
                return type.getConstructor(type.getEnclosingClass()).newInstance(outer);
            }
            return type.getConstructor().newInstance();
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException("cannot create " + type.getName());
        }
    }

    private static <T> T fill(T bean, JSONObject json) throws JSONException {
        if (json == null) {
            return bean;
        }
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || !json.has(f.getName()) || json.isNull(f.getName())) {
                continue;
            }
            try {
                f.set(bean, value(json.get(f.getName()), f.getType(), f.getGenericType() instanceof ParameterizedType
                        ? (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : null));
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return bean;
    }

    private static Object value(Object v, Class<?> type, Class<?> element) throws JSONException {
        if (type == String.class) {
            return String.valueOf(v);
        } else if (type == int.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v));
        } else if (type == long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(String.valueOf(v));
        } else if (List.class.isAssignableFrom(type)) {
            JSONArray array = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(value(array.get(i), element, null));
            }
            return list;
        }
        return fill(newInstance(type), (JSONObject) v);
    }

    public ChannelTypeResBeanInfo parseChannelType(String response) throws JSONException {
        return parse(response, ChannelTypeResBeanInfo.class);
    }

    public BSPageHtmlResBeanInfo parseBSPageHtml(String response) throws JSONException {
        return parse(response, BSPageHtmlResBeanInfo.class);
    }

    public LogoPictureBean parseLogoPicture(String response) throws JSONException {
        return parse(response, LogoPictureBean.class);
    }

    public ClassificationTypeResBeanInfoNew parseClassification(String response) throws JSONException {
        return parse(response, ClassificationTypeResBeanInfoNew.class);
    }

    public AutoSearchLenovoBeanInfo parseAutoSearch(String response) throws JSONException {
        return parse(response, AutoSearchLenovoBeanInfo.class);
    }

    public BookstoreSearchResultBeanInfo parseSearchBookstore(String response) throws JSONException {
        return parse(response, BookstoreSearchResultBeanInfo.class);
    }

    public BookstoreSearchBeanInfo parseBookstoreSearch(String response) throws JSONException {
        return parse(response, BookstoreSearchBeanInfo.class);
    }

    public BookInfoResBeanInfo.CommentResBeanInfo parseComments(String response) throws JSONException {
        return parse(response, BookInfoResBeanInfo.CommentResBeanInfo.class);
    }

    public ClassifyRecomBeanInfo parseClassifyRecom(String response) throws JSONException {
        return parse(response, ClassifyRecomBeanInfo.class);
    }

    public BookListByTypeResBeanInfo parseBookListByType(String response) throws JSONException {
        return parse(response, BookListByTypeResBeanInfo.class);
    }

    public UploadResBean parseUpload(String response) throws JSONException {
        return parse(response, UploadResBean.class);
    }

    public PayUploadResBean parsePayUpload(String response) throws JSONException {
        return parse(response, PayUploadResBean.class);
    }

    public UploadQueryBean parseUploadQuery(String response) throws JSONException {
        return parse(response, UploadQueryBean.class);
    }

    public MonthlyPayBean parseMonthlyPay(String response) throws JSONException {
        return parse(response, MonthlyPayBean.class);
    }

    public RankTopResBeanInfo parseRankTop(String response) throws JSONException {
        return parse(response, RankTopResBeanInfo.class);
    }

    /**
     * @param identity 请求所用的服务器地址，注册成功后的basicUrl缺省为它
     */
    public RegisterBean parseRegister(String response, String identity) throws JSONException {
        RegisterBean bean = parse(response, RegisterBean.class);
        if (TextUtils.isEmpty(bean.basicUrl)) {
            bean.basicUrl = identity;
        }
        return bean;
    }

    public ShelfBookUpdateBean parseShelfBookUpdate(String response) throws JSONException {
        return parse(response, ShelfBookUpdateBean.class);
    }

    public MonthlyBagInfoBean parseMonthlyBag(String response) throws JSONException {
        return parse(response, MonthlyBagInfoBean.class);
    }

    public PreLoadResBean parsePreLoad(String response) throws JSONException {
        return parse(response, PreLoadResBean.class);
    }

    public BookListGoLookResBeanInfo parseBookListGoLook(String response) throws JSONException {
        return parse(response, BookListGoLookResBeanInfo.class);
    }

    public BookInfoResBeanInfo.ChapterInfoResBeanInfo parseChapterInfo(String response) throws JSONException {
        return parse(response, BookInfoResBeanInfo.ChapterInfoResBeanInfo.class);
    }

    public BookInfoResBeanInfo parseBookInfo(String response) throws JSONException {
        return parse(response, BookInfoResBeanInfo.class);
    }

    public PublicResInfo parsePublicRes(String response) throws JSONException {
        return new PublicResInfo().fromJSON(root(response));
    }

    /**
     * @return 订单状态
     */
    public String parseQueryOrder(String response) throws JSONException {
        JSONObject pri = root(response).optJSONObject("pri");
        return pri == null ? null : pri.optString("orderStatus", null);
    }

    public GeXinResBeanInfo parseGeXin(String response) throws JSONException {
        return parse(response, GeXinResBeanInfo.class);
    }
}
