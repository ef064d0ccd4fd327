/*
 * Background job that clears stored data with StorageCleaner, then registers synchronously through
 * AkBookStore when the saved user id is null or empty.
 */
package cn.tormedex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.tormedex.channel.StorageCleaner;
import com.tormedex.util.AppPrefs;

final class CacheCleanTask implements Runnable {
  final Context context;

  CacheCleanTask(Context ctx) {
    context = ctx;
  }

  @Override
  public void run() {
    StorageCleaner.clean(context);

    String userId = AppPrefs.getInstance(context).getUserId();
    if (TextUtils.isEmpty(userId)) {
      AkBookStore.syncRegister(context);
    }
  }
}
