/*
 * Shows a list of comments with the author's avatar, nickname, text, and a floor number with a
 * relative time. Rows are inflated once and their views cached in a CommentViewHolder. Avatars
 * load through the shared ImageLoader with memory and disk caching. Clicks do nothing.
 */
package com.fenrora.creation.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.creation.bean.CommentBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CommentAdapter extends AbsBaseAdapter<CommentBean> {
	private int layoutId;
	private Activity activity;
	public boolean showFloor = false;
	/**
	 * EXIF parameters are honoured, so rotated avatar photos display upright.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
 		.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
	public CommentAdapter(HandlerActivity context, int layoutId,
			ArrayList<CommentBean> itemsList) {
		super(context, layoutId);
		this.layoutId = layoutId;
		activity = context;
		setItems(itemsList, true);
	}

	@Override
	public void handleItemClick(int position) {
		//noop
	}

	public class CommentViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView contentView;
		public TextView timeView;
	}
	
	/**
	 * Binds by direct index. The floor shown is position + 1, so the first comment is floor 1. The
	 * post time in seconds is scaled by 1000L for timeAgo.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentViewHolder viewHolder = null;
		if (convertView==null) {
			viewHolder = new CommentViewHolder();
			convertView = LayoutInflater.from(activity).inflate(layoutId, null);
			viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.comment_user_head);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.comment_user_name);
			// The name colour is a fixed blue and is not part of the themed setup below; the theme
			// is applied only when the row is created.
			viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.blue));
			viewHolder.contentView = (TextView) convertView.findViewById(R.id.comment_user_content);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.comment_user_time);
			
			ThemeManager.applyImageFilter(viewHolder.avatarView);
			ThemeManager.setDarkText(viewHolder.contentView);
			ThemeManager.setDarkText(viewHolder.timeView);
			ThemeManager.applyStyle(convertView);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (CommentViewHolder) convertView.getTag();
		}
		//avatarView
		String mAvatarUrl = items.get(position).getAuthor().avatarUrl;
		// When the URL holds the {?size} template, its last seven characters (the length of
		// "{?size}") are replaced by ?size=50, so "avatar/7{?size}" becomes "avatar/7?size=50".
		// Other URLs load unchanged.
		if (mAvatarUrl.contains("{?size}")) {//替换头像大小参数
			int start = mAvatarUrl.length() - "{?size}".length();
			String size = "?size=50";
			mAvatarUrl = mAvatarUrl.substring(0, start) + size;
			ImageLoader.getInstance().displayImage(mAvatarUrl, viewHolder.avatarView, imageOptions);
		} else {
			ImageLoader.getInstance().displayImage(mAvatarUrl, viewHolder.avatarView, imageOptions);
		}
		//nameView
		viewHolder.nameView.setText(items.get(position).getAuthor().nickname);
		//contentView
		viewHolder.contentView.setText(items.get(position).getContent());
		//timeView
		viewHolder.timeView.setText((position+1)+"楼 · "+
				FileUtils.timeAgo(items.get(position).getPostTime() * 1000L));
		return convertView;
	}
}
