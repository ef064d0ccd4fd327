/*
 * Wraps one private SharedPreferences file behind a singleton with a separate in-memory cache per
 * value type. getInstance must receive a non-null Context before any read or write, because that
 * call opens the file and the one shared editor; until then prefs and prefsEditor are null. Each
 * typed get checks its cache map under that map's lock and, on a miss, reads the file and caches
 * the result. Each put updates the cache, then writes through the shared editor and applyEditor.
 * The feature helpers build on these with fixed keys, and the user ID keys add the value returned
 * by getIMSI.
 */
package com.tormedex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.tormedex.common.AppInfo;
import com.tormedex.pay.mapping.UtilDalreren;

import java.util.HashMap;

/**
 * SharedPreferences管理器,带内存缓存
 */
public class AppPrefs
{
    // private prefs
    private static volatile SharedPreferences prefs = null;

    // private preferences editor
    private static SharedPreferences.Editor prefsEditor = null;

    /**
     * Created when the class loads; only the preferences file is opened lazily.
     */
    private static AppPrefs instance = new AppPrefs();

    /**
     * Application context from the latest non-null argument to getInstance, so no Activity is
     * kept; it is also passed to the UtilDalreren and ChannelUtils lookups.
     */
    private static Context appContext = null;

    /**
     * Boxed values keyed by preference key, one map per type, and each map is also the lock for
     * its own reads and writes. Values written through saveUserId never enter these maps.
     */
    final HashMap boolCache = new HashMap();

    final HashMap longCache = new HashMap();

    final HashMap intCache = new HashMap();

    final HashMap stringCache = new HashMap();

    private AppPrefs()
    {
    };

    public static AppPrefs getInstance(Context ctx)
    {
        // A null ctx keeps the earlier appContext, so later callers may pass null once a first
        // call has supplied a context.
        if (ctx != null)
        {
            appContext = ctx.getApplicationContext();
        }

        // Double-checked locking: prefs is volatile, so the outer check skips the lock once the
        // file is open, and the inner check stops two threads from both opening it.
        if (prefs == null)
        {
            synchronized (AppPrefs.class)
            {
                if (prefs == null)
                {
                    // With no context yet, prefs stays null and the instance is still returned;
                    // the next call that brings a context opens the file.
                    if (appContext != null)
                    {
                        SharedPreferences opened = appContext.getSharedPreferences("melroro.shareInfo", Context.MODE_PRIVATE);
                        // This single editor is shared by every put method; it is in place before
                        // another thread can see prefs set.
                        prefsEditor = opened.edit();
                        prefs = opened;
                    }
                }
            }
        }
        return instance;
    }

    private void applyEditor(SharedPreferences.Editor editor)
    {
        // apply() writes to disk in the background and exists from GINGERBREAD on; older releases
        // use the blocking commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    public int getInt(String key, int defValue)
    {
        synchronized (intCache)
        {
            int retVal;
            // On a miss, the value read is cached, including defValue when the key is absent, and
            // later calls return it whatever default they pass. Example: getInt("x", 5) on an
            // absent key caches 5, so getInt("x", 7) afterwards returns 5. getLong, getString and
            // getBoolean follow the same rule.
            if (intCache.containsKey(key))
            {
                retVal = (Integer) intCache.get(key);
            }
            else
            {
                retVal = prefs.getInt(key, defValue);
                intCache.put(key, retVal);
            }

            return retVal;
        }
    }

    public long getLong(String key, long defValue)
    {
        synchronized (longCache)
        {
            long retVal;
            if (longCache.containsKey(key))
            {
                retVal = (Long) longCache.get(key);
            }
            else
            {
                retVal = prefs.getLong(key, defValue);
                longCache.put(key, retVal);
            }

            return retVal;
        }
    }

    public String getString(String key)
    {
        // The empty default is what getProvinceInfo and getCityInfo return for a code with nothing
        // stored.
        return getString(key, "");
    }

    public String getString(String key, String defValue)
    {
        synchronized (stringCache)
        {
            String retVal;
            if (stringCache.containsKey(key))
            {
                retVal = (String) stringCache.get(key);
            }
            else
            {
                retVal = prefs.getString(key, defValue);
                stringCache.put(key, retVal);
            }

            return retVal;
        }

    }

    public void setBottomPadding(int pad)
    {
        putInt("dz.sdk.bottom.padding", pad);
    }

    public void putBoolean(String key, boolean value)
    {
        synchronized (boolCache)
        {
            // The cache changes before the disk write, so reads in this process see the new value
            // at once, even while apply() is still pending.
            boolCache.put(key, value);
        }

        // write data
        prefsEditor.putBoolean(key, value);
        applyEditor(prefsEditor);
    }

    /**
     * 设置是否显示标题..
     */
    public void setTitleEnabled(boolean enable)
    {
        putBoolean("dz.sdk.title.enable", enable);
    }

    public boolean isReceiveMessage()
    {
        return getBoolean("isReceiveMsg");
    }

    /**
     * 获取用户ID，用户ID与获取该ID的IMSI相关，如果IMSI不一致，返回空串
     * 
     * @return String userID
     */
    public String getUserId()
    {
        String iMSI = "";
        // A failed or null lookup leaves this segment empty, so the key reduces to "sp.user.id"
        // followed by the suffix.
        try
        {
            iMSI = UtilDalreren.getDefault(appContext).getIMSI(appContext);
            if (iMSI == null)
            {
                iMSI = "";
            }
        }
        catch (Exception e)
        {
            LogUtil.printStackTrace(e);
        }

        // Reads prefs directly rather than through stringCache, so an ID just written by
        // saveUserId, which bypasses the cache, is seen right away.
        return prefs.getString("sp.user.id" + iMSI + AppInfo.getUserIdSuffix(), "");
    }

    public void putInt(String key, int value)
    {
        synchronized (intCache)
        {
            intCache.put(key, value);
        }

        // write data
        prefsEditor.putInt(key, value);
        applyEditor(prefsEditor);
    }

    public void putLong(String key, long value)
    {
        synchronized (longCache)
        {
            longCache.put(key, value);
        }

        // write data
        prefsEditor.putLong(key, value);
        applyEditor(prefsEditor);
    }

    public void putString(String key, String value)
    {
        synchronized (stringCache)
        {
            stringCache.put(key, value);
        }

        // write data
        prefsEditor.putString(key, value);
        applyEditor(prefsEditor);
    }

    /**
     * 设置功能是否启用..
     */
    public void setFeatureEnabled(boolean enable)
    {
        putBoolean("dz.sdk.feature.enable", enable);
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        synchronized (boolCache)
        {
            boolean retVal;
            if (boolCache.containsKey(key))
            {
                retVal = (Boolean) boolCache.get(key);
            }
            else
            {
                retVal = prefs.getBoolean(key, defValue);
                boolCache.put(key, retVal);
            }

            return retVal;
        }
    }

    public String getUserIdBackup()
    {
        String iMSI = "";
        try
        {
            iMSI = UtilDalreren.getDefault(appContext).getIMSI(appContext);
        }
        catch (Exception e)
        {
            LogUtil.printStackTrace(e);
        }

        // Unlike getUserId, this goes through getString, so the first result is cached under the
        // full key.
        return getString("sp.user.id_backup" + iMSI + AppInfo.getUserIdSuffix(), "");
    }

    public void setChannelFee(String value)
    {
        putString("sp.channel.fee", value);
    }

    public void setMode(boolean isDev)
    {
        putBoolean("dz.sdk.mode", isDev);
    }

    /**
     * 保存用户ID，用IMSI锁定用户ID与用户身份的关系
     * 
     * @return boolean
     */
    public boolean saveUserId(String userID, String code)
    {
        String subscriberId = "";
        try
        {
            subscriberId = UtilDalreren.getDefault(appContext).getIMSI(appContext);
            if (subscriberId == null)
            {
                subscriberId = "";
            }
        }
        catch (Exception e)
        {
            LogUtil.printStackTrace(e);
        }

        // Goes straight to the shared editor; stringCache is not updated.
        prefsEditor.putString("sp.user.id" + subscriberId + code, userID);

        // When the subscriber value is empty, the first key is already "sp.user.id" + code, so a
        // second write would only repeat it.
        if (!TextUtils.isEmpty(subscriberId))
        {
            prefsEditor.putString("sp.user.id" + code, userID);
        }

        // commit() blocks and reports whether the write succeeded, which the background apply()
        // cannot.
        return prefsEditor.commit();
    }

    public String getChannelFee()
    {
        String val = getString("sp.channel.fee", "");
        // An empty stored fee falls back to the channel from ChannelUtils and stores that value,
        // so later calls skip the lookup unless the channel was empty too.
        if (TextUtils.isEmpty(val))
        {
            val = ChannelUtils.getChannel(appContext);
            setChannelFee(val);
        }

        return val;
    }

    /**
     * 获取code对应的省份信息
     */
    public String getProvinceInfo(String code)
    {
        // The code is used as a key prefix: code "31" reads key "31sp.dz.client.province.info".
        return getString(code + "sp.dz.client.province.info");
    }

    /**
     * 获取code对应的城市信息
     */
    public String getCityInfo(String code)
    {
        return getString(code + "sp.dz.client.city.info");
    }

    /**
     * Null means not computed yet. isGxbPaused fills it on the first call and never refreshes it,
     * so later changes to "gxb.net.pause" or "gxbIsCheck" go unseen for the life of the process.
     */
    Boolean gxbPaused = null;

    public boolean isGxbPaused()
    {
        if (gxbPaused == null)
        {
            String channel = ChannelUtils.getChannel(appContext);
            // gxb默认关闭网络..
            gxbPaused = getBoolean("gxb.net.pause",
                    "K999999".equals(channel) || "K101027".equals(channel));

            boolean isCheckd = AppPrefs.getInstance(appContext).getBoolean("gxbIsCheck", true);
            // True only for the two listed channel values, and then only when "gxbIsCheck" is
            // false or "gxb.net.pause" is true. For those channels the pause flag defaults to
            // true, so with neither key stored the result is true.
            gxbPaused = ("K999999".equals(channel) || "K101027".equals(channel))
                    && ((!isCheckd) || gxbPaused);
        }

        return gxbPaused;
    }

    public void incrementAppCounter()
    {
        // An unset counter reads as 0, so the first call stores 1.
        int count = getAppCounter();
        count++;
        putInt("app.counter", count);
    }

    public int getAppCounter()
    {
        return getInt("app.counter", 0);
    }

    public static final int[] sampleSteps = new int[] {
            13, 17, 19, 21, 25, 28, 31, 34, 37, 40
    };

    private final String usernameKey = "username";

    private final String uploadListKey = "uploadlist";

    private final String userIdKey = "sp.user.id";

    private final String userIdBackupKey = "sp.user.id_backup";

    private final String channelFeeKey = "sp.channel.fee";

    public boolean isLswOn()
    {
        return getBoolean("lsw.on");
    }

    public boolean isTitleEnabled()
    {
        return getBoolean("dz.sdk.title.enable", true);
    }

    private int cachedPayWay = -1;

    private int cachedWayFlag = -1;

    private boolean checkedFlag = false;

    private int retryCount = 3;

    public boolean needsPayWayCheck()
    {
        return "2".equals("1") && (cachedPayWay < 0);
    }

    public int getPayWay()
    {
        int payWay = 1;
        if ("2".equals("1"))
        {
            int way = cachedPayWay;
            if (way < 0)
            {
                way = getInt("dz.app.pay.way", -1);
                if (way < 0)
                {
                    if (2 == ChannelUtils.getCarrierType(appContext))
                    {
                        return payWay;
                    }
                    return 2;
                }
            }
            payWay = way;
        }
        return payWay;
    }

    // 记录应用第一次安装的时间
    public void recordInstallHour()
    {
        // Whole hours since the epoch: milliseconds divided by 3,600,000.
        long nowHours = System.currentTimeMillis() / (1000 * 60 * 60);
        long storedHours = getLong("dz.app.install.hour", -1);

        // Stores the current hour when none is stored (-1) or when the stored hour lies after now,
        // as after the clock was set back; otherwise the first recorded hour is kept.
        if (storedHours < 0 || storedHours > nowHours)
        {
            putLong("dz.app.install.hour", nowHours);
        }
    }

    // 计算安装后的小时数
    public long getInstallHours()
    {
        long nowHours = System.currentTimeMillis() / (1000 * 60 * 60);
        long storedHours = getLong("dz.app.install.hour", -1);

        if (storedHours < 0 || storedHours > nowHours)
        {
            putLong("dz.app.install.hour", nowHours);
        }
        // Read again after the possible reset, so the difference is never negative. Example:
        // stored 480000 and now 480024 give 24; a stored 480030 is reset to now and gives 0.
        long headmeiri = getLong("dz.app.install.hour", -1);

        return nowHours - headmeiri;
    }

    /**
     * 是否到达重新获取地理信息时间
     * 
     * @return true：达到时间，false：未达到
     */
    public boolean isLocationTimeReached()
    {
        boolean ret = false;
        long time = getLong("sp.dz.get.location.info.time", 0);

        // 0 means nothing stored and counts as reached. Otherwise the time is reached once the
        // current time is past the stored time: a time stored 5000 ms ago gives time_div 5000 and
        // returns true.
        if (time == 0)
        {
            LogUtil.d("province-》isReachTime:time==0,return true;");
            ret = true;
        }
        else
        {
            long time_div = System.currentTimeMillis() - time;
            if ((time_div - 0) > 0)
            {
                LogUtil.d("province-》isReachTime:time_div==" + time_div + ",return true");
                ret = true;
            }
            else
            {
                LogUtil.d("province-》isReachTime:time_div==" + time_div + ",return " + ret);
                ret = false;
            }
        }

        return ret;
    }

    public final String skinIdKey = "skinId";

    /**
     * H5网页缓存地址
     */
    public String getH5WebCacheUrl()
    {
        return getString("sp.h5webcache.feature.url", "");
    }

    public final String readerGuideKey = "reader_guide";

    public final String readerBrightnessKey = "reader_brightness";

    public final String readerBrightnessBlackKey = "reader_brightness_black";

    public final String readerFontSizeIndexKey = "reader_font_size_index";

    public final String readerAutoSpeedKey = "reader_auto_speed";

}
