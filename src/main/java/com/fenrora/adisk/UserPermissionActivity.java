/*
 * Settings screen for one account permission flag, chosen by the integer extra "avrec". A value of
 * 1 shows the auto-mark-as-public toggle, and any other value except -1 shows the direct-follow
 * toggle. onCreate adds the matching fragment, then fetches the current settings JSON in the
 * background and, when that finishes, has the fragment show the fetched value. Each tap flips the
 * fragment's local value, redraws the checkbox and posts the changed key as JSON to the same
 * settings URL through SavePermissionTask.
 */
package com.fenrora.adisk;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.res.ThemeManager;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.synchro.SynchroApi;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPermissionActivity extends AbsActivity{
    /*
     * avrec=1,代表“自动标记为公开状态”；
       avrec=0,代表“可直接关注”
     */
    private int permissionType;
    /**
     * Holds either an AutoMarkFragment or a DirectFollowFragment; onPostExecute casts it with the
     * same permissionType test that loadView used to create it.
     */
    Fragment contentFragment;
    /**
     * These three fields are written by the background fetch and start as false, so the fragments
     * show "off" until it finishes.
     */
    boolean canBeSearched;
	boolean canDirectlyFollow;
	boolean autoMarkAsPublic;
	/**
	 * Collects auto_mark_as_public changes; AutoMarkFragment sends this whole map on every tap,
	 * while DirectFollowFragment builds a new map each time.
	 */
	HashMap<String,Boolean> pendingChanges = new HashMap<String,Boolean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra yields -1, which throws below, so every caller must pass "avrec".
		permissionType = intent.getIntExtra("avrec", -1);
		setTitle(intent.getStringExtra("activity_title"));
		if(permissionType==-1){
			throw new RuntimeException("tag not allow -1");
		}
		// loadView must run before the task starts, because onPostExecute depends on
		// contentFragment being set.
		loadView();
		
		AsyncTask<Void, Void, String > task = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				String url = SynchroApi.settingsUrl;
				String result = HttpUtils2.getText(url);
				try {
					JSONObject json = new JSONObject(result);
					canBeSearched = json.optBoolean("can_be_searched", false);
					canDirectlyFollow = json.optBoolean("can_directly_follow", false);
					autoMarkAsPublic = json.optBoolean("auto_mark_as_public", false);
				} catch (JSONException e) {
				    e.printStackTrace();
				    return null;
				}
				return null;
			}
			
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(permissionType==1){
					((AutoMarkFragment)contentFragment).refresh();
				}else{
					((DirectFollowFragment)contentFragment).refresh();
				}
			}
		};
		task.execute();
	}

	/**
	 * The fragment is committed asynchronously, so its view and checkBox exist only after the
	 * transaction runs.
	 */
	protected void loadView() {
		setContentView(R.layout.framelayout);
		FragmentManager fm  = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if(permissionType==1){
			contentFragment = new AutoMarkFragment();
		}else{
		    contentFragment = new DirectFollowFragment();
		}
		transaction.add(R.id.containers,contentFragment);
		transaction.commit();

	}
	public static class AutoMarkFragment extends Fragment implements View.OnClickListener {
		ImageView checkBox;
		boolean checked ;
		public void refresh(){
			// Reads the value fetched by the activity; checkBox must already be created, which
			// holds once onCreateView has run.
			checked = ((UserPermissionActivity) getActivity()).autoMarkAsPublic;
			updateCheckBox(checked);
		}
		
		private void updateCheckBox(boolean checked) {
			if (checked) {
				checkBox.setImageResource(R.drawable.settings_checkbox_on);
			} else {
				checkBox.setImageResource(R.drawable.settings_checkbox_off);
			}
			ThemeManager.applyImageFilter(checkBox);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Both fragments inflate the same layout; each one makes only its own row visible.
			View view = inflater.inflate(R.layout.user_permission, null);
			RelativeLayout root = (RelativeLayout)view.findViewById(R.id.rl_apan0);
			root.setVisibility(View.VISIBLE);
			checkBox = (ImageView) view.findViewById(R.id.iv_apan0);
			checkBox.setOnClickListener(this);
			checkBox.setVisibility(View.VISIBLE);
			ThemeManager.setBackgroundAppBg(view);
			return view;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_apan0:
				// The new value is stored in the activity's pendingChanges, and that shared map is
				// posted.
				checked =! checked;
				((UserPermissionActivity) getActivity()).pendingChanges.put("auto_mark_as_public", checked);
				updateCheckBox(checked);
				((UserPermissionActivity) getActivity()).new SavePermissionTask().execute(((UserPermissionActivity) getActivity()).pendingChanges);
				break;

			default:
				break;
			}
		}
	}
	public static class DirectFollowFragment extends Fragment implements View.OnClickListener {
		ImageView checkBox;
		boolean checked ;
		public void refresh(){
			checked = ((UserPermissionActivity) getActivity()).canDirectlyFollow;
			updateCheckBox(checked);
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		private void updateCheckBox(boolean checked) {
			if (checked) {
				checkBox.setImageResource(R.drawable.settings_checkbox_on);
			} else {
				checkBox.setImageResource(R.drawable.settings_checkbox_off);
			}
			ThemeManager.applyImageFilter(checkBox);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.user_permission, null);
			View root = view.findViewById(R.id.rl_friends0);
			root.setVisibility(View.VISIBLE);
			checkBox = (ImageView) view.findViewById(R.id.iv_friends0);
			checkBox.setOnClickListener(this);
			ThemeManager.setBackgroundAppBg(view);
			return view;
		}

		@Override
		public void onClick(View v) {
			// A new map is built on every click, so only can_directly_follow is sent; a click on
			// any other view posts an empty JSON object.
			HashMap<String,Boolean> params = new HashMap<String,Boolean>();
			switch (v.getId()) {
			case R.id.iv_friends0:
				checked = !checked;
				updateCheckBox(checked);
				params.put("can_directly_follow", checked);
				break;
			default:
				break;
			}
			((UserPermissionActivity) getActivity()).new SavePermissionTask().execute(params);
		}
	}
	/**
	 * Inner class, so the fragments create it through the activity instance. It copies the map
	 * entries into a JSON object, encodes it as UTF-8 and posts it to settingsUrl, returning the
	 * response text, or null for a null map or a caught exception.
	 */
	class SavePermissionTask extends AsyncTask<HashMap<String,Boolean>, Object, String>{
		@Override
		protected String doInBackground(HashMap<String, Boolean>... params) {
			HashMap<String, Boolean> settings = params[0];
			if (settings ==null) {
				return null;
			}
			JSONObject json = new JSONObject();
			Set<Map.Entry<String,Boolean>> sets = settings.entrySet();
			try {
				for (Map.Entry<String, Boolean> entry : sets) {
					json.put(entry.getKey(), entry.getValue());// 单个设置过的，保存用户新设置的授权信息
				}
				String str = json.toString();
				byte[] body = str.getBytes("UTF-8");
				String url = SynchroApi.settingsUrl;
				return HttpUtils2.postBytesLogged(url, body);
			} catch (JSONException e) {
		        e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				// won't happen
				e.printStackTrace();
			}
			return null;
		}
		
	}


	@Override
	public void setViewColor() {
	}
}
