/*
 * Builds share content for topics, user home pages and threads, and sends it to WeChat, QQ and
 * QZone. The item-list methods feed doShare, which shows the items in a popup grid and passes
 * clicks to a listener the caller supplies. Share text comes from ShareConfig templates loaded by
 * getShareConfigWraper. The get*Share methods fill placeholders in those templates with entity
 * fields, and the info methods return the resulting Share objects keyed by target. The QQ and
 * QZone send methods read static SDK handles that only getShowShareItem assigns, so that method
 * must run before them.
 */
package com.dravivex.aside.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.dravivex.aside.R;
import com.dravivex.aside.adapter.ShareAdapter;
import com.dravivex.aside.entity.Share;
import com.dravivex.aside.entity.ShareConfig;
import com.dravivex.aside.entity.ShareConfigWraper;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static, and the instance from getInstence has no fields of its own.
 */
public class ShareUtil {
	/**
	 * Holds the single instance that getInstence creates lazily.
	 */
	private static ShareUtil shareUtil;
	/**
	 * Assigned only in getShowShareItem and read by shareToQZone, so it stays null until a share
	 * list has been built.
	 */
	private static Tencent tencent;

	/**
	 * Source values are compared with ShareConfig.getSource(). Of these constants only
	 * SOURCE_TOPIC is referenced here; the user and thread filters compare against literals with
	 * the same values.
	 */
	public static final String SOURCE	= "source";

	public static final String SOURCE_URL	= "url";
    public static final String SOURCE_TOPIC="topic";
    public static final String SOURCE_USER="userhomepage";
    public static final String SOURCE_APP_RECOMMEND="apprecommend";
	public static final String SOURCE_ARTICLE="article";
	public static final String SOURCE_READLATER= "url";
	public static final String SOURCE_THREAD="thread";
    public static final String SOURCE_WEIBO="weibao";
	public static final String SOURCE_TINY_GAME="tinygame1";

	/**
	 * Target values come from ShareConfig.getTarget() and are the keys of the maps the info
	 * methods return, so a caller looks up one platform's Share with one of these constants.
	 */
	public static final String TARGET	= "target";
	public static final String TARGET_SINAWEIBAO		= "sinaweibo";
	public static final String TARGET_QWEIBAO	= "qweibo";
	public static final String TARGET_WEICHAT= "weixin";
	public static final String TARGET_WEICHATMOMENTS = "weixintimeline";
	public static final String TARGET_QZONE = "qzone";
	public static final String TARGET_QQ = "qq";
	public static final String TARGET_EMAIL= "email";
	public static final String TARGET_EVERNOTE = "evernot";


	/**
	 * These ints are passed as the third ShowShare argument to tag each item in the grid.
	 */
	public static final int SHARE_SINA_WEIBO		= 1;
	public static final int SHARE_QQ_WEIBO			= 2;
    public static final int SHARE_WEIXIN			= 3;
    public static final int SHARE_WEIXIN_CIRCLE		= 4;
    public static final int SHARE_EMAIL				= 5;
    public static final int SHARE_LINK				= 6;
    public static final int SHARE_POCKET			= 7;
    public static final int SHARE_COPY 				= 8;
    public static final int SHARE_QZONE 			= 9;
    public static final int SHARE_QQ 				= 10;
    public static final int SHARE_RENREN 			= 11;
    public static final String ebreaderSite="http://www.share-site.example/reader/";
	public static final String PARAM_SHARE_TYPE		= "share_type";

    /**
     * Assigned in getShowShareItem and read by shareToQQ.
     */
    private static QQAuth mQQAuth;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static ShareUtil getInstence(){
		if(shareUtil == null){
			shareUtil = new ShareUtil();
		}
		return shareUtil;
	}

    /**
     * Returns the popup without showing it, so the caller must show it. The caller's listener
     * receives grid clicks by position, which index into the same showShare list the adapter is
     * given.
     */
    public static PopupWindow doShare(Context context,AdapterView.OnItemClickListener listener,ArrayList<ShowShare> showShare) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.share_pop, null);
        // Spans the full width, and its height wraps the grid and the back button.
        final PopupWindow pop = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable together with focusable lets a tap outside the popup, or a key event,
        // reach it so it can close.
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimationFade);
        // The alpha byte of this ARGB value is zero, so the background is fully transparent.
        ColorDrawable dw = new ColorDrawable(0x000000);
        pop.setBackgroundDrawable(dw);


        //gv_share
        GridView gvShare = (GridView) contentView.findViewById(R.id.gv_share);
        ShareAdapter adapter = new ShareAdapter(context,showShare);
        gvShare.setAdapter(adapter);
        gvShare.setOnItemClickListener(listener);

        Button btnBack = (Button) contentView.findViewById(R.id.btn_back);
        // The back button only dismisses the popup, and the isShowing check makes a second tap
        // harmless.
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });
        return pop;

    }

	/**
	 * 小游戏
	 * @param context
	 * @return
     */
	public static ArrayList<ShowShare> getGameShowShareItem(Context context){
		// Holds only the two WeChat entries, so the list is empty when the com.tencent.mm package
		// is not installed.
		ArrayList<ShowShare> shareItem = new ArrayList<ShowShare>();
		//微信
		if(validateApp(context,"com.tencent.mm")){
			shareItem.add(new ShowShare(R.drawable.icon_share_weichat,"微信",SHARE_WEIXIN));
			//微信朋友圈
			shareItem.add(new ShowShare(R.drawable.icon_share_weichat_friend,"微信朋友圈",SHARE_WEIXIN_CIRCLE));
		}
		return shareItem;

	}

	/**
	 * 阅读正文的分享功能
	 * @param context
	 * @return
	 */
	public static ArrayList<ShowShare> getShowShareItem(Context context){
		// The WeChat pair is added only when its package is installed, while the two QQ entries
		// are always added.
		ArrayList<ShowShare> shareItem = new ArrayList<ShowShare>();
		//微信
        if(validateApp(context,"com.tencent.mm")){
			shareItem.add(new ShowShare(R.drawable.icon_share_weichat,"微信",SHARE_WEIXIN));
			//微信朋友圈
			shareItem.add(new ShowShare(R.drawable.icon_share_weichat_friend,"微信朋友圈",SHARE_WEIXIN_CIRCLE));
        }
		shareItem.add(new ShowShare(R.drawable.icon_share_qq,"QQ",SHARE_QQ));
		shareItem.add(new ShowShare(R.drawable.icon_share_qzone,"QQ空间",SHARE_RENREN));

        // Each call creates both SDK handles again and replaces the previous ones, which shareToQQ
        // and shareToQZone then use.
        mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", context);
        tencent=Tencent.createInstance("YOUR_QQ_APP_ID", context);

		return shareItem;

	}
	/**
	 * 专题的分享功能
	 * @param context
	 * @return
	 */
	public static ArrayList<ShowShare> getShowTopicShareItem(Context context){
		// Same content as the game list: the WeChat pair or nothing.
		ArrayList<ShowShare> shareItem = new ArrayList<ShowShare>();
		//微信
		if(validateApp(context,"com.tencent.mm")){
			shareItem.add(new ShowShare(R.drawable.icon_share_weichat,"微信",SHARE_WEIXIN));
			//微信朋友圈
			shareItem.add(new ShowShare(R.drawable.icon_share_weichat_friend,"微信朋友圈",SHARE_WEIXIN_CIRCLE));
		}
		return shareItem;

	}

	/**
	 * get the share message
	 * @param context
	 * @return
	 */
	public static ShareConfigWraper getShareConfigWraper(Context context){
		// First tries the object cached under "share_config", then falls back to parsing the JSON
		// returned by Utility.getFromAssets.
		ShareConfigWraper wraper = (ShareConfigWraper)Utility.loadObj("share_config", context);
		if(wraper==null){
			String channelJson= Utility.getFromAssets(context);
			// If parsing throws, the trace is printed and null is returned. The parsed wrapper is
			// never stored back, so every call without a cache parses again.
			try {
				JSONObject obj = new JSONObject(channelJson);
				wraper = ShareConfig.constructWapperShareConfig(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return wraper;
	}

    public static Map<String,Share> getRecommendShareInfo(Context context){

        // Expects a non-null wrapper, because it is dereferenced on the next line.
        ShareConfigWraper wraper = getShareConfigWraper(context);

        ArrayList<ShareConfig> shareConfigs = wraper.getRecommendConfigList();
        Map<String,Share> shares = new HashMap<String, Share>();


        // Takes every recommend config whatever its source. The map is keyed by target, so when
        // two configs share a target the later one wins.
        for(ShareConfig shareConfig: shareConfigs){
			String body=shareConfig.getBody();

			String shareLink = shareConfig.getShareLink();
			String subject= shareConfig.getSubject();

            Share share= new Share();
            share.setSource(shareConfig.getSource());
            share.setTarget(shareConfig.getTarget());
            share.setSubject(subject);
            share.setBody(body);
            share.setShareLink(shareLink);

            share.setIncludePic(shareConfig.isIncludePic());;
            if(shareConfig.getTarget().equals(TARGET_EMAIL)){
            }
            shares.put(shareConfig.getTarget(), share);

        }

        return shares;
    }
	/**
	 * 专题分享
     * @param context
	 * @param topic
	 * @return
	 */
	public static Map<String, Share> getTopicShareInfo(Context context,
													   Topic topic){
		ShareConfigWraper wraper = getShareConfigWraper(context);

		ArrayList<ShareConfig> shareConfigs = wraper.getShareConfigList();
		Map<String, Share> shares = new HashMap<String, Share>();


		// Keeps only configs whose source is "topic", one Share per target, with duplicates
		// resolved in favour of the last config.
		for (ShareConfig shareConfig : shareConfigs) {
		    if(shareConfig.getSource().equals(SOURCE_TOPIC)){
                Share share= getTopicShare(topic,shareConfig);
                shares.put(shareConfig.getTarget(), share);
            }
		}

		return shares;

	}
    /**
     * 用户主页页分享
	 * @param context
     * @param userInfo
     * @return
     */
    public static Map<String,Share> getUserHomePageShareInfo(Context context,
                                                             UserInfo userInfo){
		ShareConfigWraper wraper = getShareConfigWraper(context);
        ArrayList<ShareConfig> shareConfigs = wraper.getShareConfigList();
        Map<String,Share> shares = new HashMap<String, Share>();
        for(ShareConfig shareConfig: shareConfigs){
			// Matches the same value as SOURCE_USER.
			if(shareConfig.getSource().equals("userhomepage")){
				Share share= getUserShare(userInfo,shareConfig);
				shares.put(shareConfig.getTarget(), share);
			}
        }
        return shares;
    }


	/**
	 * 帖子分享
	 * @param context
	 * @param thread
     * @return
     */
	public static Map<String,Share> getThreadShareInfo(Context context,
                                                       com.dravivex.aside.entity.Thread thread){

		ShareConfigWraper wraper = getShareConfigWraper(context);
		ArrayList<ShareConfig> shareConfigs = wraper.getShareConfigList();
		Map<String,Share> shares = new HashMap<String, Share>();
        for(ShareConfig shareConfig: shareConfigs) {
            // Matches the same value as SOURCE_THREAD.
            if (shareConfig.getSource().equals("thread")) {
                Share share = getThreadShare(thread,shareConfig);
                shares.put(shareConfig.getTarget(), share);

            }
        }

        return shares;
    }


    /**
     * 用户主页分享
     * @param userInfo
     * @param shareConfig
     * @return
     */
    public static Share getUserShare(UserInfo userInfo,ShareConfig shareConfig){
		// Fills "{account_name}" in the subject and body, and "{userhomepage_sharelink}" in the
		// link. Empty or null templates are kept as they are.
		String body=shareConfig.getBody();
		String shareLink = shareConfig.getShareLink();
		String subject= shareConfig.getSubject();
		String shareSource= shareConfig.getSource();

		if(!TextUtils.isEmpty(subject)&&subject.contains("{account_name}")){
			// String.replace changes every occurrence. For example, "{account_name}'s page" with
			// the name "Sam" gives "Sam's page". A null user name makes replace throw
			// NullPointerException.
			subject = subject.replace("{account_name}", userInfo.getUserName());
		}
		if(!TextUtils.isEmpty(shareLink)&&shareLink.contains("{userhomepage_sharelink}")){
			shareLink = shareLink.replace("{userhomepage_sharelink}", userInfo.getShareLink());

		}
		// The body only gets the account name; a link placeholder in the body is left as it is.
		if(!TextUtils.isEmpty(body)){
			if(body.contains("{account_name}")){
				body = body.replace("{account_name}", userInfo.getUserName());
			}


		}


        Share share = new Share();
		share.setSource(shareSource);
        // The user's avatar becomes the share image.
        share.setImageUrl(userInfo.getUserAvatar());
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());;
        return share;
    }

    /**
     * 专题
	 * @param topic
	 * @param shareConfig
	 * @return
	 */
	public static Share getTopicShare(Topic topic,ShareConfig shareConfig){
		// Substitutes topic fields into the config's subject, link and body. A null field value
		// used for a placeholder that is present makes replace throw.
		String body=shareConfig.getBody();
		String shareLink = shareConfig.getShareLink();
		String subject= shareConfig.getSubject();
		String shareSource= shareConfig.getSource();

		if(!TextUtils.isEmpty(subject)&&subject.contains("{topic_title}")){
			subject = subject.replace("{topic_title}", topic.getTitle());
		}
		if(!TextUtils.isEmpty(shareLink)&&shareLink.contains("{topic_sharelink}")){
			shareLink = shareLink.replace("{topic_sharelink}", topic.getShareLink());

		}
		// Replacements run in order: title, then link, then full content. Text inserted by the
		// content step is therefore never scanned for "{topic_title}" or "{topic_sharelink}".
		if(!TextUtils.isEmpty(body)){
			if(body.contains("{topic_title}")){
				body = body.replace("{topic_title}", topic.getTitle());
			}
			if(body.contains("{topic_sharelink}")){
				body = body.replace("{topic_sharelink}", topic.getShareLink());
			}
			if(body.contains("{topic_fullcontent}")){
				body = body.replace("{topic_fullcontent}", topic.getContent());

			}

		}
		Share share = new Share();
		share.setSource(shareSource);
		// The topic image URL is copied without a check, so it may be null or empty; the send
		// methods then fall back to a logo.
		share.setImageUrl(topic.getImageUrl());
		share.setTarget(shareConfig.getTarget());
		share.setSubject(subject);
		share.setBody(body);
		share.setShareLink(shareLink);
		share.setIncludePic(shareConfig.isIncludePic());;
		return share;
	}

	/**
	 * 微薄的分享
	 * @param thread
	 * @param shareConfig
     */
	private static Share getThreadShare(com.dravivex.aside.entity.Thread thread,ShareConfig shareConfig){
		// Only the link and body are templated, and the subject is passed through unchanged.
		String body=shareConfig.getBody();
		String shareLink = shareConfig.getShareLink();
		String subject= shareConfig.getSubject();
		String shareSource= shareConfig.getSource();


		if(!TextUtils.isEmpty(shareLink)&&shareLink.contains("{thread_sharelink}")){
			shareLink = shareLink.replace("{thread_sharelink}", thread.getShareLink());

		}
		// Both "{thread_content}" and "{thread_fullcontent}" receive the same thread content. The
		// link is substituted before the full content is inserted.
		if(!TextUtils.isEmpty(body)){
			if(body.contains("{thread_content}")){
				body = body.replace("{thread_content}", thread.getContent());
			}
			if(body.contains("{thread_sharelink}")){
				body = body.replace("{thread_sharelink}", thread.getShareLink());
			}
			if(body.contains("{thread_fullcontent}")){
				body = body.replace("{thread_fullcontent}", thread.getContent());

			}

		}
		Share share = new Share();
		share.setSource(shareSource);
		// Uses the thread's mid-size image URL as the share image.
		share.setImageUrl(thread.getImgMidUrl());
		share.setTarget(shareConfig.getTarget());
		share.setSubject(subject);
		share.setBody(body);
		share.setShareLink(shareLink);
		share.setIncludePic(shareConfig.isIncludePic());;
		return share;
	}
	/**
	 * 检查是否安装了
	 */
	public static boolean validateApp(Context context,String packagename){
		// getPackageInfo throws NameNotFoundException for a package that is not installed. That
		// exception is caught, so packageInfo stays null and the result is false.
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends a webpage card to a WeChat chat. The title, description and link come from the
	 * arguments, and the thumbnail is chosen below.
	 */
	public static void shareToWechat(Context context,String sub,String text,String url,String imageUrl){
		IWXAPI api= WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title =sub;
		msg.description =text;
		// With no image URL the app logo is used. Otherwise only an image already in ImageLoader's
		// disc cache is used, and if that file does not exist the message goes out with no
		// thumbnail.
		if(TextUtils.isEmpty(imageUrl)){
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),R.drawable.logo);
			msg.thumbData = Utility.bmpToByteArray(thumb, true);
		}else {
			File cachedImage = ImageLoader.getInstance().getDiscCache().get(imageUrl);
			if(cachedImage.exists()){
				Bitmap bmp = BitmapFactory.decodeFile(cachedImage.getPath());
				// Scales to exactly 100 by 100 without keeping the aspect ratio. The full bitmap
				// is recycled right after, since only the thumbnail is sent.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
				bmp.recycle();
				msg.thumbData = Utility.bmpToByteArray(thumbBmp, true);
			}
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Gives each request a distinct transaction id built from a type tag and the time.
		req.transaction =buildTransaction("webpage");
		req.message =msg;
		// The session scene targets a chat; the Moments variant differs only in using the timeline
		// scene.
		req.scene =SendMessageToWX.Req.WXSceneSession;

		api.sendReq(req);

	}
	/**
	 * Identical to shareToWechat except that the request posts to the timeline scene.
	 */
	public static void shareWechatMoments(Context context,String sub,String text,String url,String imageUrl){

		IWXAPI api= WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title =sub;
		msg.description =text;

		if(TextUtils.isEmpty(imageUrl)){
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),R.drawable.logo);
			msg.thumbData = Utility.bmpToByteArray(thumb, true);
		}else {
			File cachedImage = ImageLoader.getInstance().getDiscCache().get(imageUrl);
			if(cachedImage.exists()){
				Bitmap bmp = BitmapFactory.decodeFile(cachedImage.getPath());
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
				bmp.recycle();
				msg.thumbData = Utility.bmpToByteArray(thumbBmp, true);
			}
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction =buildTransaction("webpage");
		req.message =msg;
		req.scene =SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);

	}

	/**
	 * Always uses the fixed ic_def_truth drawable as the thumbnail and posts to the timeline.
	 */
	public static void shareTruthWechatTileline(Context context,String sub,String text,String url){

		IWXAPI api= WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title =sub;
		msg.description =text;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_def_truth);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
		bmp.recycle();
		msg.thumbData = Utility.bmpToByteArray(thumbBmp, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction =buildTransaction("webpage");
		req.message =msg;
		req.scene =SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);

	}

	/**
	 * Same as shareTruthWechatTileline but sent to a chat session.
	 */
	public static void shareTruthWechat(Context context,String sub,String text,String url){

		IWXAPI api= WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title =sub;
		msg.description =text;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_def_truth);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
		bmp.recycle();
		msg.thumbData = Utility.bmpToByteArray(thumbBmp, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction =buildTransaction("webpage");
		req.message =msg;
		req.scene =SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);

	}

	/**
	 * Packs the share into the Bundle keys that the QQ SDK reads, with req_type set to 1.
	 */
	public static void shareToQQ(final Activity context,final String title,final String text,final String url,final String imageUrl){
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("targetUrl", url);
		params.putString("summary", text);
		// An empty or null image URL falls back to the fixed logo URL.
		if(!TextUtils.isEmpty(imageUrl)){
			params.putString("imageUrl", imageUrl);
		} else{
			String logo="http://static.share-site.example/image/logo.jpg";
			params.putString("imageUrl", logo);
		}

		// mQQAuth is only set by getShowShareItem, which must have run earlier in the process.
		final QQShare mQQShare=new QQShare(context, mQQAuth.getQQToken());
		// The SDK call runs on a new background thread. All three listener callbacks are empty, so
		// success, error and cancel are not reported to the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mQQShare.shareToQQ(context, params, new IUiListener() {
					@Override
					public void onComplete(Object o) {

					}

					@Override
					public void onError(UiError uiError) {

					}

					@Override
					public void onCancel() {

					}
				});
			}
		}).start();
    }

    /**
     * Shares to QZone through the static Tencent handle, with the image passed as a one-element
     * URL list.
     */
    public static void shareToQZone(final Activity context, String sub, String text, String url, String imageUrl){
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", sub);
        params.putString("summary", text);
        params.putString("targetUrl", url);
        // Besides empty or null, the literal string "null" also counts as no image and selects the
        // logo.
        if (!TextUtils.isEmpty(imageUrl) && !"null".equals(imageUrl) && imageUrl != null) {
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add(imageUrl);
            params.putStringArrayList("imageUrl",imageUrls);
        } else {
            String logo = "http://static.share-site.example/image/logo.jpg";
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add(logo);
            params.putStringArrayList("imageUrl",imageUrls);
        }
		new Thread(new Runnable() {
			@Override
			public void run() {
				// tencent is only assigned in getShowShareItem.
				tencent.shareToQzone(context, params, new IUiListener() {
					@Override
					public void onComplete(Object o) {

					}

					@Override
					public void onError(UiError uiError) {

					}

					@Override
					public void onCancel() {

					}
				});
			}
		}).start();
    }

	/**
	 * Appends the current millisecond count to the type tag, for example "webpage" at 12345 ms
	 * gives "webpage12345". A null type gives just the number.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
