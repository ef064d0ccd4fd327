/*
 * Pages through the recommend endpoint. next enqueues a request for the current page at 20 items
 * per page. AllListener decodes and parses the reply, then calls the BannerCallback's onUpdate. It
 * calls showError instead on a JSON error or a failed status. getAllChioce hands the caller the
 * recslist instance itself.
 */
package com.fenrora.library;

import android.content.Context;
import android.util.Log;

import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.networks.TaskPool;
import com.fenrora.synchro.SynchroApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AllRecImpl {
	List<HomeBanner.IBanner> recslist = new  ArrayList<HomeBanner.IBanner>();
	HomeBanner.BannerCallback callback;
	int page = 1;
	
	public AllRecImpl(HomeBanner.BannerCallback cbk){
		callback = cbk;
	}
	
	public List<HomeBanner.IBanner> getAllChioce(){
		return recslist;
	}
	
	public void next(){
		// For example, on page 3 the URL ends in v1/recommend?p=3&psize=20. page only advances
		// after a reply is parsed, so two calls before a reply ask for the same page.
		String url =SynchroApi.baseUrl  + "v1/recommend" + "?p=" +page+"&psize=20";
		TaskPool.enqueue(TaskFactory.obtain(url, new AllListener()));
	}
	
	/**
	 * A missing result object or recommend_list array returns with page unchanged. An empty array
	 * also leaves page alone, so the next call asks for the same page.
	 */
	void parseAll( JSONObject result){
		JSONObject jobj = result.optJSONObject("result");
		JSONArray jresult = jobj == null ? null : jobj.optJSONArray("recommend_list");
		if(jresult == null){
			return;
		}
		int count = jresult.length();
		if(count > 0){
			for(int i = 0; i < count; i++){
				jresult.optJSONObject(i);
			}
			page++;
		}
	}
	
	class AllListener implements StatusListener{


		@Override
		public void onStatusChanged(NetworkTask task, TaskStatus status) {
			switch(status){
			case WAITING_HANDLE:
				try {
					// The body is decoded as UTF-8. On an encoding error the exception is
					// printed and onUpdate is skipped; a JSON error is reported as FAILURE.
					String result = new String(task.getResponseBody(),"UTF-8");
					Log.v("AllListener", "result: " + result);
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject  resultJson;
					resultJson = new JSONObject(jsonParser);
					parseAll(resultJson);
					callback.onUpdate();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					callback.showError(TaskStatus.FAILURE);
				}
				
				break;
			case TIMEOUT:
			case FAILURE:	
			case INVALID_HTTP_URL:	
			case CODE_503:
					callback.showError(status);
				break;
			default:
				break;
			}
		}

		@Override
		public Context getContext() {
			return callback.getContext();
		}
		
	}
}
