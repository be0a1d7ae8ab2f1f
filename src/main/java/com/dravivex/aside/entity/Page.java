/*
 * Tracks where a paged list screen stands and what it loaded last. The screen builds the next
 * request from getParams(), parses the reply into a fresh Page through an entity's static getPage,
 * and hands that page to initPage(Page). Afterwards, isRefresh() says whether the new items
 * replace or extend what is shown, and hasMore() says whether another request makes sense.
 * initPage() resets everything so that the next request starts again at page 1.
 */
package com.dravivex.aside.entity;

import com.dravivex.aside.common.Constants;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Paging state of one list screen plus the items of the page loaded last. A screen keeps one Page:
 * getParams() asks for the page after the current one, and initPage(Page) takes over what the
 * entity's getPage parsed from the reply ("p", "totalpage", "sincetime", "searchid", "list").
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = -3417402675531283364L;

    private int currentPage;
    private int totalPage;
    /**
     * The page the server asked for next; while it stays at 0, getParams falls back to currentPage
     * + 1.
     */
    private int nextPage;
    private int sid;
    private String sinceTime;
    private List<T> list;
    private boolean refresh;

    public Page() {
        initPage();
    }

    /**
     * Back to the state before the first load: page 0, nothing loaded, and the next result
     * replaces the list.
     */
    public void initPage() {
        currentPage = 0;
        totalPage = 0;
        nextPage = 0;
        sid = 0;
        sinceTime = "";
        list = new ArrayList<T>();
        refresh = true;
    }

    /**
     * Takes over the paging fields and the items of a freshly parsed page. Page 1 (or a page
     * without "p") is a refresh, which replaces the list instead of appending to it. A null page
     * (a reply without "list") gives no items and leaves the paging fields as they were.
     */
    public void initPage(Page<T> page) {
        if (page == null) {
            // With no parsed page, a screen that had loaded nothing still counts as refreshing,
            // while one already past page 0 keeps its paging fields and gets an empty batch to
            // append.
            refresh = currentPage == 0;
            list = new ArrayList<T>();
            return;
        }
        refresh = page.getCurrentPage() <= 1;
        currentPage = page.getCurrentPage();
        totalPage = page.getTotalPage();
        // nextPage and sid are copied straight from the parsed page, so a parser that never sets
        // them resets both to 0 here.
        nextPage = page.nextPage;
        sid = page.sid;
        sinceTime = page.sinceTime;
        // The parsed page's list object itself becomes this page's list, not a copy of it.
        list = page.getList();
    }

    /**
     * A new RequestParams on each call, so callers may add their own keys: "p" is the page wanted
     * (1 on the first load), "st" the sincetime and "sid" the searchid of the last reply.
     */
    public RequestParams getParams() {
        RequestParams params = new RequestParams();
        // Example: a reply with "p" 2 and no next page leaves nextPage at 0, so this asks for "3";
        // a fresh Page asks for "1".
        params.put(Constants.PARAM_PAGE, (nextPage > 0 ? nextPage : currentPage + 1) + "");
        params.put(Constants.PARAM_SINCE_TIME, sinceTime == null ? "" : sinceTime);
        params.put(Constants.PARAM_SID, sid + "");
        return params;
    }

    public boolean hasMore() {
        // False before the first reply, since totalPage starts at 0; with p 2 of totalpage 5 it is
        // true, and with p 5 of 5 it is false.
        return currentPage < totalPage;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setSinceTime(String sinceTime) {
        this.sinceTime = sinceTime;
    }

    /**
     * Never null: an empty list until items are set.
     */
    public List<T> getList() {
        if (list == null)
            list = new ArrayList<T>();
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
