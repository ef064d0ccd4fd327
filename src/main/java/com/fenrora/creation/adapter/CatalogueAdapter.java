/*
 * Shows an author's chapters of one book and lets each be edited, deleted or inspected. A chapter
 * with a nonzero id exists on the server and is labelled published; one with id 0 is a local draft
 * held in the Chapter table under its _id. Click, long-click and dialog positions are one higher
 * than the index into mDataHolders, so position 1 is the first chapter. Server deletions run on a
 * background thread and post their result back to the UI thread before touching the list, while
 * local deletions run directly on the calling thread.
 */
package com.fenrora.creation.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.util.Conn;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.creation.AddChapterActivity;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.data.CreationDataHelper;
import com.fenrora.res.SkinBuilder;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.Utility;
import com.fenrora.v1.view.AvToast;

public class CatalogueAdapter extends AbsBaseAdapter<ChapterBean> {

	private Activity mActivity;
	private int resid;
	/**
	 * Owning book id, written as book_id when a published chapter is saved back as a local draft.
	 */
	private int bookId;

	public CatalogueAdapter(HandlerActivity c, int resourceId, int bookId) {
		super(c, resourceId);
		this.resid = resourceId;
		this.mActivity = c;
		this.bookId = bookId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(resid, null);
			holder = new ViewHolder();
			holder.catalogueTitle = (TextView) convertView.findViewById(R.id.catalogue_title);
			holder.catalogueState = (TextView) convertView.findViewById(R.id.catalogue_state);
			// Skin colour is applied only when a row is inflated; recycled rows keep it.
			SkinBuilder.setTextViewTitleColor(holder.catalogueTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.catalogueTitle.setText(mDataHolders.get(position).getTitle());
		// Both branches set text and colour because a recycled row may still show the other state.
		if (mDataHolders.get(position).getId() != 0) {
			holder.catalogueState.setText("已发布");
			holder.catalogueState.setTextColor(mActivity.getResources().getColor(R.color.creation_state_issued));
		} else {
			holder.catalogueState.setText("未发布");
			holder.catalogueState.setTextColor(SkinBuilder.mDeepGrayColor);
		}

		return convertView;
	}

	@Override
	public void open(int position) {
		Intent intent = new Intent(mActivity, AddChapterActivity.class);

		// A published chapter is opened by its server id alone; a draft passes its local row id,
		// book id, title and content instead.
		if (mDataHolders.get(position - 1).getId() != 0) {
			intent.putExtra("ChapterId", mDataHolders.get(position - 1).getId());
		} else {
			intent.putExtra("_id", mDataHolders.get(position - 1).get_id());
			intent.putExtra("BookId", mDataHolders.get(position - 1).getBelongBookId());
			intent.putExtra("Title", mDataHolders.get(position - 1).getTitle());
			intent.putExtra("Content", mDataHolders.get(position - 1).getContent());
		}
		// Request code 101 lets the activity recognise the result coming back from the chapter
		// screen.
		mActivity.startActivityForResult(intent, 101);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

		showDialog(position);

		return super.onItemLongClick(parent, view, position, id);
	}

	private void showDialog(final int position) {
		BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);

		builder.setItems(new String[] { "删除", "查看详情" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// The id decides whether deletion goes to the server or to the local table.
					int chapterId = mDataHolders.get(position - 1).getId();
					if (chapterId != 0)
						deleteIssueChapter(position);
					else
						deleteSaveChapter(position);
					break;
				case 1:
					showMoreInfo(position);
					break;
				}
			}
		});
		BaseDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		builder.show();
	}

	/**
	 * 删除已发表到服务器的章节
	 */
	protected void deleteIssueChapter(final int position) {

		final ChapterBean chapter = mDataHolders.get(position - 1);
		// The chapter's server id is appended to the chapter endpoint; id 57, for example, gives
		// the endpoint followed by 57.
		final String url = ADiskPort.AMEND_PRODUCTION_CHAPTERS + chapter.getId();
		new Thread(new Runnable() {

			@Override
			public void run() {

				// 执行删除操作
				final boolean isDelete = Conn.delete(url);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (isDelete) {
							AvToast.makeText(mActivity, "章节已删除");
							// Removing by object rather than by index picks the right bean even if
							// the list changed while the request ran.
							mDataHolders.remove(chapter);
							notifyDataSetChanged();
						} else {
							AvToast.makeText(mActivity, "删除失败，请重新尝试");
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 取消发布已发表到服务器的章节
	 */
	protected void cancelPublicChapter(final int position) {
		// Targets the same server endpoint as deleteIssueChapter, but on success keeps the chapter
		// as a local draft instead of dropping it.
		final String url = ADiskPort.AMEND_PRODUCTION_CHAPTERS + mDataHolders.get(position - 1).getId();
		new Thread(new Runnable() {

			@Override
			public void run() {

				// 执行删除操作
				final boolean isDelete = Conn.delete(url);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (isDelete) {
							AvToast.makeText(mActivity, "章节已取消发布");
							// 保存到本地
							CreationDataHelper mHelper = new CreationDataHelper(mActivity);
							SQLiteDatabase db = mHelper.getWritableDatabase();
							ContentValues cv = new ContentValues();
							cv.put("book_id", bookId);
							cv.put("title", mDataHolders.get(position - 1).getTitle());
							cv.put("content", mDataHolders.get(position - 1).getContent());
							db.insert("Chapter", null, cv);
							db.close();
							mHelper.close();
							mDataHolders.get(position - 1).setId(0);
							notifyDataSetChanged();
						} else {
							AvToast.makeText(mActivity, "取消发布失败，请重新尝试");
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 删除已保存到本地的章节
	 * 
	 * @param position
	 */
	private void deleteSaveChapter(int position) {
		CreationDataHelper mHelper = new CreationDataHelper(mActivity);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The row is matched by its local _id, passed as a string selection argument.
		db.delete("Chapter", "_id=?", new String[] { "" + mDataHolders.get(position - 1).get_id() });
		db.close();
		mHelper.close();
		// Removal by index is used here because this runs synchronously on the UI thread straight
		// after the dialog choice.
		mDataHolders.remove(position - 1);
		notifyDataSetChanged();
		AvToast.makeText(mActivity, "章节已删除");
	}

	/**
	 * 显示章节详情
	 * 
	 * @param position
	 *            章节位置
	 */
	protected void showMoreInfo(int position) {
		BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
		BaseDialog avDialog = builder.create();
		builder.setTitle("章节详情");
		// Published chapters show word count, post time and update time; a draft shows only a
		// notice. When updateTime is 0 the post time fills the update line too. Times are stored
		// in seconds and multiplied by 1000 for milliseconds, so 90 becomes 90000.
		if (mDataHolders.get(position - 1).getId() != 0)

			if (mDataHolders.get(position - 1).getUpdateTime() == 0l)
				builder.setMessage(
						"章节字数：" + mDataHolders.get(position - 1).getWordCount() + " 字" + "\n" + "发表时间："
								+ Utility.timestring(mDataHolders.get(position - 1).getPostTime() * 1000L) + "\n"
								+ "更新时间："
								+ Utility.timestring(mDataHolders.get(position - 1).getPostTime() * 1000L));
			else
				builder.setMessage(
						"章节字数：" + mDataHolders.get(position - 1).getWordCount() + " 字" + "\n" + "发表时间："
								+ Utility.timestring(mDataHolders.get(position - 1).getPostTime() * 1000L) + "\n"
								+ "更新时间："
								+ Utility.timestring(mDataHolders.get(position - 1).getUpdateTime() * 1000L));
		else {
			builder.setMessage("该章节尚未发布");
		}
		avDialog.show();
	}

	public class ViewHolder {
		public TextView catalogueTitle;
		public TextView catalogueState;
	}
}
