/*
 * Holds one game item, either parsed from a "list" reply through getTinyGames or built empty and
 * filled in through setters. The share link never comes from the JSON: setShareLink is its only
 * source.
 */
package com.dravivex.aside.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One item of the truth-or-dare game. getId() is the item, getGameId() the game it belongs to.
 * The share link is not in the item: it is copied in from the thread posted for it.
 */
public class TinyGame extends BaseEntity {

    private static final long serialVersionUID = -6170092536371802147L;

    private int id;
    private int gameId;
    private String content;
    private String contentImgUrl;
    private String imgUrl;
    private String shareLink;

    /**
     * For building an item in code: every field starts as null or 0 until a setter fills it.
     */
    public TinyGame() {
    }

    /**
     * Every key is optional; a missing one leaves null or 0.
     */
    public TinyGame(JSONObject json) throws Exception {
        if (!json.isNull("id"))
            this.id = json.getInt("id");
        if (!json.isNull("game_id"))
            this.gameId = json.getInt("game_id");
        if (!json.isNull("content"))
            this.content = json.getString("content");
        if (!json.isNull("content_img_url"))
            this.contentImgUrl = json.getString("content_img_url");
        // "content_img_url" and "img_url" are separate keys, each with its own getter and no
        // setter.
        if (!json.isNull("img_url"))
            this.imgUrl = json.getString("img_url");
    }

    /**
     * The items of the game's "list". Never null: a missing list gives an empty one.
     */
    public static ArrayList<TinyGame> getTinyGames(JSONObject json) throws Exception {
        ArrayList<TinyGame> list = new ArrayList<TinyGame>();
        // Example: {"list":[{"id":7,"game_id":3}]} gives one item with getId() 7 and getGameId()
        // 3; a null json or a missing "list" gives an empty list that callers may add to.
        if (json == null || json.isNull("list"))
            return list;
        JSONArray arr = json.getJSONArray("list");
        for (int i = 0; i < arr.length(); i++)
            list.add(new TinyGame(arr.getJSONObject(i)));
        return list;
    }

    public int getId() {
        return id;
    }

    /**
     * id, gameId and content have setters, so an item built with the no-argument constructor can
     * be given them; the image URLs cannot.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentImgUrl() {
        return contentImgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }
}
