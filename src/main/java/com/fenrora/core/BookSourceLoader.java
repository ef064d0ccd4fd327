/*
 * Builds the ordered list of book sources shown by an adapter. Defaults are parsed from the
 * store.json asset into a map keyed by id. Server overrides saved in SharedPreferences then
 * remove, add and modify entries in that map. The kuai_kan entry is kept or dropped by carrier
 * restriction, the rest are sorted by weight, hidden ones are filtered out, and the list is handed
 * to the adapter. A remote refresh then starts, but its response is only stored, so server changes
 * show up on the next loadSources call. loadSources sets context, which getCarrierCode and
 * filterHidden both need.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.tormedex.sdk.AkBookStore;

import com.fenrora.ads.CacheLoader;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.data.AppPreferences;
import com.fenrora.library.BookSource;
import com.fenrora.synchro.SynchroApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSourceLoader {
    public static final String KUAI_KAN_ID = "kuai_kan";
    private static final String TAG = "BookSourceLoader";
    private TelephonyManager telephonyManager;
    private String subscriberId;
    private Context context;
    /**
     * Passed to CacheLoader as its expiry. Read as minutes, 720 is 12 hours.
     */
    final int EXPIRE_MINUTES = 720;
    // Preference file and key holding the server's source overrides.
    final String STORE_CONTROL_KEY = "store_control";
    /**
     * Checked only when parseSource runs with check set to true, which is the case for server
     * to_add items. Defaults from the asset skip this check.
     */
    final List<String> allowedTypes = Arrays.asList("web", "activity", "application/octet-stream","umeng");
    final String LOADER_NAME = "source_loader";

    /**
     * Removes entries in place while walking the list. After each removal i is decremented, so the
     * element that shifts into slot i is examined next. book_shop is removed when the bookstore
     * preference is true, and game_center is removed when the game-center preference is false.
     */
    private void filterHidden(ArrayList<BookSource> bookSourceList) {
        boolean visibleBookStore = AppPreferences.isVisibleAkBookstore(context);
        boolean visibleGameCenter = AppPreferences.isVisibleGameCenter(context);

        for (int i = 0; i < bookSourceList.size(); i++) {
            if (visibleBookStore && bookSourceList.get(i).getId().equals("book_shop")) {
                bookSourceList.remove(i);
                i--;
                continue;
            }
            if (!visibleGameCenter && bookSourceList.get(i).getId().equals("game_center")) {
                bookSourceList.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns null when type, url, id, name, icon or weight is missing or cannot be converted, or
     * when the check rejects the item. Callers skip null results. description and params default
     * to "" and is_nocard_showing defaults to false through the opt getters. With check set, an
     * activity item's url must name a class that Class.forName can load.
     */
    BookSource parseSource(JSONObject item, boolean check) {
        BookSource result = null;
        try {
            result = new BookSource();
            String mType = item.getString("type");
            String mUrl = item.getString("url");

            if (check) {
                // verify the type
                if (!allowedTypes.contains(mType)) {
                    Log.w(LOADER_NAME, mType + " is not a valid type.");
                    return null;
                }
                // verify the url
                if (mType.equals("activity")) {
                    try {
                        Class.forName(mUrl);
                    } catch (ClassNotFoundException e) {
                        Log.w(LOADER_NAME, mUrl + " is not a valid activity.");
                        return null;
                    }
                }
            }

            result.type = mType;
            result.id = item.getString("id");
            result.name = item.getString("name");
            result.describe = item.optString("description");
            result.icon = item.getString("icon");
            result.url = mUrl;
            result.isNoCardShowing = item.optBoolean("is_nocard_showing");
            // An absent carrier_restriction leaves the field null, which loadSources treats as
            // unrestricted. A value that is not an array makes getJSONArray throw, so the whole
            // item becomes null.
            if (item.has("carrier_restriction")) {
                JSONArray ctr = item.getJSONArray("carrier_restriction");
                ArrayList<String> list = new ArrayList<String>();
                if (ctr != null) {
                    int len = ctr.length();
                    for (int i = 0; i < len; i++) {
                        list.add(ctr.getString(i));
                    }
                    result.carrier_restriction = list;
                }

            } else {
                result.carrier_restriction = null;
            }

            result.weight = item.getInt("weight");
            result.params = item.optString("params");
        } catch (JSONException e) {
            Log.w(LOADER_NAME, "Error when parsing JSON, item maybe invalid.");
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Maps a prefix of the subscriber ID to a two-letter code, and returns null when the ID is
     * empty or no prefix matches. Both the manager and the ID are kept in fields as a side effect.
     * context must already be set by loadSources.
     */
    public String getCarrierCode() {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        subscriberId = telephonyManager.getSubscriberId();

        if (!TextUtils.isEmpty(subscriberId)) {
            if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                return "CM";
            } else if (subscriberId.startsWith("46001")) {
                return "CU";
            } else if (subscriberId.startsWith("46003")) {
                return "CT";
            }
        }
        return null;
    }

    /**
     * A missing or non-array key yields an empty list, not null. An element that fails getString
     * is skipped silently, so later elements are still added.
     */
    ArrayList<String> parseStringArray(JSONObject object, String name) {
        ArrayList<String> result = new ArrayList<String>();
        JSONArray array = object.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(array.getString(i));
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * The order is fixed: defaults, then overrides, then the carrier rule, then sort, then filter,
     * then the adapter. If loading defaults fails, the map keeps whatever was parsed so far and
     * the overrides still apply to it.
     */
    public void loadSources(final Activity activity, AbsBaseAdapter<BookSource> adapter) {
        final HashMap<String, BookSource> result = new HashMap<String, BookSource>();
        this.context = activity;
        try {
            loadDefaultSources(activity, result);
        } catch (Exception e) {
            Log.w(LOADER_NAME, "Exception occured when generate the default list.");
            e.printStackTrace();
        }

        mergeLocalOverrides(activity, result);

        // Example: a restriction of ["CM","CU"] with code "CT" removes kuai_kan, while code "CM"
        // keeps it. An empty restriction list counts as unrestricted.
        BookSource source = result.get(KUAI_KAN_ID);
        String carrierCode = getCarrierCode();
        // kuai_kan stays if absent, shown without a card, or unrestricted. With a carrier code,
        // the item is kept only if the list contains it. With a null code, only
        // AkBookStore.isSupport decides.
        if (source == null || source.isNoCardShowing) {
        } else if (source != null && source.carrier_restriction != null && source.carrier_restriction.size() > 0) {
            if (!TextUtils.isEmpty(carrierCode)) {
                if (!source.carrier_restriction.contains(carrierCode)) {
                    result.remove(KUAI_KAN_ID);
                }
            } else if (!AkBookStore.isSupport(activity)) {
                result.remove(KUAI_KAN_ID);
            }
        }

        ArrayList<BookSource> list = new ArrayList<BookSource>(result.values());
        // Sorts by ascending weight, so weights 3 and 1 order the weight-1 source first. HashMap
        // values come in no set order, so the order of equal weights is not fixed.
        Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                return compareWeight((BookSource)lhs, (BookSource)rhs);
            }
            private int compareWeight(BookSource lhs, BookSource rhs){
                return lhs.weight - rhs.weight;
            }
            
            
        });

        filterHidden(list);
        adapter.setItems(list, true);

        fetchRemoteConfig(activity, adapter);
    }

    /**
     * Reads the whole asset, sized by available(), decodes it as UTF-8 and parses it as a JSON
     * array. Items are parsed without the type check. A later item with the same id overwrites an
     * earlier one. IOException and JSONException propagate to loadSources.
     */
    void loadDefaultSources(Activity activity, HashMap<String, BookSource> sources) throws IOException, JSONException {
        // read default sources from store.json
        InputStream input = activity.getAssets().open("store.json");
        int size = input.available();
        byte[] buffer = new byte[size];
        input.read(buffer);
        input.close();
        String json = new String(buffer, "UTF-8");
        JSONArray array = new JSONArray(json);
        // parse JSONObject and add to map
        for (int i = 0; i < array.length(); i++) {
            BookSource info = parseSource(array.getJSONObject(i), false);
            if (info != null) {
                sources.put(info.id, info);
            }
        }
    }

    // Remove those in the BookSources (added previously) exist.
    void removeListed(HashMap<String, BookSource> sources, JSONObject object) throws JSONException {
        // Ids that are not in the map are ignored by HashMap.remove.
        JSONArray toRemove = object.optJSONArray("to_remove");
        if (toRemove != null) {
            for (int i = 0; i < toRemove.length(); i++) {
                sources.remove(toRemove.getString(i));
            }
        }
    }

    /**
     * Maps JSON keys to BookSource setters. The two arrays are paired by index, so their order
     * must match: "description" goes to setDescribe and "is_nocard_showing" goes to
     * setNoCardShowing. If any lookup throws, the map stays empty and no to_modify key applies. id
     * and type have no entry, so to_modify cannot change them.
     */
    HashMap<String, Method> buildSetterMap() {
        HashMap<String, Method> setterMap = new HashMap<String, Method>();
        try {
            Method methodSetName = null;
            Method methodSetDescribe = null;
            Method methodSetIcon = null;
            Method methodSetUrl = null;
            Method methodSetParams = null;
            Method methodSetWeight = null;
            Method methodSetCarrier_restriction = null;
            Method methodSetNoCardShowing = null;
            methodSetName = BookSource.class.getMethod("setName", new Class[]{String.class});
            methodSetDescribe = BookSource.class.getMethod("setDescribe", new Class[]{String.class});
            methodSetIcon = BookSource.class.getMethod("setIcon", new Class[]{String.class});
            methodSetUrl = BookSource.class.getMethod("setUrl", new Class[]{String.class});
            methodSetParams = BookSource.class.getMethod("setParams", new Class[]{String.class});
            methodSetWeight = BookSource.class.getMethod("setWeight", new Class[]{int.class});
            methodSetCarrier_restriction = BookSource.class.getMethod("setCarrier_restriction", new Class[]{ArrayList.class});
            methodSetNoCardShowing = BookSource.class.getMethod("setNoCardShowing", new Class[]{boolean.class});

            Method[] mMethods = {
                methodSetName, methodSetDescribe, methodSetIcon, methodSetUrl, methodSetParams, methodSetWeight, methodSetCarrier_restriction,
                methodSetNoCardShowing,
            };
            String[] field = {"name", "description", "icon", "url", "params", "weight", "carrier_restriction", "is_nocard_showing"};
            for (int i = 0; i < field.length; i++) {
                setterMap.put(field[i], mMethods[i]);
            }
        } catch (NoSuchMethodException e) {
            Log.e(LOADER_NAME, "No such method!");
            e.printStackTrace();
        }

        return setterMap;
    }

    void fetchRemoteConfig(final Activity activity, final AbsBaseAdapter<BookSource> adapter) {

        // A byte[] response is written to the same preference file and key that
        // mergeLocalOverrides reads. Any other response type is ignored. commit writes
        // synchronously. The error overload only logs.
        CacheLoader.LoadCallback callback = new CacheLoader.LoadCallback() {
            @Override
            public void onResult(int status, Object response) {
                Log.i(LOADER_NAME, "Got response from server.");
                if (response instanceof byte[]) {
                    SharedPreferences sp = activity.getSharedPreferences(STORE_CONTROL_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    try {
                        String mJSON = new String((byte[]) response, "UTF-8");
                        editor.putString(STORE_CONTROL_KEY, mJSON);
                        editor.commit();
                        Log.i(LOADER_NAME, "Response saved.");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(LOADER_NAME, "Response is not UTF-8 ?");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResult(int status, String error) {
                Log.w(LOADER_NAME, "Error occured when request server: " + error);
            }
        };

        // refresh starts the request. Its result is not applied to the adapter in this call.
        CacheLoader cacheLoader = new CacheLoader(activity, SynchroApi.STORE_CONTROL_URL, EXPIRE_MINUTES, callback);
        cacheLoader.refresh();
    }

    // Merge control items with locale which are from server
    void mergeLocalOverrides(Activity activity, HashMap<String, BookSource> sources) {

        SharedPreferences sp = activity.getSharedPreferences(STORE_CONTROL_KEY, Context.MODE_PRIVATE);
        // The default "{}" means that before any response has been stored, all three steps below
        // do nothing.
        String json = sp.getString(STORE_CONTROL_KEY, "{}");

        try {
            JSONObject object = new JSONObject(json);
            // Steps run in the order remove, add, modify. An id listed in both to_remove and
            // to_add therefore ends up present, and to_modify can change items added by to_add. A
            // JSONException in one step skips the later steps but keeps earlier changes.
            removeListed(sources, object);
            applyToAdd(sources, object);
            applyToModify(sources, object);
        } catch (JSONException e) {
            Log.w(LOADER_NAME, "Exception occured when mix default with server.");
            e.printStackTrace();
        }

    }

    void applyToAdd(HashMap<String, BookSource> sources, JSONObject object) throws JSONException {
        JSONArray toAdd = object.optJSONArray("to_add");
        if (toAdd != null) {
            for (int i = 0; i < toAdd.length(); i++) {
                // Checked parsing drops items with an unlisted type or an activity class that
                // cannot be loaded. An item whose id matches a default replaces that default.
                BookSource info = parseSource(toAdd.getJSONObject(i), true);
                if (info != null) {
                    sources.put(info.id, info);
                }
            }
        }
    }

    /**
     * len is assigned inside the condition and is used for the loop. Keys without a setter,
     * including id, are ignored. Each value is converted by the setter's parameter type, so
     * {"id":"x","weight":5} calls setWeight(5). A non-numeric weight makes getInt throw, which
     * ends every remaining modification. A failing invoke is only logged.
     */
    void applyToModify(HashMap<String, BookSource> sources, JSONObject object) throws JSONException {
        int len = 0;
        JSONArray toModify = object.optJSONArray("to_modify");
        if (toModify == null || (len = toModify.length()) == 0) {
            return;
        }

        HashMap<String, Method> setterMap = buildSetterMap();

        for (int i = 0; i < len; i++) {
            JSONObject item = toModify.getJSONObject(i);
            String id = item.getString("id");
            if (!sources.containsKey(id)) {
                // An unknown id skips only this entry.
                continue;
            }

            BookSource source = sources.get(id);
            Iterator keys = item.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (setterMap.containsKey(key)) {
                    Object param = null;
                    Method mMethod = setterMap.get(key);
                    Class<?> mClass = mMethod.getParameterTypes()[0];
                    if (mClass == int.class) {
                        param = Integer.valueOf(item.getInt(key));
                    } else if (mClass == ArrayList.class) {
                        param = parseStringArray(item, key);
                    } else if (mClass == boolean.class) {
                        // optBoolean yields false for a value it cannot read as a boolean.
                        param = Boolean.valueOf(item.optBoolean(key));
                    } else {
                        param = item.getString(key);
                    }
                    try {
                        mMethod.invoke(source, new Object[]{param});
                    } catch (Exception e) {
                        Log.e(LOADER_NAME, "Modify action failed.");
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
