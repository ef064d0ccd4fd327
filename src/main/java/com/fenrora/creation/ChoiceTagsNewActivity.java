/*
 * Lets the user check up to three tags in a single grid of check boxes and returns the checked
 * names to the caller. The tags come from the server, or from a bundled string array when the
 * request fails, and are appended to allTags. TagGridAdapter draws each name as a check box,
 * checked when the name is in selectedTags. One shared TagCheckedListener adds or removes names as
 * the boxes change. The top bar button ends the activity with the selection.
 */
package com.fenrora.creation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ChoiceTagsNewActivity extends AbsActivity {
	private GridView tagsGrid;
	private ArrayList<String> allTags;
	/**
	 * The selection is kept by name, so every box that shows the same name is checked together.
	 */
	private ArrayList<String> selectedTags;
	private TagGridAdapter tagAdapter;

	private void loadTags() {
		HttpHelper.getJson(this, SynchroApi.writeTagsUrl,
				new HttpHelper.SuccessCallback() {
					@Override
					public void onSuccess(String result) {
						JsonParser parser = new JsonParser();
						JsonObject object = parser.parse(result)
								.getAsJsonObject();
						JsonElement tagsElement = object.get("tags");
						Gson gson = new Gson();
						ArrayList<BookBean.Tag> tags = gson.fromJson(
								tagsElement,
								new TypeToken<ArrayList<BookBean.Tag>>() {
								}.getType());
						// An empty or missing tag list leaves the grid unchanged; only the failure
						// path falls back to the bundled tags.
						if (tags != null && tags.size() > 0) {
							for (BookBean.Tag tag : tags) {
								allTags.add(tag.name);
							}
							tagAdapter.notifyDataSetChanged();
						}
					}
				}, new HttpHelper.FailureCallback() {
					@Override
					public void onFailure(int statusCode) {
						// fall back to the bundled tag list
						String tagcloud[] = getResources().getStringArray(
								R.array.creation_tags);
						for (int i = 0; i < tagcloud.length; i++) {
							allTags.add(tagcloud[i]);
						}
						tagAdapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	protected void loadView() {
		setContentView(R.layout.creation_choicetags_new_activity);
		setTitle("选择标签");
		setThreeTopBarTitle("完成");
		setViewColor();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allTags = new ArrayList<String>();
		selectedTags = new ArrayList<String>();
		// The caller must supply a "Tags" list, which may be empty; without the extra this is null
		// and size() fails.
		ArrayList<String> temp = getIntent().getStringArrayListExtra("Tags");
		if (temp.size() > 0) {
			selectedTags.addAll(temp);
		}
		// Created before loadView because setViewColor attaches it to the grid.
		tagAdapter = new TagGridAdapter();
		loadView();
		loadTags();
	}

	@Override
	protected void onTopThreeBarClick(View view) {
		super.onTopThreeBarClick(view);
		Intent intent = new Intent();
		// Result 100 carries the names under "Tags"; result 101 is set without an intent when
		// nothing is checked.
		if (selectedTags.size() > 0) {
			intent.putStringArrayListExtra("Tags", selectedTags);
			setResult(100, intent);
		} else {
			setResult(101);
		}
		finish();
	}

	@Override
	public void setViewColor() {
		tagsGrid = (GridView) findViewById(R.id.gv_tags);
		tagsGrid.setAdapter(tagAdapter);
		View dividerLine = findViewById(R.id.choicetags_line1);
		TextView selectedTitle = (TextView) findViewById(R.id.selected_title);
		ThemeManager.setLineBackground(dividerLine);
		ThemeManager.setGrayText(selectedTitle);
	}

	class TagGridAdapter extends BaseAdapter {
		private TagCheckedListener checkedListener = new TagCheckedListener();

		@Override
		public int getCount() {
			return allTags.size();
		}

		@Override
		public Object getItem(int position) {
			return allTags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TagViewHolder holder;
			if (convertView == null) {
				holder = new TagViewHolder();
				convertView = LayoutInflater.from(ChoiceTagsNewActivity.this)
						.inflate(R.layout.creation_choice_tags_item, null);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.cb_tag);
				convertView.setTag(holder);
			} else {
				holder = (TagViewHolder) convertView.getTag();
			}
			String tag = allTags.get(position);
			holder.checkBox.setText(tag);
			// detach the listener so rebinding a recycled view does not change the selection
			holder.checkBox.setOnCheckedChangeListener(null);
			boolean checked = false;
			// The box is checked if its name appears anywhere in selectedTags.
			for (String string : selectedTags) {
				if (string.equals(tag)) {
					checked = true;
				}
			}
			holder.checkBox.setChecked(checked);
			holder.checkBox.setOnCheckedChangeListener(checkedListener);
			return convertView;
		}

		class TagViewHolder {
			CheckBox checkBox;
		}
	}

	class TagCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// A fourth check is refused: the toast shows, and setChecked(false) calls this
				// listener again with isChecked false. That call's remove finds no entry for the
				// name unless it was already selected under another box.
				if (selectedTags.size() < 3) {
					selectedTags.add(buttonView.getText().toString());
				} else {
					ToastHelper.show(ChoiceTagsNewActivity.this, "最多只能添加三个标签");
					buttonView.setChecked(false);
				}
			} else {
				// List.remove drops only the first entry that matches the name.
				selectedTags.remove(buttonView.getText().toString());
			}
		}
	}
}
