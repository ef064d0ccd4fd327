/*
 * Lets the reader save a selected book passage as a note with an optional comment, and optionally
 * share it to the note square. Book fields come from the launching intent. The top-bar save button
 * checks the text and starts SaveNoteTask, which posts the note to the server when a network is
 * available and otherwise stores it locally. Both paths end by sending MSG_SAVE_DONE to the
 * handler, which shows a toast and finishes the activity.
 */
package com.fenrora.reader.booknote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.reader.booknote.bean.BookNote;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The progress dialog is created in loadView and released in onDestroy; the save flow shows it and
 * each exit path hides it.
 */
public class SaveBookNoteActivity extends AbsActivity {

    public static final String TAG = "SaveBookNoteActivity";
    protected static final int MSG_SAVE_DONE = 0;
    public Activity activity;
    public TextView contentView;
    public TextView referenceView;
    public TextView bookNameView;
    public BookNote bookNote;
    /**
     * Toggled by the checkbox row and sent as "also_to_square" in the upload body.
     */
    private boolean alsoToSquare = false;
    public ImageView checkBox;

    /**
     * Created with the activity, so MSG_SAVE_DONE is handled on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAVE_DONE:
                    onSaveFinished();
                    break;
                default:
                    break;
            }
        }
    };;

    /**
     * Builds a BookNote from the server's reply. getString and getLong throw on a missing key, so
     * fields after the first missing one keep their defaults, and the partly filled note is still
     * returned.
     */
    BookNote parseNote(String json) {
        BookNote note = new BookNote();
        JSONObject object;
        try {
            object = new JSONObject(json);
            note.bookId = object.getString("book_id");
            note.serviceId = object.getString("id");
            note.bookName = object.getString("book_name");
            note.postTime = object.getLong("post_time");
            note.beginPosition = object.getString("position_begin");
            note.endPosition = object.getString("position_end");
            note.reference = object.getString("reference");
            note.content = object.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return note;
    }

    /**
     * Same as hideProgress, but posted to the UI thread, so it can be called from any thread.
     */
    void hideProgressOnUiThread() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.hide();
                }
            }
        });
    }

    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    /**
     * Runs after either save path completes; finishing closes the note screen.
     */
    public void onSaveFinished() {
        hideProgress();
        ToastHelper.show(activity, "保存成功");
        finish();
    };

    @Override
    protected void loadView() {
        setContentView(R.layout.save_book_note);
        progressDialog = new LoadingDialog(this);
        contentView = (TextView) findViewById(R.id.booknote_text);
        referenceView = (TextView) findViewById(R.id.booknote_select_content);
        bookNameView = (TextView) findViewById(R.id.tv_book_name);
        checkBox = (ImageView)findViewById(R.id.iv_check);
        Intent intent = getIntent();
        bookNote = new BookNote();
        bookNote.bookId = intent.getStringExtra("book_id");
        bookNote.bookName = intent.getStringExtra("book_name");
        bookNote.reference = intent.getStringExtra("reference");
        bookNote.bookPath = intent.getStringExtra("book_path");
        bookNote.bookType = intent.getStringExtra("book_type");
        // Marks the note as not yet on the server; only the offline path stores it with this flag
        // still set.
        bookNote.isNeedUpload = 1;
        // The whole reference is shown in italics; getText().toString() later drops the span, so
        // the saved text is plain.
        SpannableString reference = new SpannableString(bookNote.reference);
        reference.setSpan(new StyleSpan(Typeface.ITALIC), 0, bookNote.reference.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        referenceView.setText(reference);
        findViewById(R.id.container).setOnClickListener(this);
        findViewById(R.id.linea_bg).setOnClickListener(this);
        findViewById(R.id.rl_checkbox_switch).setOnClickListener(this);
        bookNameView.setText("--《" + bookNote.bookName + "》");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container:
            case R.id.linea_bg:
                hideInputMethod();
                break;
            case R.id.rl_checkbox_switch:
                // Each tap flips the flag and swaps the checkbox image to match.
                alsoToSquare = !alsoToSquare;
                if (alsoToSquare) {
                    checkBox.setImageResource(R.drawable.icon_checkbox_press);
                } else {
                    checkBox.setImageResource(R.drawable.icon_checkbox_normal);
                }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * The reference limit truncates, while the content limit rejects the save.
     */
    public static final int MAX_REFERENCE_LENGTH = 10000;
    public static final int MAX_CONTENT_LENGTH = 1000;

    @Override
    public void setViewColor() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setTitle("笔记");
        setThreeTopBarTitle("保存");
        loadView();
    }

    @Override
    protected void onTopThreeBarClick(View threeBarView) {
        // When SynchroApi.tryLoadSession() reports true the note is not saved and login starts
        // instead.
        if (SynchroApi.tryLoadSession()) {
            requsetLogin();
        } else {
            // The dialog is shown before validation, so each early return below must hide it
            // again.
            progressDialog.show();
            String reference = referenceView.getText().toString();
            String content = contentView.getText().toString();
            if (reference == null || "".equals(reference)) {
                hideProgress();
                ToastHelper.show(activity, "引用不能为空哦");
                return;
            }

            // A reference of 12000 characters keeps its first 9994 and gains " ... ", for 9999
            // characters in total.
            if (reference.length() > MAX_REFERENCE_LENGTH) {
                reference = reference.substring(0, MAX_REFERENCE_LENGTH - 6) + " ... ";
            }

            bookNote.reference = reference;
            bookNote.content = content;
            if (content != null && content.length() > MAX_CONTENT_LENGTH) {
                hideProgress();
                ToastHelper.show(activity, "您的笔记过长，请删减一些吧");
                return;
            }

            // bookId is reset from the intent before each save because the task adds a prefix to
            // it; without this, a second save would stack a second prefix.
            bookNote.bookId = getIntent().getStringExtra("book_id");
            new SaveNoteTask().execute(bookNote);
        }
    };

    private LoadingDialog progressDialog;

    /**
     * doInBackground only posts its work to the UI thread and returns at once; the network request
     * itself reports back through HttpHelper callbacks.
     */
    class SaveNoteTask extends AsyncTask<BookNote, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        };

        @Override
        protected Void doInBackground(final BookNote... notes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    BookNote bookNote = notes[0];
                    // Book type "aikan" gets the "kuaikan:" prefix; every other type, including
                    // none, is sent as "md5:" plus the id.
                    if (bookNote.bookType.equals("aikan")) {
                        bookNote.bookId = "kuaikan:" + bookNote.bookId;
                    } else {
                        bookNote.bookId = "md5:" + bookNote.bookId;
                    }
                    // Local time in milliseconds; the offline path saves it as is.
                    bookNote.postTime = System.currentTimeMillis();
                    final long currentTime = System.currentTimeMillis();
                    if (NetworkUtil.isNetworkAvailable(activity)) {
                        JSONObject object = null;
                        try {
                            object = new JSONObject();
                            AppLog.logVerbose("========================================booknoteId:"
                                    + bookNote.bookId);
                            object.put("book_id", bookNote.bookId);
                            object.put("book_name",
                                    FileUtils.getFileName(bookNote.bookName, false));
                            object.put("position_begin", bookNote.beginPosition);
                            object.put("position_end", bookNote.endPosition);
                            object.put("reference", bookNote.reference);
                            object.put("content", bookNote.content);
                            object.put("also_to_square", alsoToSquare);
                            String url = SynchroApi.bookNotesListUrl;
                            HttpHelper.SuccessCallback successCallback = new HttpHelper.SuccessCallback() {

                                @Override
                                public void onSuccess(String response) {
                                    // An empty reply stores nothing locally, but the screen still
                                    // finishes.
                                    if (response != null && !"".equals(response)) {
                                        BookNote note = parseNote(response);
                                        // The server's post_time is in seconds; it is stored in
                                        // milliseconds to match the offline path, and isNeedUpload
                                        // 0 marks it as already uploaded.
                                        note.postTime = note.postTime * 1000;
                                        note.isNeedUpload = 0;
                                        BookNoteDao.insertNote(note, activity);
                                    }

                                    long time = System.currentTimeMillis() - currentTime;

                                    // Keeps the dialog up for at least about 2 s from the request:
                                    // a reply after 500 ms delays MSG_SAVE_DONE by 1500 ms. An
                                    // elapsed time of 0 or at least 2000 ms finishes at once.
                                    if (time < 2000 && time > 0) {
                                        handler.sendEmptyMessageDelayed(MSG_SAVE_DONE, 2000 - time);
                                    } else {
                                        handler.sendEmptyMessage(MSG_SAVE_DONE);
                                    }

                                }
                            };
                            HttpHelper.FailureCallback failureCallback = new HttpHelper.FailureCallback() {

                                @Override
                                public void onFailure(int code) {
                                    // On failure only the dialog is hidden; the screen stays open
                                    // with the text so the user can try again.
                                    hideProgress();
                                }
                            };

                            HttpHelper.postJson(SaveBookNoteActivity.this, url, object.toString(),
                                    successCallback, failureCallback);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Offline, the note is stored with isNeedUpload still 1 and its local
                        // millisecond postTime, and the screen finishes at once.
                        hideProgressOnUiThread();
                        BookNoteDao.insertNote(bookNote, activity);
                        handler.sendEmptyMessage(MSG_SAVE_DONE);
                    }

                }
            });
            return null;
        }

    }

    @Override
    public void requsetLogin() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(SaveBookNoteActivity.this, LoginActivity.class);
                // Starts the login screen with request code 10 on the UI thread.
                SaveBookNoteActivity.this.startActivityForResult(intent, 10);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and nulls it; the hide helpers check for null before use.
        if (progressDialog != null) {
            progressDialog.dismissNow();
            progressDialog = null;
        }
        // Drops a pending delayed MSG_SAVE_DONE so onSaveFinished cannot run after the activity is
        // destroyed.
        handler.removeMessages(MSG_SAVE_DONE);
        super.onDestroy();

    }

}
