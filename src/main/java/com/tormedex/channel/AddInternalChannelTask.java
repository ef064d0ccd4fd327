/*
 * Seeds the channel table from a bundled asset on a background thread when the database holds no
 * channels yet. run polls the database every 20 ms, retrying only while the lookup throws
 * NullPointerException and for about two seconds at most; a non-empty result ends the task, while
 * an empty or null one moves on. It then reads the asset text, parses it through
 * DataRequestManager, assigns each channel a status and inserts the list.
 */
package com.tormedex.channel;

import android.content.Context;
import android.text.TextUtils;

import com.tormedex.bean.ChannelTypeResBeanInfo;
import com.tormedex.bean.ChannelTypeResBeanInfo.Channel;
import com.tormedex.net.DataRequestManager;
import com.tormedex.util.AssetUtils;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;

import java.util.List;

/**
 * 内置频道时添加默认数据库
 */
public class AddInternalChannelTask extends Thread {
    final String taskTag = "AddInternalChannelTask";
    Context context = null;

    public AddInternalChannelTask(Context context) {
        this.context = context;
    }

    public void run() {
        long st = System.currentTimeMillis();
        // The loop repeats only via the continue after a NullPointerException; every other path
        // reaches a return on its first pass.
        while (true) {
            try {
                //确保环境正常，后再继续进行处理
                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    LogUtil.error(e);
                }

                List<Channel> db_channelList = DbUtils.findChannels(context);
                if (db_channelList != null && db_channelList.size() > 0) {
                    return;
                }
            } catch (NullPointerException e) {
                LogUtil.error(e);
                // Example: an NPE on a pass 2100 ms after st exceeds the 2000 ms limit and ends
                // the task without seeding; one at 500 ms retries.
                if (System.currentTimeMillis() - st > 2000) {
                    return;
                }
                continue;
            }
            try {
                String channelTypeText = AssetUtils.readAsset(context, "dz_data/bookStoreChannel.txt");
                if (TextUtils.isEmpty(channelTypeText)) {
                    LogUtil.info(taskTag, "assets/dz_data/bookStoreChannel.txt 不存在");
                    return;
                }
                DataRequestManager dataRequestManager = DataRequestManager.getInstance(context);
                ChannelTypeResBeanInfo channelTypeResBeanInfo = dataRequestManager.getChannelType(channelTypeText);
                // The parse result counts only if it carries a public bean with a non-empty
                // status; otherwise nothing is inserted.
                if (channelTypeResBeanInfo != null && channelTypeResBeanInfo.getPublicBean() != null && !TextUtils.isEmpty(channelTypeResBeanInfo.getPublicBean().getStatus())) {
                    List<Channel> channelList = channelTypeResBeanInfo.getChannelList();
                    Channel c;
                    for (int i = 0; i < channelList.size(); i++) {
                        c = channelList.get(i);
                        // Status rules: an empty must leaves the channel's status untouched; must
                        // "true" gives "0"; otherwise default "true" gives "0" and anything else
                        // "1".
                        if (TextUtils.isEmpty(c.getMust())) {
                            continue;
                        }
                        if ("true".equals(c.getMust())) {
                            c.setStatus("0");
                            continue;
                        }
                        if ("true".equals(c.getDefaul())) {
                            c.setStatus("0");
                        } else {
                            c.setStatus("1");
                        }
                    }
                    DbUtils.insertChannels(context, channelList);
                }
            } catch (Exception e) {
                // Any failure in reading, parsing or inserting is logged and the thread ends; it
                // is not retried.
                LogUtil.error(e);
            }
            return;
        }
    }

}
