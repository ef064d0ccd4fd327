package com.tormedex.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.tormedex.util.LogUtil;

/**
 * SIM卡状态
 */
public class SimStateMonitor extends BroadcastReceiver {
    private static SimStateMonitor receiver;

    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static synchronized void register(Context context) {
        if (receiver == null) {
            receiver = new SimStateMonitor();
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter("android.intent.action.SIM_STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug("sim state: " + isSimReady(context));
    }
}
