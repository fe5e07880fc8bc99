// Part of the server replacement (stand-in) for the app's own servers, used by the tests and the
// start command: the catalog, members and media read from stubs/data/data.json, plus the state the
// app changes (comments, digs, collections, members, sessions, device bindings), kept in memory.
package com.ixmefen.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Data {
	/** A comment with at least this many digs up is hot. */
	static final int HOT_DIGUPS = 3;

	static final class Member { int id; String name, email, password, avatar; }
	static final class Media { int id, entry, member, digups; long time; String key, name, uri; boolean video; }
	static final class Comment { int id, entry, image = -1, parent = -1, member, score, digups, digdowns; long time; String contents, status; }
	static final class Coll { String status, content; int score; long time; }

	final File dir;
	final Map<Integer, String> catalogs = new LinkedHashMap<>();
	final JSONArray platforms;
	final Map<Integer, Member> members = new LinkedHashMap<>();
	final Map<Integer, JSONObject> entries = new LinkedHashMap<>();
	final Map<Integer, Media> media = new LinkedHashMap<>();
	final Map<Integer, Comment> comments = new LinkedHashMap<>();
	/** member id -> entry id -> collection */
	final Map<Integer, Map<Integer, Coll>> collections = new HashMap<>();
	/** session cookie value -> member id */
	final Map<String, Integer> sessions = new HashMap<>();
	/** member id -> registration ids */
	final Map<Integer, Set<String>> devices = new HashMap<>();
	/** "c<member>:<comment>" and "i<member>:<image>" */
	final Set<String> digs = new HashSet<>();
	final String secret;
	final byte[] apiUrls, apk;
	final String apkMd5;
	final long startTime = now();
	JSONObject version;
	long versionTime = startTime;
	int nextComment, nextMember;

	Data(File dir) throws Exception {
		this.dir = dir;
		JSONObject d = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
		for (JSONObject c : objects(d.getJSONArray("catalogs"))) catalogs.put(c.getInt("id"), c.getString("name"));
		platforms = d.getJSONArray("platforms");
		for (JSONObject o : objects(d.getJSONArray("members"))) {
			Member m = new Member();
			m.id = o.getInt("id"); m.name = o.getString("name"); m.email = o.getString("email");
			m.password = o.getString("password"); m.avatar = o.optString("avatar");
			members.put(m.id, m);
			nextMember = Math.max(nextMember, m.id + 1);
		}
		for (JSONObject o : objects(d.getJSONArray("entries"))) entries.put(o.getInt("id"), o);
		for (String kind : new String[] { "images", "videos" }) {
			for (JSONObject o : objects(d.getJSONArray(kind))) {
				Media m = new Media();
				m.id = o.getInt("id"); m.entry = o.getInt("entry_id"); m.member = o.getInt("member_id");
				m.digups = o.optInt("digups"); m.time = o.getLong("create_time"); m.key = o.getString("thumbnail");
				m.video = kind.equals("videos"); m.name = o.optString("name"); m.uri = o.optString("uri");
				media.put(m.id, m);
			}
		}
		for (JSONObject o : objects(d.getJSONArray("comments"))) {
			Comment c = new Comment();
			c.id = o.getInt("id"); c.entry = o.getInt("entry_id"); c.image = o.optInt("image_id", -1);
			c.parent = o.optInt("parent_comment_id", -1); c.member = o.getInt("member_id"); c.time = o.getLong("create_time");
			c.contents = o.getString("contents"); c.status = o.optString("review_status"); c.score = o.optInt("score");
			c.digups = o.optInt("digups"); c.digdowns = o.optInt("digdowns");
			comments.put(c.id, c);
			nextComment = Math.max(nextComment, c.id + 1);
		}
		for (JSONObject o : objects(d.getJSONArray("collections"))) {
			Coll c = new Coll();
			c.status = o.getString("status"); c.score = o.optInt("score"); c.time = o.getLong("time"); c.content = "";
			collectionsOf(o.getInt("member_id")).put(o.getInt("entry_id"), c);
		}
		ArrayList<String> urls = new ArrayList<>();
		JSONArray u = d.getJSONArray("api_urls");
		for (int i = 0; i < u.length(); ++i) urls.add(u.getString(i));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(urls);
		}
		apiUrls = bytes.toByteArray();
		secret = d.getString("sign_secret");
		version = d.getJSONObject("version");
		apk = Files.readAllBytes(new File(dir, version.getString("apk")).toPath());
		apkMd5 = md5(apk);
	}

	static long now() {
		return Instant.now().getEpochSecond();
	}

	static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); ++i) list.add(a.optJSONObject(i));
		return list;
	}

	static List<String> strings(JSONArray a) {
		List<String> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); ++i) list.add(a.optString(i));
		return list;
	}

	Map<Integer, Coll> collectionsOf(int member) {
		return collections.computeIfAbsent(member, k -> new HashMap<>());
	}

	/** Top-level comments of an entry (image -1), of an image, or the replies to a comment (parent set), newest first. */
	List<Comment> thread(int entry, int image, int parent) {
		return comments.values().stream()
				.filter(c -> parent >= 0 ? c.parent == parent
						: c.parent < 0 && (image >= 0 ? c.image == image : c.entry == entry && c.image < 0))
				.sorted(Comparator.comparingLong((Comment c) -> c.time).thenComparingInt(c -> c.id).reversed())
				.collect(Collectors.toList());
	}

	List<Media> mediaOf(int entry, boolean video) {
		return media.values().stream().filter(m -> m.entry == entry && m.video == video).collect(Collectors.toList());
	}

	/** Votes per score 1..5: the data's votes plus every member's collection score for the entry. */
	int[] votes(JSONObject e) {
		int[] v = new int[6];
		JSONObject base = e.optJSONObject("votes");
		for (int i = 1; i <= 5; ++i) v[i] = base == null ? 0 : base.optInt(String.valueOf(i));
		for (Map<Integer, Coll> m : collections.values()) {
			Coll c = m.get(e.optInt("id"));
			if (c != null && c.score >= 1 && c.score <= 5) v[c.score]++;
		}
		return v;
	}

	double rating(JSONObject e) {
		int[] v = votes(e);
		int n = 0, sum = 0;
		for (int i = 1; i <= 5; ++i) { n += v[i]; sum += i * v[i]; }
		return n == 0 ? 0 : Math.round(sum * 20.0 / n) / 10.0;
	}

	JSONObject member(int id) throws JSONException {
		Member m = members.get(id);
		return new JSONObject().put("id", id).put("name", m == null ? "" : m.name).put("avatar", m == null ? "" : m.avatar);
	}

	JSONObject entry(JSONObject e) throws JSONException {
		int id = e.getInt("id"), catalog = e.getInt("catalog");
		JSONObject o = new JSONObject().put("id", id);
		o.put("catalog", new JSONArray().put(new JSONObject().put("id", catalog).put("movie", "").put("name", catalogs.get(catalog))));
		for (String k : new String[] { "thumbnail", "cname", "ename", "alias", "play_thumbnail" }) o.put(k, e.optString(k));
		for (String k : new String[] { "kind", "director", "actor", "country", "developer", "publisher" }) {
			o.put(k, e.has(k) ? e.getJSONArray(k) : new JSONArray());
		}
		o.put("rating", rating(e));
		int[] v = votes(e);
		JSONObject vote = new JSONObject();
		for (int i = 1; i <= 5; ++i) vote.put(String.valueOf(i), v[i]);
		o.put("vote_info", vote);
		o.put("release_date", e.getJSONObject("release_date"));
		o.put("episodes", e.optInt("episodes"));
		o.put("can_play", e.getJSONArray("playlinks").length() > 0);
		o.put("images", mediaOf(id, false).size());
		o.put("videos", mediaOf(id, true).size());
		o.put("comments", thread(id, -1, -1).size());
		o.put("update_time", e.optLong("update_time"));
		return o;
	}

	JSONObject media(Media m) throws JSONException {
		JSONObject o = new JSONObject().put("id", m.id).put("thumbnail", m.key).put("create_time", m.time)
				.put("member", member(m.member)).put("digups", m.digups).put("comments", thread(m.entry, m.id, -1).size());
		if (m.video) o.put("name", m.name).put("uri", m.uri);
		return o;
	}

	/** digdowns go out as zero or less: the client shows and lowers them so (CommentItemButton). */
	JSONObject comment(Comment c, int subcomments) throws JSONException {
		List<Comment> replies = thread(c.entry, c.image, c.id);
		JSONObject o = new JSONObject().put("id", c.id).put("member", member(c.member)).put("create_time", c.time)
				.put("contents", c.contents).put("review_status", c.status).put("score", c.score)
				.put("is_hot", c.digups >= HOT_DIGUPS).put("digups", c.digups).put("digdowns", -c.digdowns)
				.put("replies", replies.size());
		if (subcomments > 0) {
			JSONArray subs = new JSONArray();
			for (Comment r : replies.subList(0, Math.min(subcomments, replies.size()))) subs.put(comment(r, 0));
			o.put("subcomments", subs);
		}
		return o;
	}

	JSONObject versionInfo() throws JSONException {
		return new JSONObject().put("version_code", version.getInt("version_code")).put("version_name", version.getString("version_name"))
				.put("md5", apkMd5).put("description", version.getString("description"))
				.put("coercive_versions", version.getJSONArray("coercive_versions"))
				.put("apk_uri", "http://download.example/emulebase/" + version.getString("apk"));
	}
}
