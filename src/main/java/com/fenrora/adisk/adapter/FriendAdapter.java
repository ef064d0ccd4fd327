/*
 * Fills list rows with a user's avatar, nickname and description and opens PersonalInfoActivity
 * for the clicked user. getView inflates the row layout once per recycled view, caches its
 * children in a ViewHolder with theme styling applied, and then binds the user at that position.
 * The activity passed to either constructor inflates rows, loads images and starts the detail
 * screen.
 */
package com.fenrora.adisk.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.DisplayConfig;
import com.fenrora.R;
import com.fenrora.adisk.MyFriendsActivity;
import com.fenrora.adisk.bean.User;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.bookclub.core.PersonalInfoActivity;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.ImageLoader2;

public class FriendAdapter extends AbsBaseAdapter<User> {
	int layoutId;
	HandlerActivity activity;
	public FriendAdapter(MyFriendsActivity context, int id) {
		super(context, id);
		layoutId = id;
		activity = context;
	}
	public FriendAdapter(HandlerActivity context, int id) {
		super(context, id);
		activity = context;
		layoutId = id;
	}
	@Override
	public void handleItemClick(int position) {
	}
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
        ViewHolder viewHolder;
        
        // Theme filters and text colours are set only when a row is first inflated; recycled rows
        // keep them.
        if (convertView == null) {
        	viewHolder = new ViewHolder(activity);
        	convertView = LayoutInflater.from(activity).inflate(layoutId, null);
        	 viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.iv_icon);
             viewHolder.introView = (TextView) convertView.findViewById(R.id.tv_intro);
             viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
             viewHolder.checkView = (ImageView) convertView.findViewById(R.id.iv_cb_check);
             ThemeManager.applyImageFilter(viewHolder.avatarView);
             ThemeManager.setGrayText(viewHolder.titleView);
             ThemeManager.setDarkText(viewHolder.introView);
             convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A position past the end of items leaves a recycled row showing its previous user.
        if (position < items.size()) {
        	viewHolder.bind(items.get(position));
        }
		// The item background is reapplied on every call, for new and recycled rows alike.
		ThemeManager.applyItemBackground(activity, convertView);
		return convertView;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (items.size() > 0) {
			// The click position is shifted down by one before indexing, so position 1 opens
			// items[0].
			User item = items.get(position - 1);
			Intent i = new Intent(activity, PersonalInfoActivity.class);
			// The whole User is handed to the next screen under the avrec key.
			i.putExtra("avrec", item);
			activity.startActivity(i);
		}
	}

	class ViewHolder {
		ImageView avatarView; //头像
	    TextView titleView; // 姓名
	    TextView introView;//简介
	    ImageView checkView;
	    Activity activity;
	    
		public ViewHolder(HandlerActivity context) {
			activity = context;
		}
		
		public void bind(User info) {
			// The avatar is loaded with a placeholder, passing DisplayConfig.bannerHeight along
			// with the view and activity.
			ImageLoader2.loadImageWithPlaceholder(
	    			info.avatar, avatarView, activity, DisplayConfig.bannerHeight);
	        titleView.setText(info.nickName);
	        introView.setText(info.description);
		}
	}
}
