/*
 * Lists a book's chapters in an editing screen and marks each one as published or not by whether
 * it has a server id (getId() != 0). A tap opens the chapter editor. A long press opens a menu to
 * delete the chapter or see its details. Published chapters are deleted on the server from a
 * background thread; drafts are deleted from the local Chapter table.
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
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.creation.AddChapterActivity;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.database.CreationDbHelper;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;

public class ChapterAdapter extends AbsBaseAdapter<ChapterBean> {
	private int layoutId;
	private Activity activity;
	/**
	 * Written into the local Chapter table as book_id when a chapter is unpublished.
	 */
	private int bookId;

	public ChapterAdapter(HandlerActivity context,
			int layoutId,int bookId) {
		super(context, layoutId);
		this.layoutId = layoutId;
		activity = context;
		this.bookId = bookId;
	}
	
	/**
	 * The menu and click handlers get positions that are one ahead of items, so they read
	 * items.get(position-1); onItemClick and onItemLongClick make them so from list positions,
	 * which count all of the list's headers. getView uses its position directly.
	 */
	private void showItemMenu(final int position) {
		BaseDialog.Builder builder = new BaseDialog.Builder(activity);
		String[] menuItems={"删除","查看详情"};
		builder.setChoiceItems(menuItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// A non-zero server id means the chapter lives on the server; 0 means it
					// exists only as a local row keyed by _id.
					if (items.get(position-1).getId()!=0) {
						deleteRemoteChapter(position);
					}else {
						deleteLocalChapter(position);
					}
					break;
				case 1:
					showChapterInfo(position);
					break;
				default:
					break;
				}
			}
		});
		builder.getDialog().setCanceledOnTouchOutside(true);
		builder.show();
	}
	
	private void deleteLocalChapter(int position) {
		CreationDbHelper dbHelper = new CreationDbHelper(activity);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes the row by its local _id, then drops item position-1 from the list and redraws;
		// with position 3, the row for items.get(2) goes.
		db.delete("Chapter", "_id=?", new String[]{items.get(position-1).get_id()+""});
		db.close();
		dbHelper.close();
		items.remove(position-1);
		notifyDataSetChanged();
		ToastHelper.show(activity, "章节已删除");
	}

	protected void deleteRemoteChapter(final int position) {
		// The bean is captured before the thread starts and is later removed by object rather than
		// by index, so the right chapter goes even if the list has shifted while the request ran.
		final ChapterBean chapter = items.get(position-1);
		final String url = SynchroApi.writeChaptersUrl+chapter.getId();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final boolean isSuccess = HttpUtils2.deleteRequest(url);
				// The list and the toast may only be touched on the UI thread, so the result is
				// posted there.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (isSuccess) {
							ToastHelper.show(activity, "章节已删除");
							items.remove(chapter);
							notifyDataSetChanged();
						}else {
							ToastHelper.show(activity, "删除失败，请重新尝试");
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void handleItemClick(int position) {
		Intent intent = new Intent(activity,AddChapterActivity.class);
		// Published chapters pass only their server id to the editor. Drafts pass their local _id,
		// book id, title and content. Results return with request code 101.
		if (items.get(position-1).getId()!=0) {
			intent.putExtra("ChapterId",items.get(position-1).getId());
		}else {
			intent.putExtra("_id",items.get(position-1).get_id());
			intent.putExtra("BookId",items.get(position-1).getBelongBookId());
			intent.putExtra("Title",items.get(position-1).getTitle());
			intent.putExtra("Content",items.get(position-1).getContent());
		}
		activity.startActivityForResult(intent, 101);
	}
	
	public class ChapterViewHolder {
		public TextView titleView;
		public TextView stateView;
	}

	/**
	 * getView indexes items directly. The status text and colour are set in both branches, so a
	 * recycled row never keeps another chapter's colour.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChapterViewHolder viewHolder = null;
		if (convertView==null) {
			convertView = LayoutInflater.from(activity).inflate(layoutId, null);
			viewHolder = new ChapterViewHolder();
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.catalogue_title);
			viewHolder.stateView = (TextView)convertView.findViewById(R.id.catalogue_state);
			ThemeManager.setGrayText(viewHolder.titleView);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ChapterViewHolder)convertView.getTag();
		}
		
		viewHolder.titleView.setText(items.get(position).getTitle());
		
		if (items.get(position).getId()!=0) {
			viewHolder.stateView.setText("已发布");
			viewHolder.stateView.setTextColor(activity.getResources().
					getColor(R.color.creation_state_issued));
		}else {
			viewHolder.stateView.setText("未发布");
			viewHolder.stateView.setTextColor(ThemeManager.darkTextColor);
		}
		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With one header, list position 1 becomes 1 - 1 + 1 = 1, which handleItemClick reads as
		// items.get(0).
		handleItemClick(position - ((ListView) parent).getHeaderViewsCount() + 1);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		showItemMenu(position - ((ListView) parent).getHeaderViewsCount() + 1);
		// The base class's return value decides whether the long press is consumed.
		return super.onItemLongClick(parent, view, position, id);
	}

    /**
     * Sends a DELETE for the chapter's server id off the UI thread. On success it copies the title
     * and content into a new local Chapter row for bookId and sets the bean's id to 0, so the list
     * shows the chapter as unpublished.
     */
    protected void unpublishChapter(final int position) {
		final String url = SynchroApi.writeChaptersUrl+items.get(position-1).getId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean isSuccess = HttpUtils2.deleteRequest(url);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (isSuccess) {
							ToastHelper.show(activity, "章节已取消发布");
							//将远程删除的章节放到本地数据库
							CreationDbHelper dbHelper = new CreationDbHelper(activity);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							ContentValues values =new ContentValues();
							values.put("book_id",bookId);
							values.put("title",items.get(position-1).getTitle());
							values.put("content",items.get(position-1).getContent());
							db.insert("Chapter",null,values);
							db.close();
							dbHelper.close();
							items.get(position-1).setId(0);
							notifyDataSetChanged();
						}else {
							ToastHelper.show(activity, "取消发布失败，请重新尝试");
						}
					}
				});
			}
		}).start();
	}

	protected void showChapterInfo(int position) {
    	BaseDialog.Builder builder = new BaseDialog.Builder(activity);
    	BaseDialog dialog = builder.getDialog();
    	builder.setTitle("章节详情");
    	if (items.get(position-1).getId()!=0) {
    		// Times are in seconds and are scaled by 1000L. When updateTime is 0 the post time is
    		// shown on both lines. Unpublished chapters get only a notice.
    		if (items.get(position-1).getUpdateTime()==0L) {
    			builder.setMessage("章节字数："+items.get(position-1).getWordCount()+" 字" + "\n" +
    					"发表时间："+FileUtils.formatDateTime(items.get(position-1).getPostTime()*1000L)+"\n" +
    						"更新时间："+FileUtils.formatDateTime(items.get(position-1).getPostTime()*1000L));
			}else {
				builder.setMessage("章节字数："+items.get(position-1).getWordCount()+" 字" + "\n" +
    					"发表时间："+FileUtils.formatDateTime(items.get(position-1).getPostTime()*1000L)+"\n" +
						"更新时间："+FileUtils.formatDateTime(items.get(position-1).getUpdateTime()*1000L));
			}
		}else {
			builder.setMessage("该章节尚未发布");
		}
		dialog.show();
	}
}
