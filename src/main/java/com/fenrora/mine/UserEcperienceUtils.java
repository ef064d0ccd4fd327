/*
 * Keeps the shared UserExperienceBean held in ADiskPort.bean as JSON in one file under
 * PathHolder.TEMP, and can read it back into that field, write it out or delete it. Reads and
 * writes each run on a new background thread, so callers return before the file work finishes.
 */
package com.fenrora.mine;

import android.text.TextUtils;

import com.fenrora.core.util.PathHolder;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.TextFiles;
import com.dravirio.util.PLog;

import java.io.File;
import java.io.IOException;

public class UserEcperienceUtils {
	public final static String USEREXPIERENCE = "user_expierence.data";

	public static synchronized void readFile() {
		new Thread() {
			@Override
			public void run() {

				File file = new File(PathHolder.TEMP + USEREXPIERENCE);
				// A missing file gives a fresh empty bean. A file that exists but reads as empty
				// leaves ADiskPort.bean as it was.
				if (file != null && file.exists()) {
					String str = TextFiles.readFile(new File(PathHolder.TEMP
							+ USEREXPIERENCE));
					if (!TextUtils.isEmpty(str)){
						ADiskPort.bean = UserExperienceBean.parse(str);
						PLog.i("读取的数据为：" + str);
				}
				} else
					ADiskPort.bean = new UserExperienceBean();
			}
		}.start();

	}

	public static void deleteFile() {
		File file = new File(PathHolder.TEMP + USEREXPIERENCE);
		if (file != null && file.exists())
			file.delete();

	}

	public static synchronized void wirteFile(final UserExperienceBean bean) {
		new Thread() {
			@Override
			public void run() {
				File file = new File(PathHolder.TEMP + USEREXPIERENCE);
				// The file is created first when it is missing, so the write has a target. A bean
				// with nothing to save still serializes to {}, which is not empty and is written.
				if (file == null || !file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				String str = UserExperienceBean.toJson(bean);
				if (!TextUtils.isEmpty(str)){
				PLog.i("数据一正确保存+" + str);
				TextFiles.writeFile(str, file);
				}
			}
		}.start();
	}
}
