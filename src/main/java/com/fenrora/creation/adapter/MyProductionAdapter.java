/*
 * Binds the author's own works to card rows showing title, publish state, last update, tags and
 * counts, and opens a chosen work for management. A work counts as published when it has at least
 * one chapter. Unlike the chapter adapters, positions here index mDataHolders directly.
 */
package com.fenrora.creation.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.creation.ManageProductionActivity;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.res.SkinBuilder;
import com.fenrora.util.Utility;

import java.util.ArrayList;

public class MyProductionAdapter extends AbsBaseAdapter<BookBean> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Views are looked up and skinned once, on inflation, and cached in the holder carried
			// by the row's tag.
			convertView = mInflater.inflate(resid, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.creation_myproduction_title);
			holder.state = (TextView) convertView.findViewById(R.id.creation_myproduction_state);
			holder.line = (View) convertView.findViewById(R.id.creation_myproduction_line);
			holder.noneTags = (TextView) convertView.findViewById(R.id.none_tags);
			holder.tags = (GridView) convertView.findViewById(R.id.creation_myproduction_tags);
			// The tag grid is made non-clickable, unpressed and disabled so that it serves for
			// display only.
			holder.tags.setClickable(false);
			holder.tags.setPressed(false);
			holder.tags.setEnabled(false);
			holder.updateTime = (TextView) convertView.findViewById(R.id.creation_myproduction_updateTime);
			holder.numOfWords = (TextView) convertView.findViewById(R.id.creation_myproduction_numofwords);
			holder.numOfView = (TextView) convertView.findViewById(R.id.creation_myproduction_view);
			holder.numOfFavour = (TextView) convertView.findViewById(R.id.creation_myproduction_favour);
			holder.numOfComment = (TextView) convertView.findViewById(R.id.creation_myproduction_comments);
			holder.content = (LinearLayout) convertView.findViewById(R.id.cardview);
			SkinBuilder.setTextViewTitleColor(holder.title);
			SkinBuilder.setTextViewLightColor(holder.state);
			SkinBuilder.setLineColor(holder.line);
			SkinBuilder.setTextViewLightColor(holder.noneTags);
			SkinBuilder.setTextViewLightColor(holder.updateTime);
			SkinBuilder.setTextViewLightColor(holder.numOfWords);
			SkinBuilder.setTextViewLightColor(holder.numOfView);
			SkinBuilder.setTextViewLightColor(holder.numOfFavour);
			SkinBuilder.setTextViewLightColor(holder.numOfComment);
			SkinBuilder.setTextViewBackgroundColor(holder.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mDataHolders.get(position).getTitle());
		// The unpublished branch resets the colour because a recycled row may still carry the
		// published colour.
		if (mDataHolders.get(position).getChapterCount() > 0) {
			holder.state.setText("已发布");
			holder.state.setTextColor(activity.getResources().getColor(R.color.creation_state_publish));
		} else {
			holder.state.setText("未发布");
			SkinBuilder.setTextViewLightColor(holder.state);
		}
		// Update time is stored in seconds and multiplied by 1000 for milliseconds.
		holder.updateTime.setText("最近更新：" + Utility.timestring(mDataHolders.get(position).getUpdateTime() * 1000L));
		ArrayList<String> tagsName = mDataHolders.get(position).getTagsName();
		// Each bind gives the grid a new TagsAdapter. With no tags the grid is hidden and a
		// placeholder shown, and both visibilities are set every time so that recycled rows come
		// out right.
		if (tagsName.size() > 0) {
			holder.noneTags.setVisibility(View.GONE);
			holder.tags.setVisibility(View.VISIBLE);
			holder.tags.setAdapter(new TagsAdapter(activity, tagsName, 8));
		} else {
			holder.noneTags.setVisibility(View.VISIBLE);
			holder.tags.setVisibility(View.GONE);
		}
		holder.numOfWords.setText(Utility.wordCountFormat(mDataHolders.get(position).getWordCount()) + "字");
		// Counts are joined to an empty string to turn them into text, since passing an int to
		// setText would be read as a resource id.
		holder.numOfView.setText(mDataHolders.get(position).getViewCount() + "");
		holder.numOfFavour.setText(mDataHolders.get(position).getStarredCount() + "");
		holder.numOfComment.setText(mDataHolders.get(position).getCommentCount() + "");

		return convertView;
	}

	private int resid = 0;
	private Activity activity;

	public MyProductionAdapter(HandlerActivity activity, int resource) {
		super(activity, resource);
		this.activity = activity;
		this.resid = resource;
	}

	@Override
	public void open(int position) {
		Intent intent = new Intent(activity, ManageProductionActivity.class);
		// The whole bean is passed as the Production extra, and request code 100 lets the activity
		// pick out the result when it returns.
		intent.putExtra("Production", mDataHolders.get(position));
		activity.startActivityForResult(intent, 100);
	}

	public class ViewHolder {
		public TextView title;
		public TextView state;
		public View line;
		public TextView noneTags;
		public GridView tags;
		public TextView updateTime;
		public TextView numOfWords;
		public TextView numOfView;
		public TextView numOfFavour;
		public TextView numOfComment;
		public LinearLayout content;
	}
}
