/*
 * Base activity that sends Handler messages on to the subclass's handleMessage. It installs a
 * process-wide crash handler, set up with an emergency routine that saves state and then kills the
 * process. While in the foreground it watches the SD card. When the card is not mounted, it shows
 * a dialog that cannot be dismissed and whose only way out is to save history and go to the home
 * screen. It also sets the transition animation for finish and for every startActivity that names
 * a component.
 */
package com.fenrora.api.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.View;

import com.fenrora.BaseActivity;
import com.fenrora.R;
import com.fenrora.api.ContextHolder;
import com.fenrora.api.SdcardListener;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.util.CrashHandler;
import com.fenrora.core.util.SdcardStatusMonitor;
import com.fenrora.data.BackupStore;
import com.fenrora.mine.UserExperience;
import com.fenrora.mine.UserExperienceStore;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;

public abstract class HandlerActivity extends BaseActivity implements View.OnClickListener,
        SdcardListener {
    static class ActivityHandler extends Handler {
        /**
         * A strong reference, so posted messages keep the activity reachable until they are
         * handled.
         */
        final HandlerActivity activity;

        ActivityHandler(HandlerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handleMessage(msg);
        }
    }

    interface Callback {
        void perform();
    }

    /**
     * Handler() binds to the looper of the thread that constructs the activity, so handleMessage
     * runs on that thread.
     */
    public final Handler mHandler = new ActivityHandler(this);

    protected final void backToHome() {
        // Opens the launcher's home screen; this activity is not finished by it.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    protected abstract void execute();

    public void finish() {
        // The right-out animation replaces the default close transition. System.gc only requests a
        // collection.
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.right_out);
        System.gc();
        System.gc();
    }

    protected int getEnterAnim() {
        return R.anim.zoom_enter;
    }

    protected int getExitAnim() {
        return R.anim.zoom_exit;
    }

    protected int getExitAnimByEnter() {
        return R.anim.fade_exit;
    }

    public final Handler getHandler() {
        return mHandler;
    }

    protected abstract void handleMessage(final Message msg);

    public void onClick(View v) {
        int vid = v.getId();

        // Maps the four title-bar labels to tab indices 0 to 3. Any other view id is ignored.
        if (vid == R.id.title_bar_label_one) {
            onTabClick(0);
        }
        else if (vid == R.id.title_bar_label_two) {
            onTabClick(1);
        }
        else if (vid == R.id.title_bar_label_three) {
            onTabClick(2);
        }
        else if (vid == R.id.title_bar_label_four) {
            onTabClick(3);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default handler is process-wide, so each activity's onCreate replaces it. Crashes
        // then reach the emergency routine of the most recently created activity. mEmergency is an
        // instance initializer, so it is already set by the time onCreate runs.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(mEmergency));
    }

    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        System.gc();
    }

    protected void onPause() {
        super.onPause();
        StatHelper.recordPause(this);
        // Unregistered on pause, so card events reach this activity only between onResume and
        // onPause.
        SdcardStatusMonitor.getInstance().unregister(getApplicationContext());
    }

    protected void onResume() {
        super.onResume();
        // Registers first and then checks the current state at once, since a change while paused
        // was not delivered.
        SdcardStatusMonitor.getInstance().register(getApplicationContext(), this);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            onSdcardStatusChanged(true);
        }
        else {
            onSdcardStatusChanged(false);
        }
    }

    public final void onSdcardStatusChanged(boolean mountedState) {
        // A mounted card needs no action. Each call with an unmounted card builds and shows a new
        // dialog.
        if (!mountedState) {
            BaseDialog.Builder builder = new BaseDialog.Builder(this);

            builder.setTitle(R.string.sdcard_unmounted)
                    .setPositiveButton(R.string.quit_force,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Dismisses the dialog first, then saves history while the
                                    // application context is still available, then leaves to the
                                    // home screen.
                                    BackupStore.saveHistory(getApplicationContext());
                                    backToHome();
                                }
                            });
            BaseDialog dialog = builder.getDialog();
            // Not cancelable, so Back cannot close it; the button is the only way out.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    protected void onTabClick(int index) {
    }

    public void saveWhenCrash() {
    }

    protected void setTabLine(int index) {
    }

    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The animation is set after launching. Intents with no explicit component keep the
        // default transition.
        ComponentName name = intent.getComponent();

        if (name != null) {
            // The match is a substring test on the class name: a name containing "ReaderActivity"
            // or "ReadActivity" gets the zoom transition, and every other name gets the right-in
            // slide.
            if (name.getClassName().contains("ReaderActivity")
                    || name.getClassName().contains("ReadActivity")) {
                overridePendingTransition(R.anim.zoom_enter, R.anim.fade_exit);
            }
            else {
                overridePendingTransition(R.anim.right_in, R.anim.none);
            }
        }
    }

    /**
     * Crash path: saves state through saveWhenCrash, saves user stats on a new thread and waits
     * for it, then finishes this activity and kills the process.
     */
    private final ContextHolder mEmergency = new ContextHolder() {

        public Context getContext() {
            return getApplicationContext();
        }

        public void release() {
            saveWhenCrash();
            if (SynchroApi.userStats != null) {
                Thread saver = UserExperienceStore.saveExperience(SynchroApi.userStats);
                AppLog.logVerbose("在紧急的情况下保存了阅历数据" + UserExperience
                        .toJsonString(SynchroApi.userStats));
                try {
                    // Waits for the save thread so the process is not killed before the data is
                    // written.
                    saver.join();
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag and goes on to shut down without waiting.
                    Thread.currentThread().interrupt();
                }
            }

            HandlerActivity.this.finish();
            // Kills the process after finish, so nothing later in the crash path runs.
            Process.killProcess(Process.myPid());
        }
    };
}
