/*
 * Runnable that hands a failed implicit-login result map to PerpareDataService.handleLoginResult,
 * using the context of the ImplicitLoginTask that started the login.
 */
package cn.tormedex.sdk;

import com.tormedex.service.PerpareDataService;

import java.util.Map;

class ImplicitFailTask implements Runnable {
  final ImplicitLoginObserver owner;
  final Map data;

  ImplicitFailTask(ImplicitLoginObserver owner, Map data) {
    this.owner = owner;
    this.data = data;
  }

  @Override
  public void run() {
    PerpareDataService.handleLoginResult(owner.owner.context, null, data, 0, "隐式登录");
  }
}
