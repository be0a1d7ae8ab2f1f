/*
 * Shows new messages on a two-page ViewPager whose pages are kept in step with two radio buttons
 * and an underline indicator. onCreate wires the tab clicks and page changes, then uses three
 * counts from the launching Intent to pick the starting page and decide on the new-message tip. It
 * then shows a loading dialog and calls getList. getList fetches one dynamic list, fills page 0
 * and page 1 of the adapter from the same response, confirms the messages as read and dismisses
 * the dialog. Tapping the second button or landing on page 1 hides the tip.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.dravivex.aside.R;
import com.dravivex.aside.adapter.MyMsgFragmentAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Dynamic;
import com.dravivex.aside.entity.Message;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.UnderlinePageIndicator;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MyDynamicActivity extends FragmentActivity {
    /**
     * Holds both pages; index 0 and index 1 are each refreshed from the same response in getList.
     */
    private MyMsgFragmentAdapter adapter;
    private Activity context;
    /**
     * Created and shown in onCreate before getList runs, and dismissed by both response callbacks,
     * so it must exist before the request starts.
     */
    private Dialog loadingDialog;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg);
        context = this;
        ExitApplication.getInstance().addActivity(this);
        setTitle("新消息");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Each count is 0 when the extra is missing, so a launch without extras opens on page 1
        // without making the tip visible.
        int cntComment = getIntent().getIntExtra("cntComment", 0);
        int cntRelative = getIntent().getIntExtra("cntRelative", 0);
        int cntLike = getIntent().getIntExtra("cntLike", 0);
        final View vNewMsgTip = findViewById(R.id.iv_new_msg_tip);
        UnderlinePageIndicator mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyMsgFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        final RadioButton rb1 = (RadioButton) findViewById(R.id.rb1);
        final RadioButton rb2 = (RadioButton) findViewById(R.id.rb2);
        // Button clicks and page changes each set both buttons' colors, so the pressed color stays
        // on the current page's button whichever way the page was changed.
        rb1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                rb1.setChecked(true);
                rb1.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
                rb2.setTextColor(getResources().getColor(R.color.home_tab_text_color_default));
                pager.setCurrentItem(0);
            }
        });
        rb2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                rb2.setChecked(true);
                rb2.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
                rb1.setTextColor(getResources().getColor(R.color.home_tab_text_color_default));
                pager.setCurrentItem(1);
                // Reaching page 1 by a click hides the tip; the page listener below does the same
                // for swipes.
                vNewMsgTip.setVisibility(View.GONE);
            }
        });

        mIndicator.setViewPager(pager);
        mIndicator.setFades(false);
        mIndicator.setSelectedColor(getResources().getColor(R.color.home_tab_text_color_press));
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 is handled as page 1, since only pages 0 and 1 are
                // filled.
                if (position == 0) {
                    rb1.setChecked(true);
                    rb2.setChecked(false);
                    rb1.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
                    rb2.setTextColor(getResources().getColor(R.color.home_tab_text_color_default));
                } else {
                    rb2.setChecked(true);
                    rb1.setChecked(false);
                    rb1.setTextColor(getResources().getColor(R.color.home_tab_text_color_default));
                    rb2.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
                    vNewMsgTip.setVisibility(View.GONE);
                }
            }
        });

        loadingDialog = Utility.createLoadingDialog(context, "加载中..");
        loadingDialog.show();
        // For example, cntComment 0 and cntLike 0 open page 1 whatever cntRelative is, while
        // cntLike 1 leaves the pager on its first page.
        if (cntComment == 0 && cntLike == 0) {
            rb2.setChecked(true);
            rb2.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
            rb1.setTextColor(getResources().getColor(R.color.home_tab_text_color_default));
            pager.setCurrentItem(1);
        }
        // Comments or likes rule out the branch above. The tip therefore only appears while the
        // screen starts on tab 0.
        if (cntRelative != 0 && (cntComment > 0 || cntLike > 0)) vNewMsgTip.setVisibility(View.VISIBLE);
        getList();
    }

    // 获取列表
    private void getList() {
        // One request feeds both pages: getMyMsgList and getMyOtherMsgList each read the same data
        // object.
        HttpRequestHelper.getInstance(context).getMyDynamicList(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Message msg = new Message(new JSONObject(new String(responseBody)));
                    if (msg.isResult()) {
                        adapter.refresh(Dynamic.getMyMsgList(msg.getData()), 0);
                        adapter.refresh(Dynamic.getMyOtherMsgList(msg.getData()), 1);
                        // Only messages shown are confirmed as read.
                        HttpRequestHelper.getInstance(context).setMyDynamicConfirm();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs even when parsing throws or the result is false.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Neither page is refreshed and nothing is confirmed as read; the error is only
                // reported and the dialog closed.
                Utility.sendErrorToSentry(context, error);
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnMsg;
        // The home id finishes the screen and reports the item handled; every other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                returnMsg = true;
                break;
            default:
                returnMsg = super.onOptionsItemSelected(item);
        }
        return returnMsg;
    }

    @Override
    protected void onResume() {
        // MobclickAgent.onResume here and onPause below bracket the time the screen is shown for
        // analytics, so the two must stay paired.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
