/*
 * Binds a list of User records to row views for a friends list. It uses the view-holder pattern so
 * a recycled row reuses the child views it already looked up. getView inflates the caller's layout
 * only when no row is passed in for reuse, applies skin colors, and fills the row from the user at
 * that position. Tapping a row opens PersonalInfoActivity with the chosen User passed as the
 * "avrec" extra.
 */
package com.fenrora.adisk.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.Configurationses;
import com.fenrora.R;
import com.fenrora.adisk.MyFriendsActivity;
import com.fenrora.adisk.bean.User;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.bookclub.core.PersonalInfoActivity;
import com.fenrora.res.SkinBuilder;
import com.fenrora.util.ImageCaCheUtil;

public class SyncFriendAdapter extends AbsBaseAdapter<User> {
	int resid;
	HandlerActivity mActivity;

	public SyncFriendAdapter(HandlerActivity mActivity, int resid) {
		super(mActivity, resid);
		this.mActivity = mActivity;
		this.resid = resid;
	}

	/**
	 * Stores the activity in the same HandlerActivity field as the other constructor, which
	 * requires MyFriendsActivity to be a HandlerActivity.
	 */
	public SyncFriendAdapter(MyFriendsActivity mActivity, int resid) {
		super(mActivity, resid);
		this.resid = resid;
		this.mActivity = mActivity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder;
		// Inflation and findViewById run only for a new row; the holder is saved as the view's tag
		// so a recycled row skips both.
		if (convertView == null) {
			holder = new FriendViewHolder(mActivity);
			convertView = LayoutInflater.from(mActivity).inflate(resid, null);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.cb_check = (ImageView) convertView.findViewById(R.id.iv_cb_check);
			SkinBuilder.changeImageMode(holder.iv_icon);
			SkinBuilder.setTextViewTitleColor(holder.tv_title);
			SkinBuilder.setTextViewLightColor(holder.tv_intro);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}
		// For a position beyond the current data the row is returned without rebinding, so it
		// keeps whatever it showed before.
		if (position < mDataHolders.size()) {
			holder.update(mDataHolders.get(position));
		}
		// Runs on every call, not only at inflation, so recycled rows also get the current button
		// colors.
		SkinBuilder.setTextViewButtonColor(mActivity, convertView);
		return convertView;
	}

	@Override
	public void open(int position) {

	}

	class FriendViewHolder {
		ImageView iv_icon;
		TextView tv_title;
		TextView tv_intro;
		ImageView cb_check;
		Activity mActivity;

		public FriendViewHolder(HandlerActivity mActivity) {
			this.mActivity = mActivity;
		}

		public void update(User user) {
			ImageCaCheUtil.getImage(user.avatar, iv_icon, mActivity, Configurationses.LARGE_IMAGE_SIZE);
			tv_title.setText(user.nickName);
			tv_intro.setText(user.description);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// Click positions are shifted down by one before indexing, so position 1 opens the first
		// user; the size check only skips an empty list.
		if (mDataHolders.size() > 0) {
			User user = mDataHolders.get(position - 1);
			Intent intent = new Intent(mActivity, PersonalInfoActivity.class);
			intent.putExtra("avrec", user);
			mActivity.startActivity(intent);
		}
	}
}
