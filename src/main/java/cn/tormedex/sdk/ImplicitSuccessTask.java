/*
 * Runnable that hands a successful implicit-login result map to
 * PerpareDataService.handleLoginResult, with the same arguments as ImplicitFailTask.
 */
package cn.tormedex.sdk;

import com.tormedex.service.PerpareDataService;

import java.util.Map;

class ImplicitSuccessTask implements Runnable {
  final ImplicitLoginObserver owner;
  final Map data;

  ImplicitSuccessTask(ImplicitLoginObserver owner, Map data) {
    this.owner = owner;
    this.data = data;
  }

  @Override
  public void run() {
    PerpareDataService.handleLoginResult(owner.owner.context, null, data, 0, "隐式登录");
  }
}
