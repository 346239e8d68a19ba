/*
 * Reads comic_num first, so it is set even when comic_list is missing, then parses each list entry
 * into a Comic. Any exception is caught per entry, so a Comic whose parsing throws a runtime error
 * is skipped as well as one with a JSON error.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索应答结果
 * 
 */
public class SearchResult extends BaseResponseMessage {
    private int comic_num;
    private List<Comic> books = new ArrayList<Comic>();

    public int getComic_num() {
        return comic_num;
    }

    public void setComic_num(int comic_num) {
        this.comic_num = comic_num;
    }

    public List<Comic> getBooks() {
        return books;
    }

    @Override
    public void createFromJSON(JSONObject object) {
        comic_num = object.optInt("comic_num");
        JSONArray array = object.optJSONArray("comic_list");
        if (array == null) {
            return;
        }
        int len = array.length();
        for (int i = 0; i < len; i++) {
            // The Comic is added only after createFromJSON returns, so a failed entry is dropped
            // rather than added half-filled.
            Comic book = new Comic();
            try {
                book.createFromJSON(array.getJSONObject(i));
                books.add(book);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
