/*
 * Forwards payment requests to a class loaded by simple name through JarClassLoader, calling its
 * static execute method by reflection. The constructor resolves the class once and sets the PayLog
 * record switch. Each execute call then looks up the method again and runs under the instance
 * lock.
 */
package com.tormedex.pay.mapping;

import android.content.Context;

import com.tormedex.AppContext;
import com.tormedex.util.ChannelUtils;
import com.tormedex.pay.Observer;
import com.tormedex.pay.classload.JarClassLoader;
import com.tormedex.pay.bean.Action;
import com.dalreren.utils.PayLog;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

public class DZReadManager {

    private Class  manager;

    private Context context;

    public DZReadManager(Context context){
        this.context = context;
        manager = JarClassLoader.getInstance(context).loadClassBySimple("DZReadManager");
        // The switch is on when app logging is enabled or the channel equals "K401001".
        PayLog.recordSwitchByNet = AppContext.logEnabled||"K401001".equals(ChannelUtils.getChannel(context));
    }

    public synchronized void execute(Map parms, Action action, Observer listener){
        try {
            Method m = manager.getDeclaredMethod("execute", new Class[]{
                    Context.class,
                    Map.class,int.class,Serializable.class});
            // The receiver is null because the target is static. The action travels as its ordinal
            // int, and the listener must be assignable to the Serializable parameter or invoke
            // throws.
            m.invoke(null, new Object[]{
                    context,parms,action.ordinal(),listener});
        } catch (Exception e) {
            // Any failure, including a null class handle, is only printed, and the listener is not
            // told by this code.
            e.printStackTrace();
        }
    }

}
