/*
 * Groups a titled set of topics with a has-more flag, parsed from one JSON section. Three static
 * readers each pick the "all", "recommend" or "follow" sub-object of a response and build an
 * IndexTopic from it.
 */
package com.dravivex.aside.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexTopic extends BaseEntity {

    private static final long serialVersionUID = 7414537304869641969L;
    private String title;
    private boolean hasMore;
    private ArrayList<Topic> topics;

    /**
     * The constructor declares Exception, but its body catches everything, so construction does
     * not fail. Fields after a bad key keep their defaults, and topics stays null when there is no
     * "list".
     */
    public IndexTopic(JSONObject json) throws Exception {
        try {
            if (!json.isNull("title")) {
                this.title = json.getString("title");
            }
            if (!json.isNull("has_more")) {
                this.hasMore = json.getBoolean("has_more");
            }
            if (!json.isNull("list")) {
                JSONArray listArr = json.getJSONArray("list");
                topics = Topic.getTopics(listArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when "all" is missing or is not an object, because getJSONObject throws and the
     * catch leaves topic at null.
     */
    public static IndexTopic getAllTopic(JSONObject json) {
        IndexTopic topic = null;
        try {
            JSONObject allJson = json.getJSONObject("all");
            topic = new IndexTopic(allJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topic;
    }

    /**
     * Works like getAllTopic for the "recommend" section, returning null when that section is
     * absent.
     */
    public static IndexTopic getRecommendTopic(JSONObject json) {
        IndexTopic topic = null;
        try {
            JSONObject allJson = json.getJSONObject("recommend");
            topic = new IndexTopic(allJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topic;
    }

    /**
     * Works like getAllTopic for the "follow" section, returning null when that section is absent.
     */
    public static IndexTopic getFollowTopic(JSONObject json) {
        IndexTopic topic = null;
        try {
            JSONObject allJson = json.getJSONObject("follow");
            topic = new IndexTopic(allJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topic;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public ArrayList<Topic> getTopics() {
        return topics;
    }

    public void setTopics(ArrayList<Topic> topics) {
        this.topics = topics;
    }

}
