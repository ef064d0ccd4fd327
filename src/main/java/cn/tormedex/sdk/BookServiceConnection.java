/*
 * Connects the bound book service to an AkBookService: connecting stores the service from the
 * binder, reports success to the optional listener and sets connected; disconnecting clears the
 * service, reports failure and clears connected.
 */
package cn.tormedex.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tormedex.service.ServiceBinder;

class BookServiceConnection implements ServiceConnection {
  final AkBookService bookService;
  final AkListenerCall listener;

  BookServiceConnection(AkBookService bookService, AkListenerCall listener) {
    this.bookService = bookService;
    this.listener = listener;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    // The binder must be a ServiceBinder, or this cast throws a ClassCastException.
    bookService.mService = ((ServiceBinder) binder).getService();
    if (listener != null)
      listener.onComplete(0, 1, "启动服务成功");

    bookService.connected = true;
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    bookService.mService = null;
    if (listener != null)
      listener.onFail(0, "启动服务失败");

    bookService.connected = false;
  }
}
