/*
 * Stand-in for the app's backend (see StubServer): the in-memory state that the service behind
 * HttpRequestHelper.BASE_URL keeps (devices, accounts, threads, comments, topics, messages, tags...)
 * and how a record is written into the reply keys the app's entity parsers read.
 * Nothing here is canned: every record comes from a request the app sent.
 */
package com.dravivex.stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import com.dravivex.stub.server.Json.Arr;
import com.dravivex.stub.server.Json.Obj;

class Store {
	/** Every record: its own id and a stamp from one counter, which orders records and pages. */
	static class Rec {
		int id;
		long stamp, time = System.currentTimeMillis();
	}

	static class User extends Rec {
		String name, avatar = "", intro = "";
		int type = 6; // account_type of the last login: 0 weibo, 1 wechat, 2 qq, 4 qqweibo as the app names them; 5 phone, 6 device only
		Map<Integer, String> ids = new HashMap<>(); // bound identities by account type
		double lon, lat;
		boolean located, share = true;
		Set<Integer> black = new LinkedHashSet<>(), hiddenPosts = new HashSet<>(), hiddenConvs = new HashSet<>();
		Map<Integer, String> favs = new LinkedHashMap<>();
		List<Rec[]> visits = new ArrayList<>(); // {visitor user, visit record}
		int viewed, pushType;
		String area;
		Set<String> days = new HashSet<>();
		long boardSeen, favSeen, eventSeen, sysRead;
		List<Msg> sys = new ArrayList<>();
		Map<Integer, Long> topicSeen = new HashMap<>();
	}

	static class Device extends Rec {
		String keys, token, deviceToken;
		User user;
	}

	static class Post extends Rec {
		User author, board;
		Topic topic;
		String content;
		boolean anon, removed, located;
		int ptype, game;
		List<String> imgs = new ArrayList<>();
		Obj poi;
		double lon, lat;
		Set<Integer> likes = new LinkedHashSet<>(), dislikes = new HashSet<>(), reporters = new HashSet<>();
		int reads, floors;
		List<Comment> comments = new ArrayList<>();
	}

	static class Comment extends Rec {
		Post post;
		User author;
		String content;
		boolean removed, located;
		int floor;
		double lon, lat;
		Set<Integer> likes = new LinkedHashSet<>(), reporters = new HashSet<>();
	}

	static class Topic extends Rec {
		User owner;
		String title, note;
		int type, open, participant;
		boolean forceAnon, forceImage, draft;
		double lon, lat;
		Set<Integer> followers = new LinkedHashSet<>();
	}

	static class Conv extends Rec {
		User a, b;
		List<Msg> msgs = new ArrayList<>();
		Map<Integer, Long> read = new HashMap<>();

		User other(User me) {
			return a == me ? b : a;
		}
	}

	static class Msg extends Rec {
		User from, to;
		String content;
	}

	static class Tag extends Rec {
		String word, icon = "";
		Map<Integer, Set<Integer>> on = new HashMap<>(); // user id -> ids of the users who attached it

		Set<Integer> on(User u) {
			Set<Integer> s = on.get(u.id);
			if (s == null) on.put(u.id, s = new LinkedHashSet<>());
			return s;
		}
	}

	/** Something another user did to your thread or comment, for the activity center. */
	static class Event extends Rec {
		String action;
		User actor, to;
		Post post;
		Comment comment;
		boolean related, like;
	}

	static class Photo {
		byte[] data;
		String type;
		int w, h;
	}

	/** The system's side of conversation 1. */
	final User system = new User();
	final Obj cfg;
	final String base;
	long stampSeq;
	int userSeq = 10000, postSeq, commentSeq, topicSeq, convSeq = 1, msgSeq, tagSeq, eventSeq, visitSeq;
	final Map<String, Device> devices = new HashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Conv> convs = new LinkedHashMap<>();
	final Map<Integer, Tag> tags = new LinkedHashMap<>();
	final List<Event> events = new ArrayList<>();
	final Map<String, Photo> photos = new HashMap<>();
	final Map<String, String> uploadTokens = new HashMap<>(); // token -> resource key
	final Map<String, Integer> shares = new HashMap<>();
	final List<Obj> feedbacks = new ArrayList<>();
	final Map<String, Obj> places = new LinkedHashMap<>(); // uid -> Place (gcj02 lon/lat kept in "lon"/"lat")

	Store(String configText, String base) throws Exception {
		this.base = base;
		cfg = new Obj(configText.replace("{base}", base));
		system.id = 1;
		system.name = "系统消息";
		Arr ps = cfg.getJSONArray("places");
		for (int i = 0; i < ps.length(); i++) places.put(ps.getJSONObject(i).getString("uid"), ps.getJSONObject(i));
		for (int i = 0; i < cfg.getJSONArray("interest_tags").length(); i++) tag(cfg.getJSONArray("interest_tags").getString(i));
	}

	static String readFile(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	<T extends Rec> T add(T r, int id) {
		r.id = id;
		r.stamp = ++stampSeq;
		return r;
	}

	// ---------------------------------------------------------------- accounts

	User newUser() {
		User u = add(new User(), ++userSeq);
		u.name = cfg.getString("default_name") + u.id;
		u.pushType = cfg.getJSONObject("user_config_default").getInt("push_notification_type");
		u.area = cfg.getJSONObject("user_config_default").getString("prefer_notification_area");
		users.put(u.id, u);
		sysMsg(u, cfg.getString("welcome_message"));
		return u;
	}

	Device newDevice() {
		Device d = add(new Device(), devices.size() + 1);
		d.keys = hex(32);
		d.token = "a" + hex(16);
		d.deviceToken = hex(24);
		d.user = newUser();
		devices.put(d.keys, d);
		return d;
	}

	static String hex(int n) {
		StringBuilder sb = new StringBuilder();
		java.util.Random r = new java.security.SecureRandom();
		while (sb.length() < n) sb.append(Integer.toHexString(r.nextInt(16)));
		return sb.toString();
	}

	User userById(String id) {
		try {
			return users.get(Integer.parseInt(id.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	void sysMsg(User to, String text) {
		Msg m = add(new Msg(), ++msgSeq);
		m.from = system;
		m.to = to;
		m.content = text;
		to.sys.add(m);
	}

	Tag tag(String word) {
		for (Tag t : tags.values()) if (t.word.equals(word)) return t;
		Tag t = add(new Tag(), ++tagSeq);
		t.word = word;
		tags.put(t.id, t);
		return t;
	}

	// ---------------------------------------------------------------- geography

	static double[] lonLat(String s) {
		try {
			String[] p = s.split(",");
			double lon = Double.parseDouble(p[0].trim()), lat = Double.parseDouble(p[1].trim());
			return Double.isNaN(lon) || Double.isNaN(lat) || (lon == 0 && lat == 0) ? null : new double[]{lon, lat};
		} catch (Exception e) {
			return null;
		}
	}

	static double dist(double lon1, double lat1, double lon2, double lat2) {
		double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLon = (lon2 - lon1) * r;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Metres from the viewer, or -1 when either side has no known position. */
	static double dist(User me, boolean located, double lon, double lat) {
		return me == null || !me.located || !located ? -1 : dist(me.lon, me.lat, lon, lat);
	}

	static String distDesc(double m) {
		if (m < 0) return "";
		if (m < 1000) return Math.max(10, Math.round(m / 10) * 10) + "m";
		return String.format(java.util.Locale.US, "%.1fkm", m / 1000);
	}

	static final double XPI = Math.PI * 3000.0 / 180.0;

	/** The place search speaks BD09 (as the service it stands in for); everything else is gcj02. */
	static double[] gcjToBd(double lon, double lat) {
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * XPI), t = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * XPI);
		return new double[]{z * Math.cos(t) + 0.0065, z * Math.sin(t) + 0.006};
	}

	static double[] bdToGcj(double lon, double lat) {
		double x = lon - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * XPI), t = Math.atan2(y, x) - 0.000003 * Math.cos(x * XPI);
		return new double[]{z * Math.cos(t), z * Math.sin(t)};
	}

	// ---------------------------------------------------------------- queries

	boolean visible(Post t, User me) {
		return !t.removed && (me == null || (!me.black.contains(t.author.id) && !me.hiddenPosts.contains(t.id)));
	}

	/** Public timelines leave out message-board posts and posts in closed topics. */
	boolean isPublic(Post t) {
		return t.board == null && (t.topic == null || t.topic.open == 1);
	}

	List<Post> posts(User me, Predicate<Post> f) {
		List<Post> l = new ArrayList<>();
		for (Post t : posts.values()) if (visible(t, me) && f.test(t)) l.add(t);
		l.sort((x, y) -> Long.compare(y.stamp, x.stamp));
		return l;
	}

	static int heat(Post t) {
		int c = 0;
		for (Comment x : t.comments) if (!x.removed) c++;
		return t.likes.size() + c;
	}

	/** Hot: only posts someone liked or commented on, the most liked and commented first. */
	static List<Post> hot(List<Post> l) {
		l.removeIf(t -> heat(t) == 0);
		l.sort((x, y) -> heat(y) != heat(x) ? heat(y) - heat(x) : Long.compare(y.stamp, x.stamp));
		return l;
	}

	boolean near(User me, Post t, double metres) {
		double d = dist(me, t.located, t.lon, t.lat);
		return d >= 0 && d <= metres;
	}

	List<Comment> comments(Post t, User me) {
		List<Comment> l = new ArrayList<>();
		for (Comment c : t.comments) if (!c.removed && (me == null || !me.black.contains(c.author.id))) l.add(c);
		return l;
	}

	List<Comment> hotComments(Post t, User me) {
		List<Comment> l = comments(t, me);
		l.removeIf(c -> c.likes.size() < cfg.getInt("hot_comment_likes"));
		l.sort((x, y) -> y.likes.size() - x.likes.size());
		return l.size() > 3 ? l.subList(0, 3) : l;
	}

	int likesReceived(User u) {
		int n = 0;
		for (Post t : posts.values()) if (t.author == u && !t.removed) n += t.likes.size();
		return n;
	}

	/** Unread activity-center events for me (others acting on my threads and comments). */
	List<Event> unread(User me) {
		List<Event> l = new ArrayList<>();
		for (Event e : events) if (e.to == me && e.stamp > me.eventSeen && !e.post.removed && !me.black.contains(e.actor.id)) l.add(0, e);
		return l;
	}

	int unreadSys(User me) {
		int n = 0;
		for (Msg m : me.sys) if (m.from == system && m.stamp > me.sysRead) n++;
		return n;
	}

	int unread(Conv c, User me) {
		long r = c.read.containsKey(me.id) ? c.read.get(me.id) : 0;
		int n = 0;
		for (Msg m : c.msgs) if (m.from != me && m.stamp > r) n++;
		return n;
	}

	boolean postingBanned(User u) {
		int n = 0;
		for (Post t : posts.values()) if (t.author == u && t.reporters.size() >= cfg.getInt("report_limit")) n++;
		return n >= cfg.getInt("report_limit");
	}

	// ---------------------------------------------------------------- paging

	/**
	 * One page of an already ordered list: p is the page wanted (1-based); st / sid give back the
	 * snapshot of the first page so later pages leave out what came after it.
	 */
	<T extends Rec> Obj page(List<T> all, Map<String, String> q, Function<T, Object> render) {
		int p = Math.max(1, intOf(q.get("p"), 1));
		long snap = p > 1 ? Math.max(longOf(q.get("st")), longOf(q.get("sid"))) : 0;
		List<T> l = new ArrayList<>();
		for (T t : all) if (snap <= 0 || t.stamp <= snap) l.add(t);
		int size = cfg.getInt("page_size");
		Arr arr = new Arr();
		for (int i = (p - 1) * size; i < Math.min(l.size(), p * size); i++) arr.put(render.apply(l.get(i)));
		if (snap <= 0) snap = stampSeq;
		return new Obj().put("list", arr).put("p", p).put("totalpage", (l.size() + size - 1) / size)
				.put("sincetime", String.valueOf(snap)).put("searchid", snap);
	}

	static int intOf(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static long longOf(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- rendering

	static String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(t));
	}

	Obj eebo(User u) {
		return new Obj().put("user_id", String.valueOf(u.id)).put("user_name", u.name).put("user_avatar", u.avatar).put("account_type", u.type);
	}

	Obj tagJson(Tag t, User on, User me) {
		Set<Integer> s = on == null ? new HashSet<>() : t.on(on);
		int cnt = s.size();
		if (on == null) for (Set<Integer> x : t.on.values()) cnt += x.size();
		return new Obj().put("id", t.id).put("word", t.word).put("word_desc", "").put("icon", t.icon)
				.put("is_me_attach", me != null && s.contains(me.id)).put("cnt_attach", cnt);
	}

	List<Tag> tagsOn(User u) {
		List<Tag> l = new ArrayList<>();
		for (Tag t : tags.values()) if (!t.on(u).isEmpty()) l.add(t);
		return l;
	}

	String latestImage(User u) {
		for (Post t : posts(null, x -> x.author == u && !x.anon && x.board == null)) if (!t.imgs.isEmpty()) return t.imgs.get(0);
		return "";
	}

	Obj userInfo(User u, User me) {
		int threads = posts(null, t -> t.author == u && t.board == null).size();
		int fans = 0;
		for (User x : users.values()) if (x.favs.containsKey(u.id)) fans++;
		String img = latestImage(u);
		Obj o = new Obj().put("user_id", String.valueOf(u.id)).put("account_id", String.valueOf(u.id))
				.put("user_name", u.name).put("user_avatar", u.avatar).put("user_intro", u.intro)
				.put("sharelink", base + "page/user/" + u.id).put("img", img).put("img_middleurl", img).put("img_originalurl", img)
				.put("count_thread", threads).put("count_homepage_viewed_byother", u.viewed).put("count_user_friend", fans)
				.put("count_thread_like", likesReceived(u)).put("count_days_used", Math.max(1, u.days.size()))
				.put("add_dt", date(u.time)).put("content", u.intro).put("action_url", "aside://user/" + u.id)
				.put("user", new Obj().put("user_name", u.name).put("account_id", String.valueOf(u.id)).put("account_type", u.type).put("user_avatar", u.avatar));
		Arr vs = new Arr();
		for (int i = u.visits.size() - 1; i >= 0 && vs.length() < 20; i--) {
			User v = (User) u.visits.get(i)[0];
			vs.put(new Obj().put("user", eebo(v)).put("date", date(u.visits.get(i)[1].time)).put("from", distDesc(dist(u, v.located, v.lon, v.lat))));
		}
		o.put("visitor_list", vs);
		Arr ts = new Arr();
		for (Tag t : tagsOn(u)) ts.put(tagJson(t, u, me));
		o.put("user_tag_list", ts);
		return o;
	}

	Obj place(Obj p) {
		// a place from the data file carries gcj02 lon/lat; one posted by the app carries its own location
		if (!p.has("lon")) return p;
		double[] bd = gcjToBd(p.getDouble("lon"), p.getDouble("lat"));
		return new Obj().put("uid", p.getString("uid")).put("name", p.getString("name")).put("address", p.optString("address"))
				.put("telephone", p.optString("telephone")).put("street_id", p.optString("street_id"))
				.put("location", new Obj().put("lat", bd[1]).put("lng", bd[0]));
	}

	/** gcj02 lon/lat of a place, wherever it came from. */
	static double[] placeLonLat(Obj p) {
		if (p.has("lon")) return new double[]{p.getDouble("lon"), p.getDouble("lat")};
		Obj l = p.optJSONObject("location");
		return l == null ? null : bdToGcj(l.getDouble("lng"), l.getDouble("lat"));
	}

	Obj image(String url) {
		Photo ph = url.startsWith(base + "photo/") ? photos.get(url.substring(base.length() + 6)) : null;
		int w = ph != null && ph.w > 0 ? ph.w : 400, h = ph != null && ph.h > 0 ? ph.h : 400;
		return new Obj().put("img", url).put("img_middleurl", url).put("img_originalurl", url).put("image_width", w).put("image_height", h);
	}

	Obj comment(Comment c, User me) {
		boolean op = c.post.anon && c.author == c.post.author;
		Obj u = op ? new Obj().put("user_id", "").put("user_name", "楼主").put("user_avatar", "")
				: new Obj().put("user_id", String.valueOf(c.author.id)).put("user_name", c.author.name).put("user_avatar", c.author.avatar);
		return new Obj().put("id", c.id).put("thread_id", c.post.id).put("user", u)
				.put("dist_desc", distDesc(dist(me, c.located, c.lon, c.lat))).put("floor_desc", c.floor + "楼")
				.put("is_like", me != null && c.likes.contains(me.id)).put("cnt_like", c.likes.size()).put("content", c.content)
				.put("is_hot", c.likes.size() >= cfg.getInt("hot_comment_likes") && c.likes.size() > 0).put("isremoved", c.removed)
				.put("user_can_delete", me != null && (me == c.author || me == c.post.author)).put("date", date(c.time));
	}

	Obj thread(Post t, User me) {
		boolean mine = me == t.author;
		String link = t.removed ? "" : t.content.replaceAll("(?s).*?(https?://\\S+).*|.*", "$1"); // the first web address in the text
		Obj u = t.anon ? new Obj().put("user_id", "").put("user_name", "匿名").put("user_avatar", "")
				: new Obj().put("user_id", String.valueOf(t.author.id)).put("user_name", t.author.name).put("user_avatar", t.author.avatar);
		Obj o = new Obj().put("id", t.id).put("user", u).put("content", t.removed ? "该内容已被删除" : t.content)
				.put("date", date(t.time)).put("dist_desc", distDesc(dist(me, t.located, t.lon, t.lat)))
				.put("cnt_like", t.likes.size()).put("cnt_dislike", t.dislikes.size()).put("cnt_comment", comments(t, null).size()).put("cnt_read", t.reads)
				.put("is_like", me != null && t.likes.contains(me.id)).put("is_dislike", me != null && t.dislikes.contains(me.id))
				.put("is_anonymous", t.anon).put("is_me", mine).put("isremoved", t.removed).put("is_recommend", false)
				.put("user_can_delete", me != null && (mine || me == t.board))
				.put("topic_owner_can_remove_thread", t.topic != null && me == t.topic.owner && !mine)
				.put("topic_id", t.topic == null ? 0 : t.topic.id)
				.put("is_black_user_for_me", me != null && me.black.contains(t.author.id))
				.put("allow_view_user_info", !t.anon)
				.put("sharelink", base + "page/thread/" + t.id).put("detail_url", link).put("detail_url_title", link.isEmpty() ? "" : "网页链接");
		String img = t.imgs.isEmpty() ? "" : t.imgs.get(0);
		Obj first = img.isEmpty() ? new Obj().put("image_width", 0).put("image_height", 0) : image(img);
		o.put("img", img).put("img_middleurl", img).put("img_originalurl", img)
				.put("image_width", first.getInt("image_width")).put("image_height", first.getInt("image_height"));
		Arr imgs = new Arr();
		for (String s : t.imgs) imgs.put(image(s));
		o.put("imgs", imgs);
		if (t.poi != null) o.put("poi", place(t.poi));
		if (t.topic != null) o.put("refer", refer(String.valueOf(t.topic.id), "来自话题", t.topic.title, 11));
		else if (t.board != null) o.put("refer", refer(String.valueOf(t.board.id), "留言给", t.board.name, 14));
		else if (t.game > 0) o.put("refer", refer("1", "来自", "真心话大冒险", 16));
		Arr hot = new Arr();
		for (Comment c : hotComments(t, me)) hot.put(comment(c, me));
		o.put("hot_comments", hot).put("comments", hot);
		Arr tw = new Arr();
		if (!t.anon) for (Tag x : tagsOn(t.author)) tw.put(x.word);
		o.put("user_tags", tw);
		if (me != null && !t.anon && me.favs.containsKey(t.author.id)) o.put("fav_user_avatar", me.favs.get(t.author.id));
		return o;
	}

	static Obj refer(String id, String title, String name, int type) {
		return new Obj().put("refer_id", id).put("refer_title", title).put("refer_name", name).put("refer_type", type);
	}

	List<Post> topicPosts(Topic tp) {
		return posts(null, t -> t.topic == tp);
	}

	Obj topic(Topic tp, User me) {
		List<Post> l = topicPosts(tp);
		Set<Integer> people = new HashSet<>();
		for (Post t : l) people.add(t.author.id);
		long seen = me != null && me.topicSeen.containsKey(tp.id) ? me.topicSeen.get(tp.id) : 0;
		int unread = 0;
		String img = "";
		Arr last = new Arr();
		for (Post t : l) {
			if (t.stamp > seen && t.author != me) unread++;
			if (img.isEmpty() && !t.imgs.isEmpty()) img = t.imgs.get(0);
			if (last.length() < 3) last.put(t.content);
		}
		double d = dist(me, tp.type == 2, tp.lon, tp.lat);
		boolean hot = l.size() + tp.followers.size() >= 10;
		Obj o = new Obj().put("id", tp.id).put("thread_sort", 1).put("title", tp.title).put("title_tips", tp.forceAnon ? "匿名话题" : (tp.forceImage ? "图片话题" : ""))
				.put("cnt_unread_thread_desc", unread > 0 && seen > 0 ? unread + "条新" : "").put("img", img)
				.put("count_info", people.size() + "人参与").put("owner", eebo(tp.owner)).put("marker", tp.draft ? "审核中" : hot ? "热" : (tp.open == 0 ? "私密" : ""))
				.put("marker_color", hot ? 0 : 2).put("note", tp.note).put("dist_desc", distDesc(d)).put("share_link", base + "page/forum/" + tp.id)
				.put("allow_post", canPost(tp, me) == null).put("is_draft", tp.draft).put("is_follow", me != null && tp.followers.contains(me.id))
				.put("last_thread_contents", last);
		if (!l.isEmpty()) o.put("last_post_dt", date(l.get(0).time));
		return o;
	}

	/** Why me may not post into the topic, or null when it may. */
	String canPost(Topic tp, User me) {
		if (me == null) return "请先登录";
		if (tp.type == 2 && me != tp.owner) {
			double d = dist(me, true, tp.lon, tp.lat);
			if (d < 0 || d > cfg.getInt("local_radius")) return "这是同城话题，只有本地的人可以发帖";
		}
		return null;
	}

	Obj dynamic(Event e, User me) {
		Comment c = e.comment;
		User who = e.actor;
		Obj body = new Obj().put("content", e.post.content).put("link", "aside://thread/" + e.post.id);
		if (!e.post.imgs.isEmpty()) {
			Obj im = image(e.post.imgs.get(0));
			body.put("image_url", im.getString("img")).put("image_width", im.getInt("image_width")).put("image_height", im.getInt("image_height"));
		}
		Obj o = new Obj().put("id", e.id)
				.put("user", new Obj().put("user_id", who.id).put("account_id", String.valueOf(who.id)).put("user_name", who.name).put("user_avatar", who.avatar))
				.put("action", e.action).put("action_message", c == null ? "" : c.content)
				.put("dist_desc", c == null || e.like ? "" : distDesc(dist(me, c.located, c.lon, c.lat)))
				.put("date", date(e.time)).put("template", 1).put("avatar", who.avatar).put("body", body);
		Arr acts = new Arr();
		if (c != null && !e.like)
			acts.put(new Obj().put("url", base + "thread/" + e.post.id + "/replycomment?commentid=" + c.id).put("title", "回复"));
		return o.put("action_list", acts);
	}

	Obj sysMessage(Msg m) {
		return new Obj().put("id", m.id).put("from_user", eebo(m.from)).put("to_user", eebo(m.to)).put("content", m.content).put("send_at", date(m.time));
	}
}
