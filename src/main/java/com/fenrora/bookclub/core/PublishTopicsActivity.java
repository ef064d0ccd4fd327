/*
 * Screen for writing a new forum topic, or a reply to an existing one, and sending it to the
 * server. onCreate reads the intent extras to pick the mode, and the top bar's send button then
 * calls submitTopic for a new topic or checkReplyContent for a reply. A new topic that has picked
 * images first runs UploadImagesTask, which PUTs each cached JPEG and collects the returned image
 * ids; CreateTopicTask then PUTs the topic JSON with those ids. Replies go straight to
 * ReplyTopicTask. Selected paths, decoded bitmaps and decodeCount live in static ImageCodec state,
 * guarded by the ImageCodec class lock; the grid adapter's decoder thread fills them, and a
 * successful topic or onDestroy clears them.
 */
package com.fenrora.bookclub.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.core.util.AppPaths;
import com.fenrora.library.BookClubBanner;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;
import com.tormedex.util.AssetUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishTopicsActivity extends AbsActivity{
	final static String logTag="PublishTopicsActivity";

/**
 * Intent extra key read in onCreate for reply mode; a non-zero value makes the send button reply
 * instead of creating a topic.
 */
public static final String TOPIC_ID_KEY="topic_id";

	/**
	 * Shown while images upload and while a topic or reply is sent; initDialogs makes it
	 * non-cancelable and sends its key events to the confirm dialog.
	 */
	private BaseDialog waitDialog;
/**
 * Set by the confirm dialog's "yes" button and by onDestroy, and reset when an upload stops. Only
 * UploadImagesTask reads it, once after each image attempt.
 */
public  Boolean publishCancelled=false;
	
	
/**
 * Asks whether to abandon the upload. "Yes" sets publishCancelled, "no" shows the wait dialog
 * again.
 */
AlertDialog confirmDialog;
	private EditText contentInput;
	private EditText titleInput;
	private TextView plateNameView;
	private ImageGridAdapter imageAdapter;
	private GridView imageGrid;
	
/**布局view*/
	RelativeLayout titleLayout;
	private String contentText;
	/**
	 * Sent as node_id for a new topic. It stays 0 when no plate holder is passed or its id is
	 * empty.
	 */
	int plateId;
	/**
	 * Non-zero only in reply mode. It picks the send task and hides the title and image grid in
	 * loadView.
	 */
	int topicId;
	/**
	 * The post being answered. It is sent as reply_id only when it differs from topicId.
	 */
	int replyPostId;
	boolean pendingPost;
	private BookClubIntent replyRecord;
	private BookClubPlateIntent plateHolder;
	/**
	 * Ids returned by the image upload, kept as strings and parsed back to ints when the topic
	 * JSON is built.
	 */
	private List<String> uploadedImageIds = new ArrayList<String>();
	/**
	 * Filled page by page through appendPlates, with platePage as the next page number.
	 */
	List<BookClubBanner.IPostsPlate> plates = new ArrayList<BookClubBanner.IPostsPlate>();
	int platePage = 1;
	

/**
 * Builds both dialogs. It must run before any send because the tasks dismiss them; loadView calls
 * it first.
 */
void initDialogs(){
	
	
		 waitDialog = new BaseDialog.Builder(this).setWaitingMessage(getString(R.string.dialog_wait)).getDialog();
		 waitDialog.setCancelable(false);
	// Returning true consumes every key, so back never closes the wait dialog. The confirm prompt
	// appears only when images are selected, so a send without images can't be interrupted from
	// the keyboard.
	DialogInterface.OnKeyListener key=new DialogInterface.OnKeyListener(){

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			//当有选中的图片时才弹出该对话框
			if(ImageCodec.selectedPaths.size()!=0){
			confirmDialog.show();	
			}					
			return true;
		}
		
	};
	waitDialog.setOnKeyListener(key);
		
	  // The positive button only flags cancellation and hides the wait dialog; an upload already
	  // running notices the flag after its current image.
	  confirmDialog = new AlertDialog.Builder(this)  
      .setTitle("确认")  
      .setMessage("确定取消上传吗？")  
      .setPositiveButton("是", new DialogInterface.OnClickListener() {  
          @Override  
          public void onClick(DialogInterface dialog, int which) {  
        	 publishCancelled=true;
        	 Toast.makeText(PublishTopicsActivity.this, "已取消发布！", Toast.LENGTH_SHORT).show();
        	 waitDialog.dismiss();
          }  
      })  
      .setNegativeButton("否", new DialogInterface.OnClickListener() {  
          @Override  
          public void onClick(DialogInterface dialog, int which) {  
        	  waitDialog.show();  
        	  
          }  
      })  
      .create(); 
		
		
	}

/** 把一页版面数据加入列表，有数据时页码加一 */
void appendPlates(JSONArray array){
	// For example, an array of three objects adds three PostPlateImpl entries and moves platePage
	// from 1 to 2. An empty array leaves both unchanged.
	int length=array.length();
	if(length>0){
		for(int i=0;i<length;i++){
			JSONObject object=array.optJSONObject(i);
			BookClubBanner.PostPlateImpl plate=new BookClubBanner.PostPlateImpl(object);
			plates.add(plate);
		}
		platePage++;
	}
}

/**
 * Static, so they are shared by every instance. submitTopic fills them on the UI thread and
 * CreateTopicTask reads them on its worker thread.
 */
private static String draftTitle;
private static String draftContent;
private static String plateName;

/**
 * Shows the wait dialog only if it isn't already up, because the upload path has already shown it.
 * With no network it only shows a toast: nothing is sent and no dialog appears.
 */
private void checkNetworkAndSend()
{       
        if(NetworkUtil.isNetworkAvailable(this)){
           //检查网络连接
        	if (!waitDialog.isShowing()) {
				waitDialog.show();
			}
			
				if(topicId!=0){
	       			new ReplyTopicTask().execute();
	       		}
	       		else{
	       			new CreateTopicTask().execute();       		
	       		}
			
				}else{
					Toast.makeText(PublishTopicsActivity.this, this.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				} 
    	
}

/**回复内容
 */
private void checkReplyContent()
{
	// Kept in a field because ReplyTopicTask reads it later on its worker thread.
	contentText=contentInput.getText().toString();
	if(TextUtils.isEmpty(contentText)){
		ToastHelper.show(PublishTopicsActivity.this, "内容不能为空");
	}else{
		checkNetworkAndSend();

	}
}	

//提示的信息
private void showResponseMessage(HttpResponse response)
{
	// Reads the body as text and toasts its "message" field. An empty body, a body that isn't
	// JSON, or JSON without a message shows nothing; read and parse errors are only printed.
	try {
		String result= EntityUtils.toString(response.getEntity());
		if(TextUtils.isEmpty(result))
			return ;
		
		JSONObject json=new JSONObject(result);
		String message=json.optString("message");
		if(!TextUtils.isEmpty(message)){
			ToastHelper.show(PublishTopicsActivity.this, message);
		}
		
	} catch (IOException e) {
		e.printStackTrace();
	} catch (JSONException e1) {
		e1.printStackTrace();
	}		
}

	
	/**
	 * Sends {title, content, node_id, images?} by PUT to the topics URL with a token header; only
	 * status 200 counts as success. For example, ids "12" and "7" become "images":[12,7], and with
	 * no ids the key is left out.
	 */
	class CreateTopicTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params) {
			try{
			    final boolean isSuccess;
				JSONObject jo=new JSONObject();
				jo.put("title", draftTitle);
				jo.put("content", draftContent);
				jo.put("node_id", plateId);
				
				if(uploadedImageIds!=null&&uploadedImageIds.size()!=0){
					JSONArray uploadArray=new JSONArray();
					for(String item:uploadedImageIds){
						uploadArray.put(Integer.parseInt(item));
					}
					jo.put("images", uploadArray);
				}
				
				String jsonText=jo.toString();
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut httpPut = new HttpPut(SynchroApi.forumTopicsUrl);
				httpPut.addHeader("Authorization", "token "+SynchroApi.getAccessToken());
				StringEntity entity = new StringEntity(jsonText, "utf-8");
				entity.setContentEncoding("UTF-8");
				entity.setContentType("application/json");
				httpPut.setEntity(entity);
				
				final HttpResponse response = httpClient.execute(httpPut);
				isSuccess=response.getStatusLine().getStatusCode()==200;
				// Buffers a failed response's body here in the background, so showResponseMessage
				// can read it later on the UI thread without network I/O.
				if(!isSuccess&&response.getEntity()!=null)
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				// doInBackground runs off the main thread, so dialog, toast and result handling
				// are posted to mHandler.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						confirmDialog.dismiss();
						if(waitDialog!=null&&waitDialog.isShowing())
							waitDialog.dismiss();
						
						// On success, canPublish=false blocks further sends. The one-second
						// delayed message lets the toast show before the screen finishes, and the
						// shared image state is cleared under the same lock the decoder thread
						// uses.
						if(isSuccess){	
							canPublish=false;
							ToastHelper.show(PublishTopicsActivity.this, "发布成功～");
							mHandler.sendEmptyMessageDelayed(MSG_SETRESULT_BACK, 1000);
							//每次新建主题成功，清除缓存
							ImageCache.clearCache();
							synchronized(ImageCodec.class){
							ImageCodec.selectedPaths.clear();
							ImageCodec.decodedBitmaps.clear();
							ImageCodec.decodeCount=0;
							}
							}else{
							showResponseMessage(response);
						}
						
					}
				});
		}catch(Exception e){
		// Any failure lands here, including network, JSON or id parsing errors. canPublish stays
		// true, so the user can press send again.
		e.printStackTrace();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				confirmDialog.dismiss();
				if(waitDialog!=null&&waitDialog.isShowing())
					waitDialog.dismiss();
				ToastHelper.show(PublishTopicsActivity.this, "发布失败");
			}
		});
		}
		return null;
	}
	}
	
	
	
	/**
	 * Sends {topic_id, content, reply_id?} by PUT to the replies URL. Reply mode hides the image
	 * grid, so this task never touches image state.
	 */
	class ReplyTopicTask extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params) {
			try{
			    final boolean isSuccess;
				JSONObject jo=new JSONObject();
				jo.put("topic_id", topicId);
				jo.put("content", contentText);
				// For example, topicId 40 with replyPostId 40 sends no reply_id, while replyPostId
				// 55 adds "reply_id":55.
				if(topicId!=replyPostId)
				  jo.put("reply_id", replyPostId);
				String jsonText=jo.toString();
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut httpPut = new HttpPut(SynchroApi.forumRepliesUrl);
				httpPut.addHeader("Authorization", "token "+SynchroApi.getAccessToken());
				StringEntity entity = new StringEntity(jsonText, "utf-8");
				entity.setContentEncoding("UTF-8");
				entity.setContentType("application/json");
				httpPut.setEntity(entity);
				
				final HttpResponse response = httpClient.execute(httpPut);
				isSuccess=response.getStatusLine().getStatusCode()==200;
				if(!isSuccess&&response.getEntity()!=null)
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						waitDialog.dismiss();
						if(isSuccess){	
							canPublish=false;
							ToastHelper.show(PublishTopicsActivity.this, "发布成功～");
							mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
							}else{
							showResponseMessage(response);
						}
						
					}
				});
		}catch(Exception e){
		e.printStackTrace();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(waitDialog!=null&&waitDialog.isShowing())
					waitDialog.dismiss();
				ToastHelper.show(PublishTopicsActivity.this, "发布失败");
			}
		});
		}
		return null;
	}
	}
	
	   private final static int MSG_SETRESULT_BACK = 1;
	   private final static int MSG_FINISH = 0;
		/**
		 * Handles the delayed codes the two publish tasks send. Both set RESULT_OK and close the
		 * screen; replies send MSG_FINISH and new topics send MSG_SETRESULT_BACK.
		 */
		@Override
		protected void handleMessage(Message msg) {
			switch(msg.what)
			{
			case MSG_FINISH:
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_SETRESULT_BACK:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(logTag, "开始~~~");
		setContentView(R.layout.publish_topics);
		Intent intent=getIntent();
		replyRecord=(BookClubIntent) intent.getSerializableExtra("avrec");
		plateHolder=(BookClubPlateIntent) intent.getSerializableExtra("holder");
		// An "avrec" extra means reply mode. topicId comes from TOPIC_ID_KEY with default 0; if
		// that extra is missing, topicId stays 0 and the send button treats the screen as a new
		// topic.
		if(replyRecord==null){
			setTitle(R.string.publish_topics_zh);
		}else{
			//回复帖子
			setTitle(R.string.reply_posts_zh);
			topicId=intent.getIntExtra(TOPIC_ID_KEY, 0);
			replyPostId=replyRecord.getPostsid();
			findViewById(R.id.view_line0).setVisibility(View.GONE);
		}
		// topicId must be set before this call because loadView reads it to choose which views to
		// hide. plateNameView exists only after this call, so the plate holder is applied
		// afterwards.
		loadView();
		if(plateHolder!=null){
			// For example, a plate id of "17" gives 17 and an empty id gives 0.
			plateId=TextUtils.isEmpty(plateHolder.getPostsPlateId())?0:Integer.parseInt(plateHolder.getPostsPlateId());
			plateNameView.setText(plateHolder.getPostsPlateName());
		}
		setThreeTopBarTitle(getResources().getString(R.string.send));
	}
	
	/**初始化对话框和界面控件
	 */
	@Override
    protected void loadView() {
    	// The dialogs are built first so that later handlers and tasks can dismiss them.
    	initDialogs();
		titleInput=(EditText)findViewById(R.id.et_title);
		titleLayout=(RelativeLayout) super.findViewById(R.id.relative_title);
		contentInput=(EditText)findViewById(R.id.et_content);
		//颜色
		ThemeManager.setDarkText(titleInput);
		ThemeManager.setDarkText(contentInput);
		plateNameView=(TextView)findViewById(R.id.tv_plant_name);
		
		imageGrid=(GridView)findViewById(R.id.noScrollgridview);
		imageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		imageAdapter=new ImageGridAdapter(this);
		imageAdapter.reload();
		imageGrid.setAdapter(imageAdapter);	

		// Only the last cell, whose position equals the number of decoded bitmaps, acts as the add
		// tile and opens the source picker. Taps on image cells do nothing here.
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			if(position==ImageCodec.decodedBitmaps.size()){
				showImageSourceDialog();
			}
			
			}
		});
		// A plate holder hides the plate label. Otherwise reply mode hides the title row and the
		// grid, and a new topic shows the title row.
		if(plateHolder!=null){
			//隐藏版面标签
			plateNameView.setVisibility(View.GONE);
		}else if(topicId!=0){
			titleLayout.setVisibility(View.GONE);
			//回复主题时，图片不能回复
			imageGrid.setVisibility(View.GONE);
		}else{
			//新建主题，两个都显示
			titleLayout.setVisibility(View.VISIBLE);
		}
    }

	@Override
	public void onClick(View v) {
		v.getId();
		super.onClick(v);
	}
    
	@Override
	protected void onTopThreeBarClick(View v) {
    // Ignores taps after a successful publish. UploadImagesTask sets the flag back to true when it
    // stops or finds no network.
    if(canPublish){
		   if(topicId!=0){
			      checkReplyContent();//回复
		     }else{
			      submitTopic();//新建主题
		     }
      }
   }	
	
	@Override
	public void setViewColor() {
		
	}
	
	
	/**
	 *点击“发布”，检测标题和内容是否为空 
	 */
	private void submitTopic()
	{
		// Stored in the static draft fields that CreateTopicTask reads later.
		draftTitle=titleInput.getText().toString();
		draftContent=contentInput.getText().toString();
		plateName=plateNameView.getText().toString();
		if(TextUtils.isEmpty(draftTitle)||TextUtils.isEmpty(draftContent)){
			Toast.makeText(PublishTopicsActivity.this, "标题或者内容不能为空～", Toast.LENGTH_SHORT).show(); 
		}else{
			// Counts characters, so "abcd" is rejected and "abcde" passes.
			if(draftTitle.length()<5){
				Toast.makeText(PublishTopicsActivity.this, "标题名称太短,至少6个汉字(12个英文字符)～", Toast.LENGTH_SHORT).show(); 
			}else{
				// With images selected, the topic is created only after the upload finishes, in
				// onPostExecute. Without images it is sent straight away.
				if(ImageCodec.selectedPaths.size()>0){
					new UploadImagesTask().execute();
				}else{
					checkNetworkAndSend(); 
				} 
		     
				}
		}
	}

/** 上传图片时
 */
class UploadImagesTask extends AsyncTask<Void, Integer, Boolean>
{

	@Override	
	protected void onPreExecute() {
		super.onPreExecute();
		
		Toast.makeText(PublishTopicsActivity.this, "上传图片中。。。", Toast.LENGTH_SHORT).show(); 
		// Clears ids from any earlier, stopped attempt so they aren't sent twice.
		uploadedImageIds.clear();
		waitDialog.show();
	
	}

	/**
	 * Returns true when stopped early, by cancellation or lost network, and false once every
	 * selected path has been handled, which lets onPostExecute go on to create the topic.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {

		int i=0;
		//上传失败时不前进，重试同一张图片
		while(i<ImageCodec.selectedPaths.size()){ 
			URL url;
			HttpURLConnection httpUrlConnection = null;
			DataOutputStream request = null;
			DataInputStream inputStream = null;
			try{
				// Each image uses its own connection. The body is the raw JPEG bytes, with no
				// multipart wrapper.
				url = new URL(SynchroApi.baseUrl+"v1/forum/images"); 			
				httpUrlConnection = (HttpURLConnection) url.openConnection();
			//设置是否从httpUrlConnection读入，默认值是 true
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setConnectTimeout(30000);
			httpUrlConnection.setRequestMethod("PUT");
			//Connection字段指定“keep-alive”,这样就知道这个链接能否一直保持，取决于服务器是否也支持keep-alive
			httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("Authorization","token "+SynchroApi.getAccessToken());
			
			// For example, ".../DCIM/IMG_1.jpg" gives "IMG_1", and the file read is cacheDir +
			// "IMG_1.JPEG": the scaled copy the decoder thread saved, not the original photo.
			String filename=ImageCodec.selectedPaths.get(i).substring(ImageCodec.selectedPaths.get(i).lastIndexOf("/") + 1, ImageCodec.selectedPaths.get(i).lastIndexOf("."));
			File file= new File(ImageCache.cacheDir+filename+".JPEG");
			
			httpUrlConnection.setRequestProperty("Content-Type", "image/jpeg");
			
			// The length comes from the cached file, so it matches the bytes streamed below.
			httpUrlConnection.setRequestProperty("Content-Length",String.valueOf(file.length()));
			request = new DataOutputStream(httpUrlConnection.getOutputStream());
			inputStream = new DataInputStream(new FileInputStream(file));  
		    byte[] buffer = new byte[1024];  
            int length;
            while((length=inputStream.read(buffer))!= -1){    
				file.length();
       	        request.write(buffer, 0, length);  
            }  
            inputStream.close();  
            request.flush();  
            request.close();
			//获得服务端的反馈信息，如果 code<= 200， 则得到 input stream;
			//否则，从 error stream中得到
			InputStream responseStream = null;
			// For any other status the error body is only logged and responseStream stays null.
			// result is then empty, parsing fails, no id is added, and i still moves to the next
			// image.
			if (httpUrlConnection.getResponseCode() <= 200) {
				responseStream = httpUrlConnection.getInputStream();
			}else {
				byte[] error = new byte[8192];
				InputStream errorStream = httpUrlConnection.getErrorStream();
				if (errorStream != null)
					errorStream.read(error);
				String errorString = new String(error);
				AppLog.logInfo("获取数据失败：响应码："+httpUrlConnection.getResponseCode()+",错误消息："+errorString);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (responseStream != null) {
				int ch = responseStream.read();
				if (ch == -1) {
					break;
				}
				bos.write(ch);
			}
			if(responseStream!=null){
				responseStream.close();
			}
			bos.close();
		 
			String result = new String(bos.toByteArray(),"UTF-8");
			JSONObject json=null;
			try {
				json=new JSONObject(result);
			} catch (JSONException e) {

				e.printStackTrace();
			}
			if(json!=null){
				// optInt gives 0 when the key is missing, and that 0 is still added as an id.
				int imageId=json.optInt("image_id");
			 uploadedImageIds.add(imageId+"");//添加id
            }

			// Advancing only after a completed request is what makes an exception retry the same
			// index. The final copy lets the UI runnable show a 1-based count.
			i++;
			final int uploadedCount=i;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!publishCancelled){
					Toast.makeText(PublishTopicsActivity.this, "成功上传第"+String.valueOf(uploadedCount)+"张图片", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			}catch(Exception e){
				// Lost network ends the upload and reports it as stopped. Any other exception just
				// logs, and the loop retries the same image.
				if(!NetworkUtil.isNetworkAvailable(PublishTopicsActivity.this)){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(PublishTopicsActivity.this, PublishTopicsActivity.this.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
						}
					});
					return true;
				}
			System.out.println("发送POST请求出现异常！" + e);
			System.out.println("发送POST请求出现异常！" + e.getMessage());

			e.printStackTrace();
			}finally{
				// Runs after every attempt, so each iteration's streams and connection are
				// released before the next one.
				AssetUtils.closeQuietly(request);
				AssetUtils.closeQuietly(inputStream);
				if(httpUrlConnection!=null){
					httpUrlConnection.disconnect();
				}
			}
				// Checked only between attempts, so a cancel takes effect once the current image
				// finishes or fails.
				if(publishCancelled){//用户取消了就终止
					return true;
				}
				
		}
	
		return false;
	}
	
	/**
	 * When stopped, it dismisses both dialogs, re-enables sending and clears the cancel flag so
	 * the next try isn't stopped at once.
	 */
	@Override
	protected void onPostExecute(Boolean stopped) {
		super.onPostExecute(stopped);
		if(stopped){
			waitDialog.dismiss();
			confirmDialog.dismiss();
			canPublish=true;
			publishCancelled=false;
		}else{
			// The wait dialog stays up here because CreateTopicTask dismisses it once its request
			// returns.
			if(NetworkUtil.isNetworkAvailable(PublishTopicsActivity.this)){
				new CreateTopicTask().execute();
			}else{
				Toast.makeText(PublishTopicsActivity.this, PublishTopicsActivity.this.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();  
				waitDialog.dismiss();
				confirmDialog.dismiss();
				canPublish=true;
			}   
		}
	}

}

private void showImageSourceDialog()
{
	// Hides any earlier dialog before building a new one. Choice 0 opens the camera and choice 1
	// opens the album bucket screen.
	if(mDialog!=null&&mDialog.isShowing())
		mDialog.hide();
	
	String [] items = {"拍照","查看相册"};
	int itemCount = items.length;
	
	BaseDialog.Builder builder = new BaseDialog.Builder(this);
	builder.setChoiceItems(items, new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if(itemCount==1)
				which =2;
			switch(which)
			{		
			
			case 0:
				openCamera();
				break;
			case 1:
				Intent intent = new Intent(PublishTopicsActivity.this, BookClubImageBucketActivity.class);
				startActivity(intent);
				break;	
			}
		}});

	mDialog = builder.getDialog();
	mDialog.setCanceledOnTouchOutside(true);
	builder.show();
}

/**
 * 点击拍照图标，调用系统的拍照功能
 */
String capturedImagePath;
/**
 * Creates the upload directory if needed and names the photo after the current millisecond time.
 * Its path is kept in capturedImagePath because the camera writes to that file and
 * onActivityResult only gets a result code.
 */
public void openCamera() {
	File dir = new File(AppPaths.UPLOAD_IMG_DIR);
	if (!dir.exists()) {
		dir.mkdirs();
	}
	Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	File imageFile;
	imageFile = new File(AppPaths.UPLOAD_IMG_DIR, System.currentTimeMillis() + ".jpg");
	capturedImagePath=imageFile.getPath();
	Uri imageUri = Uri.fromFile(imageFile);
	captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	//调用系统图像模块
	startActivityForResult(captureIntent, 200);
}

/**
 * 拍照返回，最多保存6张照片的路径
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data){
	// Request code 200 matches openCamera. The path is added only when the capture succeeded and
	// fewer than six paths are selected.
	switch(requestCode){
	case 200:
		if (ImageCodec.selectedPaths.size() < 6 && resultCode == RESULT_OK) {
			ImageCodec.selectedPaths.add(capturedImagePath);
		}
		break;
	default:
		break;
}	
	
}

/**
 * Reloading on return starts decoding any paths the camera or album screen added while this screen
 * was stopped.
 */
@Override
protected void onRestart() {
	imageAdapter.reload();
	super.onRestart();
	Log.e(logTag, "重启~~~");
	
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e(logTag, "恢复 onResume~~~");
	}

@Override
protected void onStart() {
	super.onStart();
	Log.e(logTag, "strat onStart~~~");
}
@Override
protected void onPause() {
	super.onPause();
	Log.e(logTag, "暂停~~~");
}
@Override
protected void onStop() {
	super.onStop();
	Log.e(logTag, " onStop~~~");
	
}


@Override
protected void onDestroy() {
	super.onDestroy();
	// Dismisses the dialogs and clears the shared image state, so the next publish screen starts
	// with an empty selection.
	if(waitDialog!=null&&waitDialog.isShowing())
		waitDialog.dismiss();
	
	if(mDialog!=null)
		mDialog.dismiss();
	
	Log.e(logTag, "销毁~~~");	
	ImageCache.clearCache();//清除缓存
	synchronized(ImageCodec.class){
	ImageCodec.selectedPaths.clear();
	ImageCodec.decodedBitmaps.clear();
	ImageCodec.decodeCount=0;
	}
	publishCancelled=true;//关闭页面时让上传图片的线程停止运行
}
/**
 * True while sending is allowed; a successful topic or reply sets it to false.
 */
boolean canPublish=true;


/**自定义的gridview的数据源
 *
 */
	public class ImageGridAdapter extends BaseAdapter {
		private boolean editing;
		   private int selectedPosition = -1;
		   private LayoutInflater inflater; 
		   public int count; 
		   /**
		    * The extra cell is the add tile. For example, three decoded bitmaps give four cells.
		    */
		   public ImageGridAdapter(Context context) {
				 inflater = LayoutInflater.from(context); 
				//显示的图片数+一个添加
			    count =ImageCodec.decodedBitmaps.size()+1;        
		     }
		   public void setSelectedPosition(int position) {
		      selectedPosition = position;
		    }
		   public void setEditing(boolean editing)
		    {
		    	this.editing=editing;
		    }
		    public boolean isEditing()
		    {
		    	return editing;
		    }
		   public int getSelectedPosition() {
		      return selectedPosition;
		    }
		    
		    //开启后台线程解码图片
		    public void reload() {
		    	loadBitmapsInBackground();       	        
		     }

		    //创建一个Handler UI handler  
		    Handler uiHandler = new Handler() {  
		        // The Handler is created on the thread that builds the adapter, the UI thread in
		        // loadView, so messages from the decoder thread are handled there and can refresh
		        // the grid.
		        @Override    
		        public void handleMessage(Message msg) {  
		            switch (msg.what) {  
		            
		                case 1:     
		                	// With five bitmaps the add tile is dropped, so the count is 5;
		                	// otherwise it is size+1, for example 2 bitmaps give 3 cells.
		                	if(ImageCodec.decodedBitmaps.size()==5){
		                		count=ImageCodec.decodedBitmaps.size();	                        	         
		                	}else{
		                		count=ImageCodec.decodedBitmaps.size()+1;
		                	}

		                	imageAdapter.notifyDataSetChanged();

					        
		                    break; 
		            }     
		                  super.handleMessage(msg);     
		        }  
		    };
		    
		    
		    /** 
		     * 后台线程解码 
		     */  
			public void loadBitmapsInBackground() {  
		        // Each reload starts a new thread. The lock taken per step keeps concurrent
		        // reloads from decoding the same index twice.
		        new Thread(new Runnable() {  
		          
		            @Override     
		            public void run() {   	
		            	
	           // Decodes each selected path not yet decoded, in order. On an IOException the
	           // failing path is removed and decodeCount stays put, so the next path slides into
	           // that index. The loop still ends once decodeCount equals the list size. Each step
	           // holds the ImageCodec lock, so a second reload's thread or a delete waits for it.
	           while(ImageCodec.decodeCount!=ImageCodec.selectedPaths.size()){
			synchronized(ImageCodec.class){
			// Checked again inside the lock because another thread or a delete may have changed
			// the lists after the outer loop test.
			if(ImageCodec.decodeCount==ImageCodec.selectedPaths.size())
				break;
			try {
				String path=ImageCodec.selectedPaths.get(ImageCodec.decodeCount);
		         System.out.println(path);
		         // A null result is turned into an IOException so it takes the same path-removal
		         // branch as a read error.
		         Bitmap bitmap= ImageCodec.decodeScaled(path);
		         if(bitmap==null)
		        	 throw new IOException("cannot decode "+path);
		 		    ImageCodec.decodedBitmaps.add(bitmap);
		 		    // Uses the same name derivation as the upload, so UploadImagesTask finds this
		 		    // cached file later.
		 		    String filename=path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
		        	ImageCache.saveBitmap(bitmap,""+filename);    
		        	// Incremented only after the bitmap is added, so decodeCount stays equal to
		        	// decodedBitmaps.size().
		        	ImageCodec.decodeCount++;
				
			     // One message per image lets the grid grow as each bitmap finishes.
			     Message message = new Message(); 
                 message.what=1;
                 uiHandler.sendMessage(message);  

			} catch (IOException e) {
					//解码失败，移除该图片路径
					ImageCodec.selectedPaths.remove(ImageCodec.decodeCount);
				 runOnUiThread(new Runnable() { 
					   
					    @Override 
					    public void run() { 
					    } 
					}); 
				e.printStackTrace();
			}  
			}
	           }
			
				// Sent even when nothing was decoded, so the cell count is recomputed after a
				// delete or a failed decode.
				Message message = new Message();     
                message.what=1;     
                uiHandler.sendMessage(message);   
 
				        }  
		           }).start();  
		       }  
		    
		    /**
		     * Returns the count the UI handler last set, not the live list size, so the grid's
		     * size changes only when notifyDataSetChanged runs.
		     */
		    @Override
			public int getCount() { 
				 return count;//多加一个，留做添加的图标
			 }		
						
		    @Override
			public Object getItem(int position) { 
				 return null;
			 }

			    @Override
				public long getItemId(int position) { 
					 return 0;
				 }

		    /**
		     * Reuses cells through ItemViewHolder. For example, with two bitmaps, positions 0 and
		     * 1 show images and delete buttons, and position 2 is the add tile.
		     */
		    @Override
		    public View getView(final int position, View convertView, ViewGroup parent) { 
		  	      ItemViewHolder holder; 
		            if (convertView == null) { 
		            	convertView=inflater.inflate(R.layout.item_published_grida, parent, false);
		            	holder = new ItemViewHolder();      
		                holder.imageView= (ImageView)convertView.findViewById(R.id.item_grida_image);
		                holder.deleteButton= (ImageView)convertView.findViewById(R.id.item_delete_button);
		                convertView.setTag(holder); 
		                ThemeManager.applyImageFilter(holder.imageView);
		            }else{
		                 holder = (ItemViewHolder) convertView.getTag();
		            }   	

		            
				//最后一个位置显示添加按钮
	           if(position==ImageCodec.decodedBitmaps.size()){
	        	  //加号	
	        	      holder.imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
	        		  R.drawable.btn_add_image));
	                  holder.deleteButton.setVisibility(View.GONE);
	            // At position 5 the add tile's image is hidden, because five images is the limit
	            // shown in the grid.
	            if(position==5){//只能添加5张图片，满5张时隐藏添加键
	            	holder.imageView.setVisibility(View.GONE);	 	            	
	                   }	   
	            }else{          
		            //显示每个item里的图片           
	            	holder.imageView.setImageBitmap(ImageCodec.decodedBitmaps.get(position));
	                holder.deleteButton.setVisibility(View.VISIBLE);
	            }		           
	            // The listener captures this cell's position and removes that index from both
	            // lists.
	            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					    int i = position; 
						String filename=ImageCodec.selectedPaths.get(i).substring(ImageCodec.selectedPaths.get(i).lastIndexOf("/") + 1, ImageCodec.selectedPaths.get(i).lastIndexOf("."));
						// Removes the bitmap and path and lowers decodeCount together under the
						// decoder's lock, so the decoder thread never sees the three out of step.
						// For example, deleting index 1 of three leaves size 2 and decodeCount 2.
						synchronized(ImageCodec.class){
						ImageCodec.decodedBitmaps.get(i).recycle();
						ImageCodec.decodedBitmaps.remove(i);
						ImageCodec.selectedPaths.remove(i);
						ImageCodec.decodeCount--;
						}
						// Reload starts a decoder thread that finds nothing left to decode and
						// sends the refresh message that shrinks the grid.
						reload();
						File file=new File(ImageCache.cacheDir+filename+".JPEG");
						if(file.exists()){
							file.delete();
						}

					}
				});	            	           
		            return convertView;
		        } 

		  /**
		   * Holds a cell's image and delete views so that reused cells skip findViewById.
		   */
		  public class ItemViewHolder{

		      public ImageView imageView;

		      public ImageView deleteButton;
		  }

	  }
}
