/*
 * Lets the user type a short text for a game, posts it to the server as a thread, and then shares
 * that thread's link to WeChat, either to the timeline or into a chat. Both share buttons set
 * type, copy the text into the single clickGame object and call sendShareThread. On a successful
 * post, that method stores the returned share link on clickGame and passes the thread id to
 * doShare. doShare reads type and clickGame to pick the share target and the counter name, then
 * closes the activity. A rejected post or a network failure only dismisses the loading dialog and
 * shows a message.
 */
package com.dravivex.aside.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.TinyGame;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.util.Utility;
import com.dravivex.widget.TweetEdit;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class CreateTruthActivity extends BaseActivity {

    /**
     * Holds the game record that is posted. Its id 0 and game id 1 are set once in onCreate, while
     * its content and share link are overwritten on each attempt.
     */
    private TinyGame clickGame;
    private EditText et;
    /**
     * Read by doShare only after the server replies, so it must be set before sendShareThread is
     * called; both buttons do this as their first step.
     */
    private int type = 0;// 0: WeChat timeline, 1: WeChat chat

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truth_edit);
        setTitle("创建");

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The same instance is reused for every tap, so a share link from an earlier attempt stays
        // on it until a new successful reply overwrites it.
        clickGame = new TinyGame();
        clickGame.setId(0);
        clickGame.setGameId(1);

        loadingDialog = Utility.createLoadingDialog(context,"创建中..");
        et = (EditText)findViewById(R.id.et_mblog);
        TextView tv_text_limit = (TextView)findViewById(R.id.tv_text_limit);
        // init tweet count
        TweetEdit tweetEdit = new TweetEdit(et, tv_text_limit);
        // TweetEdit ties the text field to the counter view; the limit given to it here is 200.
        tweetEdit.setMax_tweet_length(200);

        findViewById(R.id.ll_text_limit_unit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the counter area offers to clear the text, and clearBlogContent asks for
                // confirmation first.
                clearBlogContent();
            }
        });
        //微信朋友圈
        findViewById(R.id.btn_wechat_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0;
                String content = et.getText().toString();
                // Empty text is rejected before the loading dialog appears, so nothing is posted
                // and no dialog is left open.
                if(TextUtils.isEmpty(content)){
                    showToast("您还没有输入任何内容");
                }else{
                    // The dialog stays up until the reply arrives; doShare or the failure branches
                    // dismiss it.
                    loadingDialog.show();
                    clickGame.setContent(content);
                    sendShareThread(clickGame);
                }
            }
        });
        //微信聊天
        findViewById(R.id.btn_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 1;
                String content = et.getText().toString();
                if(TextUtils.isEmpty(content)){
                    showToast("您还没有输入任何内容");
                }else{
                    loadingDialog.show();
                    clickGame.setContent(content);
                    sendShareThread(clickGame);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Posts the game and, on a true result, reports the share for the game id, game record id and
     * thread id through doShareTinyGame, stores the thread's share link and calls doShare. Here
     * game and clickGame are the same object.
     */
    private void sendShareThread(final TinyGame game){
        HttpRequestHelper.getInstance(context).postTinyGameThread(game, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] bytes) {
                try {
                    Message msg = new Message(getJsonObject(bytes));
                    if(msg.isResult()){
                        Thread thread = new Thread(msg.getData());
                        if(thread != null){
                            HttpRequestHelper.getInstance(context).doShareTinyGame(game.getGameId(),game.getId(),thread.getId());
                            // The link must be stored before doShare runs, because doShare reads
                            // it from clickGame and not from the thread.
                            clickGame.setShareLink(thread.getShareLink());
                            doShare(thread.getId());
                        }
                    }else{
                        loadingDialog.dismiss();
                        showToastCenter(msg.getMsg());
                    }
                } catch (Exception e) {
                    // A reply that fails to parse is only printed here.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                loadingDialog.dismiss();
                showToast(getString(R.string.network_error));
            }
        });
    }

    /**
     * Dismisses the dialog if it is still showing, opens the share for the chosen target and
     * records a share count under a matching name. For example, type 1 calls shareTruthWechat with
     * a fixed title and counts under "weixin", while type 0 passes the text as both title and
     * description and counts under "weixintimeline". Each call ends by finishing this screen.
     */
    private void doShare(int threadId){
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        if(type == 0){
            ShareUtil.shareTruthWechatTileline(context, clickGame.getContent(), clickGame.getContent(), clickGame.getShareLink());
            HttpRequestHelper.getInstance(context).shareCount(threadId, "tinygame1", "weixintimeline");
        }else{
            ShareUtil.shareTruthWechat(context, "真心话大冒险", clickGame.getContent(), clickGame.getShareLink());
            HttpRequestHelper.getInstance(context).shareCount(threadId, "tinygame1", "weixin");
        }
        finish();
    }

    /**
     * Asks for confirmation only when the field has text; OK empties it and Cancel changes
     * nothing. With an empty field the tap does nothing.
     */
    private void clearBlogContent(){
        if(!et.getText().toString().equals("")){
            TextView vDialog = new TextView(context);
            vDialog.setText("\n" + getString(R.string.write_label_delete_word) + "\n");
            vDialog.setGravity(Gravity.CENTER);
            vDialog.setTextSize(20f);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(vDialog);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    et.setText("");
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    @Override
    protected void onResume() {
        // Reports each resume and pause of this screen to the MobclickAgent analytics library.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

}
