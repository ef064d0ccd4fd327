/*
 * Lets the user create a new book or edit and delete an existing one, as chosen by the
 * "isNewProduction" extra. Child screens for tags, state, visibility, image picking and cropping
 * report back through onActivityResult, which updates tagNames, the book and the dirty flags. In
 * create mode the bottom button sends a PUT and then, if a cover was picked, uploads it before
 * finishing. In edit mode the top-bar button sends a PATCH of the changed fields and the bottom
 * button deletes the book. Network calls run on plain threads and post their results back with
 * runOnUiThread.
 */
package com.fenrora.creation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.dialog.LoadingDialog;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.creation.adapter.TagsAdapter;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.creation.bean.BookBean.Tag;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.BitmapUtils;
import com.fenrora.util.DensityUtil;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductionActivity extends AbsActivity implements View.OnClickListener {
    private ImageView coverView;
    private EditText titleEdit;
    private EditText summaryEdit;
    private TagsAdapter tagAdapter;
    private GridView tagGrid;
    private TextView createOrDeleteButton;
    private LinearLayout statePublicLayout;
    /**
     * Read once in onCreate and defaults to true when the extra is absent, so a launch without it
     * opens the create screen.
     */
    private boolean isNewProduction;
    /**
     * In edit mode this is the parcel passed as "Production". In create mode createBook replaces
     * it with the server's reply, which gives uploadCover the new id.
     */
    private BookBean book;
    /**
     * The same list instance is handed to TagsAdapter, so changing it and then calling
     * notifyDataSetChanged redraws the grid.
     */
    private ArrayList<String> tagNames;
    private TextView stateText, attributeText;
    /**
     * Dirty flags read by updateBook to decide which fields go into the PATCH body.
     */
    private boolean tagsChanged = false;
    private boolean publicChanged = false;
    private boolean finishedChanged = false;
    /**
     * In create mode this is set when a cover is picked and still waiting for upload. In edit mode
     * it is set only after uploadCover succeeds.
     */
    private boolean coverChanged = false;
    /**
     * Written on the UI thread and read by uploadCover on a worker thread.
     */
    private Bitmap coverBitmap;
    private LoadingDialog loadingDialog;
    private DisplayImageOptions displayOptions;

    /**
     * Child screens reply with custom result codes 100 to 103 whatever the request code. Only
     * RESULT_OK (-1) is told apart by request code: 104 for the gallery pick and 105 for the
     * cropper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 carries the full new tag list in "Tags", which replaces the old one rather than
        // merging with it.
        if (100 == resultCode) {
            tagNames.clear();
            tagNames.addAll(data.getStringArrayListExtra("Tags"));
            tagAdapter.notifyDataSetChanged();
            tagsChanged = true;
        } else if (101 == resultCode) {
            tagNames.clear();
            tagAdapter.notifyDataSetChanged();
            tagsChanged = true;
        } else if (102 == resultCode) {
            boolean finished = data.getBooleanExtra("CurrentState", false);
            // The flag and label change only when the choice differs, so picking the same state
            // again leaves finishedChanged false and adds nothing to the PATCH.
            if (finished != book.isFinished()) {
                finishedChanged = true;
                book.setFinished(finished);
                if (finished) {
                    stateText.setText("已完结");
                } else {
                    stateText.setText("连载中");
                }
            }
        } else if (103 == resultCode) {
            boolean publicAttr = data.getBooleanExtra("CurrentState", false);
            if (publicAttr != book.isPublicAttr()) {
                publicChanged = true;
                book.setPublicAttr(publicAttr);
                if (publicAttr) {
                    attributeText.setText("公开");
                } else {
                    attributeText.setText("不公开");
                }
            }
        } else if (Activity.RESULT_OK == resultCode) {
            // The gallery result goes to the cropper first, and the cropper's reply then loads the
            // cover.
            if (104 == requestCode) {
                openCropper(data.getData());
            } else if (105 == requestCode) {
                loadCoverFromIntent(data);
            }
        }

    }

    /**
     * The bottom button creates the book in create mode, with the title required, and deletes it
     * after confirmation in edit mode. The other targets open child screens whose replies land in
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_tag2:
                Intent tagsIntent = new Intent(this, ChoiceTagsNewActivity.class);
                tagsIntent.putStringArrayListExtra("Tags", tagNames);
                startActivityForResult(tagsIntent, 100);
                break;
            case R.id.rl_tag3:
                Intent stateIntent = new Intent(this, SelectStateActivity.class);
                stateIntent.putExtra("Title", "作品状态");
                // The current value is passed so the picker opens with it already checked.
                stateIntent.putExtra("CurrentState", book.isFinished());
                startActivityForResult(stateIntent, 102);
                break;
            case R.id.rl_tag4:
                Intent attrIntent = new Intent(this, SelectStateActivity.class);
                attrIntent.putExtra("Title", "作品属性");
                attrIntent.putExtra("CurrentState", book.isPublicAttr());
                startActivityForResult(attrIntent, 103);
                break;
            case R.id.tv_btn:
                if (isNewProduction) {
                    // Only the title is checked; an empty summary or tag list is sent as it is.
                    if (TextUtils.isEmpty(titleEdit.getText())) {
                        ToastHelper.show(this, "作品标题不能为空");
                        break;
                    }
                    createBook();
                } else {
                    BaseDialog.Builder builder = new BaseDialog.Builder(this);
                    builder.setTitle("确定删除该作品吗？");
                    builder.setMessage("作品删除后将不可恢复");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteBook();
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.getDialog().show();
                }
                break;
            case R.id.production_cover:
                // Request 104 accepts any image content, and its Uri goes on to openCropper.
                Intent intentSelect = new Intent();
                intentSelect.setType("image/*");
                intentSelect.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intentSelect, 104);
                break;
        }
    }

    /**
     * The cropper's "data" extra is a file name in this app's private storage, opened with
     * openFileInput. A null intent or an empty name returns quietly, and any exception is only
     * printed.
     */
    private void loadCoverFromIntent(Intent data) {
        try {
            if (data == null) {
                return;
            }
            String cachePath = data.getStringExtra("data");
            if (TextUtils.isEmpty(cachePath)) {
                return;
            }
            FileInputStream fis = openFileInput(cachePath);
            if (fis != null && fis.available() > 0) {
                coverBitmap = BitmapFactory.decodeStream(fis);
            }
            if (fis != null) {
                fis.close();
            }
            if (coverBitmap != null) {
                // Scale the cover to the screen width at a 2.4:1 ratio
                float screenWidth = DensityUtil.getScreenWidth(this);
                // For example, a 1080-pixel-wide screen gives a 1080 x 450 bitmap, since 1080 /
                // 2.4 = 450.
                coverBitmap = BitmapUtils.resizeBitmap(coverBitmap, (int) screenWidth,
                        (int) (screenWidth / 2.4f));
                // A new book has no id yet, so the bitmap is only shown and kept for createBook.
                // An existing book uploads at once, and uploadCover dismisses the dialog.
                if (isNewProduction) {
                    coverView.setImageBitmap(coverBitmap);
                    coverChanged = true;
                } else {
                    loadingDialog.show();
                    new Thread(new Runnable() {
                        public void run() {
                            uploadCover();
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends title, summary and tags as a JSON PUT to writeBooksUrl while the loading dialog is up.
     * On success the reply is parsed into the new book and result 100 is set. On failure the
     * dialog closes and the screen stays open for another try.
     */
    private void createBook() {
        loadingDialog.show();
        String publicUrl = SynchroApi.writeBooksUrl;
        JSONObject json = new JSONObject();
        try {
            json.put("title", titleEdit.getText().toString());
            json.put("summary", summaryEdit.getText().toString());
            JSONArray jsonArray = new JSONArray();
            for (String tagName : tagNames) {
                jsonArray.put(tagName);
            }
            json.put("tags", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.putJson(this, publicUrl, json.toString(), new HttpHelper.SuccessCallback() {
            @Override
            public void onSuccess(final String response) {
                Gson gson = new Gson();
                BookBean newBook = gson.fromJson(response, new TypeToken<BookBean>() {
                }.getType());
                // Must come before uploadCover, which builds its URL from book.getId().
                book = newBook;
                setResult(100);
                // With a pending cover the dialog stays up and finishing is left to uploadCover,
                // which finishes whether or not the upload worked.
                if (coverChanged) {
                    ToastHelper.show(ProductionActivity.this, "新作品添加成功,正在上传封面……");
                    new Thread(new Runnable() {
                        public void run() {
                            uploadCover();
                        }
                    }).start();
                } else {
                    ToastHelper.show(ProductionActivity.this, "新作品添加成功");
                    loadingDialog.dismiss();
                    finish();
                }
            }
        }, new HttpHelper.FailureCallback() {
            @Override
            public void onFailure(int statusCode) {
                loadingDialog.dismiss();
                ToastHelper.show(ProductionActivity.this, "新作品添加失败");
            }
        });
    }

    /**
     * Builds a PATCH body holding only changed fields. The local title and summary are updated
     * only after the request succeeds.
     */
    private void updateBook() {
        boolean bookChanged = false;
        String url = SynchroApi.writeBookUrl + book.getId();
        JSONObject json = new JSONObject();
        String title = titleEdit.getText().toString();
        String introduce = summaryEdit.getText().toString();
        try {
            // Title and summary go in only when they differ from the book's values. For example,
            // an unchanged title with a new summary sends only "summary".
            if (!title.equals(book.getTitle())) {
                json.put("title", title);
                bookChanged = true;
            }
            if (!introduce.equals(book.getSummary())) {
                json.put("summary", introduce);
                bookChanged = true;
            }
            // Tags are sent as plain names, while the book gets Tag objects whose ids are the list
            // positions 0, 1, 2 and so on. The book's tags change here, before the request is
            // answered.
            if (tagsChanged) {
                ArrayList<Tag> newTags = new ArrayList<Tag>();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < tagNames.size(); i++) {
                    jsonArray.put(tagNames.get(i));
                    Tag tag = new Tag();
                    tag.id = i;
                    tag.name = tagNames.get(i);
                    newTags.add(tag);
                }
                book.setTags(newTags);
                json.put("tags", jsonArray);
            }
            // These read the book, which onActivityResult already updated when it set the flag.
            if (publicChanged) {
                json.put("public", book.isPublicAttr());
            }
            if (finishedChanged) {
                json.put("finished", book.isFinished());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // There are three outcomes. If nothing changed, a toast is shown. If only the cover
        // changed, it is already uploaded, so no request is needed and the book goes back at once.
        // Otherwise a PATCH is sent.
        if (!bookChanged && !tagsChanged && !publicChanged && !finishedChanged && !coverChanged) {
            ToastHelper.show(this, "作品信息未修改不能提交");
        } else if (coverChanged && !bookChanged && !tagsChanged && !publicChanged && !finishedChanged) {
            ToastHelper.show(this, "作品信息修改成功");
            Intent i = new Intent();
            i.putExtra("Book", book);
            // Result 102 with the "Book" extra tells the caller to take the edited book.
            setResult(102, i);
            finish();
        } else {
            final String jsonText = json.toString();
            AppLog.logDebug("mmm", jsonText);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean success = false;
                    // Only status 200 counts as success; any other code shows the failure toast
                    // and keeps the screen open.
                    int status = HttpHelper.patchStatusCode(url, jsonText);
                    if (status == 200) {
                        success = true;
                    }
                    if (success) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastHelper.show(ProductionActivity.this, "作品信息修改成功");
                                book.setTitle(title);
                                book.setSummary(introduce);
                                Intent i = new Intent();
                                i.putExtra("Book", book);
                                setResult(102, i);
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastHelper.show(ProductionActivity.this, "作品信息修改失败");
                            }
                        });
                    }
                }
            }).start();
        }

    }

    /**
     * Confirmed from the dialog in onClick. Sends a DELETE on a worker thread; on success it
     * finishes with result 204, otherwise it shows a toast and stays open.
     */
    private void deleteBook() {
        final String url = SynchroApi.writeBookUrl + book.getId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = HttpUtils2.deleteRequest(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            ToastHelper.show(ProductionActivity.this, "作品删除成功");
                            setResult(204);
                            finish();
                        } else {
                            ToastHelper.show(ProductionActivity.this, "作品删除失败");
                        }
                    }
                });
            }

        }).start();
    }

    /**
     * Runs on a worker thread, called from createBook's success path or from loadCoverFromIntent
     * in edit mode. It compresses coverBitmap as JPEG at quality 100 and posts the bytes to the
     * book's update-cover-image URL. The reply's cover_url decides success. Only IOException is
     * caught, and the UI steps run through runOnUiThread.
     */
    protected void uploadCover() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            baos.close();
            AppLog.logDebug("mmm", "bookId:" + book.getId());
            final String resp = HttpUtils2.postBytes(SynchroApi.writeBookItemUrl + book.getId() + "/update-cover-image",
                    baos.toByteArray());
            AppLog.logDebug("mmm", "resp:" + resp);
            // An empty body, "[]", or a body that is not a JSON object with a string "cover_url"
            // means the upload failed.
            String parsedUrl = null;
            if (!TextUtils.isEmpty(resp) && !"[]".equals(resp)) {
                try {
                    parsedUrl = new JsonParser().parse(resp).getAsJsonObject().get("cover_url").getAsString();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            final String cover_url = parsedUrl;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Create mode finishes either way, since the book itself already exists on the
                    // server.
                    if (isNewProduction) {
                        if (cover_url == null) {
                            ToastHelper.show(ProductionActivity.this,
                                    "作品封面上传失败，请重新尝试");
                        } else {
                            ToastHelper.show(ProductionActivity.this, "作品封面上传成功");
                        }
                        loadingDialog.dismiss();
                        finish();
                    } else {
                        if (cover_url == null) {
                            ToastHelper.show(ProductionActivity.this,
                                    "作品封面上传失败，请重新尝试");
                            // coverChanged becomes true only after a successful upload, which is
                            // what lets updateBook accept a cover-only change. A failed upload
                            // keeps any earlier success.
                        } else {
                            ToastHelper.show(ProductionActivity.this, "作品封面上传成功");
                            coverView.setImageBitmap(coverBitmap);
                            // The book keeps the server's URL, which updateBook returns to the
                            // caller.
                            book.setCover(cover_url);
                            coverChanged = true;
                        }
                        loadingDialog.dismiss();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null Uri is ignored. Otherwise the Uri string goes as "data" to ChangeCoverActivity, whose
     * reply comes back as request 105.
     */
    public void openCropper(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(this, ChangeCoverActivity.class);
            intent.putExtra("data", uri.toString());
            startActivityForResult(intent, 105);
        }
    }

    /**
     * Called once from onCreate after the fields are set. setViewColor binds the views first, so
     * the edit branch can fill them from the book; the create branch leaves the layout's defaults.
     */
    @Override
    protected void loadView() {
        setContentView(R.layout.creation_production_activity);
        setViewColor();
        if (isNewProduction) {
            setTitle("添加新作品");
        } else {
            setTitle("作品管理");
            setThreeTopBarTitle("完成");
            titleEdit.setText(book.getTitle());
            summaryEdit.setText(book.getSummary());
            ArrayList<Tag> tags = book.getTags();
            // Names are appended to the list shared with the adapter, and the grid is then
            // refreshed once.
            if (tags.size() > 0) {
                for (Tag tag : tags) {
                    tagNames.add(tag.name);
                }
                tagAdapter.notifyDataSetChanged();
            }
            if (book.isFinished()) {
                stateText.setText("已完结");
            } else {
                stateText.setText("连载中");
            }
            if (book.isPublicAttr()) {
                attributeText.setText("公开");
            } else {
                attributeText.setText("不公开");
            }
            createOrDeleteButton.setText("删除作品");
            createOrDeleteButton.setTextColor(getResources().getColor(R.color.creation_delete_btn));
            // The state and visibility rows are made visible only for an existing book.
            statePublicLayout.setVisibility(View.VISIBLE);
            // An empty cover URL leaves the layout's default image in place.
            if (!TextUtils.isEmpty(book.getCover())) {
                ImageLoader.getInstance().displayImage(book.getCover(), coverView, displayOptions);
            }
        }
    }

    /**
     * Order matters here. tagNames must exist before loadView hands it to TagsAdapter, and book,
     * the dialog and the image options must be set before loadView reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNewProduction = getIntent().getBooleanExtra("isNewProduction", true);
        tagNames = new ArrayList<String>();
        book = (BookBean) getIntent().getParcelableExtra("Production");
        loadingDialog = new LoadingDialog(this);
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        loadView();
    }

    /**
     * The top-bar "完成" button, which gets a title only in edit mode, submits changes when the
     * network is up. It then hides the soft keyboard in either case.
     */
    @Override
    protected void onTopThreeBarClick(View v) {
        super.onTopThreeBarClick(v);
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(this);
        if (isNetworkAvailable) {
            updateBook();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.show(ProductionActivity.this, "您的网络好像有问题哦");
                }
            });
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Binds the views and listeners, then applies theme colors to the dividers, row titles and row
     * backgrounds. Called from loadView, and must run before any field it sets is used.
     */
    @Override
    public void setViewColor() {
        coverView = (ImageView) findViewById(R.id.production_cover);
        coverView.setOnClickListener(this);
        LinearLayout tag0Layout = (LinearLayout) findViewById(R.id.ll_tag0);
        LinearLayout tag1Layout = (LinearLayout) findViewById(R.id.ll_tag1);
        RelativeLayout tag2Layout = (RelativeLayout) findViewById(R.id.ll_tag2);
        tag2Layout.setOnClickListener(this);
        tagGrid = (GridView) findViewById(R.id.creation_new_tags);
        // The grid only displays tags: it is made non-clickable and disabled, and the tag chooser
        // is opened from the ll_tag2 row instead.
        tagGrid.setClickable(false);
        tagGrid.setPressed(false);
        tagGrid.setEnabled(false);
        tagAdapter = new TagsAdapter(this, tagNames, 12);
        tagGrid.setAdapter(tagAdapter);
        statePublicLayout = (LinearLayout) findViewById(R.id.ll_state_public);
        View line0 = findViewById(R.id.production_line1);
        View line1 = findViewById(R.id.production_line2);
        View line2 = findViewById(R.id.production_line3);
        View line3 = findViewById(R.id.production_line4);
        View line4 = findViewById(R.id.production_line5);
        View line5 = findViewById(R.id.production_line6);
        View line6 = findViewById(R.id.production_line7);
        View line7 = findViewById(R.id.production_line8);
        View line8 = findViewById(R.id.production_line9);
        TextView tag0Title = (TextView) findViewById(R.id.tv_title0);
        TextView tag1Title = (TextView) findViewById(R.id.tv_title1);
        TextView tag2Title = (TextView) findViewById(R.id.tv_title2);
        TextView tag3Title = (TextView) findViewById(R.id.tv_title3);
        TextView tag4Title = (TextView) findViewById(R.id.tv_title4);
        stateText = (TextView) findViewById(R.id.tv_state);
        attributeText = (TextView) findViewById(R.id.tv_attribute);
        RelativeLayout tag3Layout = (RelativeLayout) findViewById(R.id.rl_tag3);
        RelativeLayout tag4Layout = (RelativeLayout) findViewById(R.id.rl_tag4);
        ((RelativeLayout) findViewById(R.id.rl_tag3)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_tag4)).setOnClickListener(this);
        createOrDeleteButton = (TextView) findViewById(R.id.tv_btn);
        createOrDeleteButton.setOnClickListener(this);
        titleEdit = (EditText) findViewById(R.id.edt_title);
        summaryEdit = (EditText) findViewById(R.id.edt_introduce);

        ThemeManager.setLineBackground(line0);
        ThemeManager.setLineBackground(line1);
        ThemeManager.setLineBackground(line2);
        ThemeManager.setLineBackground(line3);
        ThemeManager.setLineBackground(line4);
        ThemeManager.setLineBackground(line5);
        ThemeManager.setLineBackground(line6);
        ThemeManager.setLineBackground(line7);
        ThemeManager.setLineBackground(line8);
        ThemeManager.setGrayText(tag0Title);
        ThemeManager.setGrayText(tag1Title);
        ThemeManager.setGrayText(tag2Title);
        ThemeManager.setGrayText(tag3Title);
        ThemeManager.setGrayText(tag4Title);
        ThemeManager.setBackgroundBgColor(tag0Layout);
        ThemeManager.setBackgroundBgColor(tag1Layout);
        ThemeManager.setBackgroundBgColor(tag2Layout);
        ThemeManager.setBackgroundBgColor(tag3Layout);
        ThemeManager.setBackgroundBgColor(tag4Layout);

        ThemeManager.applyImageFilter(coverView);
        ThemeManager.applyItemBackground(this, createOrDeleteButton);
    }
}
