/*
 * Routes a URI to a screen. A static UriMatcher, filled once when the class loads, maps the URI's
 * authority and single path segment to a code. extractIntentUri turns that code into an explicit
 * Intent for one activity, carrying the segment as an extra. URIs that match none of the five
 * registered patterns go, as a string, to UrlAction.extractIntentUri.
 */
package com.dravivex.aside.common;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.aside.ui.PoiTimelineActivity;
import com.dravivex.aside.ui.TraversingActivity;
import com.dravivex.aside.ui.UserTimelineActivity;

/**
 * Activity uri的外部调用等控制类。
 *
 */
public class IntentUriExtract {
    private static final int THREAD = 9;
    private static final int TOPIC = 10;
    public static final int SOURCE_INSITE = 0;
    public static final int SOURCE_OUTSITE = 1;
    public static final String EXTRA_SOURCE = "source";

    private static final String AUTHPRITY_THREAD = "thread";
    private static final String AUTHPRITY_TOPIC = "forum";

    public static final String AUTHPRITY_PLACE = "place";
    public static final String AUTHPRITY_PLACE_INSERT = "place_interest";
    private static final int PLACE = 7;
    private static final int PLACE_INTEREST_LIST = 21;
    public static final String AUTHPRITY_USER = "user";
    private static final int USER = 8;

    public static final String AUTHPRITY_TIMELINE_NEARBY = "timeline/nearby";
    public static final String AUTHPRITY_TIMELINE_LOCAL = "timeline/latest/local";

    /**
     * NO_MATCH makes match return -1 for any URI not registered below, so such a URI lands in the
     * default branch.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the authority and path are matched, not the scheme; "#" accepts a single segment of
        // digits, so thread/42 matches THREAD while thread/abc or thread/42/x falls through to the
        // default branch.
        uriMatcher.addURI(AUTHPRITY_THREAD, "#", THREAD);
        uriMatcher.addURI(AUTHPRITY_TOPIC, "#", TOPIC);
        uriMatcher.addURI(AUTHPRITY_PLACE, "#", PLACE);
        // User ids match "*", which is any single segment, so they need not be numeric and are
        // passed on unparsed.
        uriMatcher.addURI(AUTHPRITY_USER, "*", USER);
        // A place-interest timeline: place_interest/<its id>, e.g. /5. "list" is no number, so the
        // list link still goes on to UrlAction.
        uriMatcher.addURI(AUTHPRITY_PLACE_INSERT, "#", PLACE_INTEREST_LIST);
    }


    /**
     * Each case reads getPathSegments().get(0), the one segment its pattern allowed, and starts
     * its activity at once; for thread/42 that segment is "42", sent as the int 42 under threadId.
     * A digit run past the int range still matches "#", but Integer.parseInt then throws
     * NumberFormatException.
     */
    public static void extractIntentUri(Context context, Uri uri, int source) {
        Intent intent = new Intent();

        switch (uriMatcher.match(uri)) {

            case PLACE:
                intent.setClass(context, PoiTimelineActivity.class);
                // PoiTimelineActivity reads the place id as a String.
                intent.putExtra("uid", uri.getPathSegments().get(0));
                context.startActivity(intent);
                break;

            case USER:
                intent.setClass(context, UserTimelineActivity.class);
                intent.putExtra("userId", uri.getPathSegments().get(0));
                context.startActivity(intent);
                break;

            case THREAD:
                intent.setClass(context, DetailActivity.class);
                intent.putExtra("threadId", Integer.parseInt(uri.getPathSegments().get(0)));
                intent.putExtra("isvisible", true);
                context.startActivity(intent);
                break;

            case TOPIC:
                intent.setClass(context, TopicTimelineActivity.class);
                intent.putExtra("topicId", Integer.parseInt(uri.getPathSegments().get(0)));
                context.startActivity(intent);
                break;

            case PLACE_INTEREST_LIST:
                intent.setClass(context, TraversingActivity.class);
                intent.putExtra("id", Integer.parseInt(uri.getPathSegments().get(0)));
                intent.putExtra("title", "\u7a7f\u8d8a");
                context.startActivity(intent);
                break;

            default:
                UrlAction.extractIntentUri(context, uri.toString());
                break;
        }
    }
}
