/*
 * Keeps process-wide sync account state and server endpoints, all in static fields. loadSession
 * reads the signed-in user, id, account and access token from BackupStore, and hasSession,
 * tryLoadSession and the constructor call it when the token is empty. clearSynchroData wipes both
 * the stored account and these fields. Every endpoint URL is built at class initialization from
 * baseUrl, after the test-mode check may have switched it. executeRequest and fetchResponseBody
 * send a request on a fresh client and return null instead of throwing on failure.
 */
package com.fenrora.synchro;

import android.app.Activity;
import android.text.TextUtils;

import com.fenrora.AnyviewApp;
import com.fenrora.adisk.bean.User;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.BackupStore;
import com.fenrora.mine.UserExperience;
import com.fenrora.mine.UserExperienceStore;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SynchroApi {

	public static final String separator = "-";
	public static final String listSeparator = ",";

	/**
	 * loadSession sets this from the stored account JSON; it is null when signed out or when only
	 * a numeric id was stored.
	 */
	public static User currentUser;
	/**
	 * UserExperienceStore's loader fills this, and the increment methods wait for that load while
	 * it is still null.
	 */
	public static UserExperience userStats;
	public static final String signupUrl = "http://disk.reader.example/signup";


	/**
	 * Example: with userStats null, the call joins the load thread and then adds one minute; if
	 * the load leaves it null, the minute is dropped.
	 */
	public static void incrementReadMinutes()
	{
		if (SynchroApi.userStats == null)
		{
			awaitExperience();
			if (SynchroApi.userStats != null)SynchroApi.userStats.newReadMinutes += 1;
		}
		else
		{
			if (SynchroApi.userStats != null)SynchroApi.userStats.newReadMinutes += 1;
		}
	}

	/**
	 * Follows the same flow as incrementReadMinutes, applied to the page counter.
	 */
	public static void incrementReadPages()
	{
		if (SynchroApi.userStats == null)
		{
			awaitExperience();
			if (SynchroApi.userStats != null)SynchroApi.userStats.newReadPages += 1;
		}
		else
		{
			if (SynchroApi.userStats != null)SynchroApi.userStats.newReadPages += 1;
		}
	}

	// The load runs on its own thread; waiting for it keeps the first increment.
	private static void awaitExperience()
	{
		// On interruption the stack trace is printed and the caller goes on, incrementing only if
		// the stats were set by then.
		try {
			UserExperienceStore.loadExperience().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static final String filesAllPath = "/files/all";
	public static final String randomFilesPath = "/files/random";
	public static final String updatedFilesPath = "/files/updates";
	public static final String filesPath = "/files/";

	public static final String uploadWithMd5Path = "/files/upload-with-md5";
	public static final String uploadPath = "/files/upload";
	public static final String saveToMePath = "/files/save-to-me";
	public static final String sharePath = "/files/share";
	public static final String searchByMd5Path = "/files/search/md5/";

	private static String logTag = "ADiskPort";

	/**
	 * The system property "fenrora.server" overrides the default server, and test mode, checked
	 * next, overrides both.
	 */
	public static String  baseUrl = System.getProperty("fenrora.server", "http://api.reader.example/");
	/**
	 * Static initializers run in textual order, so this block runs after baseUrl is set and before
	 * every field below; every URL constant therefore captures the test server when test mode is
	 * on.
	 */
	static
	{
		if(AppPreferences.isTestMode(AnyviewApp.getAppContext()))
			baseUrl = "http://test.api.reader.example/";
	}
	/**
	 * Snapshot of baseUrl at class load; later assignments to baseUrl change neither it nor any
	 * URL built from it.
	 */
	public static final String BASE_URL = baseUrl;
	public static final String configUrl = baseUrl + "static/data/android-config.json";
	public static final String splashAdUrl = baseUrl + "v1/splash-ad/";

	/**
	 * Returns true whenever the token was empty and a load was attempted, even if no account was
	 * found; false means a token was already held.
	 */
	public static boolean tryLoadSession()
	{
		if (TextUtils.isEmpty(accessToken)) {
			loadSession();
			return true;
		}

		return false;
	}

	public static final String accountUrl = baseUrl + "v2/account/";
	public static final String apanUserUrl = baseUrl + "v1/apan/u/";
	
	public static final String recommendUrl = baseUrl + "v3/recommend/android";
	/**
	 * Braced segments such as {user_id} are kept literally in the string, and nothing in this
	 * class fills them.
	 */
	public static final String userFilesUrl = baseUrl + "v1/apan/u/{user_id}/files/all";
	public static final String followingV2Url = baseUrl + "v2/apan/following";
	public static final String followingUrl = baseUrl + "v1/apan/following";
	public static final String followersUrl = baseUrl + "v1/apan/followers";
	public static final String updateProfileImageUrl = baseUrl + "v1/account/update-profile-image";
	public static final String settingsUrl = baseUrl + "v1/account/settings";
	public static final String profileUrl = baseUrl + "v1/account/profile";
	public static final String updateProfileUrl = baseUrl + "v1/account/update-profile";
	public static final String followingItemUrl = baseUrl + "v1/apan/following/";
	public static final String applyFollowingUrl = baseUrl + "v1/apan/following/apply";
	public static final String unreadMessagesUrl = baseUrl + "v1/messages/unread";
	public static final String approveFollowingUrl = baseUrl + "v1/apan/following/approve";
	public static final String followingV2ListUrl = baseUrl + "v2/apan/following";
	public static final String disapproveFollowingUrl = baseUrl + "v1/apan/following/disapprove";
	public static final String searchUserUrl = baseUrl + "v1/apan/search/user/";
	public static final String changeFileAttributesUrl = baseUrl + "v1/apan/u/{user_id}/files/change-attributes";
	
	public static final String forumTopicsUrl = baseUrl + "v1/forum/topics";
	public static final String forumRepliesUrl = baseUrl + "v1/forum/replies";
	
	public static final String userProfileUrl = baseUrl + "v1/apan/u/{user_id}/profile";
	public static final String userSummaryUrl = baseUrl + "v1/apan/u/{user_id}/summary";
	
	public static final String starredTopicUrl = baseUrl + "v1/forum/starred/{topic_id}";
	
	public static final String followingV2AllUrl = baseUrl + "v2/apan/following";
	public static final String followersListUrl = baseUrl + "v1/apan/followers";
	
	public static final String userBaseUrl = baseUrl + "v1/apan/u/";
	public static final String androidConfigsUrl = baseUrl + "apps/android_configs";
	public static final String splashUrl = baseUrl + "v3/splash/{screen_width_height}?density={density}";
	public static final String storeControlUrl = baseUrl + "v1/apps/store-control";
	public static final String STORE_CONTROL_URL = storeControlUrl;
	
	//forum
	public static String forumNodesAllUrl = baseUrl + "v1/forum/nodes/all";
	/**
	 * Unlike the constants above, these URL fields are not final and can be reassigned at runtime.
	 */
	public static String forumNodeGroupsUrl = baseUrl + "v1/forum/nodes/groups";
	public static String forumNodesUrl = baseUrl + "v1/forum/nodes/";
	public static String forumTopicItemUrl = baseUrl + "v1/forum/topics/";
	public static String forumUsersUrl = baseUrl + "v1/forum/users/";
	public static String checkUpdateUrl = baseUrl + "v1/check-update";
	public static String reportsUrl = baseUrl + "v1/reports";
	
	//note
	public static String bookNotesBookUrl = baseUrl + "v1/book/notes/book/";
	public static String bookNotesUrl = baseUrl + "v1/book/notes/";
	public static String bookNotesListUrl = baseUrl + "v1/book/notes";
	
	//square 书摘接口
	public static String squareUserNotesUrl = baseUrl + "v1/book/notes/square/u/{user_id}";
	public static String squareHotUrl = baseUrl + "v1/book/notes/square/hot";
	public static String squareAllUrl = baseUrl + "v1/book/notes/square/all";
	public static String noteCommentsUrl = baseUrl + "v1/book/notes/square/{note_id}/comments";
	public static String noteCommentsSquareUrl = baseUrl + "v1/book/notes/square/{note_id}/comments";
	public static String noteLikesUrl = baseUrl + "v1/book/notes/square/{note_id}/likes";
	public static String notificationsUrl = baseUrl + "v1/notifications";
	public static String notificationCountsUrl = baseUrl + "v1/notifications/counts";
	public static String notificationGroupUrl = baseUrl + "v1/notifications/group/";
	public static String markNotificationsReadUrl = baseUrl + "v1/notifications/mark-as-read/";
	public static String squareNoteUrl = baseUrl + "v1/book/notes/square/{note_id}";
	public static String readingStatUrl = baseUrl + "v1/account/reading-stat";

	public static String writeBooksUrl = baseUrl + "v1/write/books";
	/**
	 * Built from writeBooksUrl, so it resolves to baseUrl + "v1/write/books/own".
	 */
	public static String ownWriteBooksUrl = writeBooksUrl + "/own";
	public static String writeBookUrl = baseUrl + "v1/write/books/";
	public static String writeChaptersUrl = baseUrl + "v1/write/chapters/";
	public static String writeTagsUrl = baseUrl + "v1/write/tags";
	public static String writeBookItemUrl = baseUrl + "v1/write/books/";
	public static String starredBookItemUrl = baseUrl + "v1/write/starred/books/";
	public static String starredBooksUrl = baseUrl + "v1/write/starred/books";
	// GameCenter
	public static String gameCenterGamesUrl = baseUrl + "v1/game-center/games";
	public static String gameItemUrl = baseUrl + "v1/game-center/games/";
	public static String giftPackagesUrl = baseUrl + "v1/game-center/gift-packages";
	public static String gameStatUrl = baseUrl + "v1/game-center/stat";

	public static final String userRootUrl = baseUrl + "v1/apan/u/";

	
	/**
	 * Always -1, whatever the session state.
	 */
	public static int noUserId() 
	{
		return -1;
	}
	
	/**
	 * Holds 0 when no account is stored; otherwise it holds the stored user's id or the id parsed
	 * from a one-field record.
	 */
	public static int currentUserId;
	
	public static String currentAccount = "";
	public static String sessionSecret = "";
	/**
	 * An empty token is what triggers loadSession in hasSession, tryLoadSession and the
	 * constructor.
	 */
	public static String accessToken = "";
	
	public static int getUserId()
	{
		return currentUserId;
	}
	
	public static String getAccount()
	{
		return currentAccount;
	}
	
	public static String getAccessToken()
	{
		return accessToken;
	}



	
	/**
	 * Builds a new DefaultHttpClient with 20 s connect and 40 s socket timeouts on each call; a
	 * protocol or I/O failure is printed and turned into a null return, so callers must check for
	 * null.
	 */
	public static HttpResponse executeRequest(HttpUriRequest request)
	{
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
	    HttpConnectionParams.setSoTimeout(params, 40000);
	    
		HttpClient httpClient = new DefaultHttpClient(params);
        try
        {
            return httpClient.execute(request);
        }
        catch (ClientProtocolException e) 
        {
            e.printStackTrace();
        }
        catch (IOException e) 
        {
       	 e.printStackTrace();
       	}
		return null;
	}





	/**
	 * Returns the body only for status 200; any other status, a null stream or a failure yields
	 * null. The loop reads 1 KB chunks until read returns -1, skips zero-length reads, and the
	 * finally block closes the stream even if logging or conversion throws.
	 */
	public static String fetchResponseBody(HttpUriRequest request)
	{
		try {
	        HttpResponse response = executeRequest(request);          
	        if (null != response) {
	            int code = response.getStatusLine().getStatusCode();
	            AppLog.logDebug(logTag, "code: " + code);
	            if (HttpStatus.SC_OK == code) {
	            	HttpEntity entity = response.getEntity();
	            	InputStream is = entity.getContent();
	            	if (null != is)
	            	{
			            try {
			            ByteArrayOutputStream baos = new ByteArrayOutputStream();
			            int count;
			            byte[] buffer = new byte[1024];
			            while ((count = is.read(buffer)) >= 0 ) {
			                if (count > 0) {
			                    baos.write(buffer, 0, count);
			                }
			            }
			            AppLog.logDebug(logTag, "result: " + baos.toString());
			            return baos.toString();
			            } finally {
			                is.close();
			            }
	            	}
	            }                
		    }

		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
            e.printStackTrace();
        }
		return null;
	}




	/**
	 * Deletes the stored account and the synchro.db backup, then resets the in-memory session
	 * fields, including sessionSecret, to their signed-out values.
	 */
	public static void clearSynchroData()
	{
		BackupStore.deleteAccount();
		BackupStore.deleteFile("synchro.db");
		
		currentUser = null;
		currentUserId = 0;
		currentAccount = "";
		accessToken = "";
		sessionSecret = "";
	}
	
	/**
	 * Does nothing while a token is held. A stored record of two strings is read as user JSON plus
	 * access token. Any other length is read as a bare user id, and a failed parse of that id is
	 * only printed, leaving the token empty. A null record resets the fields to signed out.
	 */
	public static void loadSession()
	{
		if (TextUtils.isEmpty(accessToken)) 
		{
			String accountTexts[] = BackupStore.loadAccount();
			if(accountTexts != null) {

				if (accountTexts.length == 2) {
					try {
						// A JSON parse failure leaves every field unchanged, so the token stays
						// empty.
						currentUser = User.parseUser(new JSONObject(accountTexts[0]));
						AppLog.logVerbose("===========================loading user:" + currentUser);
						currentAccount = currentUser.account;
						currentUserId = currentUser.id;
						accessToken = accountTexts[1];
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					try {
						currentUserId = Integer.parseInt(accountTexts[0]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Only this branch resets fields, and it leaves sessionSecret as it is.
				currentUser = null;
				currentUserId = 0;
				currentAccount = "";
				accessToken = "";
			}
		}
	}

	
	

	
	/**
	 * Loads the stored session lazily on first use, then reports whether a non-empty token is
	 * present.
	 */
	public static boolean hasSession()
	{
		if (TextUtils.isEmpty(SynchroApi.accessToken))
		{
			loadSession();
		}
		
		return !TextUtils.isEmpty(SynchroApi.accessToken);		
	}

	public static boolean needLogin()
	{
		return !hasSession();
	}
	

	
	


	/**
	 * The activity is only checked for null; the session is loaded at construction, so an instance
	 * starts with any stored account.
	 */
	public SynchroApi(Activity activity) {
		super();
		if (activity == null) {
			throw new IllegalArgumentException("activity must be non-null");
		}
		

		loadSession();
	}
	

	
	/**
	 * Belongs to each instance, unlike the static session fields shared by all instances.
	 */
	public final ArrayList<TaskResult> pendingItems = new ArrayList<TaskResult>();




}
