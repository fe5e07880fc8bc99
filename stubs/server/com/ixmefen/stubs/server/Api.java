// Part of the server replacement (stand-in) for the app's own servers, used by the tests and the
// start command: the API of www.ixmefen.com and the account calls of secure.ixmefen.com, computed
// from Data and from what the app sent.
package com.ixmefen.stubs.server;

import com.ixmefen.stubs.server.StubServer.Reply;
import com.ixmefen.stubs.server.StubServer.Req;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
	static final String SESSION = "ixm_session";
	private static final List<String> STATUSES = Arrays.asList("wish", "doing", "did");
	/** sign_in_error_code and sign_up_error_code of res/values/arrays.xml; a reply's code is the index + 1. */
	private static final String[] SIGN_IN_ERRORS = { "user_not_found", "wrong_password" };
	private static final String[] SIGN_UP_ERRORS = { "email_exists", "password_mismatch", "username_exists", "password_too_short" };
	private static final Pattern RANGE = Pattern.compile("([\\[{])\\s*(\\S*)\\s+TO\\s+(\\S*)\\s*([\\]}])");
	private static final int PAGE = 10;

	private final Data d;
	private final SecureRandom m_random = new SecureRandom();

	Api(Data data) {
		d = data;
	}

	Reply www(Req r) throws Exception {
		switch (r.method + " " + r.path) {
			case "GET /suggest": return suggest(r);
			case "GET /api/v1/base/entry/hotlist": return top10(r);
			case "GET /api/v1/search/entry": return search(r);
			case "GET /api/v1/base/entry": return entry(r);
			case "GET /api/v1/base/entry/images": return media(r, false);
			case "GET /api/v1/base/entry/videos": return media(r, true);
			case "GET /api/v1/base/entry/playlinks": return playLinks(r);
			case "GET /api/v1/base/comment": return comment(r);
			case "GET /api/v1/base/comment/list": return comments(r);
			case "GET /api/v1/base/comment/hotlist": return hotComments(r);
			case "GET /api/v1/base/entry/mylist": return myCollections(r);
			case "GET /api/v1/base/collection": return collection(r);
			case "POST /api/v1/base/collection/update": return updateCollection(r);
			case "POST /api/v1/base/collection/remove": return removeCollection(r);
			case "POST /api/v1/base/comment/create": return createComment(r);
			case "POST /api/v1/base/comment/dig": return digComment(r);
			case "POST /api/v1/base/image/dig": return digImage(r);
			case "GET /api/android/receive_registration": return registration(r, true);
			case "GET /api/android/remove_registration": return registration(r, false);
			default: return Reply.of(404);
		}
	}

	Reply secure(Req r) throws Exception {
		switch (r.method + " " + r.path) {
			case "POST /signup": return signUp(r);
			case "POST /signin": return signIn(r);
			case "POST /signout": return signOut(r);
			default: return Reply.of(404);
		}
	}

	private static Reply error(String error) throws Exception {
		return Reply.json(new JSONObject().put("error", error));
	}

	private static Reply code(int code, String error) throws Exception {
		JSONObject o = new JSONObject().put("code", code);
		return Reply.json(code == 0 ? o : o.put("error", error));
	}

	/** The signed-in member from the session cookie, or null. */
	private Integer member(Req r) {
		String token = r.cookies.get(SESSION);
		return token == null ? null : d.sessions.get(token);
	}

	private JSONObject entryOf(String id) {
		return d.entries.get(Req.num(id, -1));
	}

	private static JSONObject set(List<JSONObject> all, int page, int count) throws Exception {
		JSONArray results = new JSONArray();
		int from = (Math.max(page, 1) - 1) * Math.max(count, 1);
		for (int i = from; i < all.size() && i < from + Math.max(count, 1); ++i) results.put(all.get(i));
		return new JSONObject().put("total", all.size()).put("results", results);
	}

	private List<JSONObject> entries(List<JSONObject> list) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject e : list) out.add(d.entry(e));
		return out;
	}

	private static boolean inCatalog(JSONObject e, int catalog) {
		return catalog == 1 || e.optInt("catalog") == catalog;
	}

	private static List<String> names(JSONObject e) {
		List<String> names = new ArrayList<>(Arrays.asList(e.optString("cname"), e.optString("ename")));
		names.addAll(Arrays.asList(e.optString("alias").split("/")));
		names.removeIf(String::isEmpty);
		return names;
	}

	// [0] one line "<name>\t<entry id>" for each entry name or alias holding q
	private Reply suggest(Req r) {
		String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase();
		Set<String> lines = new LinkedHashSet<>();
		for (JSONObject e : d.entries.values()) {
			for (String name : names(e)) {
				if (!q.isEmpty() && lines.size() < 10 && name.toLowerCase().contains(q)) lines.add(name + "\t" + e.optInt("id") + "\n");
			}
		}
		return Reply.bytes(String.join("", lines).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	// [1] the 10 most visited entries of a catalog (1 = all)
	private Reply top10(Req r) throws Exception {
		int catalog = Req.num(r.q("catalog_id"), -1);
		if (catalog != 1 && !d.catalogs.containsKey(catalog)) return Reply.of(404);
		List<JSONObject> list = d.entries.values().stream().filter(e -> inCatalog(e, catalog))
				.sorted(Comparator.comparingInt((JSONObject e) -> e.optInt("hits")).reversed()).limit(10).collect(Collectors.toList());
		return Reply.json(new JSONArray(entries(list)));
	}

	// [3] entries matching kw and every q clause, ordered and paged
	private Reply search(Req r) throws Exception {
		String kw = r.q("kw") == null ? "" : r.q("kw").trim().toLowerCase();
		boolean and = "and".equals(r.q("op"));
		List<String> clauses = new ArrayList<>();
		for (String pair : r.rawQuery == null ? new String[0] : r.rawQuery.split("&")) {
			if (pair.startsWith("q=")) clauses.addAll(Arrays.asList(pair.substring(2).split("%20AND%20| AND |\\+AND\\+")));
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject e : d.entries.values()) {
			boolean match = matchKeyword(e, kw, and);
			for (String clause : clauses) match = match && matchClause(e, clause);
			if (match) found.add(e);
		}
		// without orderby a list (no keyword) comes hottest first: the app shows "hits" checked then
		String order = r.q("orderby") == null ? (kw.isEmpty() ? "hits" : "") : r.q("orderby");
		switch (order) {
			case "rating": found.sort(Comparator.comparingDouble((JSONObject e) -> d.rating(e)).reversed()); break;
			case "hits": found.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("hits")).reversed()); break;
			case "update_time": found.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("update_time")).reversed()); break;
			default: break;
		}
		return Reply.json(set(entries(found), Req.num(r.q("page"), 1), PAGE));
	}

	/** A name holding the whole keyword matches; otherwise its words, all of them with op=and, any one without. */
	private static boolean matchKeyword(JSONObject e, String kw, boolean and) {
		if (kw.isEmpty()) return true;
		String names = String.join("\n", names(e)).toLowerCase();
		if (names.contains(kw)) return true;
		for (String word : kw.split("\\s+")) {
			if (names.contains(word) != and) return !and;
		}
		return and;
	}

	/** field:(v1+v2) matches when a value of the field equals one of the values; year:{min TO max} is a range. */
	private boolean matchClause(JSONObject e, String clause) {
		int colon = clause.indexOf(':');
		if (colon < 0) return false;
		String field = StubServer.decode(clause.substring(0, colon)), value = clause.substring(colon + 1);
		List<String> values = new ArrayList<>();
		switch (field) {
			case "catalog.name":
				values.add(d.catalogs.getOrDefault(e.optInt("catalog"), ""));
				values.add(e.optString("subcatalog"));
				break;
			case "year":
				values.add(String.valueOf(e.optJSONObject("release_date").optInt("year")));
				break;
			case "alias":
				values.addAll(Arrays.asList(e.optString("alias").split("/")));
				break;
			default:
				values.addAll(Data.strings(e.optJSONArray(field)));
		}
		Matcher range = RANGE.matcher(StubServer.decode(value).trim());
		if (field.equals("year") && range.matches()) {
			int year = Integer.parseInt(values.get(0));
			int min = Req.num(range.group(2), Integer.MIN_VALUE), max = Req.num(range.group(3), Integer.MAX_VALUE);
			return (range.group(1).equals("[") ? year >= min : year > min) && (range.group(4).equals("]") ? year <= max : year < max);
		}
		if (value.startsWith("(") && value.endsWith(")")) value = value.substring(1, value.length() - 1);
		// values were URL-encoded one by one and joined with "+", so a value with a space spans several parts
		String[] parts = value.split("\\+");
		Set<String> wanted = new LinkedHashSet<>();
		for (int i = 0; i < parts.length; ++i) {
			StringBuilder sb = new StringBuilder();
			for (int j = i; j < parts.length; ++j) {
				sb.append(j > i ? " " : "").append(StubServer.decode(parts[j]));
				wanted.add(sb.toString().trim().toLowerCase());
			}
		}
		for (String v : values) {
			if (!v.isEmpty() && wanted.contains(v.trim().toLowerCase())) return true;
		}
		return false;
	}

	// [4] the entry with its first images and videos and its newest comments
	private Reply entry(Req r) throws Exception {
		JSONObject e = entryOf(r.q("entry_id"));
		if (e == null) return Reply.of(404);
		int id = e.getInt("id");
		JSONObject o = d.entry(e).put("contents", e.optString("contents"));
		JSONArray images = new JSONArray(), videos = new JSONArray(), comments = new JSONArray();
		for (Data.Media m : d.mediaOf(id, false)) if (images.length() < Req.num(r.q("relative_images"), 0)) images.put(d.media(m));
		for (Data.Media m : d.mediaOf(id, true)) if (videos.length() < Req.num(r.q("relative_videos"), 0)) videos.put(d.media(m));
		for (Data.Comment c : d.thread(id, -1, -1)) if (comments.length() < Req.num(r.q("relative_comments"), 0)) comments.put(d.comment(c, 0));
		return Reply.json(o.put("relative_images", images).put("relative_videos", videos).put("relative_comments", comments));
	}

	// [5] [8] all images or videos of the entry
	private Reply media(Req r, boolean video) throws Exception {
		JSONObject e = entryOf(r.q("entry_id"));
		if (e == null) return Reply.of(404);
		List<JSONObject> list = new ArrayList<>();
		for (Data.Media m : d.mediaOf(e.getInt("id"), video)) list.add(d.media(m));
		return Reply.json(set(list, Req.num(r.q("page"), 1), Req.num(r.q("count"), PAGE)));
	}

	// [7] the entry's platforms with their link counts, and the links (of one platform when asked)
	private Reply playLinks(Req r) throws Exception {
		JSONObject e = entryOf(r.q("entry_id"));
		if (e == null) return Reply.of(404);
		String platform = r.q("platform") == null ? "" : r.q("platform");
		List<JSONObject> links = Data.objects(e.getJSONArray("playlinks")), results = new ArrayList<>();
		JSONArray platforms = new JSONArray();
		for (JSONObject p : Data.objects(d.platforms)) {
			long count = links.stream().filter(l -> l.optString("platform").equals(p.optString("name"))).count();
			if (count > 0) platforms.put(new JSONObject().put("name", p.optString("name")).put("title", p.optString("title")).put("count", count));
		}
		for (int i = 0; i < links.size(); ++i) {
			JSONObject l = links.get(i);
			if (!platform.isEmpty() && !platform.equals(l.optString("platform"))) continue;
			results.add(new JSONObject().put("id", e.getInt("id") * 100 + i + 1).put("title", l.optString("title")).put("uri", l.optString("uri"))
					.put("thumbnail", e.optString("play_thumbnail")).put("platform", l.optString("platform")));
		}
		return Reply.json(new JSONObject().put("platform", platforms).put("playlinks", set(results, 1, Req.num(r.q("count"), PAGE))));
	}

	// [9] one comment
	private Reply comment(Req r) throws Exception {
		Data.Comment c = d.comments.get(Req.num(r.q("comment_id"), -1));
		return c == null ? Reply.of(404) : Reply.json(d.comment(c, 0));
	}

	// [10] the comments of an entry, an image or a comment, newest first, 10 a page
	private Reply comments(Req r) throws Exception {
		List<Data.Comment> list;
		if (r.q("parent_comment_id") != null) {
			Data.Comment parent = d.comments.get(Req.num(r.q("parent_comment_id"), -1));
			if (parent == null) return Reply.of(404);
			list = d.thread(parent.entry, parent.image, parent.id);
		}
		else if (r.q("image_id") != null) {
			Data.Media m = d.media.get(Req.num(r.q("image_id"), -1));
			if (m == null) return Reply.of(404);
			list = d.thread(m.entry, m.id, -1);
		}
		else {
			JSONObject e = entryOf(r.q("entry_id"));
			if (e == null) return Reply.of(404);
			list = d.thread(e.getInt("id"), -1, -1);
		}
		List<JSONObject> out = new ArrayList<>();
		for (Data.Comment c : list) out.add(d.comment(c, "1".equals(r.q("subcomments")) ? 3 : 0));
		return Reply.json(set(out, Req.num(r.q("page"), 1), PAGE));
	}

	// [11] up to 10 hot comments of the entry, most digs first, as a bare array
	private Reply hotComments(Req r) throws Exception {
		JSONObject e = entryOf(r.q("entry_id"));
		if (e == null) return Reply.of(404);
		JSONArray out = new JSONArray();
		List<Data.Comment> hot = d.thread(e.getInt("id"), -1, -1).stream().filter(c -> c.digups >= Data.HOT_DIGUPS)
				.sorted(Comparator.comparingInt((Data.Comment c) -> c.digups).reversed()).limit(10).collect(Collectors.toList());
		for (Data.Comment c : hot) out.put(d.comment(c, 0));
		return Reply.json(out);
	}

	// [12] the member's collected entries of a catalog with a status, last collected first
	private Reply myCollections(Req r) throws Exception {
		Integer member = member(r);
		if (member == null) return Reply.of(401);
		int catalog = Req.num(r.q("catalog_id"), -1);
		String status = r.q("status");
		if (catalog != 1 && !d.catalogs.containsKey(catalog)) return Reply.of(404);
		if (!STATUSES.contains(status)) return Reply.of(400);
		List<Map.Entry<Integer, Data.Coll>> colls = d.collectionsOf(member).entrySet().stream()
				.filter(c -> c.getValue().status.equals(status) && d.entries.containsKey(c.getKey()) && inCatalog(d.entries.get(c.getKey()), catalog))
				.sorted(Comparator.comparingLong((Map.Entry<Integer, Data.Coll> c) -> c.getValue().time).thenComparingInt(c -> c.getKey()).reversed())
				.collect(Collectors.toList());
		List<JSONObject> list = new ArrayList<>();
		for (Map.Entry<Integer, Data.Coll> c : colls) list.add(d.entries.get(c.getKey()));
		return Reply.json(set(entries(list), Req.num(r.q("page"), 1), PAGE));
	}

	// [13] the member's status and score for the entry ("" and 0 when not collected)
	private Reply collection(Req r) throws Exception {
		Integer member = member(r);
		if (member == null) return Reply.of(401);
		JSONObject e = entryOf(r.q("entry_id"));
		if (e == null) return Reply.of(404);
		Data.Coll c = d.collectionsOf(member).get(e.getInt("id"));
		return Reply.json(new JSONObject().put("status", c == null ? "" : c.status).put("score", c == null ? 0 : c.score));
	}

	// [14] stores the member's status, score and note for the entry
	private Reply updateCollection(Req r) throws Exception {
		Integer member = member(r);
		if (member == null) return error("not_signed_in");
		JSONObject e = entryOf(r.f("entry_id"));
		if (e == null) return error("entry_not_found");
		if (!STATUSES.contains(r.f("status"))) return error("invalid_status");
		int score = Req.num(r.f("score"), 0);
		if (score < 0 || score > 5) return error("invalid_score");
		Data.Coll c = d.collectionsOf(member).computeIfAbsent(e.getInt("id"), k -> new Data.Coll());
		c.status = r.f("status");
		c.score = score;
		c.content = r.f("content") == null ? "" : r.f("content");
		c.time = Data.now();
		return error("");
	}

	// [15] drops the member's collection of the entry
	private Reply removeCollection(Req r) throws Exception {
		Integer member = member(r);
		if (member == null) return error("not_signed_in");
		return d.collectionsOf(member).remove(Req.num(r.f("entry_id"), -1)) == null ? error("not_collected") : error("");
	}

	// [16] stores a comment of the member on an entry, an image or another comment
	private Reply createComment(Req r) throws Exception {
		Integer member = member(r);
		if (member == null) return error("not_signed_in");
		JSONObject e = entryOf(r.f("entry_id"));
		if (e == null) return error("entry_not_found");
		int entry = e.getInt("id"), image = Req.num(r.f("image_id"), -1), parent = Req.num(r.f("parent_comment_id"), -1);
		String content = r.f("content") == null ? "" : r.f("content").trim();
		if (content.isEmpty()) return error("empty_content");
		if (image >= 0 && (!d.media.containsKey(image) || d.media.get(image).entry != entry)) return error("image_not_found");
		if (parent >= 0 && (!d.comments.containsKey(parent) || d.comments.get(parent).entry != entry)) return error("comment_not_found");
		if (r.f("status") != null && !STATUSES.contains(r.f("status"))) return error("invalid_status");
		int score = Req.num(r.f("score"), 0);
		if (score < 0 || score > 5) return error("invalid_score");
		Data.Comment c = new Data.Comment();
		c.id = d.nextComment++;
		c.entry = entry;
		c.image = image >= 0 ? image : parent >= 0 ? d.comments.get(parent).image : -1;
		c.parent = parent;
		c.member = member;
		c.time = Data.now();
		c.contents = content;
		c.status = r.f("status") == null ? "" : r.f("status");
		c.score = score;
		d.comments.put(c.id, c);
		return error("");
	}

	// [17] one dig up or down per member and comment
	private Reply digComment(Req r) throws Exception {
		Integer member = member(r);
		if (member == null) return error("not_signed_in");
		Data.Comment c = d.comments.get(Req.num(r.f("comment_id"), -1));
		if (c == null) return error("comment_not_found");
		String adv = r.f("adv");
		if (!"up".equals(adv) && !"down".equals(adv)) return error("invalid_adv");
		if (!d.digs.add("c" + member + ":" + c.id)) return error("already_dug");
		if (adv.equals("up")) c.digups++;
		else c.digdowns++;
		return error("");
	}

	// [18] one dig up per member and image
	private Reply digImage(Req r) throws Exception {
		Integer member = member(r);
		if (member == null) return error("not_signed_in");
		Data.Media m = d.media.get(Req.num(r.f("image_id"), -1));
		if (m == null) return error("image_not_found");
		if (!"up".equals(r.f("adv"))) return error("invalid_adv");
		if (!d.digs.add("i" + member + ":" + m.id)) return error("already_dug");
		m.digups++;
		return error("");
	}

	// [22] [23] binds (signed-in member only) or unbinds a device, both checked by sign
	private Reply registration(Req r, boolean bind) throws Exception {
		int id = Req.num(r.q("member_id"), -1);
		String registration = r.q("registration_id") == null ? "" : r.q("registration_id");
		String sign = Data.md5(("member_id=" + id + "&registration_id=" + URLEncoder.encode(registration, "UTF-8") + d.secret).getBytes(StandardCharsets.UTF_8));
		if (bind && member(r) == null) return code(1, "not_signed_in");
		if (!d.members.containsKey(id) || bind && member(r) != id) return code(2, "member_mismatch");
		if (!sign.equals(r.q("sign"))) return code(3, "bad_sign");
		if (bind) d.devices.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(registration);
		else if (!d.devices.getOrDefault(id, Set.of()).contains(registration)) return code(4, "not_bound");
		else d.devices.get(id).remove(registration);
		return code(0, null);
	}

	// [19] stores a new member when name and e-mail are free and the passwords agree
	private Reply signUp(Req r) throws Exception {
		String name = r.f("username") == null ? "" : r.f("username").trim(), email = r.f("email") == null ? "" : r.f("email").trim();
		String password = r.f("password") == null ? "" : r.f("password");
		for (Data.Member m : d.members.values()) {
			if (m.name.equalsIgnoreCase(name)) return code(3, SIGN_UP_ERRORS[2]);
			if (m.email.equalsIgnoreCase(email)) return code(1, SIGN_UP_ERRORS[0]);
		}
		if (!password.equals(r.f("confirm_password"))) return code(2, SIGN_UP_ERRORS[1]);
		if (password.length() < 6) return code(4, SIGN_UP_ERRORS[3]);
		Data.Member m = new Data.Member();
		m.id = d.nextMember++;
		m.name = name;
		m.email = email;
		m.password = password;
		m.avatar = "";
		d.members.put(m.id, m);
		return code(0, null);
	}

	// [20] checks name (or e-mail) and password, opens a session and sets the member cookies
	private Reply signIn(Req r) throws Exception {
		String name = r.f("username") == null ? "" : r.f("username").trim();
		for (Data.Member m : d.members.values()) {
			if (!m.name.equalsIgnoreCase(name) && !m.email.equalsIgnoreCase(name)) continue;
			if (!m.password.equals(r.f("password"))) return code(2, SIGN_IN_ERRORS[1]);
			byte[] bytes = new byte[16];
			m_random.nextBytes(bytes);
			String token = Data.md5(bytes);
			d.sessions.put(token, m.id);
			String attributes = "; Domain=.ixmefen.com; Path=/";
			return code(0, null).header("Set-Cookie", "member_id=" + m.id + attributes)
					.header("Set-Cookie", "member_name=" + URLEncoder.encode(m.name, "UTF-8") + attributes)
					.header("Set-Cookie", SESSION + "=" + token + attributes);
		}
		return code(1, SIGN_IN_ERRORS[0]);
	}

	// [21] ends the session the request carries, if any
	private Reply signOut(Req r) throws Exception {
		if (r.cookies.get(SESSION) != null) d.sessions.remove(r.cookies.get(SESSION));
		return code(0, null);
	}
}
