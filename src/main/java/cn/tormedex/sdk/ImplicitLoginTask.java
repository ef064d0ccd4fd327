/*
 * Sleeps for a configured delay, then starts an implicit login through UtilDalreren with an
 * Observer wrapping ImplicitLoginObserver, which routes the result to the success or failure task.
 */
package cn.tormedex.sdk;

import android.content.Context;

import com.tormedex.pay.Observer;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.util.LogUtil;
import com.tormedex.pay.bean.Action;

import java.util.HashMap;
import java.util.Map;

final class ImplicitLoginTask implements Runnable {
  final Context context;

  ImplicitLoginTask(Context ctx) {
    context = ctx;
  }

  @Override
  public void run() {
    Long delayTime = UtilDalreren.getDefault(context).confGetLong(context,
        "contants_value_ex", "delay_implicit");
    // With no configured value the wait is 10000 ms; an interrupted sleep is only logged and the
    // login still starts.
    if (delayTime == null) {
      delayTime = 10000L;
    }
    try {
      Thread.sleep(delayTime);     // 休眠，默认10秒
    } catch (InterruptedException e) {
      LogUtil.printException(e);
    }

    Map params = new HashMap();
    params.put("login.implicit.delay", "10");
    Observer implictObserver = new Observer(context, new ImplicitLoginObserver(this), Action.IMPLICIT);
    UtilDalreren.getDefault(context).executeByCode(
        context, params, Action.IMPLICIT.ordinal(), implictObserver);
  }
}
