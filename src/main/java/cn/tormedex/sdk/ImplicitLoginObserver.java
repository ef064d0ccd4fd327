/*
 * Receives the implicit-login outcome and runs the matching task on AkBookStore.executor; on
 * success the result map is first passed to DataRequestManager to run in the background.
 */
package cn.tormedex.sdk;

import com.tormedex.net.DataRequestManager;
import com.tormedex.pay.PayCallback;

import java.util.Map;

class ImplicitLoginObserver extends PayCallback {
  final ImplicitLoginTask owner;

  ImplicitLoginObserver(ImplicitLoginTask task) {
    owner = task;
  }

  @Override
  public void onFail(Map map) {
    AkBookStore.executor.execute(new ImplicitFailTask(this, map));
  }

  @Override
  public void onSuccess(int status, Map map) {
    DataRequestManager.getInstance(owner.context).runInBackground(owner.context, map);
    AkBookStore.executor.execute(new ImplicitSuccessTask(this, map));
  }
}
