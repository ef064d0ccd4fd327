/*
 * Lets the user pick up to three tags and returns them to the caller. The tags come from a list
 * fetched from the server, or from a bundled string array when the request fails. Two grids share
 * state: the upper one shows every tag in allTags, and the lower one shows the chosen names in
 * selectedTags. selectedPositions keeps the indexes in allTags that are already chosen, so a tag
 * cannot be added twice. Tags passed in through the intent are matched to positions once the tag
 * list arrives. Tapping a chosen tag removes it, and the top bar button returns the result.
 */
package com.fenrora.creation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.creation.adapter.TagsAdapter;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

public class ChoiceTagsActivity extends AbsActivity {
	private GridView selectTagsGrid;
	/**
	 * Filled only by loadTags, so the list stays empty until one of its callbacks runs.
	 */
	private ArrayList<String> allTags;
	/**
	 * Holds names, not positions; it starts from the "Tags" extra and is capped at three by
	 * TagSelectListener.
	 */
	private ArrayList<String> selectedTags;
	private TagsAdapter allTagsAdapter;
	private TagsAdapter selectedAdapter;
	// positions in allTags of the selected tags
	private ArrayList<Integer> selectedPositions;
	private GridView selectedTagsGrid;

	private void loadTags() {
		HttpHelper.getJson(this, SynchroApi.writeTagsUrl,
				new HttpHelper.SuccessCallback() {
					@Override
					public void onSuccess(String result) {
						JsonParser parser = new JsonParser();
						JsonObject object = parser.parse(result)
								.getAsJsonObject();
						JsonElement jsele = object.get("tags");
						Gson gson = new Gson();
						ArrayList<BookBean.Tag> tags = gson.fromJson(
								jsele,
								new TypeToken<ArrayList<BookBean.Tag>>() {
								}.getType());
						if (tags != null && tags.size() > 0) {
							for (BookBean.Tag tag : tags) {
								allTags.add(tag.name);
							}
						}
						allTagsAdapter.notifyDataSetChanged();
						// Every index whose name equals a preselected tag is recorded, so a name
						// that appears twice in allTags yields two positions.
						for (int i = 0; i < selectedTags.size(); i++) {
							for (int j = 0; j < allTags.size(); j++) {
								String item = allTags.get(j);
								if (item.equals(selectedTags.get(i))) {
									selectedPositions.add(j);
								}
							}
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
						allTagsAdapter.notifyDataSetChanged();
						for (int i = 0; i < selectedTags.size(); i++) {
							for (int j = 0; j < allTags.size(); j++) {
								String item = allTags.get(j);
								if (item.equals(selectedTags.get(i))) {
									selectedPositions.add(j);
								}
							}
						}
					}
				});
	}

	/**
	 * Needs the grids that setViewColor looks up and the lists created in onCreate, so it runs
	 * after both.
	 */
	private void setupAdapters() {
		allTagsAdapter = new TagsAdapter(this, allTags);
		selectTagsGrid.setAdapter(allTagsAdapter);
		selectTagsGrid.setOnItemClickListener(new TagSelectListener());
		selectedAdapter = new TagsAdapter(this, selectedTags);
		selectedTagsGrid.setAdapter(selectedAdapter);
		selectedTagsGrid.setOnItemClickListener(new SelectedTagRemoveListener());

	}

	@Override
	protected void loadView() {
		setContentView(R.layout.creation_choicetags_activity);
		setTitle("选择标签");
		setThreeTopBarTitle("完成");
		setViewColor();
		setupAdapters();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allTags = new ArrayList<String>();
		selectedTags = new ArrayList<String>();
		selectedPositions = new ArrayList<Integer>();
		// The caller must supply a "Tags" list, which may be empty; without the extra this is null
		// and size() fails.
		ArrayList<String> temp = getIntent().getStringArrayListExtra("Tags");
		if (temp.size() > 0) {
			selectedTags.addAll(temp);
		}
		loadView();
		loadTags();
	}

	@Override
	protected void onTopThreeBarClick(View view) {
		super.onTopThreeBarClick(view);
		Intent intent = new Intent();
		// Result 100 carries the chosen names under "Tags"; result 101 means no tag was chosen.
		if (selectedTags.size() > 0) {
			intent.putStringArrayListExtra("Tags", selectedTags);
			setResult(100, intent);
		} else {
			setResult(101, intent);
		}
		finish();
	}

	class SelectedTagRemoveListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position is an index into selectedTags, the list the lower grid displays.
			String removed = selectedTags.remove(position);
			// Drops the positions in allTags that hold the removed name, once no selected tag
			// still uses that name.
			if (!selectedTags.contains(removed)) {
				for (Iterator<Integer> iterator = selectedPositions.iterator(); iterator
						.hasNext();) {
					if (allTags.get(iterator.next()).equals(removed)) {
						iterator.remove();
					}
				}
			}
			selectedAdapter.notifyDataSetChanged();
		}
	}

	class TagSelectListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			boolean enable = true;
			// A tap on a position already in selectedPositions is ignored, and so is any tap once
			// three tags are chosen.
			if (selectedPositions.size() > 0) {
				for (Iterator<Integer> iterator = selectedPositions.iterator(); iterator
						.hasNext();) {
					Integer integer = iterator.next();
					if (integer == position) {
						enable = false;
					}
				}
			}
			if (selectedTags.size() < 3 && enable) {
				// The name and its position are recorded together so the two lists stay in step.
				// For example, tapping index 4 when two tags are chosen adds the third name and
				// position 4, after which further taps do nothing.
				selectedTags.add(allTags.get(position));
				selectedAdapter.notifyDataSetChanged();
				selectedPositions.add(position);
			}
		}
	}
	@Override
	public void setViewColor() {
		// The grids are assigned here rather than in loadView, so setViewColor has to run before
		// setupAdapters.
		selectTagsGrid = (GridView) findViewById(R.id.select_tags);
		selectedTagsGrid = (GridView) findViewById(R.id.selected_tags);
		View v1 = findViewById(R.id.choicetags_line1);
		View v2 = findViewById(R.id.choicetags_line2);
		View v3 = findViewById(R.id.choicetags_line3);
		TextView tv1 = (TextView)findViewById(R.id.selected_title);
		TextView tv2 = (TextView)findViewById(R.id.official_title);
		ThemeManager.setBackgroundBgColor(selectedTagsGrid);
		ThemeManager.setBackgroundBgColor(selectTagsGrid);
		ThemeManager.setLineBackground(v1);
		ThemeManager.setLineBackground(v2);
		ThemeManager.setLineBackground(v3);
		ThemeManager.setGrayText(tv2);
		ThemeManager.setGrayText(tv1);
	}

}
