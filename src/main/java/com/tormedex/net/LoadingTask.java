package com.tormedex.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.tormedex.dialog.LoadingDialog;

/**
 * 网络获取数据
 */
public abstract class LoadingTask extends AsyncTask {
    /**
     * Controls the inline rLLoadingView. It is used only when isShow is false, that is, when no
     * dialog was created.
     */
    protected boolean isLoadingShow = true;
    /** dialog */
    LoadingDialog dialogLoading = null;
    /** 后续任务 */
    protected Runnable nextRunnable;
    /** 是否使用dialog*/
    private boolean isShow = true;
    /** isExecuteFinsh */
    boolean isExecuteFinsh = false;
    /** context */
    public Activity activity;

    /** 异常 */
    public String exception;

    //**自定义背景**//////////////////////////////////////////////////////////////////////////////////////
    private RelativeLayout rLLoadingView = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 精简方法
     * @param activity activity
     */
    public LoadingTask(Activity activity) {
        // Default: the dialog is shown and the back key cancels the task.
        this(activity, true, true);
    }


    /**
     * 网络请求数据.
     * @param activity         activity
     * @param isShow           isShow
     * @param cancelListener   cancelListener
     * @param rLLoadingView    rLLoadingView
     * @param isLoadingshow    isLoadingshow
     */
    public LoadingTask(Activity activity, DialogInterface.OnCancelListener cancelListener,
                       boolean isShow,
                       RelativeLayout rLLoadingView, boolean isLoadingshow) {
        // Back-key cancel is fixed to true here.
        this(activity, cancelListener, true, isShow);
        this.isLoadingShow = isLoadingshow;
        this.rLLoadingView = rLLoadingView;
    }

    /**
     * 精简方法.
     *  @param activity activity
     * @param isShow   isShow
     * @param cancelListener cancelListener
     */
    public LoadingTask(Activity activity, DialogInterface.OnCancelListener cancelListener, boolean isShow) {
        // Back-key cancel is fixed to true here.
        this(activity, cancelListener, true, isShow);
    }


    /**
     * 网络请求数据.
     * @param activity         activity
     * @param cancelListener      cancelListener
     * @param cancelOnKeyback  cancelOnKeyback
     * @param isShow           isShow
     */
    public LoadingTask(Activity activity, DialogInterface.OnCancelListener cancelListener,
                       boolean cancelOnKeyback, boolean isShow) {
        //是否执行完成
        isExecuteFinsh = false;
        this.activity = activity;
        this.isShow = isShow;
        // dialogLoading is always null at this point in construction. The dialog exists only when
        // isShow is true, and every later use checks for null.
        if (dialogLoading == null) {
            if (isShow) {
                dialogLoading = new LoadingDialog(activity);
                // Touching outside never closes the dialog. Only the back key can, and only when
                // cancelOnKeyback is true.
                dialogLoading.setCanceledOnTouchOutside(false);
                // 在管理器中取消本次处理
                dialogLoading.setCancelable(cancelOnKeyback);
                //同时取消增加的监听
                dialogLoading.setOnCancelListener(new LoadingCancelListener(this, cancelOnKeyback, cancelListener));
            }
        }
    }


    /**
     * 网络请求数据.
     * @param activity         activity
     * @param cancelOnKeyback  cancelOnKeyback
     * @param isShow     isShow
     */
    public LoadingTask(Activity activity, boolean cancelOnKeyback, boolean isShow) {
        // No extra cancel listener is attached.
        this(activity, null, cancelOnKeyback, isShow);
    }



    /**
     * 网络请求数据.
     * @param activity         activity
     * @param cancelOnKeyback  cancelOnKeyback
     * @param isShow           isShow
     * @param rLLoadingView    rLLoadingView
     * @param isLoadingshow    isLoadingshow
     */
    public LoadingTask(Activity activity, boolean cancelOnKeyback,
                       boolean isShow, RelativeLayout rLLoadingView, boolean isLoadingshow) {
        this(activity, cancelOnKeyback, isShow);
        this.isLoadingShow = isLoadingshow;
        this.rLLoadingView = rLLoadingView;
    }



    /**
     * 网络请求数据.
     * @param activity         activity
     * @param cancelOnKeyback  cancelOnKeyback
     * @param isShow     isShow
     * @param rLLoadingView    rLLoadingView
     * @param isLoadingshow    isLoadingshow
     * @param nextRunnable     nextRunnable
     */
    public LoadingTask(Activity activity, boolean cancelOnKeyback,
                       boolean isShow, RelativeLayout rLLoadingView, boolean isLoadingshow,
                       Runnable nextRunnable) {
        this(activity, cancelOnKeyback, isShow);
        this.isLoadingShow = isLoadingshow;
        this.rLLoadingView = rLLoadingView;
        this.nextRunnable = nextRunnable;
    }

    /**
     * 多任务处理.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeNew(Object... params) {
        // On API 11 and later, execute() runs tasks one at a time. The thread pool lets several
        // LoadingTasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }


    /**
     * 异步加载处理.
     */
    @Override
    protected Object doInBackground(Object... params) {
        // The default does nothing and returns null, so onPostExecute receives null unless a
        // subclass overrides this.
        return null;
    }


    /**
     * 执行完成后.
     */
    @Override
    protected void onPostExecute(Object result) {
        // 取消对话框
        if (activity != null && !activity.isFinishing() && dialogLoading != null) {
            dialogLoading.dismiss();
        }

        if (activity != null && !activity.isFinishing() && !isShow && rLLoadingView != null && isLoadingShow) {
            rLLoadingView.setVisibility(View.GONE);
        }

        // Set after dismissal so the timeout timer leaves the dialog alone. AsyncTask skips
        // onPostExecute when the task is cancelled, so in that case this flag stays false.
        isExecuteFinsh = true;
        super.onPostExecute(result);
    }


    /**
     * 取消后.
     */
    @Override
    protected void onCancelled() {
        if (activity != null && !activity.isFinishing() && !isShow && rLLoadingView != null && isLoadingShow) {
            rLLoadingView.setVisibility(View.GONE);
        }
        super.onCancelled();
    }


    /**
     * 执行前.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 显示对话框
        if (activity != null && !activity.isFinishing() && dialogLoading != null && isShow) {

            dialogLoading.showLoading();
            //开始倒数计时
            LoadingCountDownTimer mCountDownTimer = new LoadingCountDownTimer(this, 1000, 1000);
            mCountDownTimer.start();
        }

        if (activity != null && !activity.isFinishing() && !isShow && rLLoadingView != null && isLoadingShow) {
            rLLoadingView.setVisibility(View.VISIBLE);
        }

    }

}
