/*
 * Screen for writing a reply to one comment of a thread; the comment arrives as a serialized
 * Comment extra, and the outcome goes back to the caller through the activity result. A text
 * watcher keeps a remaining-character counter, and the send action checks the cached posting
 * permission, that counter and the text before posting through HttpRequestHelper. While a request
 * runs, the editor is disabled behind a progress dialog, and a reply the server accepts sets the
 * refresh flag and returns the new Comment. An emoji panel takes turns with the soft keyboard, and
 * this activity implements the two listener interfaces used by the emoji fragments.
 */
package com.dravivex.aside.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.BaseFragmentActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Comment;
import com.dravivex.emoji.EmojiEditText;
import com.dravivex.emoji.EmojiFragment;
import com.dravivex.emoji.EmojiGridFragment;
import com.dravivex.emoji.entity.Emoji;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class ReplyEditActivity extends BaseFragmentActivity implements EmojiFragment.OnEmojiBackspaceClickedListener, EmojiGridFragment.OnEmojiClickedListener
{

    private Context context;
    private TextView tvTitle;
    private ImageView iv;
    private EmojiEditText mEditText;
    private View mEmojiFrameLayout;
    private TextView tvWordsCnt;
    private Comment comment;
    /**
     * Progress dialog shown for the duration of one send; created in onSendBegin and dismissed by
     * either callback.
     */
    private ProgressDialog loadingDialog;
    /**
     * Confirmation dialog for clearing the text; replaced with a new one on each tap of the clear
     * control.
     */
    Dialog dialog = null;
    /**
     * Set just before each send as "longitude,latitude" from the stored coordinates.
     */
    private String location = "";
    /**
     * Becomes true only in the success path, which finishes at once, so the back and home paths
     * return the value it held before any accepted send.
     */
    private boolean needRefresh = false;
    /**
     * Posting permission and its refusal message, read once in onCreate by isSpeak() and not
     * refreshed while the screen stays open.
     */
    private boolean isSpeak = true;
    private String isSpeakMsg  = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The Comment extra must be present, since the title and the request both read from it.
        comment = (Comment) getIntent().getSerializableExtra("comment");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("回复：" + comment.getFloorDesc());

        context = this;
        setContentView(R.layout.edit_reply);
        ExitApplication.getInstance().addActivity(this);
        iv = (ImageView) findViewById(R.id.iv_share_img);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        mEditText = (EmojiEditText) findViewById(R.id.et_comment);
        mEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the text field hides the emoji panel. The panel is looked up further
                // down in onCreate, which is early enough because clicks can only arrive after
                // onCreate returns.
                mEmojiFrameLayout.setVisibility(View.GONE);
            }
        });
        tvWordsCnt = (TextView) findViewById(R.id.tv_text_limit);

        View btnCancelWords = findViewById(R.id.ll_text_limit_unit);
        btnCancelWords.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Only asks for confirmation when there is text, so tapping on an empty field does
                // nothing.
                if (!TextUtils.isEmpty(mEditText.getText().toString()))
                {
                    dialog = Utility.createConfrmDialog(context, getString(R.string.confirm_delete), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Clearing the text fires the watcher below, so the counter is
                            // recomputed for the now empty field.
                            mEditText.setText("");
                        }
                    });
                    dialog.show();
                }
            }
        });
        mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Remaining characters out of a 140 limit, rounded down. For example, a charCount of
                // 150 leaves -10 and one of 140.5 leaves -1, which are shown in red.
                int remain = (int) Math.floor(140 - Utility.charCount(mEditText.getText().toString()));
                tvWordsCnt.setText(String.valueOf(remain));
                if (remain < 0)
                {
                    tvWordsCnt.setTextColor(getResources().getColor(R.color.red));
                }
                else
                {
                    tvWordsCnt.setTextColor(getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        isSpeak();
        findViewById(R.id.ib_insert_face).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the panel: when it is hidden, the keyboard is dismissed and the panel
                // appears 500 ms later through mHandler; when it is shown, it is simply hidden.
                if (mEmojiFrameLayout.getVisibility() == View.GONE)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    // Show the emoji panel once the soft keyboard has gone
                    mHandler.sendEmptyMessageDelayed(0, 500);
                }
                else
                {
                    mEmojiFrameLayout.setVisibility(View.GONE);
                }
            }
        });
        mEmojiFrameLayout = findViewById(R.id.emoji_frame);
        // Fills the emoji frame with an EmojiFragment; emoji and backspace taps return through
        // onEmojiClicked and onEmojiBackspaceClicked.
        getSupportFragmentManager().beginTransaction().replace(R.id.emoji_frame, EmojiFragment.newInstance(false)).commit();
    }

    /**
     * Caches the posting permission and the message to show when posting is refused, both taken
     * from Preferences.
     */
    private void isSpeak()
    {
        isSpeak = Preferences.isAlowComment();
        isSpeakMsg = Preferences.getNoAlowCommentMsg();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent intent = new Intent();
            intent.putExtra("is_need_refresh_comment", needRefresh);
            setResult(RESULT_OK, intent);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        Intent intent;
        switch (item.getItemId())
        {
            case android.R.id.home:
                intent = new Intent();
                intent.putExtra("is_need_refresh_comment", needRefresh);
                setResult(RESULT_OK, intent);
                finish();
                ret = true;
                break;
            case R.id.action_menu_send:
                // Checks run in order: posting allowed, within the length limit, not empty. The
                // first that fails shows a toast and consumes the item without sending.
                if (!isSpeak)
                {
                    Toast.makeText(context, isSpeakMsg, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Reuses the value the text watcher wrote into the counter instead of counting the
                // text again.
                if (Integer.valueOf(tvWordsCnt.getText().toString()) < 0)
                {
                    Toast.makeText(context, "字数超过限制!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (TextUtils.isEmpty(mEditText.getText().toString()))
                {
                    Toast.makeText(context, "回复内容为空!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Disables the editor and shows the progress dialog before the request is built,
                // so the text can't change while it is sent.
                onSendBegin();
                // The stored coordinates are parsed as doubles and joined longitude first; for
                // example, lat 30.5 and lon 120.1 give "120.1,30.5".
                double lat = Double.parseDouble(Preferences.getLat());
                double lon = Double.parseDouble(Preferences.getLon());
                location = lon + "," + lat;

                // The posted text starts with a prefix naming the floor of the comment being
                // answered, followed by what the user typed.
                String content = "回复 " + comment.getFloorDesc() + "：" + mEditText.getText().toString();
                HttpRequestHelper.getInstance(context).replyThreadComment(comment.getThreadId(), comment.getId(), content, location, new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                    {
                        // Runs before the body is parsed, so the dialog closes and editing is
                        // enabled again even if the server rejects the reply or the body fails to
                        // parse.
                        onSendSuccess();
                        try
                        {
                            // The body is decoded as a UTF-8 JSON object and wrapped in a Message;
                            // isResult() decides between accepted and rejected, and both cases
                            // show the server's text.
                            com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(new String(responseBody)));
                            if (msg.isResult())
                            {
                                Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
                                // Builds the new reply from the response data; this local shadows
                                // the field holding the comment being answered.
                                Comment comment = new Comment(msg.getData());
                                needRefresh = true;
                                Intent intent = new Intent();
                                intent.putExtra("is_need_refresh_comment", needRefresh);
                                intent.putExtra("comment", comment);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else
                            {
                                Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, R.string.send_msg_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                    {
                        // A transport or HTTP failure also re-enables editing, so the user can
                        // retry with the same text.
                        onSendFailure();
                        Toast.makeText(context, R.string.send_msg_error, Toast.LENGTH_SHORT).show();
                    }
                });
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void onSendBegin()
    {
        disableEntry();
        this.loadingDialog = ProgressDialog.show(context, "", getString(R.string.sending), true);
        if (this.loadingDialog != null)
        {
            // Back can dismiss the dialog, but nothing here cancels the request, so its callbacks
            // still run afterwards.
            this.loadingDialog.setCancelable(true);
        }
    }

    private void onSendSuccess()
    {
        if (this.loadingDialog != null)
        {
            this.loadingDialog.dismiss();
        }
        enableEntry();
    }

    private void onSendFailure()
    {
        if (this.loadingDialog != null)
        {
            this.loadingDialog.dismiss();
        }
        enableEntry();
    }

    private void enableEntry()
    {
        mEditText.setEnabled(true);

    }

    private void disableEntry()
    {
        mEditText.setEnabled(false);
    }

    @Override
    protected void onResume()
    {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Receives the delayed what == 0 message posted by the emoji button and shows the panel; other
     * codes are ignored.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                mEmojiFrameLayout.setVisibility(View.VISIBLE);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onEmojiClicked(Emoji emoji)
    {
        // Emoji input goes through EmojiFragment helpers acting on the edit field, so any text
        // change it makes reaches the counter watcher.
        EmojiFragment.input(mEditText, emoji);
    }

    @Override
    public void onEmojiBackspaceClicked(View v)
    {
        EmojiFragment.backspace(mEditText);
    }

}
