/*
 * Builds entities from hand-written JSON and checks four things: Page's paging state and request
 * parameters, Thread's defaults for missing keys, Thread's Java serialization, and the fallbacks
 * of FeedbackMenu and GlobalSwitch. Thread here is the entity class in this package; a class in
 * the same package takes precedence over the implicitly imported java.lang.Thread.
 */
package com.dravivex.aside.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The parsing rules the timelines and the detail screen rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityParsingTest {

    @Test
    public void pageTakesPagingFieldsAndAsksForTheNextPage() throws Exception {
        Page<Thread> page = new Page<Thread>();
        // Before any reply, the request asks for the first page.
        assertTrue(params(page).contains("p=1"));

        // A reply for page 2 of 3 gives hasMore, is not a refresh, and makes the next request ask
        // for p=3 with sincetime passed on as st.
        page.initPage(Thread.getPage(new JSONObject(
                "{\"list\":[],\"p\":2,\"totalpage\":3,\"sincetime\":\"2015-06-01T12:00:00\"}")));
        assertEquals(2, page.getCurrentPage());
        assertEquals(3, page.getTotalPage());
        assertTrue(page.hasMore());
        assertFalse(page.isRefresh());
        assertEquals(0, page.getList().size());
        assertTrue(params(page).contains("p=3"));
        assertTrue(params(page).contains("st=2015-06-01T12:00:00"));

        // p equal to totalpage (3 of 3) leaves nothing more to load.
        page.initPage(Thread.getPage(new JSONObject("{\"list\":[{\"id\":1}],\"p\":3,\"totalpage\":3}")));
        assertFalse(page.hasMore());

        // With no argument the page resets to 0, so the next request asks for p=1 again, and a
        // reply for page 1 counts as a refresh.
        page.initPage();
        assertEquals(0, page.getCurrentPage());
        assertTrue(params(page).contains("p=1"));
        page.initPage(Thread.getPage(new JSONObject("{\"list\":[],\"p\":1,\"totalpage\":1}")));
        assertTrue(page.isRefresh());
    }

    private static List<String> params(Page<?> page) {
        // Splitting the parameter string on & gives whole name=value pairs, so contains("p=1")
        // can't match p=10.
        return Arrays.asList(page.getParams().toString().split("&"));
    }

    @Test
    public void missingListGivesAnEmptyListNeverNull() throws Exception {
        Page<Thread> page = new Page<Thread>();
        // An empty object and a null page both leave an empty list, so callers can take size
        // without a null check.
        page.initPage(Thread.getPage(new JSONObject("{}")));
        assertNotNull(page.getList());
        assertEquals(0, page.getList().size());
        // The cast picks the overload that takes a Page for the null argument.
        page.initPage((Page<Thread>) null);
        assertNotNull(page.getList());
        assertEquals(0, page.getList().size());
    }

    @Test
    public void optionalThreadKeysFallBackToDefaults() throws Exception {
        Thread t = new Thread(new JSONObject("{\"id\":9}"));
        assertEquals(9, t.getId());
        // The date is set even when the key is missing.
        assertNotNull(t.getDate());
        assertNull(t.getUser());
        assertFalse(t.isExistPOI());
        assertFalse(t.isLike());
        assertEquals(0, t.getLikeCount());
        // Callers divide by the width.
        assertEquals(1, t.getImageWidth());
        // Unlike the page list, a missing imgs array gives null, so callers of getImgs must check
        // for it.
        assertNull(t.getImgs());
    }

    @Test
    public void threadWithImagesPlaceAndUserSurvivesAnIntent() throws Exception {
        Thread t = new Thread(new JSONObject("{\"id\":5,\"content\":\"hi\","
                + "\"user\":{\"user_id\":\"12\",\"user_name\":\"n\"},"
                + "\"date\":\"2015-06-01T12:30:00\",\"cnt_like\":4,\"is_like\":true,"
                + "\"img\":\"http://h/a.jpg\",\"image_width\":600,\"image_height\":400,"
                + "\"imgs\":[{\"img_originalurl\":\"http://h/a.jpg\"},{\"img_originalurl\":\"http://h/b.jpg\"}],"
                + "\"poi\":{\"name\":\"p\",\"uid\":\"u1\",\"location\":{\"lat\":39.9,\"lng\":116.4}},"
                + "\"refer\":{\"refer_title\":\"t\"},\"hot_comments\":[{\"id\":1,\"content\":\"c\"}],"
                + "\"user_tags\":[\"a\",\"b\"],\"sharelink\":\"http://s\"}"));
        assertEquals(2, t.getImgs().size());
        assertTrue(t.isExistPOI());
        // poi.location's lat comes back through getWgLat as given, with 39.9 in and 39.9 out, so
        // no datum conversion is applied here.
        assertEquals(39.9, t.getPlace().getLocation().getWgLat(), 1e-9);
        assertEquals("12", t.getUser().getUserId());
        assertEquals("c", t.getHotComments().get(0).getContent());
        assertEquals(4, t.getLikeCount());
        assertTrue(t.isLike());
        assertEquals(600, t.getImageWidth());

        // The "thread" extra is serialized with everything it holds.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(t);
        out.close();
        // Reading the copy back requires every nested object (images, place, user, comments) to be
        // Serializable; any field that isn't would make writeObject throw
        // NotSerializableException.
        Thread copy = (Thread) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("http://h/b.jpg", copy.getImgs().get(1).getImgOriginalUrl());
        assertEquals("u1", copy.getPlace().getUid());
    }

    @Test
    public void feedbackMenusNeverNull() {
        // Text that is not JSON gives an empty list instead of an exception, and valid input gives
        // one menu per element of data.
        assertEquals(0, FeedbackMenu.getMenus("not json").size());
        assertEquals(2, FeedbackMenu.getMenus("{\"result\":true,\"resultcode\":\"000\",\"data\":"
                + "[{\"value\":1,\"description\":\"a\"},{\"value\":2,\"description\":\"b\"}]}").size());
    }

    @Test
    public void serverSwitchesAreTheOnesLoaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the constructor's side effect is used: it stores the switches for the context, and
        // getGlobalSwitch must load the same values back.
        new GlobalSwitch(new JSONObject("{\"post_thread_require_login\":true,"
                + "\"private_message_require_login\":false}"), context);
        GlobalSwitch loaded = GlobalSwitch.getGlobalSwitch(context);
        assertTrue(loaded.isPostThreadRequireLogin());
        assertFalse(loaded.isPrivateMessageRequireLogin());
    }
}
