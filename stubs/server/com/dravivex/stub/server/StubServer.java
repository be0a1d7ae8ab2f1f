/*
 * Stand-in for the app's backend, which cannot be had here: the JSON service behind
 * HttpRequestHelper.BASE_URL, the geo ping host (HttpRequestHelper.GEO_URL / GEO_URL_DEV), the photo
 * upload host (HttpRequestHelper.UPLOAD_URL, a multipart POST; the photo is then served back by GET),
 * the place search and the update download that its own replies hand out. All of them are paths on
 * this one loopback server. State lives in memory (Store) and comes only from what the app sends;
 * the configuration the app downloads comes from the data file stubs/server/config.json.
 *
 * In-process: StubServer s = StubServer.start(0); then point HttpRequestHelper.BASE_URL, GEO_URL,
 *             GEO_URL_DEV and UPLOAD_URL at s.url(); s.stop() at the end.
 * Alone:      java -cp target/test-classes com.dravivex.stub.server.StubServer [port] [config.json]
 *             (JDK only; run from the project root so that the default config path resolves)
 */
package com.dravivex.stub.server;

import com.dravivex.stub.server.Store.Comment;
import com.dravivex.stub.server.Store.Conv;
import com.dravivex.stub.server.Store.Device;
import com.dravivex.stub.server.Store.Event;
import com.dravivex.stub.server.Store.Msg;
import com.dravivex.stub.server.Store.Photo;
import com.dravivex.stub.server.Store.Post;
import com.dravivex.stub.server.Store.Rec;
import com.dravivex.stub.server.Store.Tag;
import com.dravivex.stub.server.Store.Topic;
import com.dravivex.stub.server.Store.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.dravivex.stub.server.Json.Arr;
import com.dravivex.stub.server.Json.Obj;

public class StubServer {
	public static final String DEFAULT_CONFIG = "stubs/server/config.json";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Store store;
	private final String url;
	private byte[] apk;

	private StubServer(int port, String configPath) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		store = new Store(Store.readFile(configPath), url);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts on the given loopback port (0 = a free one) with stubs/server/config.json (or -Dstub.config). */
	public static StubServer start(int port) throws Exception {
		return start(port, System.getProperty("stub.config", DEFAULT_CONFIG));
	}

	public static StubServer start(int port, String configPath) throws Exception {
		return new StubServer(port, configPath);
	}

	/** Base URL, "http://127.0.0.1:<port>/": the value for BASE_URL, the geo and the upload settings. */
	public String url() {
		return url;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8030, args.length > 1 ? args[1] : System.getProperty("stub.config", DEFAULT_CONFIG));
		System.out.println("stand-in backend at " + s.url());
	}

	// ================================================================ HTTP plumbing

	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static Fail fail(String msg) {
		return new Fail("001", msg);
	}

	/** A reply that is not the JSON envelope. */
	static class Raw {
		final int status;
		final String type;
		final byte[] body;

		Raw(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Obj ok(String msg, Object data) {
		Obj o = new Obj().put("result", true).put("resultcode", "000").put("msg", msg);
		return data == null ? o : o.put("data", data);
	}

	static Obj ok(Object data) {
		return ok("", data);
	}

	class Req {
		final String method, path, ctype;
		final Map<String, String> q = new HashMap<>();
		final byte[] raw;
		final HttpExchange ex;
		Obj body = new Obj();
		Matcher m;
		final Device dev;
		final User me;

		Req(HttpExchange ex) throws Exception {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath().replaceFirst("^/", "");
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			try (InputStream in = ex.getRequestBody()) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
				raw = bo.toByteArray();
			}
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			ctype = ct == null ? "" : ct;
			String text = new String(raw, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) body = new Obj(text);
			String keys = ex.getRequestHeaders().getFirst("keys");
			dev = keys == null ? null : store.devices.get(keys);
			me = dev == null ? null : dev.user;
		}

		boolean at(String regex) {
			m = pattern(regex).matcher(path);
			return m.matches();
		}

		String g(int i) {
			return m.group(i);
		}

		int gi(int i) {
			return Integer.parseInt(m.group(i));
		}

		/** A body or query value as sent. */
		String s(String k) {
			return body.has(k) && !body.isNull(k) ? body.get(k).toString() : (q.containsKey(k) ? q.get(k) : "");
		}

		/** A percent-encoded body value (HttpRequestHelper.encode), decoded. */
		String dec(String k) {
			String v = s(k);
			try {
				return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
			} catch (Exception e) {
				return v;
			}
		}

		User need() {
			if (me == null) throw new Fail("401", "设备未注册，请重新打开应用");
			return me;
		}

		/** The app's version code, from the "ver" header ("<name>,<code>"). */
		int verCode() {
			String v = ex.getRequestHeaders().getFirst("ver");
			return v == null || !v.contains(",") ? 0 : Store.intOf(v.substring(v.indexOf(',') + 1), 0);
		}
	}

	private final Map<String, Pattern> patterns = new HashMap<>();

	private synchronized Pattern pattern(String regex) {
		Pattern p = patterns.get(regex);
		if (p == null) patterns.put(regex, p = Pattern.compile(regex));
		return p;
	}

	private void handle(HttpExchange ex) {
		try {
			Object res;
			try {
				Req r = new Req(ex);
				synchronized (store) {
					res = route(r);
				}
			} catch (Fail f) {
				res = new Obj().put("result", false).put("resultcode", f.code).put("msg", f.getMessage());
			}
			if (res == null) res = new Raw(404, "application/json;charset=UTF-8",
					new Obj().put("result", false).put("resultcode", "404").put("msg", "没有这个接口").toString().getBytes(StandardCharsets.UTF_8));
			Raw out = res instanceof Raw ? (Raw) res : new Raw(200, "application/json;charset=UTF-8", res.toString().getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().set("Content-Type", out.type);
			ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out.body);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	// ================================================================ routes

	private Object route(Req r) throws Exception {
		Store s = store;
		User me = r.me;
		if (me != null && r.body.has("location")) locate(me, r.s("location"));
		if ("POST".equals(r.method) && r.ctype.startsWith("multipart/form-data")) return upload(r);

		// ---- account and start-up
		if (r.at("account/registerandroid")) return account(s.newDevice(), false, "");
		if (r.at("account/login")) {
			Device d = s.devices.get(r.body.optString("keys", r.ex.getRequestHeaders().getFirst("keys")));
			if (d == null) return new Obj().put("result", false).put("resultcode", "401").put("msg", "设备未注册");
			return account(d, false, "");
		}
		if (r.at("user/phonenumber/login")) {
			String phone = r.s("phone_number").replaceAll("\\D", "");
			if (phone.isEmpty()) throw fail("手机号码不正确");
			return bind(r, 5, "+" + r.s("country_code") + " " + phone, "", "");
		}
		if (r.at("sns/(wechat|weibo|qq|qweibo)/login")) {
			int type = "wechat".equals(r.g(1)) ? 1 : "qq".equals(r.g(1)) ? 2 : "qweibo".equals(r.g(1)) ? 4 : 0;
			String id = r.s("user_id").isEmpty() ? r.s("userid") : r.s("user_id");
			if (id.isEmpty()) throw fail("授权失败");
			return bind(r, type, r.g(1) + ":" + id, r.dec("user_name"), r.s("user_avatar"));
		}
		if (r.at("sns/(weibo|wechat)/logout|user/phonenumber/logout")) {
			r.need();
			r.dev.user = s.newUser();
			return account(r.dev, false, "已退出登录");
		}
		if (r.at("sms/verify")) {
			// Any phone number of 5 to 15 digits passes with any code of 4 to 6 digits, and no SMS
			// is ever sent. A real verification service accepts only the code it sent to that
			// number.
			if (!r.s("phone").matches("\\d{5,15}") || !r.s("code").matches("\\d{4,6}")) throw fail("验证码不正确");
			return ok("验证成功", null);
		}
		if (r.at("account/login_info")) return ok(loginInfo(r));
		if (r.at("config/app_config")) return ok(s.cfg.getJSONObject("app_config"));
		if (r.at("config/app_badge")) return ok(badges(r));
		if (r.at("config/accuse_config")) return ok(s.cfg.getJSONArray("accuse_config"));
		if (r.at("config/accuse_comment_config")) return ok(s.cfg.getJSONArray("accuse_comment_config"));
		if (r.at("user/user_config")) {
			r.need();
			return ok(new Obj().put("config", new Obj()
					.put("user_push_config", new Obj().put("push_notification_type", me.pushType))
					.put("user_location_push_config", new Obj().put("prefer_notification_area", me.area))));
		}
		if (r.at("user/saveconfig")) {
			r.need();
			if (r.body.has("push_notification_type")) me.pushType = r.body.getInt("push_notification_type");
			if (r.body.has("prefer_notification_area")) me.area = r.s("prefer_notification_area");
			return ok("设置成功", null);
		}
		if (r.at("user/\\d*/share_(enable|disable)")) {
			r.need().share = "enable".equals(r.g(1));
			return ok("设置成功", null);
		}
		if (r.at("account/authority/(thread|comment)")) {
			boolean banned = s.postingBanned(r.need());
			if (banned) throw fail(banMessage());
			return ok(privileges(me));
		}
		if (r.at("user_info/my_privilege")) return ok(privileges(r.need()));
		if (r.at("release/checkupdate")) {
			Obj rel = s.cfg.getJSONObject("release");
			if (r.verCode() >= rel.getInt("version_code")) throw fail("已是最新版本");
			return ok(update());
		}
		if (r.at("release/download/.*")) return new Raw(200, "application/vnd.android.package-archive", apk());
		if (r.at("page/other/(help|about)")) return html(s.cfg.getJSONObject("pages").getString(r.g(1)));
		if (r.at("page/(thread|forum|user)/(\\d+)|news/user/[^/]*/readit/(\\d+)")) return sharePage(r);
		if (r.at("news/user/[^/]*/read/(\\d+)")) {
			Post t = s.posts.get(r.gi(1));
			if (t != null) t.reads++;
			return ok(null);
		}
		if (r.at("ad/banner/(\\d+)")) {
			Arr ads = new Arr();
			Arr b = s.cfg.getJSONArray("banners");
			for (int i = 0; i < b.length(); i++) ads.put(new Obj(b.getJSONObject(i).toString()).put("body", new Obj()));
			return ok(new Obj().put("adlist", ads));
		}
		if (r.at("photo/(.+)")) {
			Photo p = s.photos.get(r.g(1));
			return p == null ? null : new Raw(200, p.type, p.data);
		}
		if (r.at("static/([\\w-]+)\\.png")) return new Raw(200, "image/png", png(r.g(1)));
		if (r.at("location/ping")) {
			r.need();
			return ok(null);
		}
		if (r.at("location/where")) {
			r.need();
			Obj data = new Obj();
			List<Obj> near = placesNear(me.lon, me.lat, s.cfg.getJSONObject("poi_search").getInt("search_radius"), "");
			if (me.located && !near.isEmpty()) data.put("place", s.place(near.get(0)));
			Obj city = nearestCities(me).isEmpty() ? null : nearestCities(me).get(0);
			if (city != null) data.put("city", new Obj().put("id", city.getInt("id")).put("title", city.getString("title")));
			return ok(data);
		}

		// ---- uploads
		if (r.at("upload/token|upload/avatar_token")) {
			r.need();
			String type = r.at("upload/avatar_token") ? "avatar" : r.s("ticket_type");
			return token(type, r.s("pic_name")).put("result", true).put("resultcode", "000").put("msg", "");
		}
		if (r.at("upload/token/morepicture")) {
			r.need();
			Arr arr = new Arr();
			for (String name : r.s("pic_names").split("[,;|\\s]+")) if (!name.isEmpty()) arr.put(token(r.s("ticket_type"), name).put("result", true).put("resultcode", "000"));
			return ok(arr);
		}

		// ---- me and other people
		if (r.at("user_info/me")) return ok(s.userInfo(r.need(), me).put("menu_notify_list", menuNotify(r)));
		if (r.at("user_info/change/(avatar|username|intro)")) {
			r.need();
			if ("avatar".equals(r.g(1))) me.avatar = r.s("avatar");
			else if ("intro".equals(r.g(1))) me.intro = r.dec("intro");
			else {
				String name = r.dec("username").trim();
				if (name.isEmpty()) throw fail("昵称不能为空");
				for (User u : s.users.values()) if (u != me && u.name.equals(name)) throw fail("这个昵称已经有人用了");
				me.name = name;
			}
			return ok("修改成功", s.userInfo(me, me));
		}
		if (r.at("user_info/(\\d+)|hot_user/(\\d+)/info")) {
			r.need();
			User u = s.userById(r.g(1) != null ? r.g(1) : r.g(2));
			if (u == null) throw fail("用户不存在");
			if (u != me) {
				u.visits.removeIf(v -> v[0] == me);
				u.visits.add(new Rec[]{me, s.add(new Rec(), ++s.visitSeq)});
				u.viewed++;
			}
			boolean canFav = u != me && !me.favs.containsKey(u.id) && me.favs.size() < s.cfg.getInt("max_favorite_users");
			Obj o = s.userInfo(u, me).put("can_add_favorite_user", canFav).put("is_black_user_for_me", me.black.contains(u.id)).put("user_is_me", u == me)
					.put("my_user_privilege", new Obj().put("can_add_favorite_user", canFav).put("can_set_user_blacklist", u != me)
							.put("can_delete_user_thread", false).put("can_use_private_message", u != me && !u.black.contains(me.id)).put("is_block_thread", me.black.contains(u.id)));
			if (me.favs.containsKey(u.id)) o.put("favorite_user", new Obj().put("user_avatar", me.favs.get(u.id)));
			return ok(o);
		}
		if (r.at("blackuser/(add|remove)")) {
			r.need();
			User u = s.userById(r.s("base_id"));
			if (u == null || u == me) throw fail("用户不存在");
			if ("add".equals(r.g(1))) {
				me.black.add(u.id);
				return ok("已拉黑，你将不再看到TA的内容", null);
			}
			me.black.remove(u.id);
			return ok("已解除拉黑", null);
		}
		if (r.at("blackuser/list")) {
			List<User> l = new ArrayList<>();
			for (int id : r.need().black) l.add(s.users.get(id));
			Collections.reverse(l);
			return ok(s.page(l, r.q, u -> s.userInfo(u, me)));
		}
		if (r.at("interesttag/list")) {
			Arr arr = new Arr();
			Arr words = s.cfg.getJSONArray("interest_tags");
			for (int i = 0; i < words.length(); i++) arr.put(s.tagJson(s.tag(words.getString(i)), null, me));
			return ok(arr);
		}
		if (r.at("user_tag/(\\w+)/(my|all|mixed)")) {
			r.need();
			User u = "me".equals(r.g(1)) ? me : s.userById(r.g(1));
			if (u == null) throw fail("用户不存在");
			List<Tag> mine = s.tagsOn(u), all = new ArrayList<>(s.tags.values());
			all.sort((a, b) -> Integer.compare(attached(b), attached(a)));
			if ("my".equals(r.g(2))) return ok(s.page(mine, r.q, t -> s.tagJson(t, u, me)));
			if ("all".equals(r.g(2))) return ok(s.page(all, r.q, t -> s.tagJson(t, u, me)));
			Arr a = new Arr(), b = new Arr();
			for (Tag t : mine) a.put(s.tagJson(t, u, me));
			for (Tag t : all) b.put(s.tagJson(t, u, me));
			return ok(new Obj().put("list", a).put("all_list", b));
		}
		if (r.at("user_tag/(\\w+)/(attach|unattach)/(\\d+)")) {
			r.need();
			User u = "me".equals(r.g(1)) ? me : s.userById(r.g(1));
			Tag t = s.tags.get(r.gi(3));
			if (u == null || t == null) throw fail("标签不存在");
			if ("attach".equals(r.g(2))) t.on(u).add(me.id);
			else t.on(u).remove(me.id);
			return ok("attach".equals(r.g(2)) ? "已贴上标签" : "已撕掉标签", s.tagJson(t, u, me));
		}
		if (r.at("user_tag/create")) {
			r.need();
			User u = "me".equals(r.s("user_id")) ? me : s.userById(r.s("user_id"));
			String word = r.dec("word").trim();
			if (u == null) throw fail("用户不存在");
			if (word.isEmpty()) throw fail("标签不能为空");
			Tag t = s.tag(word);
			t.on(u).add(me.id);
			return ok("添加成功", s.tagJson(t, u, me));
		}
		if (r.at("user_favorite/default_avatar_list")) return ok(s.cfg.getJSONArray("favorite_avatars"));
		if (r.at("user_favorite/list")) {
			Arr arr = new Arr();
			for (Map.Entry<Integer, String> e : r.need().favs.entrySet())
				arr.put(new Obj().put("user_id", String.valueOf(e.getKey())).put("user_avatar", e.getValue()));
			return ok(arr);
		}
		if (r.at("user_favorite/(add|remove|update)")) {
			r.need();
			User u = s.userById(r.s("target_user_id"));
			if (u == null || u == me) throw fail("不能特别关注这个用户");
			if ("remove".equals(r.g(1))) {
				me.favs.remove(u.id);
				return ok("已取消特别关注", null);
			}
			if ("add".equals(r.g(1)) && !me.favs.containsKey(u.id) && me.favs.size() >= s.cfg.getInt("max_favorite_users"))
				throw fail("最多只能特别关注" + s.cfg.getInt("max_favorite_users") + "个人");
			if ("update".equals(r.g(1)) && !me.favs.containsKey(u.id)) throw fail("你还没有特别关注TA");
			me.favs.put(u.id, r.s("target_user_avatar"));
			me.favSeen = s.stampSeq;
			return ok("add".equals(r.g(1)) ? "已特别关注，TA发帖时你会第一个知道" : "修改成功", null);
		}
		if (r.at("nearbyuser/normallist")) {
			r.need();
			locate(me, r.s("location"));
			List<User> l = new ArrayList<>();
			for (User u : s.users.values()) if (u != me && u.located && me.located && !me.black.contains(u.id)) l.add(u);
			l.sort((a, b) -> Double.compare(Store.dist(me.lon, me.lat, a.lon, a.lat), Store.dist(me.lon, me.lat, b.lon, b.lat)));
			return ok(s.page(l, r.q, u -> new Obj().put("user", s.eebo(u)).put("content", u.intro)
					.put("dist_desc", Store.distDesc(Store.dist(me, true, u.lon, u.lat))).put("date", Store.date(u.time))));
		}
		if (r.at("hot_user/list")) {
			List<User> l = new ArrayList<>();
			for (User u : s.users.values()) if (s.likesReceived(u) > 0 && (me == null || !me.black.contains(u.id))) l.add(u);
			l.sort((a, b) -> s.likesReceived(b) - s.likesReceived(a));
			return ok(s.page(l, r.q, u -> new Obj().put("base_id", String.valueOf(u.id))
					.put("img_original_url", s.latestImage(u).isEmpty() ? u.avatar : s.latestImage(u)).put("title", u.name)));
		}

		// ---- activity center, hot comments
		if (r.at("message/unreadcomment")) {
			int comments = 0, likes = 0;
			Set<Integer> related = new HashSet<>();
			for (Event e : s.unread(r.need())) {
				if (e.related) related.add(e.post.id);
				else if (e.like) likes++;
				else comments++;
			}
			List<String> parts = new ArrayList<>();
			if (comments > 0) parts.add(comments + "条新评论");
			if (likes > 0) parts.add(likes + "个新赞");
			if (!related.isEmpty()) parts.add("参与的" + related.size() + "个帖子有新评论");
			return ok(new Obj().put("cnt_comment", comments).put("cnt_like", likes).put("cnt_relative_thread", related.size())
					.put("display_text", parts.isEmpty() ? "" : "你有" + String.join("，", parts)));
		}
		if (r.at("message/unreadcommentlist")) {
			Arr a = new Arr(), b = new Arr();
			for (Event e : s.unread(r.need())) (e.related ? b : a).put(s.dynamic(e, me));
			return ok(new Obj().put("list", a).put("relative_thread_list", b));
		}
		if (r.at("message/confirm")) {
			r.need().eventSeen = s.stampSeq;
			return ok(null);
		}
		if (r.at("hot_comment/list")) {
			List<Event> l = new ArrayList<>();
			for (Post t : s.posts(me, s::isPublic))
				for (Comment c : s.comments(t, me))
					if (c.likes.size() >= Math.max(1, s.cfg.getInt("hot_comment_likes"))) {
						Event e = new Event();
						e.id = c.id;
						e.stamp = c.stamp;
						e.time = c.time;
						e.actor = c.author;
						e.post = t;
						e.comment = c;
						e.action = "走心评论 · " + c.likes.size() + "个赞";
						l.add(e);
					}
			l.sort((a, b) -> b.comment.likes.size() - a.comment.likes.size());
			return ok(s.page(l, r.q, e -> s.dynamic(e, me)));
		}

		// ---- private and system messages
		if (r.at("privatemessage/getconversation/(\\d+)")) {
			r.need();
			User u = s.userById(r.g(1));
			if (u == null) throw fail("用户不存在");
			if (u == me) return ok(new Obj().put("id", 0).put("is_send", false).put("message", "不能给自己发私信"));
			Conv c = conv(me, u, true);
			boolean can = !u.black.contains(me.id);
			return ok(new Obj().put("id", c.id).put("is_send", can).put("message", can ? "" : "对方不接收你的私信"));
		}
		if (r.at("privatemessage/remove")) {
			r.need();
			Arr ids = r.body.optJSONArray("conversation_ids");
			if (ids == null || ids.length() == 0) throw fail("请选择要删除的对话");
			for (int i = 0; i < ids.length(); i++) me.hiddenConvs.add(ids.getInt(i));
			return ok("删除成功", null);
		}
		if (r.at("privatemessage/conversations")) {
			r.need();
			List<Conv> l = new ArrayList<>();
			for (Conv c : s.convs.values()) if ((c.a == me || c.b == me) && !c.msgs.isEmpty() && !me.hiddenConvs.contains(c.id)) l.add(c);
			l.sort((a, b) -> Long.compare(last(b).stamp, last(a).stamp));
			return ok(s.page(l, r.q, c -> new Obj().put("id", c.id).put("count", s.unread(c, me)).put("to_user", s.eebo(c.other(me)))
					.put("last_message", last(c).content).put("last_message_dt", Store.date(last(c).time))));
		}
		if (r.at("privatemessage/(\\d+)/messages|privatemessage/conversations/(\\d+)/messages")) {
			r.need();
			List<Msg> l;
			if ("1".equals(r.g(1))) {
				l = new ArrayList<>(me.sys);
				me.sysRead = s.stampSeq;
			} else {
				Conv c = r.g(1) != null ? s.convs.get(r.gi(1)) : conv(me, s.userById(r.g(2)), false);
				if (c == null || (c.a != me && c.b != me)) throw fail("对话不存在");
				l = new ArrayList<>(c.msgs);
				c.read.put(me.id, s.stampSeq);
			}
			Collections.reverse(l); // page 1 is the newest; each page reads oldest to newest
			Obj page = s.page(l, r.q, s::sysMessage);
			Arr list = page.getJSONArray("list"), asc = new Arr();
			for (int i = list.length() - 1; i >= 0; i--) asc.put(list.get(i));
			return ok(page.put("list", asc));
		}
		if (r.at("privatemessage/(\\d+)/send")) {
			r.need();
			String content = r.dec("content");
			if (content.trim().isEmpty()) throw fail("请输入内容");
			Msg m = s.add(new Msg(), ++s.msgSeq);
			m.from = me;
			m.content = content;
			if (r.gi(1) == 1) {
				m.to = s.system;
				me.sys.add(m);
				return ok("发送成功", s.sysMessage(m));
			}
			Conv c = s.convs.get(r.gi(1));
			if (c == null || (c.a != me && c.b != me)) { // firstSendMsg2User puts a user id there
				User u = s.userById(r.g(1));
				if (u == null || u == me) throw fail("对话不存在");
				c = conv(me, u, true);
			}
			User other = c.other(me);
			if (other.black.contains(me.id)) throw fail("对方不接收你的私信");
			m.to = other;
			c.msgs.add(m);
			c.read.put(me.id, m.stamp);
			me.hiddenConvs.remove(c.id);
			other.hiddenConvs.remove(c.id);
			return ok("发送成功", s.sysMessage(m));
		}
		if (r.at("feedback/send")) {
			r.need();
			String content = r.dec("content");
			if (content.trim().isEmpty()) throw fail("请输入反馈内容");
			s.feedbacks.add(new Obj().put("content", content).put("contact", r.dec("contact")).put("user_id", me.id).put("user_name", r.dec("user_name")));
			Msg m = s.add(new Msg(), ++s.msgSeq);
			m.from = me;
			m.to = s.system;
			m.content = "意见反馈：" + content;
			me.sys.add(m);
			return ok("感谢你的反馈", null);
		}

		// ---- sharing counters
		if (r.at("share/apprecommend")) {
			s.shares.merge("app:" + r.s("to"), 1, Integer::sum);
			return ok(null);
		}
		if (r.at("share/action")) {
			s.shares.merge(r.s("target_type") + ":" + r.s("target_id") + ":" + r.s("share_type"), 1, Integer::sum);
			return ok(null);
		}
		if (r.at("tiny_game/share")) {
			s.shares.merge("tinygame" + r.s("tiny_game_id") + ":" + r.s("tiny_game_item_id") + ":" + r.s("thread_id"), 1, Integer::sum);
			return ok(null);
		}

		// ---- posting
		if (r.at("thread/post")) return newPost(r, null, null, 0);
		if (r.at("forum/(\\d+)/thread/post")) return newPost(r, topic(r.gi(1)), null, 0);
		if (r.at("user_message_board/(\\w+)/thread/post")) {
			User u = "me".equals(r.g(1)) ? r.need() : s.userById(r.g(1));
			if (u == null) throw fail("用户不存在");
			return newPost(r, null, u, 0);
		}
		if (r.at("thread/tiny_game/(\\d+)/post")) return newPost(r, null, null, Math.max(1, r.gi(1)));
		if (r.at("tiny_game/homepage/(\\d+)")) {
			Arr items = s.cfg.getJSONObject("tiny_games").optJSONArray(r.g(1));
			if (items == null) throw fail("游戏不存在");
			Arr list = new Arr();
			for (int i = 0; i < items.length(); i++)
				list.put(new Obj(items.getJSONObject(i).toString()).put("game_id", r.gi(1)).put("share_link", url + "page/other/about"));
			return ok(new Obj().put("list", list));
		}

		// ---- one thread
		if (r.at("thread/(\\d+)/info")) {
			Post t = s.posts.get(r.gi(1));
			if (t == null || (me != null && !t.removed && !s.visible(t, me))) throw fail("帖子不存在");
			if (!t.removed) t.reads++;
			return ok(s.thread(t, me));
		}
		if (r.at("thread/(\\d+)/comments")) {
			Post t = post(r.gi(1), me);
			return ok(s.page(s.comments(t, me), r.q, c -> s.comment(c, me)));
		}
		if (r.at("thread/(\\d+)/(postcomment|replycomment)")) {
			Post t = post(r.gi(1), r.need());
			Comment to = null;
			int cid = Store.intOf(r.s("commentid"), 0);
			if (cid > 0) {
				for (Comment c : t.comments) if (c.id == cid && !c.removed) to = c;
				if (to == null) throw fail("评论已被删除");
			}
			return newComment(r, t, to);
		}
		if (r.at("thread/(\\d+)/delete")) {
			Post t = post(r.gi(1), r.need());
			if (me != t.author && me != t.board) throw fail("你不能删除这个帖子");
			t.removed = true;
			return ok("删除成功", null);
		}
		if (r.at("thread/(\\d+)/comment/(\\d+)/delete")) {
			Comment c = comment(post(r.gi(1), r.need()), r.gi(2));
			if (me != c.author && me != c.post.author) throw fail("你不能删除这条评论");
			c.removed = true;
			return ok("删除成功", null);
		}
		if (r.at("thread/(\\d+)/(like|dislike)")) {
			Post t = post(r.gi(1), r.need());
			if ("dislike".equals(r.g(2))) t.dislikes.add(me.id);
			else if (t.likes.add(me.id) && t.author != me) event(me, t.author, t, null, "赞了你的帖子", false, true);
			return ok(null);
		}
		if (r.at("thread/(\\d+)/comment/(\\d+)/like")) {
			Comment c = comment(post(r.gi(1), r.need()), r.gi(2));
			if (c.likes.add(me.id) && c.author != me) event(me, c.author, c.post, c, "赞了你的评论", false, true);
			return ok(null);
		}
		if (r.at("thread/(\\d+)/accuse|thread/(\\d+)/comment/(\\d+)/accuse")) {
			r.need();
			Post t = post(r.g(1) != null ? r.gi(1) : r.gi(2), me);
			if (r.g(1) != null) {
				t.reporters.add(me.id);
				me.hiddenPosts.add(t.id);
				if (t.reporters.size() >= s.cfg.getInt("report_limit")) t.removed = true;
			} else {
				Comment c = comment(t, r.gi(3));
				c.reporters.add(me.id);
				if (c.reporters.size() >= s.cfg.getInt("report_limit")) c.removed = true;
			}
			return ok("举报成功，我们会尽快处理", null);
		}

		// ---- timelines; each is a Thread page
		if (r.at("nearby|timeline/new")) {
			r.need();
			int metres = Store.intOf(r.s("distance"), 0);
			long since = since(r.s("when"));
			List<Post> l = s.posts(me, t -> s.isPublic(t) && t.time >= since && (metres <= 0 || s.near(me, t, metres)));
			// nearby: the nearest first (the newest first among equals); posts without a position last
			if (r.at("nearby")) l.sort((x, y) -> Double.compare(far(me, x), far(me, y)));
			return threads(r, l);
		}
		if (r.at("timeline/latest/local")) return threads(r, s.posts(r.need(), t -> s.isPublic(t) && s.near(me, t, s.cfg.getInt("local_radius"))));
		if (r.at("timeline/homepage|timeline/latest|timeline/latest/all")) return threads(r, s.posts(me, s::isPublic));
		if (r.at("timeline/hot/city")) return threads(r, Store.hot(s.posts(r.need(), t -> s.isPublic(t) && s.near(me, t, s.cfg.getInt("local_radius")))));
		if (r.at("timeline/hot/country")) return threads(r, Store.hot(s.posts(me, s::isPublic)));
		if (r.at("timeline/my")) return threads(r, s.posts(r.need(), t -> t.author == me && t.board == null));
		if (r.at("timeline/my_related")) {
			r.need();
			return threads(r, s.posts(me, t -> t.author != me && (t.likes.contains(me.id) || commented(t, me))));
		}
		if (r.at("timeline/my_favorite_users")) {
			r.need().favSeen = s.stampSeq;
			return threads(r, s.posts(me, t -> me.favs.containsKey(t.author.id) && !t.anon && s.isPublic(t)));
		}
		if (r.at("timeline/user/(\\d+)")) {
			User u = s.userById(r.g(1));
			if (u == null) throw fail("用户不存在");
			return threads(r, s.posts(me, t -> t.author == u && !t.anon && s.isPublic(t)));
		}
		if (r.at("user_message_board/threadlist|user_message_board/(\\w+)/threadlist")) {
			User u = r.g(1) == null || "me".equals(r.g(1)) ? r.need() : s.userById(r.g(1));
			if (u == null) throw fail("用户不存在");
			if (u == me) me.boardSeen = s.stampSeq;
			return threads(r, s.posts(me, t -> t.board == u));
		}
		if (r.at("timeline/poi/([^/]+)/(new|hot)")) {
			String uid = r.g(1);
			List<Post> l = s.posts(me, t -> s.isPublic(t) && t.poi != null && uid.equals(t.poi.optString("uid")));
			return threads(r, "hot".equals(r.g(2)) ? Store.hot(l) : l);
		}
		if (r.at("place_interest/(\\d+)/timeline/(new|hot)")) {
			Obj city = city(r.gi(1));
			int radius = s.cfg.getInt("local_radius");
			List<Post> l = s.posts(me, t -> s.isPublic(t) && t.located && Store.dist(city.getDouble("lon"), city.getDouble("lat"), t.lon, t.lat) <= radius);
			return threads(r, "hot".equals(r.g(2)) ? Store.hot(l) : l);
		}

		// ---- topics
		if (r.at("forum/create")) {
			r.need();
			if (me.ids.isEmpty()) throw fail(createTopicMessage());
			if (s.postingBanned(me)) throw fail(banMessage());
			String title = r.dec("title").trim();
			if (title.isEmpty()) throw fail("请输入话题名称");
			for (Topic x : s.topics.values()) if (x.title.equals(title)) throw fail("已经有同名的话题了");
			Topic tp = s.add(new Topic(), ++s.topicSeq);
			tp.owner = me;
			tp.title = title;
			tp.note = r.dec("note");
			tp.type = Store.intOf(r.s("type"), 0);
			tp.open = Store.intOf(r.s("is_open"), 1);
			tp.forceAnon = r.body.optBoolean("force_anonymous");
			tp.forceImage = r.body.optBoolean("force_image");
			tp.participant = Store.intOf(r.s("participant_type"), 99);
			Arr words = s.cfg.getJSONArray("topic_review_words");
			for (int i = 0; i < words.length(); i++) if ((title + tp.note).contains(words.getString(i))) tp.draft = true;
			double[] ll = Store.lonLat(r.s("location"));
			if (ll != null) {
				tp.lon = ll[0];
				tp.lat = ll[1];
			} else if (tp.type == 2) throw fail("无法获取你的位置，不能创建同城话题");
			tp.followers.add(me.id);
			s.topics.put(tp.id, tp);
			return ok("创建成功", s.topic(tp, me));
		}
		if (r.at("forum/(\\d+)/info")) {
			Topic tp = topic(r.gi(1));
			return ok(s.topic(tp, me));
		}
		if (r.at("forum/(\\d+)/(follow|unfollow)")) {
			Topic tp = topic(r.gi(1));
			if ("follow".equals(r.g(2))) {
				r.need();
				tp.followers.add(me.id);
				return ok("关注成功", null);
			}
			tp.followers.remove(r.need().id);
			return ok("已取消关注", null);
		}
		if (r.at("forum/(\\d+)/threadlist(/hot)?")) {
			Topic tp = topic(r.gi(1));
			if (me != null) me.topicSeen.put(tp.id, s.stampSeq);
			List<Post> l = s.posts(me, t -> t.topic == tp);
			if (r.g(2) != null || "0".equals(r.s("sort"))) l.sort((a, b) -> Store.heat(b) != Store.heat(a) ? Store.heat(b) - Store.heat(a) : Long.compare(b.stamp, a.stamp));
			return threads(r, l);
		}
		if (r.at("forum/(\\d+)/thread/(\\d+)/remove_by_owner")) {
			Topic tp = topic(r.gi(1));
			Post t = post(r.gi(2), r.need());
			if (tp.owner != me || t.topic != tp) throw fail("只有话题主可以移出帖子");
			t.topic = null;
			s.sysMsg(t.author, "你的帖子被话题主移出了话题「" + tp.title + "」：" + t.content);
			return ok("已移出话题", null);
		}
		if (r.at("forum/topiclist/mixed")) {
			Obj o = new Obj();
			o.put("follow", section("我关注的", me == null ? new ArrayList<>() : followed(me), me));
			o.put("recommend", section("推荐话题", recommended(me), me));
			o.put("all", section("全部话题", openTopics(), me));
			return ok(o);
		}
		if (r.at("forum/topiclist/(follow|recommend|all|search)")) {
			List<Topic> l;
			if ("follow".equals(r.g(1))) l = followed(r.need());
			else if ("recommend".equals(r.g(1))) l = recommended(me);
			else if ("all".equals(r.g(1))) {
				l = openTopics();
				if ("1".equals(r.s("sort"))) l.sort((a, b) -> heat(b) - heat(a));
			} else {
				String kw = r.s("keyword").trim();
				if (kw.isEmpty()) throw fail("请输入关键字");
				l = openTopics();
				l.removeIf(tp -> !tp.title.contains(kw) && !tp.note.contains(kw));
			}
			return ok(s.page(l, r.q, tp -> s.topic(tp, me)));
		}
		if (r.at("forum/topiclist|forum/toplist")) {
			List<Topic> l = openTopics();
			if (r.at("forum/toplist")) {
				l.sort((a, b) -> heat(b) - heat(a));
				if (l.size() > 10) l = l.subList(0, 10);
			}
			Arr arr = new Arr();
			for (Topic tp : l) arr.put(s.topic(tp, me));
			return ok(arr);
		}
		if (r.at("forum/my/list")) {
			r.need();
			List<Topic> l = new ArrayList<>();
			for (Topic tp : s.topics.values()) if (tp.owner == me) l.add(0, tp);
			return ok(s.page(l, r.q, tp -> s.topic(tp, me)));
		}

		// ---- places
		if (r.at("place/search")) return poiSearch(r);
		if (r.at("place/around/(.+)")) {
			double[] ll = Store.lonLat(r.g(1));
			if (ll == null) throw fail("位置不正确");
			Arr arr = new Arr();
			for (Obj p : placesNear(ll[0], ll[1], s.cfg.getJSONObject("poi_search").getInt("search_radius"), "")) arr.put(s.place(p));
			return ok(arr);
		}
		if (r.at("place/([^/]+)/info")) {
			Obj p = s.places.get(r.g(1));
			if (p == null) throw fail("地点不存在");
			double[] ll = Store.placeLonLat(p);
			int n = s.posts(me, t -> t.poi != null && r.g(1).equals(t.poi.optString("uid")) && s.isPublic(t)).size();
			// the place page and its map take the place in gcj02, like the device's own position (both are converted for the map)
			Obj place = new Obj(s.place(p).toString());
			if (ll != null) place.put("location", new Obj().put("lat", ll[1]).put("lng", ll[0]));
			return ok(new Obj().put("title", p.getString("name")).put("dist_desc", ll == null ? "" : Store.distDesc(Store.dist(me, true, ll[0], ll[1])))
					.put("cnt_info", n + "条留言").put("place", place));
		}
		if (r.at("place_interest/list")) {
			Arr all = new Arr(), near = new Arr();
			Arr cities = s.cfg.getJSONArray("cities");
			for (int i = 0; i < cities.length(); i++) all.put(cityJson(cities.getJSONObject(i)));
			List<Obj> l = nearestCities(me);
			for (int i = 0; i < l.size() && i < 3; i++) near.put(cityJson(l.get(i)));
			return ok(new Obj().put("all_title", "全部城市").put("all_list", all).put("nearest_title", "离你最近").put("nearest_list", near));
		}
		if (r.at("place_interest/(\\d+)/info")) {
			Obj c = city(r.gi(1));
			return ok(cityJson(c).put("dist_desc", Store.distDesc(Store.dist(me, true, c.getDouble("lon"), c.getDouble("lat")))));
		}
		return null;
	}

	// ================================================================ helpers of the routes

	private static double far(User me, Post t) {
		double d = Store.dist(me, t.located, t.lon, t.lat);
		return d < 0 ? Double.MAX_VALUE : d;
	}

	private void locate(User u, String lonLat) {
		double[] ll = Store.lonLat(lonLat);
		if (ll == null) return;
		u.lon = ll[0];
		u.lat = ll[1];
		u.located = true;
	}

	private Obj account(Device d, boolean firstBind, String msg) {
		User u = d.user;
		u.days.add(Store.date(System.currentTimeMillis()).substring(0, 10));
		return new Obj().put("result", true).put("resultcode", "000").put("msg", msg)
				.put("sessionid", d.id).put("config_ver", store.cfg.getInt("config_ver")).put("errorlogenable", false).put("errorlogsubmit", false)
				.put("resultuser", new Obj().put("keys", d.keys).put("account_type", u.type).put("account_id", String.valueOf(u.id))
						.put("user_name", u.name).put("user_avatar", u.avatar).put("device_type", 1).put("token", d.token)
						.put("public_topic", store.cfg.getString("public_topic")).put("device_token", d.deviceToken).put("is_first_bind", firstBind))
				.put("loginadresult", new Obj().put("has_login_ad", false));
	}

	/** Phone or SNS login: the device now speaks for the account bound to that identity. */
	private Obj bind(Req r, int type, String ident, String name, String avatar) {
		User me = r.need();
		for (User u : store.users.values())
			if (ident.equals(u.ids.get(type))) {
				u.type = type;
				r.dev.user = u;
				return account(r.dev, false, "登录成功");
			}
		User u = me.ids.containsKey(type) ? store.newUser() : me; // binds to this account unless it has another of the kind
		boolean first = u.ids.isEmpty();
		u.ids.put(type, ident);
		u.type = type;
		if (!name.isEmpty()) u.name = name;
		if (!avatar.isEmpty()) u.avatar = avatar;
		r.dev.user = u;
		return account(r.dev, first, "登录成功");
	}

	private String banMessage() {
		return "你的帖子被多次举报，暂时不能发言";
	}

	private String createTopicMessage() {
		return "登录后才能创建话题";
	}

	private Obj privileges(User me) {
		boolean banned = store.postingBanned(me);
		return new Obj().put("allow_thread_post", !banned).put("thread_message", banned ? banMessage() : "")
				.put("allow_thread_comment_post", !banned).put("thread_comment_message", banned ? banMessage() : "")
				.put("allow_create_forum", !me.ids.isEmpty() && !banned).put("allow_create_forum_message", me.ids.isEmpty() ? createTopicMessage() : (banned ? banMessage() : ""));
	}

	private boolean newVersion(Req r) {
		return r.verCode() < store.cfg.getJSONObject("release").getInt("version_code");
	}

	private Obj update() throws Exception {
		Obj rel = store.cfg.getJSONObject("release");
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(apk())) md5.append(String.format("%02x", b));
		return new Obj().put("update_message", rel.getString("update_message")).put("force_update", rel.getBoolean("force_update"))
				.put("download_url", url + "release/download/aside-" + rel.getString("version_name") + ".apk").put("md5", md5.toString());
	}

	/** The package the update download hands out: an archive naming the release it stands for. */
	private byte[] apk() throws Exception {
		if (apk == null) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(bo)) {
				// The archive holds a single entry, release.json, with the configured release. A
				// real Android package also carries a manifest and compiled classes, so the system
				// installer cannot install this file. The md5 that update() reports is computed
				// over these same cached bytes, so a hash check on the download still matches.
				z.putNextEntry(new ZipEntry("release.json"));
				z.write(store.cfg.getJSONObject("release").toString().getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
			apk = bo.toByteArray();
		}
		return apk;
	}

	private Arr badges(Req r) throws Exception {
		Arr a = new Arr();
		if (newVersion(r))
			a.put(new Obj().put("target", "902,911").put("value", store.cfg.getJSONObject("release").getString("version_name")).put("updated", true).put("count", 1));
		return a;
	}

	private Obj loginInfo(Req r) throws Exception {
		Obj poi = new Obj(store.cfg.getJSONObject("poi_search").toString()).put("url", url + "place/search");
		Obj o = new Obj().put("app_badges", badges(r)).put("square_list", store.cfg.getJSONArray("square_list")).put("baidu_sdk_poi_search", poi);
		// an optional update is told by the badge and the About screen; only a forced one comes at start
		if (newVersion(r) && store.cfg.getJSONObject("release").getBoolean("force_update")) o.put("app_update", update());
		if (r.me != null) o.put("app_privileges", privileges(r.me)).put("menu_notify_list", menuNotify(r));
		return o;
	}

	private Arr menuNotify(Req r) {
		User me = r.me;
		Store s = store;
		int fav = s.posts(me, t -> me.favs.containsKey(t.author.id) && !t.anon && s.isPublic(t) && t.stamp > me.favSeen).size();
		int board = s.posts(me, t -> t.board == me && t.author != me && t.stamp > me.boardSeen).size();
		int pm = 0;
		for (Conv c : s.convs.values()) if (c.a == me || c.b == me) pm += s.unread(c, me);
		Arr a = new Arr();
		notify(a, "UserFavoriteUpdate", fav, "特别关注有新帖", "");
		notify(a, "MessageBoardUpdate", board, "留言板有新留言", "aside://me/message_board");
		notify(a, "SystemMessageUpdate", s.unreadSys(me), "系统消息", "aside://me/system_message");
		notify(a, "PrivateMessageUpdate", pm, "私信", "aside://me/private_message");
		if (newVersion(r)) a.put(new Obj().put("type", "AppHasNewVersion").put("count", "").put("title", "有新版本").put("icon", "").put("url", ""));
		return a;
	}

	private static void notify(Arr a, String type, int n, String title, String link) {
		if (n > 0) a.put(new Obj().put("type", type).put("count", String.valueOf(n)).put("title", title).put("icon", "").put("url", link));
	}

	private Obj token(String ticketType, String picName) {
		String ext = picName.contains(".") ? picName.substring(picName.lastIndexOf('.')) : (picName.matches("\\w{1,5}") ? "." + picName : ".jpg");
		String key = (ticketType.isEmpty() ? "threadpost" : ticketType) + "/" + Store.hex(16) + ext;
		String tok = Store.hex(32);
		store.uploadTokens.put(tok, key);
		return new Obj().put("host", url.substring(7) + "photo").put("upload_token", tok).put("local_key", picName).put("resource_key", key);
	}

	/** The photo store's multipart upload: fields key, token and file. */
	private Object upload(Req r) throws Exception {
		Map<String, byte[]> parts = new HashMap<>();
		Map<String, String> types = new HashMap<>();
		multipart(r, parts, types);
		String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
		String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : store.uploadTokens.get(token);
		if (!store.uploadTokens.containsKey(token) || !parts.containsKey("file"))
			return new Raw(401, "application/json", new Obj().put("error", "bad token or no file").toString().getBytes(StandardCharsets.UTF_8));
		Photo p = new Photo();
		p.data = parts.get("file");
		String head = new String(p.data, 0, Math.min(4, p.data.length), StandardCharsets.ISO_8859_1);
		p.type = types.containsKey("file") && types.get("file").startsWith("image/") ? types.get("file")
				: head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("GIF") ? "image/gif" : "image/jpeg";
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.data));
			if (img != null) {
				p.w = img.getWidth();
				p.h = img.getHeight();
			}
		} catch (Exception ignored) {
		}
		store.photos.put(key, p);
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(p.data)) hash.append(String.format("%02x", b));
		return new Obj().put("key", key).put("hash", hash.toString()).put("url", url + "photo/" + key);
	}

	private static void multipart(Req r, Map<String, byte[]> parts, Map<String, String> types) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.ctype);
		if (!bm.find()) return;
		byte[] sep = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), b = r.raw;
		int i = indexOf(b, sep, 0);
		while (i >= 0) {
			int start = i + sep.length + 2, head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(b, sep, start);
			if (head < 0 || next < 0) break;
			String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), tm = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
			if (nm.find()) {
				byte[] v = new byte[Math.max(0, next - 2 - (head + 4))];
				System.arraycopy(b, head + 4, v, 0, v.length);
				parts.put(nm.group(1), v);
				if (tm.find()) types.put(nm.group(1), tm.group(1));
			}
			i = next;
		}
	}

	private static int indexOf(byte[] b, byte[] p, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A plain square picture for the avatar choices the configuration names. */
	private static byte[] png(String name) throws Exception {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	private static Raw html(String text) {
		return new Raw(200, "text/html;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The pages the share links lead to. */
	private Object sharePage(Req r) {
		String kind = r.g(1) == null ? "thread" : r.g(1);
		int id = Integer.parseInt(r.g(2) == null ? r.g(3) : r.g(2));
		String title, body;
		if ("thread".equals(kind)) {
			Post t = store.posts.get(id);
			if (t == null || t.removed) return html("<html><body>帖子不存在</body></html>");
			title = t.anon ? "匿名" : t.author.name;
			body = esc(t.content);
			for (String img : t.imgs) body += "<br><img src=\"" + img + "\">";
		} else if ("forum".equals(kind)) {
			Topic tp = store.topics.get(id);
			if (tp == null) return html("<html><body>话题不存在</body></html>");
			title = "话题：" + tp.title;
			body = esc(tp.note);
			for (Post t : store.topicPosts(tp)) body += "<p>" + esc(t.content) + "</p>";
		} else {
			User u = store.users.get(id);
			if (u == null) return html("<html><body>用户不存在</body></html>");
			title = u.name;
			body = esc(u.intro);
			for (Post t : store.posts(null, x -> x.author == u && !x.anon && store.isPublic(x))) body += "<p>" + esc(t.content) + "</p>";
		}
		return html("<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
	}

	private static long since(String when) {
		long h = 0;
		if (when.matches("\\d+h?")) h = Long.parseLong(when.replace("h", ""));
		else if (when.matches("\\d+d")) h = 24 * Long.parseLong(when.replace("d", ""));
		return h <= 0 ? 0 : System.currentTimeMillis() - h * 3600000L;
	}

	private Obj threads(Req r, List<Post> l) {
		return ok(store.page(l, r.q, t -> store.thread(t, r.me)));
	}

	private Post post(int id, User me) {
		Post t = store.posts.get(id);
		if (t == null || !store.visible(t, me)) throw fail("帖子已被删除");
		return t;
	}

	private static Comment comment(Post t, int id) {
		for (Comment c : t.comments) if (c.id == id && !c.removed) return c;
		throw fail("评论已被删除");
	}

	private Topic topic(int id) {
		Topic tp = store.topics.get(id);
		if (tp == null) throw fail("话题不存在");
		return tp;
	}

	private static boolean commented(Post t, User u) {
		for (Comment c : t.comments) if (c.author == u && !c.removed) return true;
		return false;
	}

	private static Msg last(Conv c) {
		return c.msgs.get(c.msgs.size() - 1);
	}

	private Conv conv(User a, User b, boolean create) {
		if (b == null) return null;
		for (Conv c : store.convs.values()) if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) return c;
		if (!create) return null;
		Conv c = store.add(new Conv(), ++store.convSeq);
		c.a = a;
		c.b = b;
		store.convs.put(c.id, c);
		return c;
	}

	private void event(User actor, User to, Post t, Comment c, String action, boolean related, boolean like) {
		if (to.black.contains(actor.id)) return;
		Event e = store.add(new Event(), ++store.eventSeq);
		e.actor = actor;
		e.to = to;
		e.post = t;
		e.comment = c;
		e.action = action;
		e.related = related;
		e.like = like;
		store.events.add(e);
	}

	private Obj newPost(Req r, Topic tp, User board, int game) {
		Store s = store;
		User me = r.need();
		if (s.postingBanned(me)) throw fail(banMessage());
		String content = r.dec("content").trim();
		List<String> imgs = new ArrayList<>();
		Arr arr = r.body.optJSONArray("upload_images");
		if (arr != null) for (int i = 0; i < arr.length(); i++) if (!arr.getString(i).isEmpty()) imgs.add(arr.getString(i));
		if (!r.s("upload_image").isEmpty()) imgs.add(0, r.s("upload_image"));
		if (content.isEmpty() && imgs.isEmpty()) throw fail("说点什么吧");
		if (tp != null) {
			String why = s.canPost(tp, me);
			if (why != null) throw fail(why);
			if (tp.forceImage && imgs.isEmpty()) throw fail("这个话题需要配图");
		}
		if (board != null && board.black.contains(me.id)) throw fail("对方不接收你的留言");
		Post t = s.add(new Post(), ++s.postSeq);
		t.author = me;
		t.topic = tp;
		t.board = board;
		t.game = game;
		t.content = content;
		t.imgs = imgs;
		t.ptype = Store.intOf(r.s("ptype"), 1);
		t.anon = board == null && (r.body.optBoolean("anonymous") || (tp != null && tp.forceAnon));
		double[] ll = Store.lonLat(r.s("location"));
		if (ll != null) {
			t.lon = ll[0];
			t.lat = ll[1];
			t.located = true;
		}
		String poi = r.s("poi");
		if (poi.startsWith("{")) {
			Obj p = new Obj(poi);
			for (String k : new String[]{"name", "address"})
				if (p.has(k)) try {
					p.put(k, URLDecoder.decode(p.getString(k).replace("+", "%2B"), "UTF-8"));
				} catch (Exception ignored) {
				}
			t.poi = p;
			if (!p.optString("uid").isEmpty() && !s.places.containsKey(p.getString("uid"))) s.places.put(p.getString("uid"), p);
		}
		s.posts.put(t.id, t);
		return ok("发布成功", s.thread(t, me));
	}

	private Obj newComment(Req r, Post t, Comment to) {
		Store s = store;
		User me = r.me;
		if (s.postingBanned(me)) throw fail(banMessage());
		if (t.author.black.contains(me.id)) throw fail("对方已把你拉黑，不能评论");
		String content = r.dec("content").trim();
		if (content.isEmpty()) throw fail("评论不能为空");
		Set<User> before = new LinkedHashSet<>();
		for (Comment x : s.comments(t, null)) before.add(x.author);
		Comment c = s.add(new Comment(), ++s.commentSeq);
		c.post = t;
		c.author = me;
		c.content = content;
		c.floor = ++t.floors;
		double[] ll = Store.lonLat(r.s("location"));
		if (ll != null) {
			c.lon = ll[0];
			c.lat = ll[1];
			c.located = true;
		}
		t.comments.add(c);
		if (t.author != me) event(me, t.author, t, c, "评论了你的帖子", false, false);
		if (to != null && to.author != me && to.author != t.author) event(me, to.author, t, c, "回复了你的评论", false, false);
		for (User u : before)
			if (u != me && u != t.author && (to == null || u != to.author)) event(me, u, t, c, "也评论了你参与的帖子", true, false);
		return ok("评论成功", s.comment(c, me));
	}

	private int attached(Tag t) {
		int n = 0;
		for (Set<Integer> x : t.on.values()) n += x.size();
		return n;
	}

	private int heat(Topic tp) {
		return store.topicPosts(tp).size() + tp.followers.size();
	}

	private List<Topic> openTopics() {
		List<Topic> l = new ArrayList<>();
		for (Topic tp : store.topics.values()) if (tp.open == 1 && !tp.draft) l.add(0, tp);
		return l;
	}

	private List<Topic> followed(User me) {
		List<Topic> l = new ArrayList<>();
		for (Topic tp : store.topics.values()) if (tp.followers.contains(me.id) && !tp.draft) l.add(0, tp);
		return l;
	}

	/** The hottest open topics that I do not follow yet. */
	private List<Topic> recommended(User me) {
		List<Topic> l = openTopics();
		l.removeIf(tp -> me != null && tp.followers.contains(me.id));
		l.sort((a, b) -> heat(b) - heat(a));
		return l.size() > 10 ? l.subList(0, 10) : l;
	}

	private Obj section(String title, List<Topic> l, User me) {
		Arr a = new Arr();
		for (int i = 0; i < l.size() && i < 3; i++) a.put(store.topic(l.get(i), me));
		return new Obj().put("title", title).put("has_more", l.size() > 3).put("list", a);
	}

	private Obj city(int id) {
		Arr cities = store.cfg.getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) if (cities.getJSONObject(i).getInt("id") == id) return cities.getJSONObject(i);
		throw fail("城市不存在");
	}

	private static Obj cityJson(Obj c) {
		return new Obj().put("id", c.getInt("id")).put("title", c.getString("title"));
	}

	private List<Obj> nearestCities(User me) {
		List<Obj> l = new ArrayList<>();
		if (me == null || !me.located) return l;
		Arr cities = store.cfg.getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) l.add(cities.getJSONObject(i));
		l.sort((a, b) -> Double.compare(Store.dist(me.lon, me.lat, a.getDouble("lon"), a.getDouble("lat")), Store.dist(me.lon, me.lat, b.getDouble("lon"), b.getDouble("lat"))));
		return l;
	}

	/** Known places (the data file's and those posts named) within metres of a gcj02 point, nearest first. */
	private List<Obj> placesNear(double lon, double lat, int metres, String keyword) {
		List<Obj> l = new ArrayList<>();
		for (Obj p : store.places.values()) {
			double[] ll = Store.placeLonLat(p);
			if (ll == null || (metres > 0 && Store.dist(lon, lat, ll[0], ll[1]) > metres)) continue;
			if (keyword.isEmpty() || p.optString("name").contains(keyword) || p.optString("address").contains(keyword) || p.optString("tag").equals(keyword)) l.add(p);
		}
		l.sort((a, b) -> Double.compare(Store.dist(lon, lat, Store.placeLonLat(a)[0], Store.placeLonLat(a)[1]), Store.dist(lon, lat, Store.placeLonLat(b)[0], Store.placeLonLat(b)[1])));
		return l;
	}

	/** The place search service (its reply shape: status, total, results), around a BD09 "lat,lng". */
	private Obj poiSearch(Req r) {
		String[] ll = r.s("location").split(",");
		if (ll.length != 2) return new Obj().put("status", 2).put("message", "location invalid").put("total", 0).put("results", new Arr());
		double[] g = Store.bdToGcj(Double.parseDouble(ll[1].trim()), Double.parseDouble(ll[0].trim()));
		// Only places the store already holds can be found: those from the data file and those
		// that posts named. A place matches by name, by address or by an exact tag, whereas the
		// Baidu place service searches its own map data. A radius of 0, or one that is not sent,
		// sets no distance limit here.
		List<Obj> l = placesNear(g[0], g[1], Store.intOf(r.s("radius"), 0), r.s("query").trim());
		int size = Math.max(1, Store.intOf(r.s("page_size"), 10)), num = Math.max(0, Store.intOf(r.s("page_num"), 0));
		Arr res = new Arr();
		for (int i = num * size; i < Math.min(l.size(), (num + 1) * size); i++) res.put(store.place(l.get(i)));
		return new Obj().put("status", 0).put("message", "ok").put("total", l.size()).put("results", res);
	}
}
