// Stand-in for the bookstore server: answers the "json"/"call" header protocol of ApiClient from a few books it holds, and serves the featured H5 page.
package com.fenrora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookstoreServer {
	private static HttpServer server;

	/** A book it holds: chapters below FREE_CHAPTERS are free, the rest are paid. */
	static final class Book {
		final String id, name, author, type, typeName, intro;
		final int chapters;

		Book(String id, String name, String author, String type, String typeName, int chapters, String intro) {
			this.id = id;
			this.name = name;
			this.author = author;
			this.type = type;
			this.typeName = typeName;
			this.chapters = chapters;
			this.intro = intro;
		}
	}

	static final int FREE_CHAPTERS = 3;
	static final List<Book> BOOKS = new ArrayList<>();
	static {
		BOOKS.add(new Book("1001", "Mountain Wind", "Lin Qiu", "11", "Wuxia", 5, "A swordsman walks the mountain roads."));
		BOOKS.add(new Book("1002", "City of Rivers", "Zhao Yan", "12", "Urban", 4, "Stories from a river city."));
		BOOKS.add(new Book("1003", "Star Sea Voyage", "Chen Mo", "13", "Science fiction", 6, "A ship crosses the star sea."));
	}
	/** Chapters bought, as userId/bookId/chapterId. */
	static final Set<String> BOUGHT = new HashSet<>();
	static final AtomicInteger USERS = new AtomicInteger();

	private BookstoreServer() {
	}

	/** Starts the server once per JVM on the port of the system property tormedex.server. */
	public static synchronized void ensure() throws IOException {
		if (server != null) {
			return;
		}
		URI uri = URI.create(System.getProperty("tormedex.server", "http://127.0.0.1:28090/"));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		} catch (java.net.BindException inUse) {
			if (System.getProperties().containsKey("tormedex.server.live")) {
				// another class loader of this JVM (another Robolectric sandbox) already serves this port
				return;
			}
			// another program holds the port: serve on a free one and point the property at it
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			System.setProperty("tormedex.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		server.createContext("/", BookstoreServer::handle);
		server.start();
		System.setProperty("tormedex.server.live", "true");
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/h5/")) {
				body = featuredPage().getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else if (path.startsWith("/cover/")) {
				body = cover(path.substring("/cover/".length()).replace(".png", ""));
				type = "image/png";
			} else {
				String call = ex.getRequestHeaders().getFirst("call");
				String json = ex.getRequestHeaders().getFirst("json");
				body = answer(call, json == null ? new JSONObject() : new JSONObject(json)).toString().getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
		} catch (Exception e) {
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, body.length);
		}
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A plain cover: one colour per book. */
	static byte[] cover(String bookId) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(60, 80, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = 0x3F51B5 + (bookId.hashCode() & 0x7F) * 0x010203;
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 60; x++) {
				img.setRGB(x, y, y < 8 || y > 71 ? 0xFFFFFF : rgb);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String featuredPage() {
		StringBuilder html = new StringBuilder("<html><body><h3>Featured</h3><ul>");
		for (Book b : BOOKS) {
			html.append("<li><a href=\"javascript:window.bookSotre.bookStoreClick('").append(b.id)
					.append("','1','','')\">").append(b.name).append("</a> ").append(b.author).append("</li>");
		}
		return html.append("</ul></body></html>").toString();
	}

	/** The answer to one call: {"pub":{"status":...},"pri":{...}}. */
	static JSONObject answer(String call, JSONObject request) throws JSONException {
		JSONObject pub = request.optJSONObject("pub");
		String userId = pub == null ? "" : pub.optString("userId");
		Object p = request.opt("pri");
		JSONObject pri = p instanceof JSONObject ? (JSONObject) p : new JSONObject();
		JSONObject out = new JSONObject();
		String status = "0";
		switch (String.valueOf(call)) {
			case "101":
				out.put("userId", "u" + USERS.incrementAndGet());
				out.put("channelFee", "0");
				break;
			case "157": {
				Book b = find(pri.optString("bookId"));
				if (b == null) {
					status = "1";
					break;
				}
				JSONObject bean = new JSONObject();
				bean.put("bookDetailInfoResBean", detail(b));
				bean.put("chapterList", chapters(b));
				out.put("bookInfoBean", bean);
				break;
			}
			case "110": {
				Book b = find(pri.optString("bookId"));
				if (b == null) {
					status = "1";
					break;
				}
				out.put("chapterInfoList", chapters(b));
				break;
			}
			case "113":
			case "171": {
				Book b = find(pri.optString("bookId"));
				if (b == null) {
					status = "1";
					break;
				}
				JSONArray list = new JSONArray();
				for (String cid : pri.optString("chapterIds").split(",")) {
					int n = chapterNumber(b, cid);
					if (n < 0) {
						continue;
					}
					String key = userId + "/" + b.id + "/" + cid;
					if ("171".equals(call)) {
						BOUGHT.add(key);
					}
					boolean open = n < FREE_CHAPTERS || BOUGHT.contains(key);
					JSONObject c = new JSONObject();
					c.put("chapterId", cid);
					c.put("chapterName", chapterName(n));
					c.put("ispay", open ? "0" : "1");
					if (open) {
						c.put("content", content(b, n));
					}
					list.put(c);
				}
				out.put("chapterList", list);
				break;
			}
			case "114": {
				JSONArray list = new JSONArray();
				for (String item : pri.optString("idStrs").split(",")) {
					String[] parts = item.split(":");
					Book b = find(parts[0].replace("-def", ""));
					if (b != null) {
						JSONObject s = new JSONObject();
						s.put("bookid", b.id);
						s.put("newChapter", parts.length > 1 && parts[1].equals(chapterId(b, b.chapters - 1)) ? 1 : 0);
						s.put("marketStatus", 1);
						list.put(s);
					}
				}
				out.put("shelfBookStatusList", list);
				break;
			}
			case "159": {
				JSONArray types = new JSONArray();
				for (Book b : BOOKS) {
					JSONObject t = new JSONObject();
					t.put("bookSuperId", "1");
					t.put("bookSuperName", "Fiction");
					t.put("superType", "4");
					t.put("type", "1");
					t.put("typeId", b.type);
					t.put("typeName", b.typeName);
					types.put(t);
				}
				out.put("typeList", types);
				JSONArray change = new JSONArray();
				for (Book b : BOOKS) {
					change.put(new JSONObject().put("bookId", b.id).put("bookName", b.name).put("coverWap", summary(b).get("coverWap")));
				}
				out.put("changeList", change);
				break;
			}
			case "163": {
				JSONArray items = new JSONArray();
				if ("1".equals(pri.optString("typeId"))) {
					for (Book b : BOOKS) {
						items.put(new JSONObject().put("typeId", b.type).put("typeName", b.typeName)
								.put("showImg", summary(b).get("coverWap")).put("bookNames", b.name));
					}
				}
				out.put("itemList", items);
				break;
			}
			case "160": {
				JSONObject detail = new JSONObject();
				detail.put("rankId", "1");
				detail.put("rankName", "Top reads");
				JSONArray books = new JSONArray();
				for (Book b : BOOKS) {
					books.put(new JSONObject().put("bookId", b.id).put("bookName", b.name).put("author", b.author));
				}
				detail.put("recommendList", books);
				JSONObject rank = new JSONObject().put("rankSupertName", "Rankings").put("rankTopDetailList", new JSONArray().put(detail));
				out.put("rankList", new JSONArray().put(rank));
				break;
			}
			case "165": {
				JSONArray hot = new JSONArray();
				for (Book b : BOOKS) {
					hot.put(new JSONObject().put("bookId", b.id).put("bookName", b.name).put("author", b.author));
				}
				out.put("hotList", hot);
				break;
			}
			case "168":
				out.put("searchList", search(pri.optString("keyword")));
				break;
			case "169":
				out.put("bookList", search(pri.optString("keyword")));
				break;
			case "161":
			case "167": {
				String type = "161".equals(call) ? pri.optString("listValue") : pri.optString("type");
				JSONArray list = new JSONArray();
				for (Book b : BOOKS) {
					if (b.type.equals(type) || "1".equals(type)) {
						list.put(summary(b));
					}
				}
				out.put("bookList", list);
				break;
			}
			case "162": {
				JSONArray list = new JSONArray();
				for (Book b : BOOKS) {
					list.put(summary(b));
				}
				out.put("bookList", list);
				break;
			}
			default:
				break;
		}
		return new JSONObject().put("pub", new JSONObject().put("status", status)).put("pri", out);
	}

	static JSONArray search(String keyword) throws JSONException {
		JSONArray list = new JSONArray();
		String k = keyword.toLowerCase();
		for (Book b : BOOKS) {
			if (!k.isEmpty() && (b.name.toLowerCase().contains(k) || b.author.toLowerCase().contains(k))) {
				list.put(summary(b).put("status", "1"));
			}
		}
		return list;
	}

	static Book find(String id) {
		for (Book b : BOOKS) {
			if (b.id.equals(id)) {
				return b;
			}
		}
		return null;
	}

	static JSONObject summary(Book b) throws JSONException {
		return new JSONObject().put("bookId", b.id).put("bookName", b.name).put("author", b.author)
				.put("introduction", b.intro).put("coverWap", System.getProperty("tormedex.server") + "cover/" + b.id + ".png");
	}

	static JSONObject detail(Book b) throws JSONException {
		return summary(b).put("payWay", "1").put("sourceFrom", "0").put("marketId", "m" + b.id)
				.put("marketStatus", "1").put("totalChapterNum", String.valueOf(b.chapters));
	}

	static String chapterId(Book b, int n) {
		return b.id + String.format("%03d", n + 1);
	}

	static String chapterName(int n) {
		return "Chapter " + (n + 1);
	}

	static int chapterNumber(Book b, String cid) {
		for (int n = 0; n < b.chapters; n++) {
			if (chapterId(b, n).equals(cid)) {
				return n;
			}
		}
		return -1;
	}

	static String content(Book b, int n) {
		return b.name + "\n" + chapterName(n) + "\n\n" + b.intro + " This is the text of " + chapterName(n).toLowerCase() + ".";
	}

	static JSONArray chapters(Book b) throws JSONException {
		JSONArray list = new JSONArray();
		for (int n = 0; n < b.chapters; n++) {
			// isCharge "0" marks a paid chapter
			list.put(new JSONObject().put("chapterId", chapterId(b, n)).put("chapterName", chapterName(n))
					.put("isCharge", n < FREE_CHAPTERS ? "1" : "0"));
		}
		return list;
	}
}
