/*
 * Binds book entries to list rows showing the title, author, finished or in-progress icon, last
 * update time, tags, word, view, star and comment counts, and the author's avatar. getView
 * inflates the layout given to the constructor, finds and skins the child views once, and keeps
 * them in a ViewHolder on the row's tag so recycled rows only rebind data. Books are read by
 * position from the base class's mDataHolders. open starts ParticularsActivity with the chosen
 * book as the Production extra.
 */
package com.fenrora.creation.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.creation.ParticularsActivity;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.res.SkinBuilder;
import com.fenrora.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 作品展示列表Adapter
 */
public class ProductionAdapter extends AbsBaseAdapter<BookBean> {
	private int resid;
	/** 加载更多数据 */
	public boolean hasMore;

	private Activity mActivity;
	private DisplayImageOptions options;

	public ProductionAdapter(HandlerActivity activity, int resource) {
		super(activity, resource);
		this.resid = resource;
		this.mActivity = activity;
		// One options object is built per adapter and reused for every avatar request; it caches
		// images in memory and on disk and applies EXIF orientation.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(resid, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.creation_info_title);
			holder.state = (ImageView) convertView.findViewById(R.id.creation_info_state);
			holder.author = (TextView) convertView.findViewById(R.id.creation_info_author);
			holder.updateTime = (TextView) convertView.findViewById(R.id.creation_info_updateTime);
			holder.noneTags = (TextView) convertView.findViewById(R.id.none_tags);
			holder.tags = (GridView) convertView.findViewById(R.id.creation_production_tags);
			// Disabling the tag grid stops it from handling taps or showing a pressed state of its
			// own.
			holder.tags.setClickable(false);
			holder.tags.setPressed(false);
			holder.tags.setEnabled(false);
			holder.numOfWords = (TextView) convertView.findViewById(R.id.creation_info_numofwords);
			holder.numOfView = (TextView) convertView.findViewById(R.id.creation_info_view);
			holder.numOfFavour = (TextView) convertView.findViewById(R.id.creation_info_favour);
			holder.numOfComment = (TextView) convertView.findViewById(R.id.creation_info_comments);
			holder.userPhoto = (ImageView) convertView.findViewById(R.id.user_photo);
			holder.itemBg = (LinearLayout) convertView.findViewById(R.id.creation_info_bg);
			// Skin colors are applied only when a row is first inflated, so a recycled row keeps
			// them.
			SkinBuilder.setTextViewTitleColor(holder.title);
			SkinBuilder.setTextViewLightColor(holder.author);
			SkinBuilder.setTextViewLightColor(holder.noneTags);
			SkinBuilder.setTextViewLightColor(holder.updateTime);
			SkinBuilder.setTextViewLightColor(holder.numOfWords);
			SkinBuilder.setTextViewLightColor(holder.numOfView);
			SkinBuilder.setTextViewLightColor(holder.numOfFavour);
			SkinBuilder.setTextViewLightColor(holder.numOfComment);
			SkinBuilder.setTextViewBackgroundColor(holder.userPhoto);
			SkinBuilder.changeImageMode(holder.userPhoto);
			SkinBuilder.setTextViewBackgroundColor(holder.itemBg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(mDataHolders.get(position).getTitle());
		holder.author.setText("By " + mDataHolders.get(position).getAuthor().nickname);
		// The state icon is set on every bind because a recycled row may still show the previous
		// book's icon.
		if (mDataHolders.get(position).isFinished() == true) {
			holder.state.setImageResource(R.drawable.story_state_finished);
		} else {
			holder.state.setImageResource(R.drawable.story_state_writting);
		}
		holder.updateTime.setText("最近更新："
				+ Utility.timestring(mDataHolders.get(position).getUpdateTime() * 1000L));
		final ArrayList<String> tagsName = mDataHolders.get(position).getTagsName();
		// Both branches set the visibility of both views, so a recycled row never shows the
		// previous book's tags or the empty label next to the grid. A fresh TagsAdapter is built
		// on each bind for this book's tag names.
		if (tagsName.size() > 0) {
			holder.noneTags.setVisibility(View.GONE);
			holder.tags.setVisibility(View.VISIBLE);
			holder.tags.setAdapter(new TagsAdapter(mActivity, tagsName, 8));
		} else {
			holder.noneTags.setVisibility(View.VISIBLE);
			holder.tags.setVisibility(View.GONE);
		}
		holder.numOfWords.setText(Utility.wordCountFormat(mDataHolders.get(position).getWordCount()) + "字");
		// Concatenating with an empty string turns each count into text; an int passed straight to
		// setText would be taken as a string resource id.
		holder.numOfView.setText(mDataHolders.get(position).getViewCount() + "");
		holder.numOfFavour.setText(mDataHolders.get(position).getStarredCount() + "");
		holder.numOfComment.setText(mDataHolders.get(position).getCommentCount() + "");

		// 头像地址带有 {?size} 模板时替换为固定尺寸
		String url = mDataHolders.get(position).getAuthor().avatarUrl;
		// The substring keeps all but the last 7 characters, the length of {?size}, so it expects
		// the template at the end: author{?size} becomes author?size=50.
		if (url.contains("{?size}")) {
			url = url.substring(0, url.length() - 7) + "?size=50";
			ImageLoader.getInstance().displayImage(url, holder.userPhoto, options);
		} else {
			ImageLoader.getInstance().displayImage(url, holder.userPhoto, options);
		}
		return convertView;
	}

	public class ViewHolder {

		public TextView title;
		public ImageView state;
		public TextView author;
		public TextView updateTime;
		public TextView numOfWords;
		public TextView numOfFavour;
		public TextView numOfView;
		public TextView numOfComment;
		public GridView tags;
		public TextView noneTags;
		public ImageView userPhoto;
		public LinearLayout itemBg;
	}

	@Override
	public void open(int position) {
		Intent intent = new Intent(mActivity, ParticularsActivity.class);
		// The index is position minus one, so position 1 opens the first book; putExtra accepts
		// the BookBean only as a Serializable or Parcelable.
		intent.putExtra("Production", mDataHolders.get(position - 1));
		mActivity.startActivity(intent);
	}

}
