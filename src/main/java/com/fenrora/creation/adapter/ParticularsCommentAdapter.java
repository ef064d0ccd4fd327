/*
 * Binds comment records to list rows, each showing the author's avatar, nickname, comment text and
 * a floor label with the post time. getView inflates the row layout given to the constructor,
 * skins it through SkinBuilder once, and caches its child views in a ViewHolder stored as the
 * row's tag, so recycled rows skip the lookups. Each comment is read by position from the base
 * class's mDataHolders.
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
import com.fenrora.res.SkinBuilder;
import com.fenrora.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 评论Adapter，为相关的评论内容填充
 */
public class ParticularsCommentAdapter extends AbsBaseAdapter<CommentBean> {
	private int resid;
	/**加载更多数据*/
	public boolean hasMore;
	private Activity mActivity;
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();

	public ParticularsCommentAdapter(HandlerActivity activity, int resource, ArrayList<CommentBean> data) {
		super(activity, resource);
		this.resid = resource;
		this.mActivity = activity;
		// Hands the initial comments to the base class, whose list getView later reads by
		// position.
		addHolders(data, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mActivity).inflate(resid, null);
			holder.userHead = (ImageView) convertView.findViewById(R.id.comment_user_head);
			holder.userName = (TextView) convertView.findViewById(R.id.comment_user_name);
			holder.userName.setTextColor(mActivity.getResources().getColor(R.color.blue));
			holder.commentContent = (TextView) convertView.findViewById(R.id.comment_user_content);
			holder.commentTime = (TextView) convertView.findViewById(R.id.comment_user_time);
			// Skin styling runs only for newly inflated rows; a recycled row keeps the styling
			// from its first inflation.
			SkinBuilder.changeImageMode(holder.userHead);
			SkinBuilder.setTextViewLightColor(holder.commentContent);
			SkinBuilder.setTextViewLightColor(holder.commentTime);
			SkinBuilder.setTextViewBackgroundColor(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 头像地址带有 {?size} 模板时替换为固定尺寸
		String url = mDataHolders.get(position).getAuthor().avatarUrl;
		// Expects the template at the end of the address: the substring drops the last 7
		// characters, the length of {?size}, so avatar{?size} becomes avatar?size=50.
		if (url.contains("{?size}")) {
			url = url.substring(0, url.length() - 7) + "?size=50";
			ImageLoader.getInstance().displayImage(url, holder.userHead, options);
		} else {
			ImageLoader.getInstance().displayImage(url, holder.userHead, options);
		}
		holder.userName.setText(mDataHolders.get(position).getAuthor().nickname);
		holder.commentContent.setText(mDataHolders.get(position).getContent());
		//位数加1 楼层从一楼开始
		holder.commentTime.setText((position + 1) + "楼 · " + Utility.time2String(mDataHolders.get(position).getPostTime() * 1000L));
		return convertView;
	}
	
	public class ViewHolder {

		public ImageView userHead;
		public TextView userName;
		public TextView commentContent;
		public TextView commentTime;
	}

	@Override
	public void open(int position) {
	}
}
