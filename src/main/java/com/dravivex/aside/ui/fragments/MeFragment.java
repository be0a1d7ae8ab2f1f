/*
 * Shows the user's profile page. It has a header with avatar, name, signature and five counters,
 * rows that open the user's lists and messages, new-item badges on those rows, and strips of tags
 * and recent visitors. getMeInfo fetches the profile, and on a successful result it passes the
 * data through setNewTags, initHeader and the two adapters. The fetch runs when the view is
 * created, when the tag screen returns need_refresh, when login state changed since the last
 * check, and when hasNewMsg is called. Click handlers open the matching screens with the last
 * fetched UserInfo and hide the badge of the row opened.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.AvatarAdapter;
import com.dravivex.aside.adapter.TagAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.MenuNotify;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.aside.topic.MyCreateTopicListActivity;
import com.dravivex.aside.ui.BlackListActivity;
import com.dravivex.aside.ui.LoginActivity;
import com.dravivex.aside.ui.MyConversationListActivity;
import com.dravivex.aside.ui.MyFavoriteTimelineActivity;
import com.dravivex.aside.ui.MyJoinTimelineActivity;
import com.dravivex.aside.ui.MyPostActivity;
import com.dravivex.aside.ui.MyboardActivity;
import com.dravivex.aside.ui.SettingActivity;
import com.dravivex.aside.ui.SystemMessageActivity;
import com.dravivex.aside.ui.TagListActivity;
import com.dravivex.aside.ui.UserInfoSettingActivity;
import com.dravivex.aside.ui.VisitorActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.CircleImageView;
import com.dravivex.widget.HorizontalListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class MeFragment extends BaseFragment implements
        android.view.View.OnClickListener {

    /**
     * Login state recorded at onCreate and updated by onResume after a change, so onResume
     * refetches only when the user has logged in or out since then.
     */
    private boolean loginState;

    private CircleImageView avatar;

    private TextView userName;

    private TextView userStatus;

    private TagAdapter tagAdapter;

    private AvatarAdapter visitorAdapter;

    private HorizontalListView lvTags;

    private HorizontalListView lvVisitor;

    View view;

    /**
     * Profile from the last successful getMeInfo response, and null until one arrives. Tag and
     * visitor screens opened before that get null under the userInfo key.
     */
    private UserInfo mUserInfo;

    /**
     * Badge views are looked up again on every setNewTags call and hidden by onClick when their
     * row is opened.
     */
    private TextView tvNewSpe;

    private TextView tvNewBorad;

    private TextView tvNewSystemMsg;

    private TextView tvNewPrivateMsg;

    private ImageView tvNewVersion;

    // 有没有新版本
    private boolean hasNewVersion = false;

    private View llTags;

    /**
     * Hint shown in place of the tag strip when a logged-in user has no tags.
     */
    private View vNoTagTip;

    /**
     * Shown next to the visitor strip once there is at least one visitor, and clicking it opens
     * VisitorActivity like the strip does.
     */
    private View vVisitorExpro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the starting state, so the first onResume does not fetch again on top of the
        // fetch already started in onCreateView.
        loginState = Preferences.isLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated root is kept in a field because setNewTags, hasNewMsg and the getMeInfo
        // callback all read it later, so none of them work before this point.
        view = inflater.inflate(R.layout.fragment_me, null);
        view.findViewById(R.id.ll_my_join).setOnClickListener(this);
        view.findViewById(R.id.ll_my_post).setOnClickListener(this);
        view.findViewById(R.id.ll_special_attention).setOnClickListener(this);
        view.findViewById(R.id.ll_black_user).setOnClickListener(this);
        view.findViewById(R.id.ll_private_msg).setOnClickListener(this);
        view.findViewById(R.id.ll_my_borad).setOnClickListener(this);
        view.findViewById(R.id.ll_system_msg).setOnClickListener(this);
        view.findViewById(R.id.ll_setting).setOnClickListener(this);
        view.findViewById(R.id.ll_my_topic).setOnClickListener(this);
        view.findViewById(R.id.ll_visitor).setOnClickListener(this);
        llTags = view.findViewById(R.id.ll_tags);
        llTags.setOnClickListener(this);

        lvTags = (HorizontalListView) view.findViewById(R.id.hl_tags);
        vNoTagTip = view.findViewById(R.id.tv_no_tag);
        tagAdapter = new TagAdapter(context);
        lvTags.setAdapter(tagAdapter);
        // The whole strip and the tag section row both start TagListActivity with request code
        // 200, which is the only code onActivityResult reacts to.
        lvTags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, TagListActivity.class);
                i.putExtra("userInfo", mUserInfo);
                startActivityForResult(i, 200);
            }
        });
        lvVisitor = (HorizontalListView) view.findViewById(R.id.hl_visitors);
        visitorAdapter = new AvatarAdapter(context);
        lvVisitor.setAdapter(visitorAdapter);
        vVisitorExpro = view.findViewById(R.id.iv_vistor_expro);
        // The section row, the strip, each strip item and the view beside it all open
        // VisitorActivity with the same extra.
        lvVisitor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, VisitorActivity.class);
                i.putExtra("userInfo", mUserInfo);
                startActivity(i);
            }
        });

        lvVisitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                    int position, long id) {
                Intent i = new Intent(context, VisitorActivity.class);
                i.putExtra("userInfo", mUserInfo);
                startActivity(i);
            }
        });

        vVisitorExpro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, VisitorActivity.class);
                i.putExtra("userInfo", mUserInfo);
                startActivity(i);
            }
        });
        // Passing null makes setNewTags show badges from the saved cache before the server
        // answers. Because setNewTags then empties and saves the cache, cached badges appear only
        // once.
        setNewTags(null);
        getMeInfo();
        // Sets the first visibility of the tag section; the getMeInfo callback sets it again after
        // the response.
        if (Preferences.isLogin()) {
            llTags.setVisibility(View.VISIBLE);
        } else {
            llTags.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a tag-screen result whose data sets need_refresh to true triggers a refetch.
        // Results for request code 100 from the profile settings screen are not acted on here.
        if (requestCode == 200 && data != null) {
            boolean needRefresh = data.getBooleanExtra("need_refresh", false);
            if (needRefresh) {
                getMeInfo();
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift when
     * the badge clears.
     */
    private void setInVisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置tags
     * @param list
     */
    private void setNewTags(ArrayList<MenuNotify> list) {
        // Needs view to be set, so it must not run before onCreateView.
        tvNewSpe = (TextView) view.findViewById(R.id.tv_new_spe);
        tvNewBorad = (TextView) view.findViewById(R.id.tv_new_borad);
        tvNewSystemMsg = (TextView) view.findViewById(R.id.tv_new_system_msg);
        tvNewPrivateMsg = (TextView) view.findViewById(R.id.tv_new_private_msg);
        tvNewVersion = (ImageView) view.findViewById(R.id.tv_new_setting);

        if (list == null) {
            // Loads the cached notices when none are given. If nothing is cached this stays null,
            // and no badge is shown.
            list = (ArrayList<MenuNotify>) Utility.loadObj("menuNotifys", context);
        }
        if (list != null && list.size() > 0) {

            // vHotDot is the view given to hasNewMsg; any notice makes it visible, and nothing
            // here hides it again.
            if (vHotDot != null) {
                vHotDot.setVisibility(View.VISIBLE);
            }
            // Types match without regard to case, and unknown types are ignored. A non-empty count
            // becomes badge text on the counter background, and an empty count shows a plain
            // marker. For example, type "privatemessageupdate" with count "3" shows "3" on the
            // private-message row. If a type appears twice, the later entry sets the text.
            for (MenuNotify menuNotify : list) {
                if ("UserFavoriteUpdate".equalsIgnoreCase(menuNotify.getType())) {
                    tvNewSpe.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(menuNotify.getCount())) {
                        tvNewSpe.setText(menuNotify.getCount());
                        tvNewSpe.setBackgroundResource(R.drawable.ic_new_msg_bg);
                    } else {
                        tvNewSpe.setBackgroundResource(R.drawable.ic_new_msg_tag);
                    }
                }
                if ("MessageBoardUpdate".equalsIgnoreCase(menuNotify.getType())) {
                    tvNewBorad.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(menuNotify.getCount())) {
                        tvNewBorad.setText(menuNotify.getCount());
                        tvNewBorad.setBackgroundResource(R.drawable.ic_new_msg_bg);
                    } else {
                        tvNewBorad.setBackgroundResource(R.drawable.ic_new_msg_tag);
                    }
                }
                if ("SystemMessageUpdate".equalsIgnoreCase(menuNotify.getType())) {
                    tvNewSystemMsg.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(menuNotify.getCount())) {
                        tvNewSystemMsg.setText(menuNotify.getCount());
                        tvNewSystemMsg
                                .setBackgroundResource(R.drawable.ic_new_msg_bg);
                    } else {
                        tvNewSystemMsg
                                .setBackgroundResource(R.drawable.ic_new_msg_tag);
                    }
                }
                if ("PrivateMessageUpdate".equalsIgnoreCase(menuNotify.getType())) {
                    tvNewPrivateMsg.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(menuNotify.getCount())) {
                        tvNewPrivateMsg.setText(menuNotify.getCount());
                        tvNewPrivateMsg
                                .setBackgroundResource(R.drawable.ic_new_msg_bg);
                    } else {
                        tvNewPrivateMsg
                                .setBackgroundResource(R.drawable.ic_new_msg_tag);
                    }
                }

                // hasNewVersion stays true for the rest of this fragment's life and is passed to
                // SettingActivity by onClick.
                if ("AppHasNewVersion".equalsIgnoreCase(menuNotify.getType())) {
                    tvNewVersion.setVisibility(View.VISIBLE);
                    hasNewVersion = true;
                }
            }

        }

        // Emptying the list after display makes the saved cache empty, so a later null call shows
        // no badges until the server sends new notices.
        if (list != null) {
            list.clear();
        }

        Utility.saveObj(list, "menuNotifys", context);

    }

    /**
     * Fills the header inside the root view. The login state picks between the profile block and
     * the login prompt, while the counters and background are filled in both cases.
     */
    private void initHeader(final UserInfo userInfo, View header) {
        View loginView = header.findViewById(R.id.ll_login_view);
        View infoView = header.findViewById(R.id.ll_login_info);
        if (Preferences.isLogin()) {
            loginView.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            // Request code 100 is not handled by onActivityResult, so edits made there show only
            // after a later fetch.
            infoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserInfoSettingActivity.class);
                    intent.putExtra("user_info", userInfo);
                    startActivityForResult(intent, 100);
                }
            });

            avatar = (CircleImageView) infoView.findViewById(R.id.iv_avatar);

            userName = (TextView) infoView.findViewById(R.id.tv_username);
            userStatus = (TextView) infoView.findViewById(R.id.tv_status);

            // An empty avatar URL falls back to the default drawable.
            if (!TextUtils.isEmpty(userInfo.getUserAvatar())) {
                ImageLoader.getInstance().displayImage(userInfo.getUserAvatar(), avatar);
            } else {
                avatar.setImageResource(R.drawable.ic_avatar_def2);
            }

            if (!TextUtils.isEmpty(userInfo.getUserName())) {
                userName.setText(userInfo.getUserName());
            }

            // A non-empty intro is also stored in Preferences as the signature. An empty one shows
            // the "设置签名" prompt and leaves the stored signature unchanged.
            if (!TextUtils.isEmpty(userInfo.getUserIntro())) {
                userStatus.setText(userInfo.getUserIntro());
                Preferences.setSignature(userInfo.getUserIntro());
            } else {
                userStatus.setText("设置签名");
            }

        } else {

            // The login prompt routes to onClick, whose ll_login_view case opens LoginActivity.
            loginView.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.GONE);
            loginView.setOnClickListener(this);
        }
        TextView tvThreadCnt = (TextView) header.findViewById(R.id.tv_thread_cnt);
        TextView tvViewCnt = (TextView) header.findViewById(R.id.tv_view_cnt);
        TextView tvFavCnt = (TextView) header.findViewById(R.id.tv_fav_cnt);
        TextView tvLikeCnt = (TextView) header.findViewById(R.id.tv_like_cnt);
        TextView tvDaysCnt = (TextView) header.findViewById(R.id.tv_days_cnt);
        final RelativeLayout relativeLayout = (RelativeLayout) header.findViewById(R.id.v_rl_content);
        // Sets the header content height from Utility.getPoiMapHeight before the background image
        // arrives.
        relativeLayout.getLayoutParams().height = Utility.getPoiMapHeight(getActivity());
        // The background bitmap loads asynchronously and is applied only on success, so a failed
        // load leaves the old background.
        ImageLoader.getInstance().loadImage(userInfo.getImageUrl(), new SimpleImageLoadingListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                BitmapDrawable drawable = new BitmapDrawable(loadedImage);
                relativeLayout.setBackgroundDrawable(drawable);
            }
        });

        // Concatenating with an empty string turns each count into text, so setText takes a
        // CharSequence and a numeric count is never read as a resource id.
        tvThreadCnt.setText(userInfo.getThreadCnt() + "");
        tvViewCnt.setText(userInfo.getViewCnt() + "");
        tvFavCnt.setText(userInfo.getFavCnt() + "");
        tvLikeCnt.setText(userInfo.getLikeCnt() + "");
        tvDaysCnt.setText(userInfo.getDaysCnt() + "");
    }

    /**
     * Set by hasNewMsg and null until then, which is why setNewTags checks it.
     */
    View vHotDot;

    /**
     * Calls before onCreateView are ignored entirely; the dot view is not even stored.
     */
    public void hasNewMsg(View v) {
        if (view != null) {
            vHotDot = v;
            getMeInfo();
        }
    }

    private void getMeInfo() {
        // The response is handled in the callback, which replaces mUserInfo and redraws the
        // badges, header, visitors and tags in that order.
        HttpRequestHelper.getInstance(context).getMeInfo(
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] bytes) {
                        try {
                            // Any exception while parsing or drawing is printed and swallowed,
                            // leaving the screen partly updated from the steps before it. A false
                            // result changes nothing.
                            Message msg = new Message(getJsonObject(bytes));
                            if (msg.isResult()) {
                                mUserInfo = new UserInfo(msg.getData());
                                setNewTags(mUserInfo.getMenuNotifies());
                                initHeader(mUserInfo, view);
                                visitorAdapter
                                        .refresh(mUserInfo.getVisitors());
                                tagAdapter.refresh(mUserInfo.getTags());
                                if (Preferences.isLogin()) {
                                    llTags.setVisibility(View.VISIBLE);
                                    // A logged-in user with no tags sees the hint instead of an
                                    // empty strip.
                                    if (tagAdapter.getCount() == 0) {
                                        lvTags.setVisibility(View.GONE);
                                        vNoTagTip.setVisibility(View.VISIBLE);
                                    } else {
                                        lvTags.setVisibility(View.VISIBLE);
                                        vNoTagTip.setVisibility(View.GONE);
                                    }
                                } else {
                                    llTags.setVisibility(View.GONE);
                                }
                                // The visitor views are only ever made visible here, never hidden,
                                // so an empty visitor list leaves them as they were.
                                if (visitorAdapter.getCount() != 0) {
                                    lvVisitor.setVisibility(View.VISIBLE);
                                    vVisitorExpro.setVisibility(View.VISIBLE);

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Failures are ignored, so the screen keeps whatever was shown before.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable throwable) {
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page-view tracking is started here and ended in onPause under the same title.
        MobclickAgent.onPageStart(getString(R.string.title_me));
        // Refetches only when login changed since the last check, then records the new state.
        if (Preferences.isLogin() != loginState) {
            getMeInfo();
            loginState = Preferences.isLogin();
        }
    }

    /**
     * Redraws the visitor strip from the cached profile without a network call, and does nothing
     * before the view or the first response exists.
     */
    public void refreshAvatar() {
        if (visitorAdapter != null && mUserInfo != null) {
            if (Preferences.DEBUG) {
                System.out.println("===refreshAvatar===");
            }
            if (mUserInfo.getVisitors() != null) {
                visitorAdapter.refresh(mUserInfo.getVisitors());
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            // Uses request code 200 like the tag strip, so a need_refresh result triggers a
            // refetch.
            case R.id.ll_tags:
                i = new Intent(context, TagListActivity.class);
                i.putExtra("userInfo", mUserInfo);
                startActivityForResult(i, 200);
                break;
            case R.id.ll_login_view:
                startActivity(new Intent(context, LoginActivity.class));
                break;
            case R.id.ll_visitor:
                i = new Intent(context, VisitorActivity.class);
                i.putExtra("userInfo", mUserInfo);
                startActivity(i);
                break;

            // Rows with badges hide their badge when opened. The server is not told here, so the
            // next fetch may show the badge again.
            case R.id.ll_private_msg:
                startActivity(new Intent(context, MyConversationListActivity.class));
                setInVisible(tvNewPrivateMsg);
                break;
            case R.id.ll_special_attention:
                startActivity(new Intent(context, MyFavoriteTimelineActivity.class));
                setInVisible(tvNewSpe);
                break;
            case R.id.ll_my_topic:
                startActivity(new Intent(context, MyCreateTopicListActivity.class));
                break;
            case R.id.ll_my_post:
                startActivity(new Intent(context, MyPostActivity.class));
                break;
            case R.id.ll_my_borad:
                startActivity(new Intent(context, MyboardActivity.class));
                setInVisible(tvNewBorad);
                break;
            case R.id.ll_my_join:
                startActivity(new Intent(context, MyJoinTimelineActivity.class));
                break;
            case R.id.ll_black_user:
                startActivity(new Intent(context, BlackListActivity.class));
                break;
            case R.id.ll_system_msg:
                startActivity(new Intent(context, SystemMessageActivity.class));
                setInVisible(tvNewSystemMsg);
                break;
            case R.id.ll_setting:
                // Passes the flag set by an AppHasNewVersion notice, which is false if none was
                // seen.
                Intent intent = new Intent(context, SettingActivity.class);
                intent.putExtra("hasNewVersion", hasNewVersion);
                startActivity(intent);
                setInVisible(tvNewVersion);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.title_me));
    }
}
