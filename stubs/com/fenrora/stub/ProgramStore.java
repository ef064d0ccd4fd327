// What the program-server stand-in holds (in memory) and how it answers each request of the app.
package com.fenrora.stub;

import com.fenrora.stub.ProgramServer.Part;
import com.fenrora.stub.ProgramServer.Req;
import com.fenrora.stub.ProgramServer.Res;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProgramStore {

	static final class User {
		int id;
		String account, password, email, nickname, avatar = "", description = "", birthday = "";
		int gender;
		boolean autoPublic, searchable = true, directFollow = true;
		final Set<String> readDays = new HashSet<>();
		final Set<String> readBooks = new HashSet<>();
		int readPages, readMinutes;
		String wechat;
	}

	static final class Application {
		int id, applicant, recipient, approved = -1;
		String info;
	}

	static final class Notice {
		int id, user;
		String group, type;
		long time;
		boolean read;
		JSONObject data;
	}

	static final class DiskFile {
		int id, owner, sourceType = 2;
		String name, md5, type, description = "";
		long size, created;
		boolean isPublic;
	}

	static final class Image {
		byte[] data;
		String type;
		int width, height;
	}

	static final class Topic {
		int id, node, author;
		String title, content;
		long posted, touched;
		boolean sticky;
		List<Integer> images = new ArrayList<>();
	}

	static final class Reply {
		int id, topic, author, order, quoted;
		String content;
		long posted;
		List<Integer> images = new ArrayList<>();
	}

	static final class Note {
		int id, owner;
		String bookId, bookName, begin, end, reference, content;
		long posted;
		boolean square;
	}

	static final class Comment {
		int id, target, author, order;
		String content;
		long posted;
	}

	static final class Book {
		int id, author, cover, views;
		String title, summary = "";
		List<String> tags = new ArrayList<>();
		boolean finished, isPublic = true;
		long created, updated;
	}

	static final class Chapter {
		int id, book, order;
		String title, content;
		long posted, updated;
	}

	static final class Game {
		int id, icon, downloads;
		long size;
		String name, pkg, shortDescription, description;
		List<Integer> shots = new ArrayList<>();
	}

	static final class Gift {
		int id, game;
		String name, content;
		long end;
		List<String> serials = new ArrayList<>();
		Map<Integer, String> grabbed = new HashMap<>();
	}

	final String base;
	int nextId = 1;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> tokens = new HashMap<>();
	final Set<String> follows = new HashSet<>();
	final Map<Integer, Application> applications = new LinkedHashMap<>();
	final Map<Integer, Notice> notices = new LinkedHashMap<>();
	final Map<String, byte[]> blobs = new HashMap<>();
	final Map<Integer, DiskFile> files = new LinkedHashMap<>();
	final Map<String, Integer> shares = new HashMap<>();
	final Map<Integer, Image> images = new HashMap<>();
	final List<JSONObject> plateGroups = new ArrayList<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Reply> replies = new LinkedHashMap<>();
	final Set<String> starredTopics = new HashSet<>();
	final List<JSONObject> reports = new ArrayList<>();
	final Map<Integer, Note> notes = new LinkedHashMap<>();
	final Set<String> noteLikes = new HashSet<>();
	final Map<Integer, Comment> noteComments = new LinkedHashMap<>();
	final Map<Integer, Book> books = new LinkedHashMap<>();
	final Map<Integer, Chapter> chapters = new LinkedHashMap<>();
	final Map<Integer, Comment> bookComments = new LinkedHashMap<>();
	final Set<String> starredBooks = new HashSet<>();
	final List<String> tags = new ArrayList<>();
	final Map<String, String> deviceSettings = new HashMap<>();
	final Map<Integer, Game> games = new LinkedHashMap<>();
	final Map<Integer, Gift> gifts = new LinkedHashMap<>();
	final List<JSONObject> gameStats = new ArrayList<>();
	final List<JSONObject> splashStats = new ArrayList<>();
	final List<JSONObject> splashAds = new ArrayList<>();
	final List<JSONObject> logos = new ArrayList<>();
	final List<JSONObject> bulletins = new ArrayList<>();
	final List<JSONObject> configFlags = new ArrayList<>();
	final List<JSONObject> storeSources = new ArrayList<>();
	JSONObject latestRelease;
	byte[] releaseApk;

	void publishRelease(String version, boolean forced) throws JSONException {
		latestRelease.put("version", version);
		latestRelease.put("forced", forced);
	}

	ProgramStore(String base) {
		this.base = base;
		seed();
	}

	int id() {
		return nextId++;
	}

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	Integer userOf(String authorization) {
		if (authorization == null) {
			return null;
		}
		String t = authorization.trim();
		if (t.toLowerCase(Locale.ROOT).startsWith("token ")) {
			t = t.substring(6).trim();
		}
		return tokens.get(t);
	}

	// ------------------------------------------------------------------ seeds (the server's own content)

	private void seed() {
		try {
			String[][] groups = {
					{"读书交流", "书友茶馆:聊聊最近在读的书", "好书推荐:把喜欢的书推荐给大家"},
					{"软件使用", "意见反馈:使用中的问题和建议", "新手帮助:常见问题解答"}};
			int node = 0;
			int[] colors = {0x3F88C5, 0xE94F37, 0x44BBA4, 0xF6AE2D};
			nextId = 5;
			for (String[] g : groups) {
				JSONArray nodes = new JSONArray();
				for (int i = 1; i < g.length; i++) {
					String[] nd = g[i].split(":");
					int icon = pngImage(colors[node % colors.length], 96, 96);
					nodes.put(o("id", ++node, "name", nd[0], "description", nd[1], "icon", mediaUrl(icon)));
				}
				plateGroups.add(o("name", g[0], "nodes", nodes));
			}
			for (String t : new String[] {"玄幻", "都市", "言情", "科幻", "历史", "悬疑", "散文", "诗歌"}) {
				tags.add(t);
			}
			storeSources.add(o("id", "creation", "type", "activity", "name", "原创", "description", "原创作品",
					"icon", mediaUrl(pngImage(0xC84630, 96, 96)), "url", "com.fenrora.creation.CreationMainActivity", "weight", 50));
			configFlags.add(o("id", "similarweb", "visible", true));
			configFlags.add(o("id", "book_shop", "visible", true));
			configFlags.add(o("id", "game_center", "visible", true));
			long t = now();
			int adImage = pngImage(0x2E4057, 720, 1280);
			splashAds.add(o("id", 1, "time_start", t - 86400, "time_end", t + 365L * 86400, "image", mediaUrl(adImage),
					"action", "visit:" + base + "static/about.html", "countdown", o("duration", 3, "skippable", true)));
			int logo = pngImage(0x048BA8, 720, 1280);
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
			logos.add(o("start", day.format(new Date((t - 86400) * 1000)), "end", day.format(new Date((t + 365L * 86400) * 1000)),
					"image", mediaUrl(logo)));
			bulletins.add(o("id", "1", "post_time", t - 3600, "title", "欢迎使用", "content", "书友圈、笔记广场和原创写作已经开放，欢迎体验。",
					"buttons", new JSONArray().put(o("action", "ok", "text", "知道了"))));
			releaseApk = "release package".getBytes(StandardCharsets.UTF_8);
			latestRelease = o("version", "4.0.0", "size", String.valueOf(releaseApk.length), "notes", "修复问题，提升稳定性",
					"action", "download:" + base + "static/release.apk", "forced", false);
			String[][] gameSeeds = {
					{"com.example.puzzle", "拼图大师", "经典拼图，轻松休闲", "把打乱的图片拼回原样，共有上百关。"},
					{"com.example.chess", "象棋残局", "每日一局残局挑战", "收录经典象棋残局，提供提示和悔棋。"}};
			for (String[] gs : gameSeeds) {
				Game g = new Game();
				g.id = id();
				g.pkg = gs[0];
				g.name = gs[1];
				g.shortDescription = gs[2];
				g.description = gs[3];
				g.icon = pngImage(colors[g.id % colors.length], 96, 96);
				g.shots.add(pngImage(0x8D99AE, 360, 640));
				g.shots.add(pngImage(0x2B2D42, 360, 640));
				g.size = 2202009L;
				games.put(g.id, g);
				Gift gift = new Gift();
				gift.id = id();
				gift.game = g.id;
				gift.name = g.name + "新手礼包";
				gift.content = "金币x100，体力x20";
				gift.end = t + 90L * 86400;
				for (int i = 0; i < 5; i++) {
					gift.serials.add(g.pkg.substring(12).toUpperCase(Locale.ROOT) + "-" + (1000 + gift.id * 10 + i));
				}
				gifts.put(gift.id, gift);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ routing

	Res route(Req r) throws JSONException {
		Res res;
		if ((res = startup(r)) != null) return res;
		if ((res = account(r)) != null) return res;
		if ((res = disk(r)) != null) return res;
		if ((res = friends(r)) != null) return res;
		if ((res = forum(r)) != null) return res;
		if ((res = notesRoutes(r)) != null) return res;
		if ((res = messages(r)) != null) return res;
		if ((res = writing(r)) != null) return res;
		if ((res = gameCenter(r)) != null) return res;
		return null;
	}

	// ------------------------------------------------------------------ start-up, config, media, translation

	private Res startup(Req r) throws JSONException {
		if (r.is("GET", "static/data/android-config.json")) {
			return Res.json(new JSONArray(configFlags));
		}
		if (r.is("GET", "v1/splash-ad/*")) {
			return Res.json(new JSONArray(splashAds));
		}
		if (r.is("POST", "v1/splash-ad/stat")) {
			splashStats.add(r.json());
			return Res.status(204);
		}
		if (r.is("GET", "v3/splash/*")) {
			return Res.json(new JSONArray(logos));
		}
		if (r.is("GET", "v1/check-update") || r.is("GET", "active/checkupdate.php")) {
			String v = r.query.getOrDefault("version", "");
			boolean latest = compareVersions(v, latestRelease.getString("version")) >= 0;
			JSONObject o = o("latest", latest);
			if (!latest) {
				o.put("latest_version", latestRelease);
			}
			return Res.json(o);
		}
		if (r.is("GET", "static/release.apk")) {
			return Res.of(200, releaseApk, "application/vnd.android.package-archive");
		}
		if (r.is("GET", "static/about.html")) {
			return Res.of(200, "<html><body><h3>关于我们</h3><p>一个阅读软件。</p></body></html>".getBytes(StandardCharsets.UTF_8),
					"text/html; charset=utf-8");
		}
		if (r.is("GET", "v1/bulletin/android/*")) {
			String lastGot = r.query.get("last_got");
			JSONArray out = new JSONArray();
			for (JSONObject b : bulletins) {
				if (lastGot == null || !lastGot.equals(b.getString("id"))) {
					out.put(b);
				}
			}
			return Res.json(out);
		}
		if (r.is("GET|POST", "apps/android_configs")) {
			String key = r.uid != null ? "u" + r.uid : "d" + String.valueOf(r.header("AV-DeviceID"));
			if ("POST".equals(r.method)) {
				deviceSettings.put(key, r.param("changed"));
				return Res.json(o("success", true));
			}
			String saved = deviceSettings.get(key);
			return Res.json(saved == null ? "[]" : saved);
		}
		if (r.is("GET", "v1/apps/store-control")) {
			return Res.json(o("to_add", new JSONArray(storeSources), "to_modify", new JSONArray(), "to_remove", new JSONArray()));
		}
		if (r.is("GET", "v3/recommend/android")) {
			JSONArray cards = recommendCards();
			String version = ProgramServer.md5(cards.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12);
			if (version.equals(r.query.get("data_version"))) {
				return Res.status(304);
			}
			return Res.json(o("data_version", version, "cards", cards));
		}
		if (r.is("GET", "v1/recommend")) {
			JSONArray cards = recommendCards();
			return Res.json(o("result", o("recommend_list", pageOf(cards, r.page(), r.pageSize(20)))));
		}
		if (r.is("GET", "media/*")) {
			Image img = images.get(r.intArg(0));
			return img == null ? Res.error(404, "no such image") : Res.of(200, img.data, img.type);
		}
		if (r.is("GET", "openapi.do")) {
			return translate(r);
		}
		return null;
	}

	/** Cards built from what the server holds: hot square notes, busy topics, works and games. */
	private JSONArray recommendCards() throws JSONException {
		JSONArray cards = new JSONArray();
		Note hotNote = null;
		for (Note n : notes.values()) {
			if (n.square && (hotNote == null || likesOf(n.id) > likesOf(hotNote.id))) {
				hotNote = n;
			}
		}
		if (hotNote != null) {
			cards.put(o("text", "《" + hotNote.bookName + "》", "detail", hotNote.reference, "image", mediaUrl(cardImage(0)),
					"action", "notes-square:" + hotNote.id));
		}
		Topic hot = null;
		for (Topic t : topics.values()) {
			if (hot == null || replyCount(t.id) > replyCount(hot.id)) {
				hot = t;
			}
		}
		if (hot != null) {
			cards.put(o("text", hot.title, "detail", hot.content, "image",
					mediaUrl(hot.images.isEmpty() ? cardImage(1) : hot.images.get(0)), "action", "forum:" + hot.id));
		}
		for (Book b : books.values()) {
			if (b.isPublic) {
				cards.put(o("text", b.title, "detail", b.summary, "image", mediaUrl(b.cover > 0 ? b.cover : cardImage(2)),
						"action", "visit:" + base + "v1/write/books/" + b.id));
				break;
			}
		}
		for (Game g : games.values()) {
			cards.put(o("text", g.name, "detail", g.shortDescription, "image", mediaUrl(g.shots.get(0)), "action", "game:" + g.id));
			break;
		}
		return cards;
	}

	private final int[] cardImages = new int[3];

	private int cardImage(int i) {
		if (cardImages[i] == 0) {
			cardImages[i] = pngImage(new int[] {0x6A4C93, 0x1982C4, 0x8AC926}[i], 720, 300);
		}
		return cardImages[i];
	}

	/** The translation call: echoes a dictionary-style answer for what it can translate, errorCode 0. */
	private Res translate(Req r) throws JSONException {
		String q = r.query.getOrDefault("q", "");
		if (q.trim().isEmpty()) {
			return Res.json(o("errorCode", 30, "query", q));
		}
		String result = Glossary.translate(q);
		return Res.json(o("errorCode", 0, "query", q, "translation", new JSONArray().put(result)));
	}

	// ------------------------------------------------------------------ account

	private Res account(Req r) throws JSONException {
		if (r.is("POST", "v1/account/signup")) {
			String account = r.param("account"), password = r.param("password"), email = r.param("email");
			if (account == null || account.isEmpty() || password == null || password.length() < 6) {
				return Res.error(400, "帐号或密码不合法");
			}
			if (findAccount(account) != null) {
				return Res.error(409, "该帐号已被注册");
			}
			User u = new User();
			u.id = id();
			u.account = account;
			u.password = password;
			u.email = email == null ? "" : email;
			u.nickname = account;
			users.put(u.id, u);
			return session(u);
		}
		if (r.is("POST", "v2/account/login") || r.is("POST", "v1/account/login") || r.is("POST", "v2/account/signin")) {
			User u = findAccount(r.param("account"));
			if (u == null || !u.password.equals(r.param("password"))) {
				return Res.error(401, "帐号或密码错误");
			}
			return session(u);
		}
		if (r.is("POST", "v2/account/login/wechat")) {
			String code = r.param("code");
			if (code == null || code.isEmpty() || code.startsWith("auth_denied") || code.startsWith("user_cancel")) {
				return Res.error(401, "微信授权失败");
			}
			User u = null;
			for (User x : users.values()) {
				if (code.equals(x.wechat)) {
					u = x;
				}
			}
			if (u == null) {
				u = new User();
				u.id = id();
				u.account = "wx" + u.id;
				u.password = ProgramServer.newToken();
				u.email = "";
				u.nickname = "微信用户" + u.id;
				u.wechat = code;
				users.put(u.id, u);
			}
			return session(u);
		}
		if (!r.path.startsWith("v1/account/") && !r.path.startsWith("v2/account/")) {
			return null;
		}
		User me = r.uid == null ? null : users.get(r.uid);
		if (me == null) {
			return Res.error(401, "请先登录");
		}
		if (r.is("POST", "v1/account/logout") || r.is("POST", "v2/account/logout")) {
			tokens.values().remove(me.id);
			return Res.status(204);
		}
		if (r.is("GET", "v1/account/profile") || r.is("GET", "v2/account/profile")) {
			return Res.json(userJson(me, me.id, true));
		}
		if (r.is("GET", "v1/account/summary")) {
			return Res.json(userJson(me, me.id, true));
		}
		if (r.is("POST|PUT|PATCH", "v1/account/update-profile")) {
			JSONObject j = r.json();
			if (j.has("nickname")) me.nickname = j.getString("nickname");
			if (j.has("description")) me.description = j.getString("description");
			if (j.has("birthday")) me.birthday = j.getString("birthday");
			if (j.has("gender")) me.gender = j.optInt("gender", me.gender);
			if (j.has("email")) me.email = j.getString("email");
			return Res.json(userJson(me, me.id, true));
		}
		if (r.is("POST|PUT", "v1/account/update-profile-image")) {
			byte[] data = r.body;
			List<Part> parts = ProgramServer.multipart(r);
			if (!parts.isEmpty()) {
				data = parts.get(0).data;
			}
			if (data.length == 0) {
				return Res.error(400, "没有图片");
			}
			int img = storeImage(data, r.contentType.startsWith("image/") ? r.contentType : "image/png");
			me.avatar = mediaUrl(img);
			return Res.json(o("avatar", me.avatar, "avatar_url", me.avatar));
		}
		if (r.is("GET", "v1/account/settings")) {
			return Res.json(settingsJson(me));
		}
		if (r.is("POST|PUT|PATCH", "v1/account/settings")) {
			JSONObject j = r.json();
			if (j.has("auto_mark_as_public")) me.autoPublic = j.optBoolean("auto_mark_as_public");
			if (j.has("can_be_searched")) me.searchable = j.optBoolean("can_be_searched");
			if (j.has("can_directly_follow")) me.directFollow = j.optBoolean("can_directly_follow");
			JSONObject out = settingsJson(me);
			out.put("message", "设置已保存");
			return Res.json(out);
		}
		if (r.is("GET", "v1/account/reading-stat")) {
			return Res.json(readingStat(me));
		}
		if (r.is("POST|PUT", "v1/account/reading-stat")) {
			JSONObject j = r.json();
			int minutes = Math.max(0, j.optInt("new_read_minutes"));
			int pages = Math.max(0, j.optInt("new_read_pages"));
			me.readMinutes += minutes;
			me.readPages += pages;
			Object nb = j.opt("new_books");
			if (nb == null) {
				nb = j.opt("newBooks");
			}
			if (nb instanceof JSONArray) {
				JSONArray a = (JSONArray) nb;
				for (int i = 0; i < a.length(); i++) {
					me.readBooks.add(a.optString(i));
				}
			} else if (nb instanceof String && !((String) nb).isEmpty()) {
				for (String s : ((String) nb).split(",")) {
					if (!s.trim().isEmpty()) me.readBooks.add(s.trim());
				}
			}
			if (minutes > 0 || pages > 0) {
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
				day.setTimeZone(TimeZone.getDefault());
				me.readDays.add(day.format(new Date()));
			}
			return Res.json(readingStat(me));
		}
		return null;
	}

	private Res session(User u) throws JSONException {
		String token = ProgramServer.newToken();
		tokens.put(token, u.id);
		return Res.json(o("token", token, "profile", userJson(u, u.id, true)));
	}

	User findAccount(String account) {
		if (account == null) return null;
		for (User u : users.values()) {
			if (u.account.equalsIgnoreCase(account) || (u.email != null && !u.email.isEmpty() && u.email.equalsIgnoreCase(account))) {
				return u;
			}
		}
		return null;
	}

	private JSONObject settingsJson(User u) throws JSONException {
		return o("auto_mark_as_public", u.autoPublic, "can_be_searched", u.searchable, "can_directly_follow", u.directFollow);
	}

	private JSONObject readingStat(User u) throws JSONException {
		return o("total_days", u.readDays.size(), "total_books", u.readBooks.size(), "total_pages", u.readPages,
				"total_minutes", u.readMinutes);
	}

	boolean following(int a, int b) {
		return follows.contains(a + ">" + b);
	}

	JSONObject userJson(User u, Integer viewer, boolean full) throws JSONException {
		JSONObject o = o("id", u.id, "userId", u.id, "user_id", u.id, "account", u.account, "nickname", u.nickname,
				"nickName", u.nickname, "avatar", u.avatar, "avatar_url", u.avatar, "description", u.description,
				"gender", u.gender, "birthday", u.birthday);
		boolean followed = viewer != null && following(viewer, u.id);
		o.put("already_followed", followed);
		o.put("is_followed", followed);
		o.put("isFollowed", followed);
		o.put("followed", followed);
		o.put("can_directly_follow", u.directFollow);
		if (full) {
			if (viewer != null && viewer == u.id) {
				o.put("email", u.email);
			}
			int publicFiles = 0, topicsCount = 0, repliesCount = 0, notesCount = 0, starred = 0, followingCount = 0, followers = 0;
			for (DiskFile f : files.values()) if (f.owner == u.id && f.isPublic) publicFiles++;
			for (Topic t : topics.values()) if (t.author == u.id) topicsCount++;
			for (Reply rp : replies.values()) if (rp.author == u.id) repliesCount++;
			for (Note n : notes.values()) if (n.owner == u.id && (n.square || (viewer != null && viewer == u.id))) notesCount++;
			for (String s : starredTopics) if (s.startsWith(u.id + ":")) starred++;
			for (String f : follows) {
				if (f.startsWith(u.id + ">")) followingCount++;
				if (f.endsWith(">" + u.id)) followers++;
			}
			o.put("public_files_count", publicFiles);
			o.put("topics_count", topicsCount);
			o.put("replies_count", repliesCount);
			o.put("notes_count", notesCount);
			o.put("starred_topics_count", starred);
			o.put("following_count", followingCount);
			o.put("followers_count", followers);
			JSONObject stat = readingStat(u);
			for (String k : new String[] {"total_days", "total_books", "total_pages", "total_minutes"}) {
				o.put(k, stat.get(k));
			}
		}
		return o;
	}

	JSONObject userBrief(int id, Integer viewer) throws JSONException {
		User u = users.get(id);
		if (u == null) {
			return o("id", id, "userId", id, "nickname", "", "avatar", "");
		}
		return userJson(u, viewer, false);
	}

	String userText(int id) throws JSONException {
		return userBrief(id, null).toString();
	}

	String nick(int id) {
		User u = users.get(id);
		return u == null ? "" : u.nickname;
	}

	// ------------------------------------------------------------------ cloud disk

	private Res disk(Req r) throws JSONException {
		if (r.is("GET", "files/blob/*/**")) {
			byte[] data = blobs.get(r.arg(0));
			return data == null ? Res.error(404, "文件不存在") : Res.of(200, data, "application/octet-stream");
		}
		if (r.is("GET", "s/*")) {
			Integer fid = shares.get(r.arg(0));
			DiskFile f = fid == null ? null : files.get(fid);
			return f == null ? Res.error(404, "分享已失效") : Res.of(200, blobs.get(f.md5), "application/octet-stream");
		}
		if (!r.path.startsWith("v1/apan/u/") || r.seg.length < 4) {
			return null;
		}
		int owner;
		try {
			owner = Integer.parseInt(r.seg[3]);
		} catch (NumberFormatException e) {
			return Res.error(404, "no such user");
		}
		User u = users.get(owner);
		if (u == null) {
			return Res.error(404, "用户不存在");
		}
		boolean mine = r.uid != null && r.uid == owner;
		if (r.is("GET", "v1/apan/u/*/profile") || r.is("GET", "v1/apan/u/*/summary")) {
			return Res.json(userJson(u, r.uid, true));
		}
		if (r.is("GET", "v1/apan/u/*/reading-stat")) {
			return Res.json(readingStat(u));
		}
		if (r.is("GET", "v1/apan/u/*/files/all") || r.is("GET", "v1/apan/u/*/files/updates")) {
			long ts = parseLong(r.query.get("timestamp"), 0);
			if (ts > 100000000000L) {
				// milliseconds: a file made in the same second as the request still counts as older
				ts = (ts + 999) / 1000;
			}
			boolean older = "forward".equals(r.query.get("direction"));
			List<DiskFile> list = new ArrayList<>();
			int total = 0;
			for (DiskFile f : ProgramServer.reversed(new ArrayList<>(files.values()))) {
				if (f.owner != owner || (!mine && !f.isPublic)) continue;
				total++;
				if (older ? f.created < ts || (ts == 0) : f.created >= ts) {
					list.add(f);
				}
			}
			int size = r.pageSize(20);
			JSONArray arr = new JSONArray();
			for (int i = 0; i < list.size() && i < size; i++) {
				arr.put(fileJson(list.get(i)));
			}
			return Res.json(o("total_count", total, "request_size", size, "response_size", arr.length(), "file_list", arr,
					"server_time", now(), "has_more", list.size() > size));
		}
		if (r.is("GET", "v1/apan/u/*/files/random")) {
			List<DiskFile> list = new ArrayList<>();
			for (DiskFile f : files.values()) {
				if (f.owner == owner && (mine || f.isPublic)) list.add(f);
			}
			java.util.Collections.shuffle(list);
			JSONArray arr = new JSONArray();
			int size = r.pageSize(20);
			for (int i = 0; i < list.size() && i < size; i++) arr.put(fileJson(list.get(i)));
			return Res.json(o("total_count", list.size(), "request_size", size, "response_size", arr.length(), "file_list", arr,
					"server_time", now()));
		}
		if (r.uid == null) {
			return Res.error(401, "请先登录");
		}
		if (r.is("GET", "v1/apan/u/*/files/search/md5/*")) {
			JSONArray arr = new JSONArray();
			for (DiskFile f : files.values()) {
				if (f.owner == r.uid && f.md5.equalsIgnoreCase(r.arg(1))) arr.put(fileJson(f));
			}
			return Res.json(arr);
		}
		if (!mine && !r.is("POST", "v1/apan/u/*/files/save-to-me")) {
			return Res.error(403, "没有权限");
		}
		if (r.is("POST", "v1/apan/u/*/files/upload-with-md5")) {
			String md5 = r.param("md5");
			if (md5 == null || !blobs.containsKey(md5.toLowerCase(Locale.ROOT))) {
				return Res.json(o("success", false, "message", "服务器上没有这个文件"));
			}
			String name = r.param("file_name") != null ? r.param("file_name") : r.param("name");
			DiskFile f = null;
			for (DiskFile x : files.values()) {
				if (name == null && x.md5.equalsIgnoreCase(md5)) name = x.name;
				if (x.owner == owner && x.md5.equalsIgnoreCase(md5)) f = x;
			}
			if (f == null) f = addFile(owner, name == null ? md5 : name, md5.toLowerCase(Locale.ROOT));
			return Res.json(o("success", true, "message", "上传成功", "file", fileJson(f)));
		}
		if (r.is("POST|PUT", "v1/apan/u/*/files/upload")) {
			List<Part> parts = ProgramServer.multipart(r);
			Part file = null;
			boolean compressed = false;
			for (Part p : parts) {
				if (p.filename != null) file = p;
				else if ("compressed".equals(p.name)) compressed = "true".equals(new String(p.data, StandardCharsets.UTF_8).trim());
			}
			if (file == null) {
				return Res.json(400, o("success", false, "message", "没有收到文件"));
			}
			byte[] data = compressed ? ProgramServer.unzipFirst(file.data) : file.data;
			String md5 = ProgramServer.md5(data);
			blobs.put(md5, data);
			DiskFile f = null;
			for (DiskFile x : files.values()) if (x.owner == owner && x.md5.equals(md5)) f = x;
			if (f == null) f = addFile(owner, file.filename, md5);
			return Res.json(o("success", true, "message", "上传成功", "file", fileJson(f), "id", f.id));
		}
		if (r.is("POST", "v1/apan/u/*/files/share")) {
			DiskFile f = files.get((int) parseLong(r.param("file_id"), -1));
			if (f == null || f.owner != owner) {
				return Res.error(404, "文件不存在");
			}
			String code = ProgramServer.md5((f.id + ":" + ProgramServer.newToken()).getBytes(StandardCharsets.UTF_8)).substring(0, 10);
			shares.put(code, f.id);
			return Res.json(o("link", base + "s/" + code, "valid_time", 7L * 86400));
		}
		if (r.is("POST", "v1/apan/u/*/files/change-attributes")) {
			DiskFile f = files.get((int) parseLong(r.param("file_id"), -1));
			if (f == null || f.owner != owner) {
				return Res.error(404, "文件不存在");
			}
			JSONObject j = r.json();
			if (j.has("name") && !j.getString("name").trim().isEmpty()) f.name = j.getString("name").trim();
			if (j.has("is_public")) f.isPublic = j.optBoolean("is_public") || "1".equals(j.optString("is_public"));
			if (j.has("description")) f.description = j.getString("description");
			JSONObject out = fileJson(f);
			out.put("success", true);
			return Res.json(out);
		}
		if (r.is("POST", "v1/apan/u/*/files/save-to-me")) {
			JSONArray out = new JSONArray();
			for (String s : ProgramServer.split(r.param("file_id") != null ? r.param("file_id") : r.param("request_file_id"))) {
				int fid = (int) parseLong(s, -1);
				DiskFile f = files.get(fid);
				if (f == null || (!f.isPublic && f.owner != r.uid)) {
					out.put(o("request_file_id", fid, "success", false, "message", "文件不存在"));
					continue;
				}
				boolean have = false;
				for (DiskFile x : files.values()) if (x.owner == r.uid && x.md5.equals(f.md5)) have = true;
				if (have) {
					out.put(o("request_file_id", fid, "success", false, "message", "已经有这个文件了"));
					continue;
				}
				DiskFile copy = addFile(r.uid, f.name, f.md5);
				copy.description = f.description;
				out.put(o("request_file_id", fid, "success", true, "id", copy.id));
			}
			return Res.json(out);
		}
		if (r.is("DELETE", "v1/apan/u/*/files/*")) {
			Set<String> ids = ProgramServer.split(r.arg(1));
			JSONArray out = new JSONArray();
			for (String s : ids) {
				int fid = (int) parseLong(s, -1);
				DiskFile f = files.get(fid);
				boolean ok = f != null && f.owner == owner;
				if (ok) files.remove(fid);
				out.put(ok ? o("request_file_id", fid, "success", true) : o("request_file_id", fid, "success", false, "message", "文件不存在"));
			}
			return Res.json(out);
		}
		return null;
	}

	DiskFile addFile(int owner, String name, String md5) {
		DiskFile f = new DiskFile();
		f.id = id();
		f.owner = owner;
		f.name = name;
		f.md5 = md5;
		byte[] data = blobs.get(md5);
		f.size = data == null ? 0 : data.length;
		int dot = name.lastIndexOf('.');
		f.type = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		f.created = now();
		User u = users.get(owner);
		f.isPublic = u != null && u.autoPublic;
		files.put(f.id, f);
		return f;
	}

	JSONObject fileJson(DiskFile f) throws JSONException {
		String url = base + "files/blob/" + f.md5 + "/" + encodePath(f.name);
		return o("id", f.id, "name", f.name, "md5", f.md5, "size", f.size, "type", f.type, "source_type", f.sourceType,
				"is_public", f.isPublic, "description", f.description, "create_time", f.created, "icon", "",
				"file_url", url, "url", url, "origin_url", "", "owner_id", f.owner);
	}

	static String encodePath(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return s;
		}
	}

	// ------------------------------------------------------------------ friends

	private Res friends(Req r) throws JSONException {
		if (!r.path.startsWith("v1/apan/") && !r.path.startsWith("v2/apan/") && !r.path.startsWith("v1/messages")) {
			return null;
		}
		if (r.is("GET|POST", "v1/apan/search/user/**")) {
			String kw = r.arg(0).trim().toLowerCase(Locale.ROOT);
			JSONArray all = new JSONArray();
			for (User u : users.values()) {
				if (!kw.isEmpty() && u.searchable && (u.account.toLowerCase(Locale.ROOT).contains(kw)
						|| u.nickname.toLowerCase(Locale.ROOT).contains(kw) || String.valueOf(u.id).equals(kw))) {
					all.put(userJson(u, r.uid, true));
				}
			}
			JSONObject page = pageObject(all, r.page(), r.pageSize(20), "user_list");
			return Res.json(page);
		}
		if (r.uid == null) {
			return Res.error(401, "请先登录");
		}
		int me = r.uid;
		if (r.is("GET", "v1/apan/following") || r.is("GET", "v2/apan/following")) {
			JSONArray list = new JSONArray();
			for (User u : users.values()) {
				if (following(me, u.id)) list.put(userJson(u, me, true));
			}
			JSONObject page = pageObject(list, r.page(), r.pageSize(20), "following");
			page.put("user_channels", page.get("following"));
			page.put("user_list", page.get("following"));
			return Res.json(page);
		}
		if (r.is("GET", "v1/apan/followers")) {
			JSONArray list = new JSONArray();
			for (User u : users.values()) {
				if (following(u.id, me)) list.put(userJson(u, me, true));
			}
			return Res.json(pageObject(list, r.page(), r.pageSize(20), "followers"));
		}
		if (r.is("POST", "v1/apan/following/apply")) {
			int to = (int) parseLong(r.param("recipient_id"), -1);
			User target = users.get(to);
			if (target == null || to == me) {
				return Res.error(404, "用户不存在");
			}
			if (following(me, to)) {
				return Res.error(400, "你们已经是好友了");
			}
			for (Application a : applications.values()) {
				if (a.applicant == me && a.recipient == to && a.approved < 0) {
					return Res.error(400, "已经发送过申请，请等待对方处理");
				}
			}
			Application a = new Application();
			a.id = id();
			a.applicant = me;
			a.recipient = to;
			a.info = r.param("additional_information") == null ? "" : r.param("additional_information");
			applications.put(a.id, a);
			notify(to, "notice", "friendships:new-application", applicationData(a));
			return Res.status(204);
		}
		if (r.is("POST", "v1/apan/following/approve") || r.is("POST", "v1/apan/following/disapprove")) {
			Application a = applications.get((int) parseLong(r.param("application_id"), -1));
			if (a == null || a.recipient != me) {
				return Res.error(404, "申请不存在");
			}
			if (a.approved >= 0) {
				return Res.error(400, "申请已经处理过了");
			}
			boolean agree = r.path.endsWith("/approve");
			a.approved = agree ? 1 : 0;
			if (agree) {
				follows.add(a.applicant + ">" + a.recipient);
				if (r.json().optBoolean("agree_and_follow")) {
					follows.add(a.recipient + ">" + a.applicant);
				}
			}
			for (Notice n : notices.values()) {
				if (n.data != null && n.data.optInt("application_id") == a.id) n.data = applicationData(a);
			}
			notify(a.applicant, "notice", "friendships:application-result", o("recipient", userText(a.recipient),
					"recipient_id", a.recipient, "approved", a.approved, "application_id", a.id));
			return Res.status(204);
		}
		if (r.is("PUT|POST", "v1/apan/following/*")) {
			int to = r.intArg(0);
			User target = users.get(to);
			if (target == null || to == me) {
				return Res.error(404, "用户不存在");
			}
			if (following(me, to)) {
				return Res.status(204);
			}
			if (!target.directFollow) {
				return Res.json(o("message", "对方需要验证，是否发送好友申请？", "need_apply", true));
			}
			follows.add(me + ">" + to);
			notify(to, "notice", "friendships:new-follower", o("follower", userText(me), "follower_id", me));
			return Res.status(204);
		}
		if (r.is("DELETE", "v1/apan/following/*")) {
			if (!follows.remove(me + ">" + r.intArg(0))) {
				return Res.error(404, "不是好友");
			}
			return Res.status(204);
		}
		if (r.is("GET", "v1/messages/unread")) {
			int n = 0;
			for (Notice x : notices.values()) if (x.user == me && !x.read) n++;
			return Res.json(o("unread", n, "count", n));
		}
		return null;
	}

	private JSONObject applicationData(Application a) throws JSONException {
		return o("application_id", a.id, "applicant", userText(a.applicant), "applicant_id", a.applicant,
				"additional_information", a.info, "approved", a.approved);
	}

	void notify(int user, String group, String type, JSONObject data) {
		if (!users.containsKey(user)) return;
		Notice n = new Notice();
		n.id = id();
		n.user = user;
		n.group = group;
		n.type = type;
		n.time = now();
		n.data = data;
		notices.put(n.id, n);
	}

	// ------------------------------------------------------------------ forum

	private Res forum(Req r) throws JSONException {
		if (!r.path.startsWith("v1/forum/") && !r.path.equals("v1/reports")) {
			return null;
		}
		if (r.is("GET", "v1/forum/nodes/groups")) {
			return Res.json(new JSONArray(plateGroups));
		}
		if (r.is("GET", "v1/forum/nodes/all")) {
			JSONArray all = new JSONArray();
			for (JSONObject g : plateGroups) {
				JSONArray nodes = g.getJSONArray("nodes");
				for (int i = 0; i < nodes.length(); i++) all.put(nodes.get(i));
			}
			return Res.json(all);
		}
		if (r.is("GET", "v1/forum/nodes/*")) {
			int node = r.intArg(0);
			return Res.json(topicPage(r, t -> t.node == node));
		}
		if (r.is("GET", "v1/forum/topics")) {
			return Res.json(topicPage(r, t -> true));
		}
		if (r.is("GET", "v1/forum/topics/hot")) {
			List<Topic> list = new ArrayList<>(topics.values());
			list.sort((a, b) -> replyCount(b.id) != replyCount(a.id) ? replyCount(b.id) - replyCount(a.id) : Long.compare(b.touched, a.touched));
			return Res.json(topicPageOf(r, list));
		}
		if (r.is("GET", "v1/forum/users/*/topics")) {
			int uid = r.intArg(0);
			return Res.json(topicPage(r, t -> t.author == uid));
		}
		if (r.is("GET", "v1/forum/users/*/replies")) {
			int uid = r.intArg(0);
			return Res.json(replyList(r, rp -> rp.author == uid));
		}
		if (r.is("GET", "v1/forum/topics/*")) {
			Topic t = topics.get(r.intArg(0));
			return t == null ? Res.error(404, "话题不存在") : Res.json(topicJson(t, r.uid));
		}
		if (r.is("GET", "v1/forum/replies/*")) {
			Topic t = topics.get(r.intArg(0));
			if (t == null) {
				return Res.error(404, "话题不存在");
			}
			int author = (int) parseLong(r.query.get("author"), -1);
			JSONArray all = new JSONArray();
			for (Reply rp : replies.values()) {
				if (rp.topic == t.id && (author < 0 || rp.author == author)) all.put(replyJson(rp, r.uid));
			}
			int size = r.pageSize(20);
			int totalPage = (all.length() + size - 1) / size;
			int page = Math.min(r.page(), Math.max(1, totalPage));
			JSONObject out = o("success", true, "page", page, "total_page", totalPage, "total_count", all.length(),
					"replies", pageOf(all, page, size), "has_more", page < totalPage);
			return Res.json(out);
		}
		if (r.uid == null) {
			return Res.error(401, "请先登录");
		}
		int me = r.uid;
		if (r.is("GET", "v1/forum/starred")) {
			List<Topic> list = new ArrayList<>();
			for (Topic t : ProgramServer.reversed(new ArrayList<>(topics.values()))) {
				if (starredTopics.contains(me + ":" + t.id)) list.add(t);
			}
			return Res.json(topicPageOf(r, list));
		}
		if (r.is("PUT|POST", "v1/forum/starred/*")) {
			Topic t = topics.get(r.intArg(0));
			if (t == null) return Res.error(404, "话题不存在");
			starredTopics.add(me + ":" + t.id);
			return Res.status(204);
		}
		if (r.is("DELETE", "v1/forum/starred/*")) {
			return starredTopics.remove(me + ":" + r.intArg(0)) ? Res.status(204) : Res.error(404, "没有收藏");
		}
		if (r.is("GET", "v1/forum/others-replies")) {
			return Res.json(replyList(r, rp -> {
				Topic t = topics.get(rp.topic);
				Reply q = replies.get(rp.quoted);
				return rp.author != me && ((q != null && q.author == me) || (q == null && t != null && t.author == me));
			}));
		}
		if (r.is("PUT|POST", "v1/forum/images")) {
			byte[] data = r.body;
			List<Part> parts = ProgramServer.multipart(r);
			if (!parts.isEmpty()) data = parts.get(0).data;
			if (data.length == 0) return Res.error(400, "没有图片");
			int img = storeImage(data, r.contentType.startsWith("image/") ? r.contentType : "image/jpeg");
			return Res.json(o("image_id", img, "src", mediaUrl(img)));
		}
		if (r.is("PUT|POST", "v1/forum/topics")) {
			JSONObject j = r.json();
			String title = j.optString("title").trim(), content = j.optString("content").trim();
			int node = j.optInt("node_id", -1);
			if (title.isEmpty() || content.isEmpty()) return Res.error(400, "标题和内容不能为空");
			if (!nodeExists(node)) return Res.error(400, "板块不存在");
			Topic t = new Topic();
			t.id = id();
			t.node = node;
			t.author = me;
			t.title = title;
			t.content = content;
			t.posted = t.touched = now();
			t.images = imageIds(j.optJSONArray("images"));
			topics.put(t.id, t);
			JSONObject out = topicJson(t, me);
			out.put("topic_id", t.id);
			return Res.json(out);
		}
		if (r.is("PUT|POST", "v1/forum/replies")) {
			JSONObject j = r.json();
			Topic t = topics.get(j.optInt("topic_id", -1));
			String content = j.optString("content").trim();
			if (t == null) return Res.error(404, "话题不存在");
			if (content.isEmpty()) return Res.error(400, "内容不能为空");
			Reply rp = new Reply();
			rp.id = id();
			rp.topic = t.id;
			rp.author = me;
			rp.content = content;
			rp.posted = now();
			rp.order = replyCount(t.id) + 1;
			Reply quoted = replies.get(j.optInt("reply_id", -1));
			rp.quoted = quoted != null && quoted.topic == t.id ? quoted.id : 0;
			rp.images = imageIds(j.optJSONArray("images"));
			replies.put(rp.id, rp);
			t.touched = rp.posted;
			JSONObject data = o("author", userText(me), "topic_id", t.id, "reply_id", rp.id, "content", content, "order", rp.order,
					"topic_title", t.title);
			if (quoted != null && rp.quoted != 0) {
				data.put("quoted_content", quoted.content);
				if (quoted.author != me) notify(quoted.author, "reply", "forum:new-reply", data);
			} else if (t.author != me) {
				notify(t.author, "reply", "forum:new-topic-reply", data);
			}
			JSONObject out = replyJson(rp, me);
			out.put("reply_id", rp.id);
			return Res.json(out);
		}
		if (r.is("PUT|POST", "v1/reports")) {
			JSONObject j = r.json();
			if (!j.has("id") && !j.has("topic_id") && !j.has("reply_id")) return Res.error(400, "举报内容不存在");
			j.put("reporter", me);
			j.put("time", now());
			reports.add(j);
			return Res.json(o("success", true, "message", "举报已收到"));
		}
		return null;
	}

	interface Filter<T> {
		boolean test(T t);
	}

	private JSONObject topicPage(Req r, Filter<Topic> f) throws JSONException {
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.values()) if (f.test(t)) list.add(t);
		list.sort((a, b) -> a.sticky != b.sticky ? (a.sticky ? -1 : 1) : Long.compare(b.touched, a.touched) != 0
				? Long.compare(b.touched, a.touched) : b.id - a.id);
		return topicPageOf(r, list);
	}

	private JSONObject topicPageOf(Req r, List<Topic> list) throws JSONException {
		JSONArray all = new JSONArray();
		for (Topic t : list) all.put(topicJson(t, r.uid));
		return pageObject(all, r.page(), r.pageSize(20), "topics");
	}

	private JSONObject replyList(Req r, Filter<Reply> f) throws JSONException {
		JSONArray all = new JSONArray();
		for (Reply rp : ProgramServer.reversed(new ArrayList<>(replies.values()))) {
			if (f.test(rp)) {
				// the reply lists (BookClubBanner.PostsImpl) read {topic: topic JSON, reply: reply JSON}
				JSONObject item = replyJson(rp, r.uid);
				item.put("reply", replyJson(rp, r.uid));
				Topic t = topics.get(rp.topic);
				if (t != null) item.put("topic", topicJson(t, r.uid));
				all.put(item);
			}
		}
		return pageObject(all, r.page(), r.pageSize(20), "replies");
	}

	private boolean nodeExists(int node) throws JSONException {
		for (JSONObject g : plateGroups) {
			JSONArray nodes = g.getJSONArray("nodes");
			for (int i = 0; i < nodes.length(); i++) if (nodes.getJSONObject(i).getInt("id") == node) return true;
		}
		return false;
	}

	private List<Integer> imageIds(JSONArray a) {
		List<Integer> out = new ArrayList<>();
		if (a != null) {
			for (int i = 0; i < a.length(); i++) {
				int id = a.optInt(i, -1);
				if (images.containsKey(id)) out.add(id);
			}
		}
		return out;
	}

	int replyCount(int topic) {
		int n = 0;
		for (Reply rp : replies.values()) if (rp.topic == topic) n++;
		return n;
	}

	JSONObject topicJson(Topic t, Integer viewer) throws JSONException {
		boolean starred = viewer != null && starredTopics.contains(viewer + ":" + t.id);
		return o("id", t.id, "postsid", t.id, "node_id", t.node, "title", t.title, "content", t.content, "post_time", t.posted,
				"last_touched", t.touched, "reply_count", replyCount(t.id), "sticky", String.valueOf(t.sticky),
				"starred", String.valueOf(starred), "author", userBrief(t.author, viewer), "images", imagesJson(t.images));
	}

	JSONObject replyJson(Reply rp, Integer viewer) throws JSONException {
		Topic t = topics.get(rp.topic);
		JSONObject o = o("id", rp.id, "topic_id", rp.topic, "title", t == null ? "" : t.title, "topic_title", t == null ? "" : t.title,
				"content", rp.content, "post_time", rp.posted, "reply_order", rp.order, "order", rp.order,
				"last_touched", t == null ? rp.posted : t.touched, "reply_count", t == null ? 0 : replyCount(t.id),
				"author", userBrief(rp.author, viewer), "images", imagesJson(rp.images));
		Reply q = replies.get(rp.quoted);
		if (q != null) {
			o.put("quoted_reply", o("id", q.id, "content", q.content, "order", q.order, "reply_order", q.order, "post_time", q.posted,
					"author", userBrief(q.author, viewer)));
		}
		return o;
	}

	JSONArray imagesJson(List<Integer> ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (int id : ids) {
			Image img = images.get(id);
			a.put(o("id", id, "src", mediaUrl(id), "size", o("width", img.width, "height", img.height)));
		}
		return a;
	}

	// ------------------------------------------------------------------ book notes and the note square

	private Res notesRoutes(Req r) throws JSONException {
		if (!r.path.startsWith("v1/book/notes")) {
			return null;
		}
		if (r.is("GET", "v1/book/notes/square/all")) {
			return Res.json(squarePage(r, n -> true, false));
		}
		if (r.is("GET", "v1/book/notes/square/hot")) {
			return Res.json(squarePage(r, n -> true, true));
		}
		if (r.is("GET", "v1/book/notes/square/u/*")) {
			int uid = r.intArg(0);
			return Res.json(squarePage(r, n -> n.owner == uid, false));
		}
		if (r.is("GET", "v1/book/notes/square/*/comments")) {
			Note n = notes.get(r.intArg(0));
			if (n == null || !n.square) return Res.error(404, "笔记不存在");
			JSONArray all = new JSONArray();
			for (Comment c : noteComments.values()) {
				if (c.target == n.id) all.put(commentJson(c, r.uid));
			}
			int size = r.pageSize(20);
			int totalPage = (all.length() + size - 1) / size;
			JSONObject out = pageObject(all, r.page(), size, "comments");
			out.put("comment_count", all.length());
			out.put("page", r.page());
			out.put("total_page", totalPage);
			return Res.json(out);
		}
		if (r.is("GET", "v1/book/notes/square/*")) {
			Note n = notes.get(r.intArg(0));
			return n == null || !n.square ? Res.error(404, "笔记不存在") : Res.json(squareJson(n, r.uid));
		}
		if (r.uid == null) {
			return Res.error(401, "请先登录");
		}
		int me = r.uid;
		if (r.is("PUT|POST", "v1/book/notes/square/*/comments")) {
			Note n = notes.get(r.intArg(0));
			String content = r.json().optString("content").trim();
			if (n == null || !n.square) return Res.error(404, "笔记不存在");
			if (content.isEmpty()) return Res.error(400, "评论不能为空");
			Comment c = new Comment();
			c.id = id();
			c.target = n.id;
			c.author = me;
			c.content = content;
			c.posted = now();
			int order = 0;
			for (Comment x : noteComments.values()) if (x.target == n.id) order++;
			c.order = order + 1;
			noteComments.put(c.id, c);
			if (n.owner != me) {
				notify(n.owner, "reply", "notes:new-comment", o("author", userText(me), "book_name", n.bookName, "content", content,
						"note_id", n.id));
			}
			return Res.json(commentJson(c, me));
		}
		if (r.is("PUT|POST|DELETE", "v1/book/notes/square/*/likes")) {
			Note n = notes.get(r.intArg(0));
			if (n == null || !n.square) return Res.error(404, "笔记不存在");
			if ("DELETE".equals(r.method)) {
				noteLikes.remove(me + ":" + n.id);
			} else if (noteLikes.add(me + ":" + n.id) && n.owner != me) {
				notify(n.owner, "like", "notes:new-like", o("user", userText(me), "book_name", n.bookName, "note_id", n.id));
			}
			return Res.json(o("count", likesOf(n.id), "liked", noteLikes.contains(me + ":" + n.id)));
		}
		if (r.is("POST|PUT", "v1/book/notes")) {
			JSONObject j = r.json();
			Note n = new Note();
			n.id = id();
			n.owner = me;
			n.bookId = j.optString("book_id");
			n.bookName = j.optString("book_name");
			n.begin = j.optString("position_begin");
			n.end = j.optString("position_end");
			n.reference = j.optString("reference");
			n.content = j.optString("content");
			n.square = j.optBoolean("also_to_square");
			n.posted = now();
			if (n.bookId.isEmpty()) return Res.error(400, "缺少书籍");
			notes.put(n.id, n);
			return Res.json(noteJson(n));
		}
		if (r.is("GET", "v1/book/notes")) {
			JSONArray all = new JSONArray();
			Map<String, JSONObject> byBook = new LinkedHashMap<>();
			for (Note n : ProgramServer.reversed(new ArrayList<>(notes.values()))) {
				if (n.owner != me) continue;
				all.put(noteJson(n));
				JSONObject b = byBook.get(n.bookId);
				if (b == null) {
					b = o("book_id", n.bookId, "book_name", n.bookName, "count", 0, "last_post_time", n.posted);
					byBook.put(n.bookId, b);
				}
				b.put("count", b.getInt("count") + 1);
			}
			JSONObject out = pageObject(all, r.page(), r.pageSize(20), "note_list");
			out.put("notes", out.get("note_list"));
			out.put("books", new JSONArray(byBook.values()));
			return Res.json(out);
		}
		if (r.is("GET", "v1/book/notes/book/**")) {
			String book = r.arg(0);
			JSONArray all = new JSONArray();
			for (Note n : ProgramServer.reversed(new ArrayList<>(notes.values()))) {
				if (n.owner == me && n.bookId.equals(book)) all.put(noteJson(n));
			}
			return Res.json(pageObject(all, r.page(), r.pageSize(20), "note_list"));
		}
		if (r.is("DELETE", "v1/book/notes/*")) {
			Note n = notes.get(r.intArg(0));
			if (n == null || n.owner != me) return Res.error(404, "笔记不存在");
			notes.remove(n.id);
			return Res.status(204);
		}
		return null;
	}

	int likesOf(int note) {
		int n = 0;
		for (String s : noteLikes) if (s.endsWith(":" + note)) n++;
		return n;
	}

	private JSONObject squarePage(Req r, Filter<Note> f, boolean hot) throws JSONException {
		List<Note> list = new ArrayList<>();
		for (Note n : ProgramServer.reversed(new ArrayList<>(notes.values()))) if (n.square && f.test(n)) list.add(n);
		if (hot) list.sort((a, b) -> likesOf(b.id) - likesOf(a.id));
		JSONArray all = new JSONArray();
		for (Note n : list) all.put(squareJson(n, r.uid));
		return pageObject(all, r.page(), r.pageSize(20), "notes");
	}

	JSONObject noteJson(Note n) throws JSONException {
		return o("id", String.valueOf(n.id), "book_id", n.bookId, "book_name", n.bookName, "post_time", n.posted,
				"position_begin", n.begin, "position_end", n.end, "reference", n.reference, "content", n.content,
				"also_to_square", n.square);
	}

	JSONObject squareJson(Note n, Integer viewer) throws JSONException {
		int comments = 0;
		for (Comment c : noteComments.values()) if (c.target == n.id) comments++;
		return o("id", n.id, "note", noteJson(n), "liked", viewer != null && noteLikes.contains(viewer + ":" + n.id),
				"author", userBrief(n.owner, viewer), "like_count", likesOf(n.id), "comment_count", comments);
	}

	JSONObject commentJson(Comment c, Integer viewer) throws JSONException {
		JSONObject author = userBrief(c.author, viewer);
		return o("id", String.valueOf(c.id), "content", c.content, "post_time", c.posted, "order", c.order, "author", author);
	}

	// ------------------------------------------------------------------ notifications

	private Res messages(Req r) throws JSONException {
		if (!r.path.startsWith("v1/notifications")) {
			return null;
		}
		if (r.uid == null) {
			return Res.error(401, "请先登录");
		}
		int me = r.uid;
		if (r.is("GET", "v1/notifications/counts")) {
			long since = parseLong(r.query.get("since"), 0);
			int notice = 0, reply = 0, like = 0;
			for (Notice n : notices.values()) {
				if (n.user != me || n.read || n.time < since) continue;
				if ("notice".equals(n.group)) notice++;
				else if ("reply".equals(n.group)) reply++;
				else if ("like".equals(n.group)) like++;
			}
			JSONObject counts = o("notice", notice, "reply", reply, "like", like);
			return Res.json(o("unread_counts", counts, "notice", notice, "reply", reply, "like", like));
		}
		if (r.is("GET", "v1/notifications/group/*") || r.is("GET", "v1/notifications")) {
			String group = r.args.isEmpty() ? null : r.arg(0);
			long older = parseLong(r.query.get("older_than"), 0), newer = parseLong(r.query.get("newer_than"), 0);
			List<Notice> list = new ArrayList<>();
			for (Notice n : ProgramServer.reversed(new ArrayList<>(notices.values()))) {
				if (n.user != me || (group != null && !group.equals(n.group))) continue;
				if (older > 0 && n.id >= older) continue;
				if (newer > 0 && n.id <= newer) continue;
				list.add(n);
			}
			int size = r.pageSize(20);
			JSONArray arr = new JSONArray();
			for (int i = 0; i < list.size() && i < size; i++) {
				Notice n = list.get(i);
				arr.put(o("id", n.id, "type", n.type, "group", n.group, "time", n.time, "read", n.read,
						"rich", o("v1", n.data.toString())));
			}
			return Res.json(o("notifications", arr, "has_more", list.size() > size));
		}
		if (r.is("POST", "v1/notifications/mark-as-read/group")) {
			String group = r.param("group");
			long upTo = parseLong(r.param("equal_or_older_than"), Long.MAX_VALUE);
			for (Notice n : notices.values()) {
				if (n.user == me && (group == null || group.equals(n.group)) && n.id <= upTo) n.read = true;
			}
			return Res.json(o("success", true));
		}
		if (r.is("POST", "v1/notifications/mark-as-read/ids")) {
			JSONArray ids = r.json().optJSONArray("ids");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				Notice n = notices.get(ids.optInt(i));
				if (n != null && n.user == me) n.read = true;
			}
			return Res.json(o("success", true));
		}
		return null;
	}

	// ------------------------------------------------------------------ original writing

	private Res writing(Req r) throws JSONException {
		if (!r.path.startsWith("v1/write/")) {
			return null;
		}
		if (r.is("GET", "v1/write/tags")) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < tags.size(); i++) a.put(o("id", i + 1, "name", tags.get(i)));
			return Res.json(o("tags", a));
		}
		if (r.is("GET", "v1/write/books")) {
			String sort = r.query.getOrDefault("sort", "newest");
			List<Book> list = new ArrayList<>();
			for (Book b : books.values()) if (b.isPublic && hasChapters(b.id)) list.add(b);
			if ("hot".equals(sort) || "recommended".equals(sort) || "popular".equals(sort)) {
				list.sort((a, b) -> starsOf(b.id) * 10 + b.views - starsOf(a.id) * 10 - a.views);
			} else {
				list.sort((a, b) -> Long.compare(b.updated, a.updated));
			}
			return Res.json(bookPage(r, list));
		}
		if (r.is("GET", "v1/write/books/*/chapters") || r.is("GET", "v1/write/books/*/latest-chapters")) {
			Book b = books.get(r.intArg(0));
			if (b == null || !(b.isPublic || (r.uid != null && r.uid == b.author))) return Res.error(404, "作品不存在");
			long serverTime = b.created;
			List<Chapter> list = new ArrayList<>();
			for (Chapter c : chapters.values()) {
				if (c.book == b.id) {
					list.add(c);
					serverTime = Math.max(serverTime, c.updated);
				}
			}
			list.sort((x, y) -> x.order - y.order);
			String lastGot = r.query.get("last_got");
			if (r.path.endsWith("/chapters") && lastGot != null && String.valueOf(serverTime).equals(lastGot)) {
				return Res.status(304);
			}
			if (r.path.endsWith("latest-chapters")) {
				int count = (int) parseLong(r.query.get("count"), 4);
				list = new ArrayList<>(ProgramServer.reversed(list).subList(0, Math.min(count, list.size())));
			}
			JSONArray a = new JSONArray();
			for (Chapter c : list) a.put(chapterJson(c, false));
			return Res.json(o("chapters", a, "server_time", serverTime));
		}
		if (r.is("GET", "v1/write/books/*/comments")) {
			Book b = books.get(r.intArg(0));
			if (b == null) return Res.error(404, "作品不存在");
			JSONArray all = new JSONArray();
			for (Comment c : ProgramServer.reversed(new ArrayList<>(bookComments.values()))) {
				if (c.target == b.id) all.put(bookCommentJson(c));
			}
			JSONObject out = pageObject(all, r.page(), r.pageSize(20), "comments");
			out.put("comment_count", all.length());
			return Res.json(out);
		}
		if (r.is("GET", "v1/write/chapters/*")) {
			Chapter c = chapters.get(r.intArg(0));
			Book b = c == null ? null : books.get(c.book);
			if (b == null || !(b.isPublic || (r.uid != null && r.uid == b.author))) return Res.error(404, "章节不存在");
			return Res.json(chapterJson(c, true));
		}
		if (r.is("GET", "v1/write/books/own") && r.uid != null) {
			List<Book> list = new ArrayList<>();
			for (Book b : books.values()) if (b.author == r.uid) list.add(b);
			list.sort((a, b) -> Long.compare(b.updated, a.updated));
			return Res.json(bookPage(r, list));
		}
		if (r.is("GET", "v1/write/books/*")) {
			Book b = books.get(r.intArg(0));
			if (b == null || !(b.isPublic || (r.uid != null && r.uid == b.author))) return Res.error(404, "作品不存在");
			if (r.uid == null || r.uid != b.author) b.views++;
			return Res.json(bookJson(b, r.uid));
		}
		if (r.uid == null) {
			return Res.error(401, "请先登录");
		}
		int me = r.uid;
		if (r.is("GET", "v1/write/starred/books")) {
			List<Book> list = new ArrayList<>();
			for (Book b : books.values()) if (starredBooks.contains(me + ":" + b.id) && (b.isPublic || b.author == me)) list.add(b);
			list.sort((a, b) -> Long.compare(b.updated, a.updated));
			return Res.json(bookPage(r, list));
		}
		if (r.is("PUT|POST", "v1/write/starred/books/*")) {
			Book b = books.get(r.intArg(0));
			if (b == null) return Res.error(404, "作品不存在");
			starredBooks.add(me + ":" + b.id);
			return Res.status(204);
		}
		if (r.is("DELETE", "v1/write/starred/books/*")) {
			return starredBooks.remove(me + ":" + r.intArg(0)) ? Res.status(204) : Res.error(404, "没有收藏");
		}
		if (r.is("PUT|POST", "v1/write/books")) {
			JSONObject j = r.json();
			String title = j.optString("title").trim();
			if (title.isEmpty()) return Res.error(400, "作品名不能为空");
			Book b = new Book();
			b.id = id();
			b.author = me;
			b.title = title;
			b.summary = j.optString("summary");
			b.tags = tagNames(j.optJSONArray("tags"));
			if (j.has("finished")) b.finished = j.optBoolean("finished");
			if (j.has("public")) b.isPublic = j.optBoolean("public");
			b.created = b.updated = now();
			books.put(b.id, b);
			return Res.json(bookJson(b, me));
		}
		if (r.is("POST|PUT", "v1/write/books/*/update-cover-image")) {
			Book b = books.get(r.intArg(0));
			if (b == null || b.author != me) return Res.error(404, "作品不存在");
			byte[] data = r.body;
			List<Part> parts = ProgramServer.multipart(r);
			if (!parts.isEmpty()) data = parts.get(0).data;
			if (data.length == 0) return Res.error(400, "没有图片");
			b.cover = storeImage(data, r.contentType.startsWith("image/") ? r.contentType : "image/png");
			b.updated = now();
			return Res.json(o("cover_url", mediaUrl(b.cover), "cover", mediaUrl(b.cover)));
		}
		if (r.is("PATCH|POST", "v1/write/books/*")) {
			Book b = books.get(r.intArg(0));
			if (b == null || b.author != me) return Res.error(404, "作品不存在");
			JSONObject j = r.json();
			if (j.has("title") && !j.optString("title").trim().isEmpty()) b.title = j.optString("title").trim();
			if (j.has("summary")) b.summary = j.optString("summary");
			if (j.has("tags")) b.tags = tagNames(j.optJSONArray("tags"));
			if (j.has("finished")) b.finished = j.optBoolean("finished");
			if (j.has("public")) b.isPublic = j.optBoolean("public");
			b.updated = now();
			return Res.json(bookJson(b, me));
		}
		if (r.is("DELETE", "v1/write/books/*")) {
			Book b = books.get(r.intArg(0));
			if (b == null || b.author != me) return Res.error(404, "作品不存在");
			books.remove(b.id);
			chapters.values().removeIf(c -> c.book == b.id);
			bookComments.values().removeIf(c -> c.target == b.id);
			return Res.status(204);
		}
		if (r.is("PUT|POST", "v1/write/books/*/chapters")) {
			Book b = books.get(r.intArg(0));
			if (b == null || b.author != me) return Res.error(404, "作品不存在");
			JSONObject j = r.json();
			String title = j.optString("title").trim();
			if (title.isEmpty()) return Res.error(400, "章节名不能为空");
			Chapter c = new Chapter();
			c.id = id();
			c.book = b.id;
			c.title = title;
			c.content = j.optString("content");
			int max = 0;
			for (Chapter x : chapters.values()) if (x.book == b.id) max = Math.max(max, x.order);
			c.order = max + 1;
			c.posted = c.updated = now();
			b.updated = c.updated;
			chapters.put(c.id, c);
			return Res.json(chapterJson(c, true));
		}
		if (r.is("PUT|POST", "v1/write/books/*/comments")) {
			Book b = books.get(r.intArg(0));
			String content = r.json().optString("content").trim();
			if (b == null || !(b.isPublic || b.author == me)) return Res.error(404, "作品不存在");
			if (content.isEmpty()) return Res.error(400, "评论不能为空");
			Comment c = new Comment();
			c.id = id();
			c.target = b.id;
			c.author = me;
			c.content = content;
			c.posted = now();
			bookComments.put(c.id, c);
			return Res.json(bookCommentJson(c));
		}
		if (r.is("PATCH|POST", "v1/write/chapters/*")) {
			Chapter c = chapters.get(r.intArg(0));
			Book b = c == null ? null : books.get(c.book);
			if (b == null || b.author != me) return Res.error(404, "章节不存在");
			JSONObject j = r.json();
			if (j.has("title") && !j.optString("title").trim().isEmpty()) c.title = j.optString("title").trim();
			if (j.has("content")) c.content = j.optString("content");
			c.updated = now();
			b.updated = c.updated;
			return Res.status(204);
		}
		if (r.is("DELETE", "v1/write/chapters/*")) {
			Chapter c = chapters.get(r.intArg(0));
			Book b = c == null ? null : books.get(c.book);
			if (b == null || b.author != me) return Res.error(404, "章节不存在");
			chapters.remove(c.id);
			b.updated = now();
			return Res.status(204);
		}
		return null;
	}

	private boolean hasChapters(int book) {
		for (Chapter c : chapters.values()) if (c.book == book) return true;
		return false;
	}

	private List<String> tagNames(JSONArray a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			Object v = a.opt(i);
			String name = null;
			if (v instanceof JSONObject) {
				name = ((JSONObject) v).optString("name", null);
				if (name == null) v = ((JSONObject) v).opt("id");
			}
			if (name == null && v instanceof Number) {
				int idx = ((Number) v).intValue() - 1;
				name = idx >= 0 && idx < tags.size() ? tags.get(idx) : null;
			} else if (name == null && v != null) {
				name = String.valueOf(v);
			}
			if (name != null && !name.isEmpty() && !out.contains(name)) out.add(name);
		}
		return out;
	}

	int starsOf(int book) {
		int n = 0;
		for (String s : starredBooks) if (s.endsWith(":" + book)) n++;
		return n;
	}

	private JSONObject bookPage(Req r, List<Book> list) throws JSONException {
		JSONArray all = new JSONArray();
		for (Book b : list) all.put(bookJson(b, r.uid));
		return pageObject(all, r.page(), r.pageSize(20), "books");
	}

	JSONObject bookJson(Book b, Integer viewer) throws JSONException {
		int chapterCount = 0, words = 0, comments = 0;
		for (Chapter c : chapters.values()) {
			if (c.book == b.id) {
				chapterCount++;
				words += c.content == null ? 0 : c.content.length();
			}
		}
		for (Comment c : bookComments.values()) if (c.target == b.id) comments++;
		JSONArray tagArray = new JSONArray();
		StringBuilder tagsName = new StringBuilder();
		for (String t : b.tags) {
			int idx = tags.indexOf(t);
			tagArray.put(o("id", idx < 0 ? 0 : idx + 1, "name", t));
			tagsName.append(tagsName.length() > 0 ? " " : "").append(t);
		}
		User a = users.get(b.author);
		String avatar = a == null ? "" : a.avatar;
		String nickname = a == null ? "" : a.nickname;
		boolean starred = viewer != null && starredBooks.contains(viewer + ":" + b.id);
		String cover = b.cover > 0 ? mediaUrl(b.cover) : "";
		return o("id", b.id, "title", b.title, "summary", b.summary, "cover", cover, "cover_url", cover, "tags", tagArray,
				"tagsName", tagsName.toString(), "tags_name", tagsName.toString(), "finished", b.finished, "public", b.isPublic,
				"publicAttr", b.isPublic, "starred", starred, "chapter_count", chapterCount, "chapterCount", chapterCount,
				"comment_count", comments, "commentCount", comments, "starred_count", starsOf(b.id), "starredCount", starsOf(b.id),
				"view_count", b.views, "viewCount", b.views, "word_count", words, "wordCount", words, "update_time", b.updated,
				"updateTime", b.updated, "post_time", b.created, "author", o("id", b.author, "nickname", nickname, "avatar", avatar,
						"avatar_url", avatar, "avatarUrl", avatar));
	}

	JSONObject chapterJson(Chapter c, boolean withContent) throws JSONException {
		int words = c.content == null ? 0 : c.content.length();
		JSONObject o = o("id", c.id, "title", c.title, "order", c.order, "order_value", c.order, "orderValue", c.order,
				"book_id", c.book, "belongBookId", c.book, "belong_book_id", c.book, "post_time", c.posted, "postTime", c.posted,
				"update_time", c.updated, "updateTime", c.updated, "word_count", words, "wordCount", words);
		if (withContent) o.put("content", c.content);
		return o;
	}

	JSONObject bookCommentJson(Comment c) throws JSONException {
		User a = users.get(c.author);
		String avatar = a == null ? "" : a.avatar;
		return o("id", c.id, "content", c.content, "post_time", c.posted, "postTime", c.posted, "author",
				o("id", c.author, "nickname", a == null ? "" : a.nickname, "avatar", avatar, "avatar_url", avatar, "avatarUrl", avatar));
	}

	// ------------------------------------------------------------------ game centre

	private Res gameCenter(Req r) throws JSONException {
		if (!r.path.startsWith("v1/game-center/")) {
			return null;
		}
		if (r.is("GET", "v1/game-center/games")) {
			List<Game> list = new ArrayList<>(games.values());
			if ("rank".equals(r.query.get("sort")) || "hot".equals(r.query.get("sort"))) {
				list.sort((a, b) -> b.downloads - a.downloads);
			} else if ("new".equals(r.query.get("sort")) || "newest".equals(r.query.get("sort"))) {
				list.sort((a, b) -> b.id - a.id);
			}
			JSONArray a = new JSONArray();
			for (Game g : list) a.put(gameJson(g, r.uid, true));
			return Res.json(pageObject(a, r.page(), r.pageSize(20), "games"));
		}
		if (r.is("GET", "v1/game-center/games/*/detail") || r.is("GET", "v1/game-center/games/*")) {
			Game g = games.get(r.intArg(0));
			return g == null ? Res.error(404, "游戏不存在") : Res.json(gameJson(g, r.uid, true));
		}
		if (r.is("GET", "v1/game-center/games/*/apk")) {
			Game g = games.get(r.intArg(0));
			return g == null ? Res.error(404, "游戏不存在")
					: Res.of(200, ("package " + g.pkg).getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive");
		}
		if (r.is("GET", "v1/game-center/gift-packages")) {
			JSONArray a = new JSONArray();
			for (Gift g : gifts.values()) a.put(giftJson(g, r.uid, true));
			return Res.json(pageObject(a, r.page(), r.pageSize(20), "gift_packages"));
		}
		if (r.is("GET", "v1/game-center/gift-packages/*")) {
			Gift g = gifts.get(r.intArg(0));
			return g == null ? Res.error(404, "礼包不存在") : Res.json(giftJson(g, r.uid, true));
		}
		if (r.is("POST|PUT|GET", "v1/game-center/gift-packages/*/grab")) {
			if (r.uid == null) return Res.error(401, "请先登录");
			Gift g = gifts.get(r.intArg(0));
			if (g == null) return Res.error(404, "礼包不存在");
			if (g.end < now()) return Res.error(410, "礼包已过期");
			String serial = g.grabbed.get(r.uid);
			if (serial == null) {
				if (g.serials.size() <= g.grabbed.size()) return Res.error(410, "礼包已被领完");
				serial = g.serials.get(g.grabbed.size());
				g.grabbed.put(r.uid, serial);
			}
			return Res.json(o("serial_number", serial, "grabbed", true));
		}
		if (r.is("POST|PUT", "v1/game-center/stat")) {
			JSONObject j = r.json();
			j.put("time", now());
			gameStats.add(j);
			Game g = games.get(j.optInt("game_id", -1));
			if (g != null && ("download".equals(j.optString("type")) || "downloaded".equals(j.optString("type"))
					|| "installed".equals(j.optString("type")) || "finished".equals(j.optString("status")))) {
				g.downloads++;
			}
			return Res.json(o("success", true));
		}
		return null;
	}

	JSONObject gameJson(Game g, Integer viewer, boolean withGifts) throws JSONException {
		JSONArray shots = new JSONArray();
		for (int s : g.shots) shots.put(mediaUrl(s));
		String apk = base + "v1/game-center/games/" + g.id + "/apk";
		JSONObject o = o("id", g.id, "name", g.name, "package_name", g.pkg, "packageName", g.pkg, "size", g.size,
				"icon_url", mediaUrl(g.icon), "iconUrl", mediaUrl(g.icon), "short_description", g.shortDescription,
				"shortDescription", g.shortDescription, "description", g.description, "download_count", g.downloads,
				"downloadCount", g.downloads, "download_url", apk, "downloadUrl", apk, "images_url", shots, "imagesUrl", shots,
				"images", shots);
		if (withGifts) {
			JSONArray a = new JSONArray();
			for (Gift gift : gifts.values()) if (gift.game == g.id) a.put(giftJson(gift, viewer, false));
			o.put("gift_packages", a);
			o.put("giftPackages", a);
		}
		return o;
	}

	JSONObject giftJson(Gift g, Integer viewer, boolean withGame) throws JSONException {
		String serial = viewer == null ? null : g.grabbed.get(viewer);
		int left = g.serials.size() - g.grabbed.size();
		JSONObject o = o("id", g.id, "name", g.name, "content", g.content, "end_time", g.end, "endTime", g.end, "grabbed",
				serial != null, "isGrabbed", serial != null, "serial_number", serial,
				"serialNumber", serial == null ? "" : serial, "is_grabbed", serial != null, "description", g.content, "remain", left, "total", g.serials.size(), "game_id", g.game);
		if (withGame) {
			o.put("game", gameJson(games.get(g.game), viewer, false));
		}
		return o;
	}

	// ------------------------------------------------------------------ shared helpers

	String mediaUrl(int image) {
		return base + "media/" + image;
	}

	int storeImage(byte[] data, String type) {
		Image img = new Image();
		img.data = data;
		img.type = type;
		int[] wh = Png.size(data);
		img.width = wh[0];
		img.height = wh[1];
		int id = id();
		images.put(id, img);
		return id;
	}

	int pngImage(int rgb, int w, int h) {
		return storeImage(Png.solid(rgb, w, h), "image/png");
	}

	static JSONArray pageOf(JSONArray all, int page, int size) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * size; i < all.length() && i < page * size; i++) {
			out.put(all.get(i));
		}
		return out;
	}

	static JSONObject pageObject(JSONArray all, int page, int size, String key) throws JSONException {
		int totalPage = (all.length() + size - 1) / size;
		return o(key, pageOf(all, page, size), "has_more", page * size < all.length(), "total_count", all.length(),
				"total_page", totalPage, "page", page);
	}

	static long parseLong(String s, long def) {
		if (s == null) return def;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	static JSONObject o(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		}
		return o;
	}
}
