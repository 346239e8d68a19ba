// Catalog of the small working replacement of the comic server (test-side code, not the real server):
// the comics, authors, tags, chapters and apps read from catalog.json, and their JSON shapes of PROTOCOL.md.
package com.qualatec.nciyuan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The catalog and its JSON rendering. Not thread-safe: ComicServer calls it under its lock. */
class Catalog {
	static final String[] BADGES = {"accredit", "hatch", "single", "sign", "match", "norm"};

	static class Author {
		String id;
		String name;
	}

	static class Tag {
		String id;
		String name;
	}

	static class Chapter {
		String id;
		String name;
		String comicId;
		int pages;

		String imageId(int page) {
			return id + "-" + page;
		}
	}

	static class Comic {
		String id;
		String name;
		String description;
		String authorId;
		String readOrder;
		int hot;
		long updateTime;
		final List<String> tags = new ArrayList<>();
		final Map<String, Boolean> badges = new LinkedHashMap<>();
		final List<Chapter> chapters = new ArrayList<>();

		Chapter lastChapter() {
			return chapters.isEmpty() ? null : chapters.get(chapters.size() - 1);
		}
	}

	static class App {
		String id;
		String name;
		String author;
		String recommend;
		String pkg;
		String desc;
		int screenshots;
	}

	final Map<String, Author> authors = new LinkedHashMap<>();
	final Map<String, Tag> tags = new LinkedHashMap<>();
	final Map<String, Comic> comics = new LinkedHashMap<>();
	final Map<String, Chapter> chapters = new LinkedHashMap<>();
	final Map<String, App> apps = new LinkedHashMap<>();
	/** The tag shown in recommend element 1, or null for a comic there. */
	String bigSlotTag;

	/** Base of every URL given out, "http://127.0.0.1:PORT". */
	String base = "";

	static Catalog load() {
		try (InputStream in = ComicServer.class.getResourceAsStream("catalog.json")) {
			if (in == null) {
				throw new IllegalStateException("catalog.json not found beside ComicServer");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new Catalog(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read catalog.json", e);
		}
	}

	private Catalog(JSONObject root) throws JSONException {
		bigSlotTag = root.isNull("big_slot_tag") ? null : root.getString("big_slot_tag");
		JSONArray list = root.getJSONArray("authors");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Author a = new Author();
			a.id = o.getString("author_id");
			a.name = o.getString("author_name");
			authors.put(a.id, a);
		}
		list = root.getJSONArray("tags");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Tag t = new Tag();
			t.id = o.getString("tag_id");
			t.name = o.getString("tag_name");
			tags.put(t.id, t);
		}
		list = root.getJSONArray("comics");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Comic c = new Comic();
			c.id = o.getString("comic_id");
			c.name = o.getString("comic_name");
			c.description = o.optString("description", "");
			c.authorId = o.getString("author_id");
			c.readOrder = o.optString("read_order", "0");
			c.hot = o.optInt("hot");
			c.updateTime = o.optLong("update_time");
			JSONArray t = o.getJSONArray("tags");
			for (int j = 0; j < t.length(); j++) {
				c.tags.add(t.getString(j));
			}
			for (String badge : BADGES) {
				c.badges.put(badge, o.optBoolean(badge));
			}
			comics.put(c.id, c);
			JSONArray ch = o.getJSONArray("chapters");
			for (int j = 0; j < ch.length(); j++) {
				JSONObject co = ch.getJSONObject(j);
				addChapter(c, co.getString("chapter_name"), co.getInt("pages"));
			}
		}
		list = root.getJSONArray("apps");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			App a = new App();
			a.id = o.getString("apk_id");
			a.name = o.getString("apk_name");
			a.author = o.optString("comic_author", "");
			a.recommend = o.optString("recommend", "");
			a.pkg = o.optString("app_package", "");
			a.desc = o.optString("apk_desc", "");
			a.screenshots = o.optInt("screenshots", 2);
			apps.put(a.id, a);
		}
	}

	/** Appends a chapter (id "<comic_id>-<n>") to the comic; it becomes the comic's newest one. */
	Chapter addChapter(Comic c, String name, int pages) {
		Chapter ch = new Chapter();
		ch.comicId = c.id;
		ch.id = c.id + "-" + (c.chapters.size() + 1);
		ch.name = name;
		ch.pages = pages;
		c.chapters.add(ch);
		chapters.put(ch.id, ch);
		return ch;
	}

	/** True when the image id names a page of a chapter of the catalog. */
	boolean hasImage(String imageId) {
		int dash = imageId.lastIndexOf('-');
		if (dash < 0) {
			return false;
		}
		Chapter ch = chapters.get(imageId.substring(0, dash));
		try {
			int page = Integer.parseInt(imageId.substring(dash + 1));
			return ch != null && page >= 1 && page <= ch.pages;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	int comicsOf(String authorId) {
		int n = 0;
		for (Comic c : comics.values()) {
			if (c.authorId.equals(authorId)) {
				n++;
			}
		}
		return n;
	}

	/** All comics, hottest first, then the most recently updated. */
	List<Comic> byHot() {
		List<Comic> list = new ArrayList<>(comics.values());
		list.sort(Comparator.comparingInt((Comic c) -> -c.hot)
				.thenComparing(Comparator.comparingLong((Comic c) -> c.updateTime).reversed()));
		return list;
	}

	String url(String path) {
		return base + path;
	}

	// ---- JSON shapes of PROTOCOL.md ----

	JSONObject comicJson(Comic c) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("comic_id", c.id);
		o.put("comic_name", c.name);
		o.put("cover_url", url("/cover/" + c.id + ".png"));
		o.put("cover_url_l", url("/cover/" + c.id + "_l.png"));
		o.put("obj_type", 1);
		o.put("description", c.description);
		o.put("hot", c.hot);
		Chapter last = c.lastChapter();
		o.put("last_update_chapter", last == null ? "" : last.name);
		o.put("read_order", c.readOrder);
		for (Map.Entry<String, Boolean> b : c.badges.entrySet()) {
			o.put(b.getKey(), b.getValue().booleanValue());
		}
		Author a = authors.get(c.authorId);
		JSONObject author = new JSONObject();
		author.put("author_id", c.authorId);
		author.put("author_name", a == null ? "" : a.name);
		author.put("comic_num", comicsOf(c.authorId));
		o.put("author", author);
		o.put("tags", new JSONArray(c.tags));
		JSONArray chs = new JSONArray();
		for (Chapter ch : c.chapters) {
			chs.put(chapterJson(ch, false));
		}
		o.put("chapters", chs);
		if (last != null) {
			o.put("last_chapter", chapterJson(last, false));
		}
		return o;
	}

	/** A recommend element that stands for a tag: obj_type 3, comic_id = the tag id. */
	JSONObject tagAsComicJson(Tag t) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("comic_id", t.id);
		o.put("comic_name", t.name);
		o.put("cover_url", url("/tag/" + t.id + ".png"));
		o.put("cover_url_l", url("/tag/" + t.id + ".png"));
		o.put("obj_type", 3);
		o.put("description", "");
		o.put("hot", 0);
		o.put("last_update_chapter", "");
		o.put("read_order", "0");
		for (String badge : BADGES) {
			o.put(badge, false);
		}
		JSONObject author = new JSONObject();
		author.put("author_id", "");
		author.put("author_name", "");
		author.put("comic_num", 0);
		o.put("author", author);
		o.put("tags", new JSONArray());
		o.put("chapters", new JSONArray());
		return o;
	}

	JSONObject chapterJson(Chapter ch, boolean withImages) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("chapter_id", ch.id);
		o.put("chapter_name", ch.name);
		o.put("comic_id", ch.comicId);
		o.put("image_num", ch.pages);
		if (withImages) {
			JSONArray images = new JSONArray();
			for (int p = 1; p <= ch.pages; p++) {
				JSONObject img = new JSONObject();
				img.put("image_id", ch.imageId(p));
				img.put("image_url", url("/img/" + ch.imageId(p) + ".png"));
				img.put("real_image_url", "");
				img.put("capture_url", "");
				img.put("chapter_id", ch.id);
				images.put(img);
			}
			o.put("image_list", images);
		}
		return o;
	}

	JSONObject tagJson(Tag t) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("tag_id", t.id);
		o.put("tag_name", t.name);
		o.put("cover_url", url("/tag/" + t.id + ".png"));
		return o;
	}

	JSONObject appJson(App a, long size) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("apk_id", a.id);
		o.put("apk_name", a.name);
		o.put("apk_cover_url", url("/apk/" + a.id + ".png"));
		o.put("comic_author", a.author);
		o.put("recommend", a.recommend);
		o.put("app_package", a.pkg);
		o.put("apk_download_url", url("/apk/" + a.id + ".apk"));
		o.put("apk_desc", a.desc);
		JSONArray shots = new JSONArray();
		for (int i = 1; i <= a.screenshots; i++) {
			shots.put(url("/apk/" + a.id + "-" + i + ".png"));
		}
		o.put("apk_image_urls", shots);
		o.put("app_size", size);
		return o;
	}
}
