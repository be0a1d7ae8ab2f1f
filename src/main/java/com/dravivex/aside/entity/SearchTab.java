/*
 * Holds one search tab parsed from JSON: the optional "name" and "keyword" strings, each null when
 * absent, are read once and exposed through getters.
 */
package com.dravivex.aside.entity;

import org.json.JSONObject;

/**
 * One tab of the place search ("search_list" of the login info): its label and the query it
 * searches for.
 */
public class SearchTab extends BaseEntity {

    private static final long serialVersionUID = 3366950810624207115L;

    private String name;
    private String keyword;

    public SearchTab(JSONObject json) throws Exception {
        if (!json.isNull("name"))
            this.name = json.getString("name");
        // A tab without "keyword" has a null query, not an empty one.
        if (!json.isNull("keyword"))
            this.keyword = json.getString("keyword");
    }

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }
}
