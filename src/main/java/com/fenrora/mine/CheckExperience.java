/*
 * Registers a book in the shared experience record: the constructor gives the book a content-hash
 * id, and run, on its own thread, loads the stored record if none is in memory and then adds the
 * book to it.
 */
package com.fenrora.mine;

import android.text.TextUtils;

import com.fenrora.core.util.Md5Util;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.synchro.ADiskPort;
import com.dravirio.util.PLog;

import java.io.File;

public class CheckExperience extends Thread {

	ReaderHistoryBean rhb;

	public CheckExperience(ReaderHistoryBean rb) {
		rhb = rb;
		// Only a book with no id yet, a non-empty path and a path not ending in .aikan gets an id;
		// the id is md5: plus the file's MD5, computed on the calling thread before the thread
		// starts.
		if (rhb != null && TextUtils.isEmpty(rhb.tempId)
				&& !TextUtils.isEmpty(rhb.getFullpath())
				&& !rhb.getFullpath().endsWith(".aikan")) {
			rhb.tempId = "md5:"
					+ Md5Util.md5OfFile(new File(rhb.getFullpath()));
		}
	}

	@Override
	public void run() {
		if (ADiskPort.bean == null)
			UserEcperienceUtils.readFile();
		if (ADiskPort.bean != null) {
			PLog.i("===============================bean not null check or and new books");
			ADiskPort.bean.checkOrAddNewBooks(rhb);
		}

	}
}
