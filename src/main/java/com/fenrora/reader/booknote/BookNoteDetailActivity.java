/*
 * Shows one book's notes in a pull-to-refresh list, under a header with the book name and note
 * count. The notes come either page by page from the server or all at once from local storage, as
 * chosen by the type extra. setItemLayout reads the intent extras, builds the header and the
 * adapter, then calls execute, which runs loadNotes. loadNotes appends into the shared notes list
 * and hands it to the adapter through onNotesLoaded. A refresh resets the page and clears the
 * list, and a load-more repeats the request. Each row can be deleted, or shared as a PNG that
 * renderNoteImage draws.
 */
package com.fenrora.reader.booknote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.BasePullRefreshListActivity;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.core.util.AppPaths;
import com.fenrora.reader.booknote.bean.BookNote;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookNoteDetailActivity extends BasePullRefreshListActivity<BookNote> implements PullRefreshListView.PullRefreshListener {
	/**
	 * Width in pixels of every shared image; the background, the quote box and the footer position
	 * are all measured from it.
	 */
	public static final int IMAGE_WIDTH = 720;
	public static final int MARGIN_PX = 30;
	public static final int LINE_HEIGHT = 44;
	/**
	 * Text size of textPaint, which sets the quote's characters-per-line estimate; the quote is
	 * actually drawn with quotePaint at the same size 32.
	 */
	public static final int TEXT_SIZE = 32;
	/**
	 * Extra height added below the quote lines when sizing the quote box.
	 */
	public static final int BLOCK_SPACING = 120;
	public static final String TAG = "BookNoteDetailActivity";

	public String bookId;
	public String bookName;
	public int noteCount;
	public TextView bookNameView;	
	public TextView noteCountView;
	/**
	 * Position of the row whose delete button was clicked last; DeleteNoteTask removes this index
	 * when it finishes.
	 */
	public int deletePosition;
	private Context context;
	MyBookNoteActivity.BookNoteType type;
	/**
	 * Server page requested as "?p=". It starts at 1, parseNotes advances it only after a
	 * non-empty page, and onRefresh resets it.
	 */
	int pageIndex = 1;
	public boolean hasMore;
	long startTime = System.currentTimeMillis();

	/**
	 * Holds every page loaded so far; onNotesLoaded passes this same list to the adapter each
	 * time.
	 */
	ArrayList<BookNote> notes = new ArrayList<BookNote>();
	public String keyword,subtitle;

	@Override
	protected void setItemLayout(int itemLayout) {
		setTitle("笔记详情");
		Intent i = getIntent();
		bookName = i.getStringExtra("bookname");
		bookId = i.getStringExtra("bookid");
		noteCount = i.getIntExtra("count", 0);
		// Enum.valueOf throws if the "mType" extra is missing or names no constant, so callers
		// must always supply it.
		type = MyBookNoteActivity.BookNoteType.valueOf(i.getStringExtra("mType"));
		context = this;
		adapter = new NoteListAdapter(this, R.layout.book_note_detail_item);
		// Load-more stays off until onNotesLoaded turns it on from hasMore.
		pullRefreshListView.setPullLoadEnable(false);
		pullRefreshListView.setPullRefreshEnable(true);
		LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
		View head = inflater.inflate(R.layout.book_note_detail_header, null);
		// The header and the shared image's title both use this converted name, not the raw extra.
		bookName = FileUtils.getFileName(bookName,false);
		bookNameView = (TextView) head.findViewById(R.id.tv_book_name);
		noteCountView = (TextView) head.findViewById(R.id.tv_booknote_number);
		ThemeManager.setDarkText(noteCountView);
		ThemeManager.setGrayText(bookNameView);
		bookNameView.setText(bookName);
		noteCountView.setText("共" + noteCount + "条笔记");
		pullRefreshListView.addHeaderView(head);
		pullRefreshListView.setPullRefreshListViewListener(this);
		execute();
	}


	@Override
	public void setViewColor() {

	}

	public void deleteNote(BookNote b) {
		new DeleteNoteTask().execute(b);
	}

	/**
	 * Deletes the local row first, then asks the server if the network is up. onPostExecute lowers
	 * the count and removes the row whatever the server answered.
	 */
	class DeleteNoteTask extends AsyncTask<BookNote, Void, Void> {
		@Override
		protected Void doInBackground(BookNote... params) {
			BookNote note = params[0];
			BookNoteDao.deleteNote(note.id, context);
			if (NetworkUtil.isNetworkAvailable(context)) {
				// The server URL is bookNotesUrl followed by the note's serviceId.
				if (HttpUtils2.deleteRequest(SynchroApi.bookNotesUrl + note.serviceId)) {
					// The header count drops in onPostExecute together with the row.
				} else {
					BookNote needDelBookNote = new BookNote();
					needDelBookNote.isNeedDelete = 1;
					needDelBookNote.bookId = bookId;
				}
			} else {
				BookNote needDelBookNote = new BookNote();
				needDelBookNote.isNeedDelete = 1;
				needDelBookNote.bookId = bookId;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			noteCount -= 1;
			noteCountView.setText("共" + noteCount + "条笔记");
			adapter.removeItem(deletePosition);
			adapter.notifyDataSetChanged();
		}

	}

	class NoteListAdapter extends AbsBaseAdapter<BookNote> {

		public NoteListAdapter(HandlerActivity activity, int itemId) {
			super(activity, itemId);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row through its ViewHolder tag, and inflates and themes a new
			// row only when there is none.
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.book_note_detail_item, null);
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_reference);
				ThemeManager.setCardBackground(viewHolder.titleView);
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_post_time);
				viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_delete);
				viewHolder.shareButton = (ImageView) convertView.findViewById(R.id.iv_share);
				ThemeManager.setGrayText(viewHolder.contentView);
				ThemeManager.setDarkText(viewHolder.timeView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final BookNote bookNote = items.get(position);
			viewHolder.titleView.setText(bookNote.reference);
			final String content = bookNote.content;
			// A null or empty body hides the view, and the else branch must set VISIBLE again
			// because a recycled row may still be GONE.
			if (content == null || "".equals(content)) {
				viewHolder.contentView.setVisibility(View.GONE);
			} else {
				viewHolder.contentView.setVisibility(View.VISIBLE);
				viewHolder.contentView.setText(bookNote.content);
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			long postTime = bookNote.postTime;
			// A zero or negative timestamp is shown as the current time.
			if(postTime <= 0){
				postTime = System.currentTimeMillis();
			}
			String strDate = format.format(new Date(postTime));
			viewHolder.timeView.setText(strDate);

			// Listeners are set again on every bind, so they capture this call's position and note
			// rather than those of an earlier item in a recycled row.
			viewHolder.deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deletePosition = position;
					BaseDialog.Builder builder = new BaseDialog.Builder(activity);
					// The positive button is labelled cancel and only dismisses; the negative
					// button, labelled ok, performs the delete.
					builder.setTitle(R.string.delete_sure).setMessage("确认删除这条笔记吗?").setPositiveButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteNote(bookNote);
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});

			viewHolder.shareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The image is rendered on the UI thread inside the click handler.
					Bitmap bitmap = renderNoteImage(bookName, content, bookNote.reference);
					if (bitmap != null) {
						File bookNoteFile = null;
						try {
							// The file is named after serviceId in the temp directory, so sharing
							// the same note again overwrites the same file.
							bookNoteFile = new File(AppPaths.TEMP_DIR + bookNote.serviceId + "_bookNote.png");
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(bookNoteFile));
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
							bos.flush();
							bos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The share intent points at the written file through a file Uri, with a
						// text extra beside the image.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/*"); // 分享发送的数据类型
						Uri uri = Uri.fromFile(bookNoteFile);
						intent.putExtra(Intent.EXTRA_TEXT, "笔记分享");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(intent, getTitle())); // 目标应用选择对话框的标题
					} else {
						Toast.makeText(context, "图片生成失败，请稍候再试", Toast.LENGTH_SHORT).show();
						AppLog.logInfo(TAG,"============================================>所獲取的圖片爲空");
					}

				}
			});

			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			return convertView;
		}

		@Override
		public void handleItemClick(int position) {

		}

	}

	/**
	 * Draws, top to bottom, a tinted box with the quote wrapped at a fixed character count, the
	 * book title under it, the note body if any, and a footer with a logo and text. The height is
	 * computed first so the bitmap can be allocated once. reference must not be null, since its
	 * length is read directly.
	 */
	public Bitmap renderNoteImage(String title, String body, String reference) {

		/**
		 * 创建canvas画布进行绘制
		 */
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.parseColor("#FDFCF2"));
		textPaint.setTextSize(TEXT_SIZE);

		final String quote = reference;
		final int maxLinePx = 600;
		final int quoteLen = quote.length();
		// Estimates characters per line from the pixel width: 600 / 32 = 18.75, truncated to 18.
		final int approxMaxQuoteCharsPerLine = (int) (maxLinePx / textPaint.getTextSize());
		int quoteNumLines;
		// Ceiling division: 40 characters gives 40 / 18 = 2 remainder 4, so 3 lines; 36 characters
		// gives exactly 2; an empty quote gives 0.
		if (quoteLen % approxMaxQuoteCharsPerLine == 0) {
			quoteNumLines = quoteLen / approxMaxQuoteCharsPerLine;
		} else {
			quoteNumLines = quoteLen / approxMaxQuoteCharsPerLine + 1;
		}

		Paint p = new Paint();
		// fontSpacing comes from a default Paint, not the 32px text paint. The box bottom recH is
		// (lines + 1) * (32 + fontSpacing) + 120, e.g. 3 quote lines gives 4 * (32 + fontSpacing)
		// + 120.
		int fontSpacing = (int) p.getFontSpacing();
		// 打印小框
		int recH = (int) ((quoteNumLines + 1) * textPaint.getTextSize() + (quoteNumLines + 1) * fontSpacing + BLOCK_SPACING);

		final String note = body;
		final int maxNoteCharsPerLine;
		int nobteLen;
		int noteNumLines;
		float linePx;
		int noteImageH;
		Paint notePaint = null;
		// The body wraps at a fixed 15 characters per line, so 31 characters give 3 lines. The
		// image height becomes recH + 240 + lines * 44 + (lines + 1) * fontSpacing.
		if (note != null && !"".equals(note)) {
			notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			notePaint.setTextSize(42);
			notePaint.setColor(Color.parseColor("#393939"));
			nobteLen = note.length();
			float noteWidth = notePaint.measureText(note);
			maxNoteCharsPerLine = 15;
			int approxCharWidth = (int) noteWidth / note.length();
			if (nobteLen % maxNoteCharsPerLine == 0) {
				noteNumLines = nobteLen / maxNoteCharsPerLine;
			} else {
				noteNumLines = nobteLen / maxNoteCharsPerLine + 1;
			}
			linePx = 44;
			noteImageH = (int) (recH + 240 + noteNumLines * linePx + (noteNumLines + 1) * fontSpacing);
		} else {
			maxNoteCharsPerLine = 0;
			nobteLen = 0;
			noteNumLines = 0;
			linePx = 0;
			// With no body, only the quote box and the 240px of title and footer room are
			// allocated.
			noteImageH = recH + 240;
		}

		Paint clearP = new Paint();
		clearP.setColor(Color.WHITE);
		Bitmap noteImg = Bitmap.createBitmap(IMAGE_WIDTH, noteImageH, Config.ARGB_8888);
		Canvas canvas = new Canvas(noteImg);
		p.setColor(Color.parseColor("#FDFCF2"));
		p.setStyle(Style.FILL_AND_STROKE);

		int noteImageW = IMAGE_WIDTH;
		// Fills the whole bitmap white, then draws the tinted box from (35, 35) to (685, recH).
		canvas.drawRect(0, 0, noteImageW, noteImageH, clearP);
		int px = 35;
		int py = 35;
		canvas.drawRect((float) px, (float) py, (float) (IMAGE_WIDTH - 35), (float) recH, p);

		// 输出书摘内容
		Paint quotePaint = new Paint();
		quotePaint.setColor(Color.parseColor("#AEAEAA"));
		quotePaint.setTextSize(32);
		quotePaint.setTextSkewX(-0.3f);
		// The canvas origin is moved cumulatively from here on. Each quote line first steps down
		// fontSpacing + 32, so the first baseline sits below y = 45.
		canvas.translate(60, 45);
		for (int i = 0; i < quoteNumLines; i++) {
			String quoteSrc = null;
			// The last line takes whatever remains, so the final chunk may be shorter than 18
			// characters.
			if (i == quoteNumLines - 1) {
				// 说明已经是倒数第一行
				quoteSrc = quote.substring(i * approxMaxQuoteCharsPerLine, quoteLen);
			} else {
				quoteSrc = quote.substring(i * approxMaxQuoteCharsPerLine, (i + 1) * approxMaxQuoteCharsPerLine);
			}
			canvas.translate(0, fontSpacing + quotePaint.getTextSize());
			canvas.drawText(quoteSrc, 0, 0, quotePaint);
		}

		quotePaint.setTextAlign(Align.LEFT);
		// The origin moves back 90px, to x = -30 in bitmap terms, so a title drawn at 238 lands at
		// pixel 208.
		canvas.translate(-90, 40);
		// Lengths are read from the field bookName while the text is sliced from title. The only
		// caller passes bookName as title, so the two agree. Names of 25 or more characters are
		// cut after 24 characters and end in "..." from 25 characters on.
		if (bookName.length() > 12) {
			canvas.drawText("--《" + title.substring(0, 12), 238, 30, quotePaint);
			canvas.translate(0, 30);
			if (bookName.length() > 24) {
				canvas.drawText(title.substring(12, 24) + "...》", 238, 30, quotePaint);
			} else {
				canvas.drawText(title.substring(12, title.length()) + "》", 238, 30, quotePaint);
			}
		} else {
			// Right-aligns short titles by length: a 5-character name starts at 720 - 9 * 32 + 30
			// = 462 relative to the origin.
			canvas.drawText("--《" + title + "》", 720 - (bookName.length() + 4) * 32 + 30, 30, quotePaint);
		}

		// Runs only when notePaint was created above, since both depend on the same non-empty-body
		// test.
		if(body!=null&&!"".equals(body)){
		// 输出评论
		canvas.translate(55, 60);
		// Each body line steps down fontSpacing + 42 before drawing, and the last line takes the
		// remainder, as in the quote loop.
		for (int i = 0; i < noteNumLines; i++) {
			String noteSrc = null;
			if (i == noteNumLines - 1) {
				// 说明已经是倒数第一行
				noteSrc = note.substring(i * maxNoteCharsPerLine, nobteLen);
			} else {
				noteSrc = note.substring(i * maxNoteCharsPerLine, (i + 1) * maxNoteCharsPerLine);
			}
			canvas.translate(0, fontSpacing + notePaint.getTextSize());
			canvas.drawText(noteSrc, 0, 0, notePaint);
		}
		}
		/**
		 * 下标
		 */

		canvas.translate(0, 120);
		// The footer sits 120px below the last drawn line; the logo is decoded again on each call.
		Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_quantity);

		Paint subPaint = new Paint();
		subPaint.setTextAlign(Align.LEFT);
		canvas.drawBitmap(logo, IMAGE_WIDTH - 300, 0, subPaint);

		Paint wordPaint = new Paint();
		wordPaint.setColor(Color.parseColor("#393939"));
		wordPaint.setTextSize(24);
		// The caption starts 20px right of the logo, which is drawn at x = 420 relative to the
		// current origin.
		canvas.drawText("来自anyview阅读安卓版", logo.getWidth() + IMAGE_WIDTH - 300 + 20, 20, wordPaint);

		return noteImg;

	}

	/**
	 * Returns an empty list for an empty page and null when any JSON read fails; hasMore may
	 * already have been updated before the failure.
	 */
	private ArrayList<BookNote> parseNotes(JSONObject result) {
		ArrayList<BookNote> noteFromService = null;
		try {
			hasMore = result.getBoolean("has_more");
			JSONArray notesArray = result.getJSONArray("note_list");
			int length = notesArray.length();
			noteFromService = new ArrayList<BookNote>(length);
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					BookNote b = BookNote.parseBookNote(notesArray.getJSONObject(i));
					noteFromService.add(b);
				}
				pageIndex++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			noteFromService = null;
		}
		return noteFromService;
	}

	private void stopRefreshing() {
		pullRefreshListView.stopRefresh();
		pullRefreshListView.stopLoadMore();
	}

	/**
	 * Caches a row's views in the row's tag so getView skips findViewById on reuse.
	 */
	class ViewHolder {
		public TextView titleView;
		public TextView contentView;
		public TextView timeView;
		public ImageView deleteButton;
		public ImageView shareButton;
	}

	/**
	 * Load-more is enabled only when the list is non-empty and the last server page reported more.
	 */
	void onNotesLoaded() {
		adapter.setItems(notes, true);
		adapter.notifyDataSetChanged();
		stopRefreshing();
		if (notes == null || notes.size() <= 0) {
			pullRefreshListView.setPullLoadEnable(false);
		} else {
			pullRefreshListView.setPullLoadEnable(hasMore);
		}
	}

	@Override
	protected void execute() {
		loadNotes();
	}

	/**
	 * Non-local types fetch the current page from the server and append it. The local type appends
	 * every pending note for the book at once, and since it never sets hasMore, load-more stays
	 * off.
	 */
	void loadNotes() {
		if (type != MyBookNoteActivity.BookNoteType.Local) {
			HttpHelper.getJson(BookNoteDetailActivity.this, SynchroApi.bookNotesBookUrl + bookId + "?p=" + pageIndex, new HttpHelper.SuccessCallback() {
				@Override
				public void onSuccess(String content) {
					JSONObject json = null;
					try {
						// A body that is not valid JSON leaves json null, and then only the
						// refresh indicator stops.
						json = new JSONObject(content);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (json != null) {
						final ArrayList<BookNote> newNotes = parseNotes(json);
						// onNotesLoaded still runs when parsing failed, so the list shows the
						// pages already loaded.
						if (newNotes != null) {
							notes.addAll(newNotes);
						}
						onNotesLoaded();
					} else {
						stopRefreshing();
					}
				}
			}, new HttpHelper.FailureCallback() {
				@Override
				public void onFailure(int statusCode) {
					stopRefreshing();
				}
			});
		} else {
			ArrayList<BookNote> localNotes = BookNoteDao.queryPendingNotesByBook(this, bookId);
			notes.addAll(localNotes);
			onNotesLoaded();
		}

	}

	@Override
	public void onRefresh() {
		// Resetting before execute makes the request fetch page 1 and replace the list instead of
		// appending to it.
		pageIndex = 1;
		notes.clear();
		execute();
	}

	@Override
	public void onLoadMore() {
		// Relies on parseNotes having already advanced pageIndex past the last loaded page.
		execute();
	}

	@Override
	public void requsetLogin() {
		// Starts LoginActivity with request code 10, posted through runOnUiThread so it runs on
		// the main thread whatever thread calls it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(BookNoteDetailActivity.this, LoginActivity.class);
				startActivityForResult(intent, 10);
			}
		});
	}
}
