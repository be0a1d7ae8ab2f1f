package com.dravivex.aside.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dravivex.aside.topic.AllTopicListActivity;
import com.dravivex.aside.topic.MyCreateTopicListActivity;
import com.dravivex.aside.ui.AsideActivity;
import com.dravivex.aside.ui.BrowserActivity;
import com.dravivex.aside.ui.HotCommentActivity;
import com.dravivex.aside.ui.HotThreadActivity;
import com.dravivex.aside.ui.HotUserActivity;
import com.dravivex.aside.ui.LocalDynamicActivity;
import com.dravivex.aside.ui.MyConversationListActivity;
import com.dravivex.aside.ui.MyFavoriteTimelineActivity;
import com.dravivex.aside.ui.MyJoinTimelineActivity;
import com.dravivex.aside.ui.MyPostActivity;
import com.dravivex.aside.ui.MyboardActivity;
import com.dravivex.aside.ui.PlaceInterestCitysActivity;
import com.dravivex.aside.ui.SystemMessageActivity;
import com.dravivex.aside.ui.TruthActivity;

public class UrlAction {
    public static final String USER = "aside://user";
    public static final String PLACE = "aside://place";
    public static final String WEB = "aside://url/go=";
    public static final String HOT_USER = "aside://hot_user";
    public static final String HOT_COMMENT = "aside://hot_comment";
    public static final String HOT_THREAD = "aside://hot_thread";
    public static final String TINYGAME1 = "aside://tinygame1";
    public static final String PLACE_INTEREST_LIST = "aside://place_interest/list";
    public static final String PLACE_INSERT = "aside://place_interest/timeline id";
    public static final String TIMELINE_LOCAL = "aside://timeline/latest/local";
    public static final String TIMELINE_NEARBY = "aside://timeline/nearby";
    public static final String TOPICLIST_ALL = "aside://forum/topiclist/all";
    public static final String TOPICLIST_FOLLOW = "aside://forum/topiclist/follow";
    public static final String TOPICLIST_RECOMMEND = "aside://forum/topiclist/recommend";
    public static final String MY_FORUM = "aside://me/forum";
    public static final String MY_POST = "aside://me/timeline/created";
    public static final String MY_BOARD = "aside://me/message_board";
    public static final String MY_JOIN = "aside://me/timeline/related";
    public static final String SYSTEM_MSG = "aside://me/system_message";
    public static final String PRIVATE_MSG = "aside://me/private_message";
    public static final String FAV_USER = "aside://me/favorite_user";

    /**
     * Matching uses String.equals, so it is exact and case-sensitive, and url must not be null
     * because equals is called on it. The branches are mutually exclusive: only the first match
     * launches, and at most one activity is started per call.
     */
    public static void extractIntentUri(Context context, String url) {
        // A single Intent is built. Each branch sets only its target class, plus an extra or data
        // where needed, before starting it.
        Intent intent = new Intent();
        if (url.equals(HOT_USER)) {
            intent.setClass(context, HotUserActivity.class);
            context.startActivity(intent);

        } else if (url.equals(HOT_COMMENT)) {
            intent.setClass(context, HotCommentActivity.class);
            context.startActivity(intent);

        } else if (url.equals(HOT_THREAD)) {
            intent.setClass(context, HotThreadActivity.class);
            context.startActivity(intent);

        } else if (url.equals(TINYGAME1)) {
            intent.setClass(context, TruthActivity.class);
            context.startActivity(intent);
        } else if (url.equals(PLACE_INTEREST_LIST)) {
            intent.setClass(context, PlaceInterestCitysActivity.class);
            context.startActivity(intent);
        } else if (url.equals(TIMELINE_LOCAL)) {
            intent.setClass(context, LocalDynamicActivity.class);
            context.startActivity(intent);
        } else if (url.equals(TIMELINE_NEARBY)) {
            intent.setClass(context, AsideActivity.class);
            context.startActivity(intent);
        } else if (url.equals(TOPICLIST_ALL)) {
            intent.setClass(context, AllTopicListActivity.class);
            // The receiving activity reads "type" to tell the three lists apart: 3 for all topics
            // here, 1 for followed topics and 2 for recommended ones.
            intent.putExtra("type", 3);
            context.startActivity(intent);
        } else if (url.equals(TOPICLIST_FOLLOW)) {
            intent.setClass(context, AllTopicListActivity.class);
            intent.putExtra("type", 1);
            context.startActivity(intent);
        } else if (url.equals(TOPICLIST_RECOMMEND)) {
            intent.setClass(context, AllTopicListActivity.class);
            intent.putExtra("type", 2);
            context.startActivity(intent);
        } else if (url.equals(MY_FORUM)) {
            intent.setClass(context, MyCreateTopicListActivity.class);
            context.startActivity(intent);
        } else if (url.equals(MY_POST)) {
            intent.setClass(context, MyPostActivity.class);
            context.startActivity(intent);
        } else if (url.equals(MY_BOARD)) {
            intent.setClass(context, MyboardActivity.class);
            context.startActivity(intent);
        } else if (url.equals(MY_JOIN)) {
            intent.setClass(context, MyJoinTimelineActivity.class);
            context.startActivity(intent);
        } else if (url.equals(SYSTEM_MSG)) {
            intent.setClass(context, SystemMessageActivity.class);
            context.startActivity(intent);
        } else if (url.equals(PRIVATE_MSG)) {
            intent.setClass(context, MyConversationListActivity.class);
            context.startActivity(intent);
        } else if (url.equals(FAV_USER)) {
            intent.setClass(context, MyFavoriteTimelineActivity.class);
            context.startActivity(intent);
        }
        else if(url.startsWith(WEB)){
            // The prefix test comes after every exact match. A link such as WEB followed by an
            // encoded address lands here only when none of the fixed links equals it.
            intent.setClass(context, BrowserActivity.class);
            // substring drops exactly WEB.length() characters, so for WEB + "X" only "X" is passed
            // to HttpRequestHelper.decode.
            String webUrl = HttpRequestHelper.decode(url.substring(WEB.length()));
            // The decoded address reaches the browser activity as the intent's data URI rather
            // than as an extra.
            intent.setData(Uri.parse(webUrl));
            context.startActivity(intent);
        }

    }
}
