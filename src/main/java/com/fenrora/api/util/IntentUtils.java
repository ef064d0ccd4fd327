/*
 * Starts app screens from a Context. One method opens the personal info screen with the User
 * passed along, another opens the book club main screen, and a helper builds an explicit Intent
 * for a given class.
 */
package com.fenrora.api.util;

import android.content.Context;
import android.content.Intent;

import com.fenrora.adisk.bean.User;
import com.fenrora.bookclub.core.BookFriendClubActivity;
import com.fenrora.bookclub.core.PersonalInfoActivity;

public class IntentUtils {

    /**
     * 跳转到个人信息页面
     *
     * @param user
     */
    public static void toPersonInfoIntentActivity(Context context, User user) {
        Intent intent = new Intent(context, PersonalInfoActivity.class);
        // The User goes in under the key "avrec", so the receiving screen has to read the same
        // key.
        intent.putExtra("avrec", user);
        context.startActivity(intent);
    }


    /**
     * 书友会主页
     */
    public static void toBookclubMainIntent(Context context) {
        Intent toBookclub = newIntent(context, BookFriendClubActivity.class);
        context.startActivity(toBookclub);
    }


      /**
       * Builds an explicit Intent for class c without starting it; the caller adds extras or
       * flags.
       */
      public static Intent newIntent(Context packageContext, Class<?> c) {
          Intent intent = new Intent(packageContext,c);
          return intent;
      }

}
