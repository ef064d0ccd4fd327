/*
 * Builds and starts explicit intents for the book club and personal info screens. createIntent
 * wraps the context and class in a plain intent, which openBookClub starts directly, while
 * openPersonalInfo adds the User under AppConstants.AVREC_EXTRA.
 */
package com.fenrora.api.network;

import android.content.Context;
import android.content.Intent;

import com.fenrora.adisk.bean.User;
import com.fenrora.api.AppConstants;
import com.fenrora.bookclub.core.BookFriendClubActivity;
import com.fenrora.bookclub.core.PersonalInfoActivity;

public class IntentHelper {

	public static Intent createIntent(Context context,Class clazz){
		return new Intent(context, clazz);
	}

	/**
	 * 打开书友会
	 * @param context
	 */
	public static void openBookClub(Context context) {

		context.startActivity(createIntent(context,BookFriendClubActivity.class));
	}

	/**
	 * 打开个人中心
	 * @param activity
	 * @param user
	 */
	public static void openPersonalInfo(Context activity, User user) {
		Intent intent = new Intent(activity, PersonalInfoActivity.class);
		intent.putExtra(AppConstants.AVREC_EXTRA, user);
		activity.startActivity(intent);
	}
}
