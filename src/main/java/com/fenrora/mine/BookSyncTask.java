package com.fenrora.mine;

import android.text.TextUtils;

import com.fenrora.core.util.Md5Util;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;

import java.io.File;

/**
 * Runs on its own thread and records the book in SynchroApi.userStats for the next sync.
 */
public class BookSyncTask extends Thread {
	ReaderHistoryBean historyBean = null;

	public BookSyncTask(ReaderHistoryBean bean) {
		historyBean = bean;
		// tempId is derived only when empty: a store book (".aikan") takes its store id, as the
		// shelf gives it; any other file is hashed on the caller's thread.
		if (historyBean != null && TextUtils.isEmpty(historyBean.tempId)
				&& !TextUtils.isEmpty(historyBean.getFullpath())) {
			String name = new File(historyBean.getFullpath()).getName();
			historyBean.tempId = name.endsWith(".aikan") ? "kuaikan:" + name.substring(0, name.length() - 6)
					: "md5:" + Md5Util.md5OfFile(new File(historyBean.getFullpath()));
		}
	}

	@Override
	public void run() {
		// loadExperience returns before its thread fills userStats, so it can still be null below
		// and the book is then not added.
		if (SynchroApi.userStats == null) {
			UserExperienceStore.loadExperience();
		}
		if (SynchroApi.userStats != null) {
			AppLog.logVerbose("===============================bean not null check or and new books");
			synchronized (SynchroApi.userStats) {
				SynchroApi.userStats.addBook(historyBean);
			}
		}
	}

}
