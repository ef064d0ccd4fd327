/*
 * Lets the user write a comment on one book and send it. onCreate reads the book id from the
 * intent and builds the view. The top bar's third button sends the text as a JSON PUT and then
 * hides the keyboard. Success closes the screen with RESULT_OK; failure leaves it open with the
 * text still in place.
 */
package com.fenrora.creation;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.LineEditText;
import com.dravirio.log.AppLog;
import com.google.gson.JsonObject;

public class SendCommentActivity extends AbsActivity {

	private LineEditText contentEdit;
	
	/**
	 * From the "BookId" extra; 0 when the extra is absent.
	 */
	private int bookId;
	
	@Override
	protected void loadView() {
		setContentView(R.layout.creation_send_comment);
		
		setTitle("评论");
		setThreeTopBarTitle("发布");
		contentEdit = (LineEditText)findViewById(R.id.et_content);
	}

	@Override
	public void setViewColor() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getIntent().getIntExtra("BookId",0);
		AppLog.logDebug("mmm", "bookId:"+bookId);
		loadView();
		setViewColor();
	}
	
	private void postComment(){
		String url = SynchroApi.writeBookUrl+bookId+"/comments";
		JsonObject json = new JsonObject();
		json.addProperty("content", contentEdit.getText().toString());
		AppLog.logDebug("mmm", "toString:"+json.toString());
		HttpHelper.putJson(this, url, json.toString(), new HttpHelper.SuccessCallback() {
						
			@Override
			public void onSuccess(String response) {
				ToastHelper.show(SendCommentActivity.this, "评论发表成功");
				setResult(RESULT_OK);
				finish();
			}
		}, new HttpHelper.FailureCallback() {
			
			@Override
			public void onFailure(int statuCode) {
				AppLog.logDebug("mmm", "status:"+statuCode);
				ToastHelper.show(SendCommentActivity.this, "评论发表失败");
			}
		});
	}
	   
	@Override
	protected void onTopThreeBarClick(View view) {
		super.onTopThreeBarClick(view);
		postComment();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
