// Catalog of the small working replacement of the comic server (test-side code, not the real server):
// the comics, authors, tags, chapters and apps read from catalog.json, and their JSON shapes as the result beans in net/bean read them.
package com.qualatec.nciyuan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
		String id, name;
	}

	static class Tag {
		String id, name;
	}

	static class Chapter {
		String id, name, comicId;
		int pages;

		String imageId(int page) {
			return id + "-" + page;
		}
	}

	static class Comic {
		String id, name, description = "", authorId = "", readOrder = "0";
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
		String id, name, author, recommend, pkg, desc;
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
			return new Catalog(new JSONObject(new String(ComicServer.readAll(in), StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read catalog.json", e);
		}
	}

	private Catalog(JSONObject root) throws JSONException {
		bigSlotTag = root.isNull("big_slot_tag") ? null : root.getString("big_slot_tag");
		JSONArray list = root.getJSONArray("authors");
		for (int i = 0; i < list.length(); i++) {
			Author a = new Author();
			a.id = list.getJSONObject(i).getString("author_id");
			a.name = list.getJSONObject(i).getString("author_name");
			authors.put(a.id, a);
		}
		list = root.getJSONArray("tags");
		for (int i = 0; i < list.length(); i++) {
			Tag t = new Tag();
			t.id = list.getJSONObject(i).getString("tag_id");
			t.name = list.getJSONObject(i).getString("tag_name");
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
				addChapter(c, ch.getJSONObject(j).getString("chapter_name"), ch.getJSONObject(j).getInt("pages"));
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

	/** True when the image id ("<chapter_id>-<page>") names a page of a chapter of the catalog. */
	boolean hasImage(String imageId) {
		int dash = imageId.lastIndexOf('-');
		Chapter ch = dash < 0 ? null : chapters.get(imageId.substring(0, dash));
		try {
			int page = ch == null ? 0 : Integer.parseInt(imageId.substring(dash + 1));
			return page >= 1 && page <= ch.pages;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	int comicsOf(String authorId) {
		int n = 0;
		for (Comic c : comics.values()) {
			n += c.authorId.equals(authorId) ? 1 : 0;
		}
		return n;
	}

	/** All comics, hottest first, then the most recently updated. */
	List<Comic> byHot() {
		List<Comic> list = new ArrayList<>(comics.values());
		list.sort(Comparator.comparingInt((Comic c) -> -c.hot).thenComparingLong(c -> -c.updateTime));
		return list;
	}

	String url(String path) {
		return base + path;
	}

	/** A JSON object from key, value pairs (a null value leaves the key out). */
	static JSONObject obj(Object... keysAndValues) {
		return with(new JSONObject(), keysAndValues);
	}

	/** Puts the key, value pairs into o and returns it. */
	static JSONObject with(JSONObject o, Object... keysAndValues) {
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	// ---- JSON shapes the result beans in net/bean read ----

	JSONObject comicJson(Comic c) {
		Chapter last = c.lastChapter();
		Author a = authors.get(c.authorId);
		JSONArray chs = new JSONArray();
		for (Chapter ch : c.chapters) {
			chs.put(chapterJson(ch, false));
		}
		JSONObject o = obj("comic_id", c.id, "comic_name", c.name,
				"cover_url", url("/cover/" + c.id + ".png"), "cover_url_l", url("/cover/" + c.id + "_l.png"),
				"obj_type", 1, "description", c.description, "hot", c.hot,
				"last_update_chapter", last == null ? "" : last.name, "read_order", c.readOrder,
				"author", obj("author_id", c.authorId, "author_name", a == null ? "" : a.name, "comic_num", comicsOf(c.authorId)),
				"tags", new JSONArray(c.tags), "chapters", chs,
				"last_chapter", last == null ? null : chapterJson(last, false));
		for (Map.Entry<String, Boolean> b : c.badges.entrySet()) {
			with(o, b.getKey(), b.getValue());
		}
		return o;
	}

	/** A recommend element that stands for a tag: the Comic shape, obj_type 3, comic_id = the tag id. */
	JSONObject tagAsComicJson(Tag t) {
		Comic c = new Comic();
		c.id = t.id;
		c.name = t.name;
		for (String badge : BADGES) {
			c.badges.put(badge, false);
		}
		String cover = url("/tag/" + t.id + ".png");
		return with(comicJson(c), "cover_url", cover, "cover_url_l", cover, "obj_type", 3);
	}

	JSONObject chapterJson(Chapter ch, boolean withImages) {
		JSONArray images = new JSONArray();
		for (int p = 1; withImages && p <= ch.pages; p++) {
			images.put(obj("image_id", ch.imageId(p), "image_url", url("/img/" + ch.imageId(p) + ".png"),
					"real_image_url", "", "capture_url", "", "chapter_id", ch.id));
		}
		return obj("chapter_id", ch.id, "chapter_name", ch.name, "comic_id", ch.comicId, "image_num", ch.pages,
				"image_list", withImages ? images : null);
	}

	JSONObject tagJson(Tag t) {
		return obj("tag_id", t.id, "tag_name", t.name, "cover_url", url("/tag/" + t.id + ".png"));
	}

	JSONObject appJson(App a, long size) {
		JSONArray shots = new JSONArray();
		for (int i = 1; i <= a.screenshots; i++) {
			shots.put(url("/apk/" + a.id + "-" + i + ".png"));
		}
		return obj("apk_id", a.id, "apk_name", a.name, "apk_cover_url", url("/apk/" + a.id + ".png"),
				"comic_author", a.author, "recommend", a.recommend, "app_package", a.pkg,
				"apk_download_url", url("/apk/" + a.id + ".apk"), "apk_desc", a.desc,
				"apk_image_urls", shots, "app_size", size);
	}
}
