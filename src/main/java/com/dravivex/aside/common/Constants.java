/*
 * Holds the app-wide constant values that other classes read: share-target codes, ad-type codes,
 * service keys, intent-extra and request-parameter names, and one shared timestamp format. Every
 * field is static final, so each is set once when the class loads and nothing here is computed
 * later.
 */
package com.dravivex.aside.common;

import java.text.SimpleDateFormat;

public class Constants {
    /**
     * Application identifiers and keys for outside services are fixed at build time and read as
     * plain strings.
     */
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String UM_KEY = "YOUR_UM_KEY";

    /**
     * Share-target codes run from 1 through 12 with no gaps and no zero, so a zero value matches
     * no target; a new target needs a value not already taken here.
     */
    public static final int SHARE_SINA_WEIBO = 0x01;
    public static final int SHARE_QQ_WEIBO = 0x02;
    public static final int SHARE_WEIXIN = 0x03;
    public static final int SHARE_WEIXIN_CIRCLE = 0x04;
    public static final int SHARE_EMAIL = 0x05;
    public static final int SHARE_LINK = 0x06;
    public static final int SHARE_POCKET = 0x07;
    public static final int SHARE_COPY = 0x08;
    public static final int SHARE_EVERNOTE = 0x09;
    public static final int SHARE_QQ = 0x0A;
    public static final int SHARE_QZONE = 0x0B;
    public static final int SHARE_EXPLOER = 0x0C;

    /**
     * Declared as Object although it holds a String, so callers get an Object and must cast it or
     * call toString to use it as text.
     */
    public static final Object STD = "1.0";

    /**
     * Ad-type codes run from 0 through 10, with 0 as the default type; they are all distinct, so
     * one value picks exactly one type.
     */
    public static final int AD_TYPE_DEF = 0;
    public static final int AD_TYPE_PIC = 1;
    public static final int AD_TYPE_TEXT = 2;
    public static final int AD_TYPE_VIDEO = 3;
    public static final int AD_TYPE_LINK = 4;
    public static final int AD_TYPE_APP = 5;
    public static final int AD_TYPE_EMAIL = 6;
    public static final int AD_TYPE_GALL = 7;
    public static final int AD_TYPE_SMS = 8;
    public static final int AD_TYPE_DOWNLOAD_APP = 9;
    public static final int AD_TYPE_PICANDTEXT = 10;

    public static final String CHANEL = "";
    public static final String BAIDU_KEY = "YOUR_BAIDU_KEY";

    /**
     * 附近
     **/
    public static final String MENUS = "menus";
    public static final String DISTANCES = "distances";
    public static final String USER_DISTANCES = "user_distances";
    public static final String WHENS = "whens";

    /**
     * 配置文件包含的时间参数
     **/
    public static final String WHEN_ALL = "all";
    public static final String WHEN_24H = "24h";
    public static final String WHEN_7D = "7d";
    public static final String WHEN_30D = "30d";

    /**
     * Key names shared by the writer and the reader of a request or intent extra; both sides must
     * use the same constant, or the value is looked up under a different key.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_TOPIC = "topic";
    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_COMMENT_ID = "comment_id";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_TYPE = "type";//搜索
    public static final String PARAM_SID = "sid";
    public static final String PARAM_IS_COMMENT = "is_comment";
    public static final String PARAM_TOPIC_ID = "topic_id";
    public static final String PARAM_TOPIC_TITLE = "topic_title";
    public static final String PARAM_USERINFO = "user_info";
    public static final String PARAM_IS_BORD = "is_msg_bord";
    public static final String PARAM_IS_TOPIC = "is_topic";
    public static final String PARAM_PAGE = "p";//页数
    public static final String PARAM_SHARE_TYPE = "share_type";//分享类型
    public static final String PARAM_SINCE_TIME = "st";//动态时间
    public static final String PARAM_USER_ID = "user_id";

    public static final String SELECT_PHOTOS = "select_photos";
    public static final String NEED_REFRESH = "need_refresh";
    public static final String NEED_REFRESH_COMMENT = "is_need_refresh_comment";

    public static final String IMG_LIST = "image_list";
    public static final String POSITION = "position";

    public static final String SHARE_CONFIG = "share_config";
    public static final String HAS_DEL = "has_del";
    public static final String IS_LIKE = "is_like";

    public static final String CONFIG_VER = "config_ver";

    /**
     * The pattern puts the date and time in brackets and ends with a space, so the result can be
     * prefixed straight onto a line of text; this one instance is shared by every caller.
     */
    public static final SimpleDateFormat TIMESTAMP_FMT = new SimpleDateFormat(
            "[yyyyMMdd HH:mm:ss] ");
}
