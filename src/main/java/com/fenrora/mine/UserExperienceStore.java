package com.fenrora.mine;

import android.text.TextUtils;

import com.fenrora.core.util.AppPaths;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.TextFiles;
import com.dravirio.log.AppLog;

import java.io.File;
import java.io.IOException;

public class UserExperienceStore {
	public static final String experienceFileName = "user_expierence.data";

	/**
	 * Returns at once; the read runs on a new thread, which callers may join. A missing file yields
	 * an empty UserExperience, while an existing file with empty content leaves userStats unchanged.
	 */
	public static synchronized Thread loadExperience() {

		Thread thread = new Thread() {

			@Override
			public void run() {
				File file = new File(AppPaths.TEMP_DIR + experienceFileName);
				if (file != null && file.exists()) {
					String data = TextFiles.readFile(new File(AppPaths.TEMP_DIR
							+ experienceFileName));
					if (!TextUtils.isEmpty(data)) {
						SynchroApi.userStats = UserExperience.parse(data);
						AppLog.logVerbose("读取的数据为："+data);
					}
				} else {
					SynchroApi.userStats = new UserExperience();
				}
			};
		};
		thread.start();
		return thread;
	}

	/**
	 * Writes on a new thread, so callers cannot rely on the file being updated when this returns;
	 * they may join the returned thread. Empty JSON leaves the file as it was.
	 */
	public static synchronized Thread saveExperience(final UserExperience data) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				File file = new File(AppPaths.TEMP_DIR + experienceFileName);
				if (file == null || !file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				String json = UserExperience.toJsonString(data);
				if (!TextUtils.isEmpty(json)) {
					AppLog.logVerbose("数据一正确保存+"+json);
					TextFiles.writeFile(json, file);
				}
			};
		};
		thread.start();
		return thread;
	}

	/**
	 * Runs synchronously, unlike loading and saving.
	 */
	public static void deleteExperience() {
		File file = new File(AppPaths.TEMP_DIR + experienceFileName);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

}
