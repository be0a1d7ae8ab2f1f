/*
 * Parses the login response JSON and spreads its parts across app storage. Badge entries go into
 * the shared badge preferences, and privilege and POI-search settings go through Preferences
 * setters. The menu, square and search-tab lists are handed to Utility.saveObj, while the update
 * string, the first action and the square list stay on the object for callers. All work happens in
 * the constructor inside one try block, so the first missing required key or wrong-typed value
 * stops every later section, and fields and storage written before that point remain. Each section
 * runs only when its top-level key is present and not JSON null.
 */
package com.dravivex.aside.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravivex.aside.MApplication;
import com.dravivex.aside.common.Preferences;
import com.dravivex.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInfo {
    /**
     * Raw JSON text of app_update, or null when that key is absent.
     */
    String updateStr;
    /**
     * Set only from square_list; it stays null when that key is absent, as opposed to an empty
     * list for an empty array.
     */
    private ArrayList<MenuNotify> menus;
    Action action;
    private boolean hasNewMsg = false;
    public LoginInfo(JSONObject jsonObject, Context context) {
        try {
            // The badge store is emptied with a synchronous commit before reading, so badges
            // missing from this response do not survive from an earlier login; this happens even
            // when app_badges is absent.
            MApplication.mAppBadgesPref.edit().clear().commit();
            if (!jsonObject.isNull("app_badges")) {
                JSONArray jsonArray = jsonObject.getJSONArray("app_badges");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    String target = json.getString("target");
                    String value = json.getString("value");
                    boolean updated = json.getBoolean("updated");
                    // All four fields are required: a missing one throws and ends the whole
                    // constructor, leaving later badges and all later sections unprocessed.
                    int count = json.getInt("count");

                    // Keys are the target plus a suffix, e.g. target "home" gives home-value,
                    // home-updated and home-count. Because the store was just cleared, a stored
                    // value exists here only when the same target appeared earlier in this array.
                    String oldValue = MApplication.mAppBadgesPref
                            .getString(target + "-value", "");
                    // When a target repeats with the same value, the later entry's updated flag
                    // and count are not written; a differing value overwrites all three keys.
                    if (!oldValue.equals(value)) {
                        SharedPreferences.Editor edit = MApplication.mAppBadgesPref.edit();
                        edit.putString(target + "-value", value);
                        edit.putBoolean(target + "-updated", updated);
                        edit.putInt(target + "-count", count);
                        edit.commit();
                    }

                }
            }
            if (!jsonObject.isNull("app_update")) {
                JSONObject upjson = jsonObject.getJSONObject("app_update");
                // Kept as the serialized object text rather than as parsed fields.
                updateStr = upjson.toString();
            }
            if (!jsonObject.isNull("app_privileges")) {
                JSONObject jsonPrivilege = jsonObject.getJSONObject("app_privileges");
                boolean allowThread = jsonPrivilege.getBoolean("allow_thread_post");
                String threadMsg = jsonPrivilege.getString("thread_message");
                boolean allowComment = jsonPrivilege.getBoolean("allow_thread_comment_post");
                String threadCommentMsg = jsonPrivilege.getString("thread_comment_message");
                // All four privilege values are read before any setter runs, so a missing key
                // leaves all four preferences unchanged.
                Preferences.setAlowThread(allowThread);
                Preferences.setAlowComment(allowComment);
                Preferences.setNoAlowCommentMsg(threadCommentMsg);
                Preferences.setNotAllThreadMsg(threadMsg);
            }
            if (!jsonObject.isNull("app_actions")) {
                JSONArray jsonArray = jsonObject.getJSONArray("app_actions");
                // Only the first action is used and later entries are ignored; an empty array
                // leaves action null.
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject upjson = jsonArray.getJSONObject(0);
                    action = new Action(upjson);
                }

            }
            if (!jsonObject.isNull("menu_notify_list")) {
                JSONArray jsonArray = jsonObject.getJSONArray("menu_notify_list");
                ArrayList<MenuNotify> menuNotifys = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject upjson = jsonArray.getJSONObject(i);
                    MenuNotify menuNotify = new MenuNotify(upjson);
                    menuNotifys.add(menuNotify);
                }
                // hasNewMsg reflects only whether the list is non-empty; when menu_notify_list is
                // absent it keeps its false default.
                if (menuNotifys.isEmpty())
                    hasNewMsg = false;
                else
                    hasNewMsg = true;
                // The list is handed to saveObj even when it is empty.
                Utility.saveObj(menuNotifys, "menuNotifys", context);
            }
            if (!jsonObject.isNull("square_list")) {
                JSONArray jsonArray = jsonObject.getJSONArray("square_list");
                menus = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject upjson = jsonArray.getJSONObject(i);
                    MenuNotify menuNotify = new MenuNotify(upjson);
                    menus.add(menuNotify);
                }
                // The same list object is both handed to saveObj and kept in menus for getMenus.
                Utility.saveObj(menus, "square_list", context);
            }
            if (!jsonObject.isNull("baidu_sdk_poi_search")) {
                JSONObject poiobj = jsonObject.getJSONObject("baidu_sdk_poi_search");
                String search_keyword = poiobj.getString("search_keyword");
                String search_radius = poiobj.getString("search_radius");
                String search_ak = poiobj.getString("ak");
                String search_url = poiobj.getString("url");
                // These four setters run before search_list is read, so a missing search_list
                // still leaves the new key, URL, keyword and radius stored but saves no search
                // tabs.
                Preferences.setPOISearchAK(search_ak);
                Preferences.setPOISearchURL(search_url);
                Preferences.setPOISearchKeyword(search_keyword);
                Preferences.setPOISearchRadius(search_radius);

                JSONArray jsonArray = poiobj.getJSONArray("search_list");
                ArrayList<SearchTab> searchs = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject upjson = jsonArray.getJSONObject(i);
                    SearchTab searchTab = new SearchTab(upjson);
                    searchs.add(searchTab);

                }
                Utility.saveObj(searchs, "searchTabs", context);
            }

        } catch (Exception e) {
            // Errors are only printed; the object is still constructed, with whatever fields were
            // set before the failure.
            e.printStackTrace();
        }
    }

    public String getUpdateStr() {
        return updateStr;
    }

    public void setUpdateStr(String updateStr) {
        this.updateStr = updateStr;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public boolean isHasNewMsg() {
        return hasNewMsg;
    }

    public void setHasNewMsg(boolean hasNewMsg) {
        this.hasNewMsg = hasNewMsg;
    }

    public ArrayList<MenuNotify> getMenus() {
        return menus;
    }

    public void setMenus(ArrayList<MenuNotify> menus) {
        this.menus = menus;
    }
}
