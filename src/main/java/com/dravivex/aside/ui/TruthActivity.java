/*
 * Shows the list of games fetched from the server and lets the user create a new one or share one
 * through WeChat. The footer, its button and each row's share button first check that
 * ShareUtil.getGameShowShareItem returns a non-empty list, and show a toast instead when it is
 * empty. A share tap remembers the row's game and opens a popup that is built once and then
 * reused. Picking a popup entry posts the game as a thread, records the share, shares the link to
 * a chat or to Moments, and dismisses the popup. Back and the up arrow start SplashActivity first
 * when the screen came from a push and ExitApplication reports the app is not running.
 */
package com.dravivex.aside.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TruthAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.entity.TinyGame;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.util.ExitApplication;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

public class TruthActivity extends BaseActivity {
    private ListView listView;
    private ImageView vNoData;

    TruthAdapter adapter;
    View vLoading;
    /**
     * Set once in onCreate from the launching intent's action. Both exit paths read it to decide
     * whether to start SplashActivity before finishing.
     */
    private boolean isPush = false;


    /**
     * Filled in the same step that builds the popup, so a popup position always indexes the list
     * the popup was built from.
     */
    private ArrayList<ShowShare> shareItems;
    /**
     * Created on the first share and reused for every later one. Only sendShareToWechat dismisses
     * it.
     */
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_standard);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("真心话大冒险");

        ExitApplication.getInstance().addActivity(this);

        if ("ACTION.ASIDE.PUSH".equals(getIntent().getAction())) {
            isPush = true;
        } else {
            isPush = false;
        }

        // The header and footer are inflated without a parent because the ListView attaches them
        // itself.
        View footer = LayoutInflater.from(context).inflate(R.layout.truth_footer_view, null);
        View header = LayoutInflater.from(context).inflate(R.layout.truth_header_view, null);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.getGameShowShareItem(context).size() == 0) {
                    showToast("此功能需要微信客户端，请确认您手机上已安装微信");
                } else {
                    startActivity(new Intent(context, CreateTruthActivity.class));
                }
            }
        });

        // The button inside the footer repeats the footer's own check, so a tap on the button or
        // anywhere else on the footer leads to the same result.
        footer.findViewById(R.id.btn_create_truth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.getGameShowShareItem(context).size() == 0) {
                    showToast("此功能需要微信客户端，请确认您手机上已安装微信");
                } else {

                    startActivity(new Intent(context, CreateTruthActivity.class));
                }

            }
        });

        vLoading = this.findViewById(R.id.loading);
        vNoData = (ImageView) this.findViewById(R.id.v_no_data);
        vNoData.setImageResource(R.drawable.ic_no_data1);
        listView = (ListView) findViewById(R.id.listview);
        // The header and footer are added before setAdapter, since older ListView versions refuse
        // addHeaderView once an adapter is set.
        listView.addHeaderView(header);
        listView.addFooterView(footer);


        adapter = new TruthAdapter(context);
        listView.setAdapter(adapter);


        adapter.setShareBtnClickListener(new TruthAdapter.ShareBtnClickListener() {
            @Override
            public void onBtnClick(int position) {
                if (ShareUtil.getGameShowShareItem(context).size() == 0) {
                    showToast("此功能需要微信客户端，请确认您手机上已安装微信");
                } else {
                    // The chosen game is stored rather than passed along. The popup's item
                    // listener reads it from the field and passes it on to the post.
                    clickGame =  adapter.getItem(position);
                    doShare();
                }

            }
        });

        getList();

    }

    /**
     * This is the game most recently picked for sharing. Each share tap overwrites it; the popup's
     * choice posts this game, and the reply shares the game it was posted for.
     */
    private TinyGame clickGame;


    /**
     * The share items are read only on the first call, so later popups show the same targets even
     * if the installed apps have changed since.
     */
    private void doShare() {
        if (popupWindow == null) {
            shareItems = ShareUtil.getGameShowShareItem(context);
            popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
        }

        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is valid for shareItems because the popup rows were built from this
            // same list in doShare.
            ShowShare ss = shareItems.get(position);

            sendShareThread(clickGame, ss.getType());


        }
    };

    /**
     * The game is posted as a new thread. Only when the reply's result flag is true does it report
     * the share with the game id, the item id and the new thread id, then share the thread's link.
     * On a failed request, a false result or a parse exception, nothing is shared and the popup
     * stays open.
     */
    private void sendShareThread(final TinyGame game, final int type) {
        HttpRequestHelper.getInstance(context).postTinyGameThread(game, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    Message message = new Message(getJsonObject(bytes));
                    if (message.isResult()) {
                        com.dravivex.aside.entity.Thread thread = new com.dravivex.aside.entity.Thread(message.getData());
                        if (thread != null) {

                            HttpRequestHelper.getInstance(context).doShareTinyGame(game.getGameId(), game.getId(), thread.getId());
                            // The link must be set before sendShareToWechat, which reads
                            // game.getShareLink().
                            game.setShareLink(thread.getShareLink());
                            sendShareToWechat(game, type, thread.getId());

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }


    /**
     * The type picks the target: a chat uses the fixed title and the game content, while Moments
     * uses the content as both title and description. Each target then logs a count under
     * "tinygame1" with its own channel name. An unknown type shares nothing but still closes the
     * popup.
     */
    private void sendShareToWechat(TinyGame game, int type, int threadId) {
        switch (type) {
            case ShareUtil.SHARE_WEIXIN:

                ShareUtil.shareToWechat(context,"真心话大冒险", game.getContent(), game.getShareLink(), game.getImgUrl());
                HttpRequestHelper.getInstance(context).shareCount(threadId, "tinygame1", "weixin");
                break;
            case ShareUtil.SHARE_WEIXIN_CIRCLE:

                ShareUtil.shareWechatMoments(context, game.getContent(), game.getContent(), game.getShareLink(), game.getImgUrl());
                HttpRequestHelper.getInstance(context).shareCount(threadId, "tinygame1", "weixintimeline");
                break;
            default:
                break;
        }

        popupWindow.dismiss();
    }


    /**
     * No request is sent while isLoading is true. loadEnd runs before parsing on success, so the
     * loading state is cleared even if parsing then throws.
     */
    private void getList() {
        if (!isLoading) {
            loadStart(false);
            HttpRequestHelper.getInstance(context).getTinyGame(1, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        loadEnd();
                        Message message = new Message(getJsonObject(bytes));
                        if (message.isResult()) {

                            adapter.refresh(TinyGame.getTinyGames(message.getData()));

                        }
                        // Visibility follows the adapter's count rather than the reply. A false
                        // result therefore keeps whatever rows were already shown, and an empty
                        // list swaps the list for the no-data image.
                        if (adapter.getCount() == 0) {
                            vNoData.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            vNoData.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }

                        vLoading.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    throwable.printStackTrace();

                    // A failure with no rows shows the no-data image, while a failure with rows on
                    // screen keeps them and only shows a network-error toast.
                    if (adapter.getCount() == 0) {
                        vNoData.setImageResource(R.drawable.ic_no_data1);
                        vNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        showToast(getString(R.string.network_error));
                    }

                    vLoading.setVisibility(View.GONE);
                    loadEnd();
                }
            });
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The splash screen is started before finishing, so closing a screen opened from a
                // push leads into the app rather than out of it.
                if (isPush && !ExitApplication.getInstance().isRunning()) {
                    Intent intent = new Intent(this, SplashActivity.class);
                    startActivity(intent);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() is called here, yet the event still goes on to the superclass, whose return
        // value is passed back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            if (isPush && !ExitApplication.getInstance().isRunning()) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            }
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The analytics agent's resume and pause calls are paired so each visible period of this
        // screen is tracked as a session.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
