/*
 * Supplies one TextView row per tag string to a GridView, such as the tag grid in each book row.
 * Rows reuse a holder kept in the view's tag, and a non-zero text size passed to the constructor
 * overrides the layout's size.
 */
package com.fenrora.creation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrora.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagsAdapter extends BaseAdapter {
	
	private List<String> tags;
	private Context context;
	/**
	 * 0 keeps the size set in creation_tags_item; any other value is applied in scaled pixels (sp)
	 * by setTextSize.
	 */
	private int textSize = 0;
	
	public TagsAdapter(Context context,ArrayList<String> tags) {
		this.context = context;
		// The caller's list is kept, not copied, so later changes to it show up in this adapter.
		this.tags = tags;
	}
	
	public TagsAdapter(Context context,ArrayList<String> tags,int textSize) {
		this.context = context;
		this.tags = tags;
		this.textSize = textSize;
	}


	public TagsAdapter(Context context, String[] tags) {
       this.context = context;
       // Arrays.asList gives a fixed-size list backed by the array, and changes to the array's
       // elements show through it.
       this.tags = Arrays.asList(tags);
	}


	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TagHolder holder;
		if (convertView == null) {
			holder =new TagHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.creation_tags_item, null);
			holder.tagText = (TextView) convertView.findViewById(R.id.item_tag);
			if (textSize != 0) {
				holder.tagText.setTextSize(textSize);
			}
			convertView.setTag(holder);
		} else {
			holder = (TagHolder) convertView.getTag();
		}
		holder.tagText.setText(tags.get(position));
		return convertView;
	}

	class TagHolder {
		public TextView tagText;
	}
}
