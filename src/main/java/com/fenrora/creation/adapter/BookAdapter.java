/*
 * Shows the user's own books as themed cards in a list and opens a management screen for the
 * tapped book. getView inflates each row once, caches its views in a BookViewHolder stored as the
 * row tag, and applies the theme only at that time. Each later bind just refills text, colour and
 * visibility from the BookBean at that position. List clicks are shifted by the header count
 * before handleItemClick uses them as item indexes.
 */
package com.fenrora.creation.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.creation.ManageProductionActivity;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileUtils;

import java.util.ArrayList;

public class BookAdapter extends AbsBaseAdapter<BookBean> {
	private Activity activity;
	private int layoutId;
	/**
	 * The context is kept as an Activity for intents and resources, and is also passed up with the
	 * layout id, which getView inflates for new rows.
	 */
	public BookAdapter(HandlerActivity context,int layoutId) {
		super(context, layoutId);
		activity = context;
		this.layoutId = layoutId;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// list positions count the list's headers; items do not
		handleItemClick(position - ((ListView) parent).getHeaderViewsCount());
	}

	@Override
	public void handleItemClick(int position) {
		Intent intent = new Intent(activity,ManageProductionActivity.class);
		// The BookBean goes in the intent, with request code 100.
		intent.putExtra("Production",items.get(position)); 
		activity.startActivityForResult(intent, 100);
	}

	/**
	 * Holds a row's views so that recycled rows skip the findViewById lookups; it is stored with
	 * setTag and read back with getTag.
	 */
	public class BookViewHolder {
		public TextView titleView;
		public TextView stateView;
		public View dividerView;
		public TextView noTagsView;
		public GridView tagsGrid;
		public TextView updateTimeView;
		public TextView wordCountView;
		public TextView viewCountView;
		public TextView favourCountView;
		public TextView commentCountView;
		public LinearLayout cardLayout;
	}

	/**
	 * Rows are refilled in place. The update time comes in seconds and is multiplied by 1000L, so
	 * formatDateTime gets milliseconds as a long.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookViewHolder viewHolder = null;
		if (convertView==null) {
			convertView = inflater.inflate(layoutId, null);
			viewHolder = new BookViewHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.creation_myproduction_title);
			viewHolder.stateView = (TextView) convertView.findViewById(R.id.creation_myproduction_state);
			viewHolder.dividerView = convertView.findViewById(R.id.creation_myproduction_line);
			viewHolder.noTagsView = (TextView) convertView.findViewById(R.id.none_tags);
			viewHolder.tagsGrid = (GridView) convertView.findViewById(R.id.creation_myproduction_tags);
			// Disabling the tag grid keeps it from taking pressed or click states of its own.
			viewHolder.tagsGrid.setClickable(false);
			viewHolder.tagsGrid.setPressed(false);
			viewHolder.tagsGrid.setEnabled(false);
			viewHolder.updateTimeView = (TextView) convertView.findViewById(R.id.creation_myproduction_updateTime);
			viewHolder.wordCountView = (TextView) convertView.findViewById(R.id.creation_myproduction_numofwords);
			viewHolder.viewCountView = (TextView) convertView.findViewById(R.id.creation_myproduction_view);
			viewHolder.favourCountView = (TextView) convertView.findViewById(R.id.creation_myproduction_favour);
			viewHolder.commentCountView = (TextView) convertView.findViewById(R.id.creation_myproduction_comments);
			viewHolder.cardLayout = (LinearLayout) convertView.findViewById(R.id.card_layout);
			
			// Theme colours are applied only when a row is first created, not on each bind.
			ThemeManager.setGrayText(viewHolder.titleView);
			ThemeManager.setDarkText(viewHolder.stateView);
			ThemeManager.setLineBackground(viewHolder.dividerView);
			ThemeManager.setDarkText(viewHolder.noTagsView);
			ThemeManager.setDarkText(viewHolder.updateTimeView);
			ThemeManager.setDarkText(viewHolder.wordCountView);
			ThemeManager.setDarkText(viewHolder.viewCountView);
			ThemeManager.setDarkText(viewHolder.favourCountView);
			ThemeManager.setDarkText(viewHolder.commentCountView);
			ThemeManager.applyStyle(viewHolder.cardLayout);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (BookViewHolder) convertView.getTag();
		}
		//titleView
		viewHolder.titleView.setText(items.get(position).getTitle());
		//stateView
		if (items.get(position).getChapterCount()>0) {
			// A book with at least one chapter shows as published in the fixed publish colour.
			// Otherwise the text colour is reset to the theme's dark text, which a recycled row
			// needs after it has shown a published book.
			viewHolder.stateView.setText("已发布");
			viewHolder.stateView.setTextColor(activity.getResources().
					getColor(R.color.creation_state_publish));
		}else {
			viewHolder.stateView.setText("未发布");
			ThemeManager.setDarkText(viewHolder.stateView);
		}
		//updateTimeView
		viewHolder.updateTimeView.setText("最近更新："+FileUtils.formatDateTime(items.get(position).getUpdateTime()*1000L));
		//tagsGrid&noTagsView
		ArrayList<String> tagsName = items.get(position).getTagsName();
		// Both views' visibility is set in each branch because a recycled row may hold the other
		// state. A new TagsAdapter is built on every bind from the book's tag names.
		if (tagsName.size()>0) {
			viewHolder.noTagsView.setVisibility(View.GONE);
			viewHolder.tagsGrid.setVisibility(View.VISIBLE);
			TagsAdapter tagsAdapter = new TagsAdapter(activity, tagsName,8);
			viewHolder.tagsGrid.setAdapter(tagsAdapter);
		}else {
			viewHolder.noTagsView.setVisibility(View.VISIBLE);
			viewHolder.tagsGrid.setVisibility(View.GONE);
		}
		//wordCountView
		viewHolder.wordCountView.setText(FileUtils.formatCount(items.get(position).getWordCount())+"字");
		//viewCountView
		viewHolder.viewCountView.setText(items.get(position).getViewCount()+"");
		//favourCountView
		viewHolder.favourCountView.setText(items.get(position).getStarredCount()+"");
		//commentCountView
		viewHolder.commentCountView.setText(items.get(position).getCommentCount()+"");
		return convertView;
	}
}
