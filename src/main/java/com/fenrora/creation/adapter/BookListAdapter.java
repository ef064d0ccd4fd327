/*
 * Binds a list of BookBean items to rows showing title, author, finished or writing state, last
 * update time, tags, word, view, starred and comment counts, and the author's avatar, and opens
 * ParticularsActivity for a tapped book. getView uses the view-holder pattern: a new row is
 * inflated, its child views are looked up and themed once, and the holder is stored in the row's
 * tag so recycled rows skip those steps. The items list and inflater come from AbsBaseAdapter, and
 * every bind reads the book at the given position from that list. The update time is multiplied by
 * 1000L before it is formatted.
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
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BookListAdapter extends AbsBaseAdapter<BookBean> {

	/**
	 * Shared by every avatar load: images are cached in memory and on disk, and EXIF orientation
	 * is taken into account.
	 */
	private DisplayImageOptions imageOptions;
	private int layoutId;
	private Activity activity;
	public boolean selected;
	/**
	 * Holds the looked-up child views of one row so that a recycled row can be re-bound without
	 * calling findViewById again.
	 */
	public class ViewHolder {
		public TextView titleText, authorText, updateTimeText, noTagsText,
				wordCountText, viewCountText, favourCountText,commentCountText;
		public GridView tagsGrid;
		public ImageView stateImage;
		public ImageView avatarImage;
		public LinearLayout backgroundLayout;
	}

	public BookListAdapter(HandlerActivity activity, int layoutId) {
		super(activity, layoutId);
		this.layoutId = layoutId;
		this.activity = activity;
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}

	@Override
	public void handleItemClick(int position) {
		// The book sent is items[position-1], so the click position runs one ahead of the list
		// index: position 3 opens the item at index 2. It travels as the "Production" extra, so
		// BookBean must be a type that Intent.putExtra accepts.
		Intent intent = new Intent(activity, ParticularsActivity.class);
		intent.putExtra("Production", items.get(position-1));
		activity.startActivity(intent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) convertView
					.findViewById(R.id.creation_info_title);
			holder.stateImage = (ImageView) convertView
					.findViewById(R.id.creation_info_state);
			holder.authorText = (TextView) convertView
					.findViewById(R.id.creation_info_author);
			holder.updateTimeText = (TextView) convertView
					.findViewById(R.id.creation_info_updateTime);
			holder.noTagsText = (TextView) convertView
					.findViewById(R.id.none_tags);
			holder.tagsGrid = (GridView) convertView
					.findViewById(R.id.creation_production_tags);
			// The tags grid is made unclickable, unpressed and disabled so that it does not react
			// to touches itself.
			holder.tagsGrid.setClickable(false);
			holder.tagsGrid.setPressed(false);
			holder.tagsGrid.setEnabled(false);
			holder.wordCountText = (TextView) convertView
					.findViewById(R.id.creation_info_numofwords);
			holder.viewCountText = (TextView) convertView
					.findViewById(R.id.creation_info_view);
			holder.favourCountText = (TextView) convertView
					.findViewById(R.id.creation_info_favour);
			holder.commentCountText = (TextView) convertView
					.findViewById(R.id.creation_info_comments);
			holder.avatarImage = (ImageView) convertView
					.findViewById(R.id.user_photo);
			holder.backgroundLayout = (LinearLayout) convertView
					.findViewById(R.id.creation_info_bg);
			// Theme styles are applied only when a row is first inflated, and recycled rows keep
			// the styling they got then.
			ThemeManager.applyTitleStyle(holder.titleText);
			ThemeManager.applyStyle(holder.authorText);
			ThemeManager.applyStyle(holder.noTagsText);
			ThemeManager.applyStyle(holder.updateTimeText);
			ThemeManager.applyStyle(holder.wordCountText);
			ThemeManager.applyStyle(holder.viewCountText);
			ThemeManager.applyStyle(holder.favourCountText);
			ThemeManager.applyStyle(holder.commentCountText);
			ThemeManager.applyStyle(holder.avatarImage);
			ThemeManager.applyImageStyle(holder.avatarImage);
			ThemeManager.applyStyle(holder.backgroundLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 作品名称
		holder.titleText.setText(items.get(position).getTitle());
		// 作者
		holder.authorText.setText("By "
				+ items.get(position).getAuthor().nickname);
		// 是否已完结
		if (items.get(position).isFinished()) {
			holder.stateImage.setImageResource(R.drawable.story_state_finished);
		} else {
			holder.stateImage.setImageResource(R.drawable.story_state_writting);
		}
		// 更新时间
		holder.updateTimeText.setText("最近更新："
				+ FileUtils.formatDateTime(items.get(position).getUpdateTime()*1000L));
		// 标签配置
		ArrayList<String> tags = items.get(position).getTagsName();
		// Both branches set both views' visibility because a recycled row may still show the
		// previous book's state. With tags, a fresh TagsAdapter with text size 8 fills the grid;
		// otherwise only the "none" text shows. getTagsName must not return null.
		if (tags.size() > 0) {
			holder.noTagsText.setVisibility(View.GONE);
			holder.tagsGrid.setVisibility(View.VISIBLE);
			holder.tagsGrid.setAdapter(new TagsAdapter(activity, tags, 8));
		} else {
			holder.noTagsText.setVisibility(View.VISIBLE);
			holder.tagsGrid.setVisibility(View.GONE);
		}
		// 作品字数
		holder.wordCountText.setText(FileUtils.formatCount(items.get(position)
				.getWordCount())
				+ "字");
		// 阅读量
		holder.viewCountText.setText("" + items.get(position).getViewCount());
		// 收藏量
		holder.favourCountText
				.setText("" + items.get(position).getStarredCount());
		// 评论量
		holder.commentCountText.setText(""
				+ items.get(position).getCommentCount());
		// 作者头像
		String avatarUrl = items.get(position).getAuthor().avatarUrl;
		// A URL containing "{?size}" is taken to end with it: the last 7 characters, the length of
		// "{?size}", are cut and "?size=50" is appended, so "…/a.png{?size}" becomes
		// "…/a.png?size=50". Other URLs load unchanged.
		if (avatarUrl.contains("{?size}")) {
			String url = avatarUrl.substring(0, avatarUrl.length() - 7)
					+ "?size=50";
			ImageLoader.getInstance().displayImage(url, holder.avatarImage,
					imageOptions);
		} else {
			ImageLoader.getInstance().displayImage(avatarUrl,
					holder.avatarImage, imageOptions);
		}
		return convertView;
	}
}
