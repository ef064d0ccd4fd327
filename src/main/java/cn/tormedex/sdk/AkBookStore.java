/*
 * Static entry points for a host app that share their state through static fields. init sets
 * preferences and AppConfig, builds a configuration through j and passes it to g_2, starts the
 * channel task, cache cleaning and SIM monitoring, and can also start a login task. The other
 * methods create store fragments, open a book's detail screen, or save the store listener, a
 * detail View and display settings. Background tasks share one fixed pool of five threads.
 */
package cn.tormedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.tormedex.AppConfig;
import com.tormedex.AppManager;
import com.tormedex.activity.BookDetailActivity;
import com.tormedex.bean.RegisterBean;
import com.tormedex.bean.RegisterParameter;
import com.tormedex.channel.AddInternalChannelTask;
import com.tormedex.fragment.BookstoreClassifyFragment;
import com.tormedex.fragment.BookstoreFragment;
import com.tormedex.fragment.BookstoreSearchFragment;
import com.tormedex.fragment.BookstoreTopFragment1;
import com.tormedex.fragment.H5BookStoreBaseFragment;
import com.tormedex.mms.transaction.SimStateMonitor;
import com.tormedex.net.AppIdentity;
import com.tormedex.net.DataRequestManager;
import com.tormedex.skin.RevealConfig;
import com.tormedex.util.AnalyticsUtils;
import com.tormedex.util.AppPrefs;
import com.tormedex.util.LogUtil;
import com.iss.b.b.g_2;
import com.iss.b.b.h;
import com.iss.b.b.j;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * SDK同一入口，静态调用
 * sdk api调用，包括sdk初试化，SDK界面调用如fragment，act.
 */
public class AkBookStore {

    /**
     * The pool has a fixed size of five, so ImplicitLoginTask and CacheCleanTask wait in its queue
     * when all threads are busy.
     */
    static Executor executor = Executors.newFixedThreadPool(5);
    /**
     * sdk bookstore回调能力的实现
     */
    private static AkListenerBookStore listenerStore = null;
    /**
     * sdk初始化成功标志
     */
    private static boolean initialized = false;

    /**
     * sdk打开书籍弹窗功能
     */
    private static View exBookDetailView = null;

    private static boolean enabled = true;

    private static WindowManager windowManager = null;
    private static View exBookDetailViewHolder = null;

    /**
     * sdk打印
     *
     * @param log 打印信息
     */
    private static void log(String log) {
        LogUtil.log("_AkBookStore_", log);
    }

    /**
     * 未登录且SIM卡可用时，启动隐式登录任务
     *
     * @param context 上下文
     */
    private static void startIcitLoginTask(Context context) {
        // The task gets the application context, so work waiting in the queue does not keep the
        // caller's Activity.
        Context applicationContext = context.getApplicationContext();
        // A task is queued only when the isIcitLogin preference is false and SimStateMonitor
        // reports the SIM as ready.
        if (!AppPrefs.getInstance(applicationContext).getBoolean("isIcitLogin") && SimStateMonitor.isSimReady(applicationContext)) {
            ImplicitLoginTask task = new ImplicitLoginTask(applicationContext);
            executor.execute(task);
        }
    }

    /**
     * 同步注册
     *
     * @param context 上下文
     */
    static void syncRegister(Context context) {
        try {
            RegisterParameter registerRequest = new RegisterParameter(context);
            RegisterBean registerInfo = null;
            try {
                // A network failure leaves registerInfo null, so nothing is saved.
                registerInfo = DataRequestManager.getInstance(context).register(registerRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The user id and basicUrl are saved only for status "0"; the channel fee is saved
            // only when it is not empty, so an earlier value survives an empty one.
            if (registerInfo != null && "0".equals(registerInfo.getPublicBean().getStatus())) {
                AppPrefs.getInstance(context).saveUserId(registerInfo.getUserId(), registerInfo.basicUrl);
                if (!TextUtils.isEmpty(registerInfo.getChannelFee())) {
                    AppPrefs.getInstance(context).setChannelFee(registerInfo.getChannelFee());
                }
            }
        } catch (Exception e) {
            // The outer catch also covers a missing public bean or a failing RegisterParameter
            // constructor, so no Exception leaves this method.
            e.printStackTrace();
        }
    }

    /**
     * 获取SDK打开书籍弹窗功能接口
     *
     * @return View
     */
    public static View getExBookDetailView() {
        return exBookDetailView;
    }

    /**
     * sdk内置界面回调接口实现
     *
     * @return AkListenerBookStore
     */
    public static AkListenerBookStore getListenerStore() {
        return listenerStore;
    }

    /**
     * SDK初始化接口
     *
     * @param context         上下文
     * @param isLoadResources 为true时允许重复初始化，并启动隐式登录
     */
    public static void init(Context context, boolean isLoadResources) {
        final Context applicationContext = context.getApplicationContext();
        // These three calls run on every call, including a repeated one that returns early.
        AppPrefs.getInstance(context).setMode(true);
        AppPrefs.getInstance(context).setTitleEnabled(false);
        AppConfig.init();
        // A repeated call with isLoadResources false stops here; with true, the whole setup runs
        // again.
        if (!isLoadResources && initialized) {
            log("ak sdk init, Repeat!");
            return;
        } else {
            initialized = true;
            log("ak sdk init, GO!");
        }

        // initImagerLoader repeats this same chain, so changes here need to be made there too.
        h config = new j(applicationContext)
                .b(3).a()
                .a(new com.iss.b.a.a.b.c())
                .a(com.iss.b.b.a.h.LIFO)
                .b()
                .c();
        g_2.a().a(config);
        AppManager.getInstance().init(applicationContext);

        AnalyticsUtils.setDebugMode(true);
        AnalyticsUtils.openDurationTrack(false);

        AddInternalChannelTask channelTask = new AddInternalChannelTask(applicationContext);
        channelTask.start();
        // A saved available_ip preference is applied again through AppIdentity on each init.
        String testIp = AppPrefs.getInstance(applicationContext).getString("available_ip");
        if (!TextUtils.isEmpty(testIp)) {
            AppIdentity.setAvailableIp(applicationContext, testIp);
        }
        // CacheCleanTask goes onto the shared pool, so init does not wait for it.
        executor.execute(new CacheCleanTask(applicationContext));
        SimStateMonitor.register(applicationContext);

        if (isLoadResources) {
            // Only the isLoadResources path can start the login task.
            startIcitLoginTask(applicationContext);
        }
    }

    /**
     * 只初始化图片加载器
     *
     * @param context 上下文
     */
    public static void initImagerLoader(Context context) {
        final Context applicationContext = context.getApplicationContext();
        h config = new j(applicationContext)
                .b(3).a()
                .a(new com.iss.b.a.a.b.c())
                .a(com.iss.b.b.a.h.LIFO)
                .b()
                .c();
        g_2.a().a(config);

    }

    /**
     * sdk打开bookstore界面
     *
     * @param activity 调用者活动
     * @param bookId   需要打开书籍定位
     * @param listener listener 专门为书城支持回调接口（界面，书籍等）
     */
    public static void intentBookStore(Activity activity, String bookId, AkListenerBookStore listener) {
        log("intentBookStore,bid:" + bookId);
        // A null listener or activity throws at once, before any state changes.
        if (listener == null || activity == null) {
            throw new NullPointerException();
        }
        // The listener is stored even when bookId is empty; in that case no screen opens.
        setListenerStore(listener);
        if (!TextUtils.isEmpty(bookId)) {
            Intent intent = new Intent(activity, BookDetailActivity.class);
            // The id is trimmed before it is put in the intent.
            intent.putExtra("bookId", "" + bookId.trim());
            activity.startActivity(intent);
        }
    }

    /**
     * sdk支持性判断
     *
     * @return true
     */
    public static boolean isSupport(Context context) {
        log("isSupport");
        // Returns true for any context.
        return true;
    }

    /**
     * 生成sdk书城fragment，
     *
     * @return fragment
     */
    public static Fragment newFragmentBookStore() {
        return new BookstoreFragment();
    }


    public static Fragment newFragmentClassify() {
        return new BookstoreClassifyFragment();
    }


    public static Fragment newFragmentFeatured() {
        return new H5BookStoreBaseFragment();
    }

    /**
     * 生成sdk搜索界面
     *
     * @return fragment
     */
    public static Fragment newFragmentSearch() {
        return new BookstoreSearchFragment();
    }

    /**
     * 生成sdk， TOP fragment，
     *
     * @return fragment
     */
    public static Fragment newFragmentTop() {
        return new BookstoreTopFragment1();
    }

    public static void setDzSdkBottom(Context context, int bottom) {
        AppPrefs.getInstance(context).setBottomPadding(bottom);
    }

    /**
     * sdk打开书籍弹窗功能接口
     *
     * @param exBookDetailText View
     */
    public static void setExBookDetailText(View exBookDetailText) {
        exBookDetailView = exBookDetailText;
    }

    /**
     * 设置开启支持个性化精选频道
     *
     * @param context     上下文
     * @param enableStart 是否开启
     */
    public static void setFeatureChannelEnable(Context context, boolean enableStart) {
        AppPrefs.getInstance(context).setFeatureEnabled(enableStart);
    }

    /**
     * sdk内置界面回调接口实现
     */
    public static void setListenerStore(AkListenerBookStore listener) {
        // Replaces any earlier listener; the static field keeps this reference until the next
        // call.
        listenerStore = listener;
    }

    /**
     * 显扬动画背景是否开启
     *
     * @param rEnabled 背景可开启
     */
    public static void setRevealBgEnable(boolean rEnabled) {
        RevealConfig.setBgEnable(rEnabled);
    }

    /**
     * 设置启动动画时间
     *
     * @param time 时间
     */
    public static void setRevealDrawBgTime(long time) {
        RevealConfig.setDrawBgTime(time);
    }

    /**
     * 启动动画开关
     *
     * @param rEnabled 动画可开启
     */
    public static void setRevealEnable(boolean rEnabled) {
        RevealConfig.setEnable(rEnabled);
    }

    /**
     * @param color 标题颜色
     */

    public static void setTitleColor(int color) {
        AppConfig.titleColor = color;
    }


}
