/*
 * Stand-in for the torrent server, which can't be had here: a small HTTP server on loopback, on a
 * port chosen at start, serving server.dat, version.txt, the update package and action.php from the
 * torrents in torrents.json beside it. Points and favorites are kept per device while it runs.
 * The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
package com.qualevik.stubs;

import com.qualevik.torrentsearcher.AuthCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorrentServer implements HttpHandler {

	public static final String APK_NAME = "TorrentSearcher-2.0.apk";
	private final HttpServer mServer;
	private final List<JSONObject> mTorrents = new ArrayList<JSONObject>();
	private final JSONArray mTips;
	private final Map<String, Integer> mPoints = new HashMap<String, Integer>();
	private final Map<String, Map<String, JSONObject>> mFavs = new HashMap<String, Map<String, JSONObject>>();

	public TorrentServer() throws Exception {
		InputStream in = TorrentServer.class.getResourceAsStream("/torrents.json");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;) {
			data.write(buffer, 0, read);
		}
		JSONObject json = new JSONObject(data.toString("UTF-8"));
		JSONArray torrents = json.getJSONArray("torrents");
		for (int i = 0; i < torrents.length(); i++) {
			mTorrents.add(torrents.getJSONObject(i));
		}
		mTips = json.getJSONArray("tips");
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBase() {
		return "http://localhost:" + getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			answer = null;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private synchronized String answer(String path, Map<String, String> q) throws Exception {
		if ("/server.dat".equals(path)) {
			return getBase();
		} else if ("/version.txt".equals(path)) {
			return new JSONObject().put("version_code", 2).put("version_name", "2.0")
					.put("apk_addr", getBase() + "/" + APK_NAME).put("apk_name", APK_NAME)
					.put("whats_new", "搜索更快").toString();
		} else if (("/" + APK_NAME).equals(path)) {
			return new String(new char[64 * 1024]).replace('\0', 'x');
		} else if (!"/action.php".equals(path)) {
			return null;
		}
		String action = q.get("action");
		String device = q.containsKey("deviceid") ? q.get("deviceid") : q.get("device_id");
		if ("get_tips".equals(action)) {
			JSONArray tips = new JSONArray();
			for (int i = 0; i < mTips.length(); i++) {
				tips.put(new JSONObject().put("tip", mTips.getString(i)));
			}
			return tips.toString();
		} else if ("search_tr".equals(action)) {
			String keyWord = AuthCode.decode(q.get("key_word"), "YOUR_AUTHCODE_KEY", 0).toLowerCase(Locale.ROOT);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject torrent : mTorrents) {
				if (torrent.getString("name").toLowerCase(Locale.ROOT).contains(keyWord)) {
					found.add(torrent);
				}
			}
			int page = Integer.parseInt(q.get("page"));
			int pageSize = Integer.parseInt(q.get("page_size"));
			int from = Math.min(found.size(), (page - 1) * pageSize);
			return items(found.size(), found.subList(from, Math.min(found.size(), from + pageSize)));
		} else if ("good_luck".equals(action)) {
			List<JSONObject> all = new ArrayList<JSONObject>(mTorrents);
			Collections.shuffle(all);
			return items(10, all.subList(0, 10));
		} else if ("get_file_list".equals(action)) {
			JSONArray files = new JSONArray();
			for (JSONObject torrent : mTorrents) {
				if (q.get("id").equals(torrent.getString("id"))) {
					files = torrent.getJSONArray("files");
				}
			}
			return AuthCode.encode(files.toString(), "YOUR_AUTH_KEY", 0);
		} else if ("getPoint".equals(action)) {
			return String.valueOf(mPoints.containsKey(device) ? mPoints.get(device) : -1);
		} else if ("setPoint".equals(action)) {
			mPoints.put(device, Integer.parseInt(q.get("point")));
			return "ok";
		}
		if (!mFavs.containsKey(device)) {
			mFavs.put(device, new LinkedHashMap<String, JSONObject>());
		}
		Map<String, JSONObject> favs = mFavs.get(device);
		if ("add_fav".equals(action)) {
			favs.put(q.get("info_hash"), new JSONObject().put("info_id", Long.parseLong(q.get("info_id")))
					.put("info_hash", q.get("info_hash"))
					.put("info_name", AuthCode.decode(q.get("info_name"), "AUTHCODE_KEY_PLACEHOLDER", 0)));
			return "ok";
		} else if ("del_fav".equals(action)) {
			favs.remove(q.get("info_hash"));
			return "ok";
		} else if ("get_favs".equals(action)) {
			return new JSONArray(favs.values()).toString();
		}
		return null;
	}

	/** The answer of search_tr and good_luck, encoded as the app expects it. */
	private String items(int total, List<JSONObject> torrents) throws Exception {
		JSONArray items = new JSONArray();
		for (JSONObject torrent : torrents) {
			items.put(new JSONObject().put("id", torrent.getLong("id")).put("info_name", torrent.getString("name"))
					.put("info_hash", torrent.getString("info_hash")).put("type", torrent.getString("type")));
		}
		String result = new JSONObject().put("total", String.valueOf(total)).put("items", items).toString();
		return AuthCode.encode(result, "YOUR_AUTHCODE_KEY", 0);
	}

	/** The raw query's parameters, URL-decoded with '+' kept as it is: the app sends AuthCode text raw. */
	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
				}
			}
		}
		return params;
	}
}
