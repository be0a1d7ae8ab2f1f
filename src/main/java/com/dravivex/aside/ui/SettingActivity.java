/*
 * Settings screen that wires each row and switch to an action. Rows open other screens, and the
 * four switches write their new state straight to Preferences. The clear-cache row runs a confirm
 * dialog, then a progress dialog, then a background task, in that order. The cache size label is
 * the summed size of four storage folders; it is computed on open and again after a successful
 * clear. The recommend row builds its share popup, item list and share-info map once, on first
 * click, and the item listener later reads them by position and by key.
 */
package com.dravivex.aside.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Share;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.log.DaysActivity;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.push.PushService;
import com.dravivex.util.DirUtil;
import com.dravivex.util.ExitApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * 设置页面
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingActivity extends Activity implements View.OnClickListener {

    /**
     * Holds this activity; used as the Context for intents, push service calls, share helpers and
     * the request helper.
     */
    private Context context;

    private TextView tvCacheSize;
    /**
     * Created together with shareItems and shares on the first recommend click and reused
     * afterwards. The popup rows follow the order of shareItems, so the item listener indexes into
     * it by position.
     */
    private PopupWindow popupWindow;
    private ArrayList<ShowShare> shareItems;
    private Switch mSwitchCommentPush;//评论推送
    private Switch mSwitchNewMsgPush;//新消息推送
    private Switch mSwitchSilenceTime;//静默时段
    private Switch mSwitchNotifySound;//声音推送
    /**
     * Read from the launching intent's extra, defaulting to false, and forwarded unchanged to the
     * about screen.
     */
    private boolean hasNewVersion;
    private View newAbout;
    private AlertDialog mAlertDialog;
    /**
     * The latest cache-clearing progress dialog; showToast closes it before showing the result.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Share info keyed by the names the item listener looks up ("qq", "weixin", "weixintimeline",
     * "qzone"); while null, the recommend row shows nothing.
     */
    private Map<String, Share> shares;

    /**
     * Message 0 restarts the push service. The sound switch stops the service and posts this
     * message 2000 ms later, after the new sound setting has been stored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                PushService.actionStart(context);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用ActionBar应用程序信息图标作为"向上"动作
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_setting);
        context = this;
        // 添加Activity到堆栈
        ExitApplication.getInstance().addActivity(this);

        setTitle("设置");

        // Every row uses this activity as its listener; onClick dispatches on the view id.
        findViewById(R.id.ll_about).setOnClickListener(this);
        findViewById(R.id.ll_clear_cache).setOnClickListener(this);
        findViewById(R.id.ll_set_my_page).setOnClickListener(this);
        findViewById(R.id.ll_reply_me).setOnClickListener(this);
        findViewById(R.id.ll_recommend).setOnClickListener(this);
        findViewById(R.id.ll_set_tip).setOnClickListener(this);
        findViewById(R.id.ll_set_silence_mode).setOnClickListener(this);
        findViewById(R.id.ll_feedback).setOnClickListener(this);
        findViewById(R.id.ll_log).setOnClickListener(this);
        // The log row can only be reached when the debug flag is set.
        if (Preferences.DEBUG)
            findViewById(R.id.ll_log).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ll_log).setVisibility(View.GONE);

        mSwitchCommentPush = (Switch) findViewById(R.id.btn_switch_comment);
        mSwitchNewMsgPush = (Switch) findViewById(R.id.btn_switch_newmsg);
        mSwitchSilenceTime = (Switch) findViewById(R.id.btn_switch_silence_time);
        mSwitchNotifySound = (Switch) findViewById(R.id.btn_switch_sound);

        // Click listeners rather than checked-change listeners, so the setChecked calls below
        // store nothing. Only a user click writes the switch's new state back.
        mSwitchCommentPush.setOnClickListener(this);
        mSwitchNewMsgPush.setOnClickListener(this);
        mSwitchSilenceTime.setOnClickListener(this);
        mSwitchNotifySound.setOnClickListener(this);

        mSwitchCommentPush.setChecked(Preferences.isReceiveCommentPush());
        mSwitchNewMsgPush.setChecked(Preferences.isReceiveNewMessagePush());
        mSwitchSilenceTime.setChecked(Preferences.isOpenSilenceTime());
        mSwitchNotifySound.setChecked(Preferences.isOpenSound());

        tvCacheSize = (TextView) findViewById(R.id.tv_cache_size);
        // Fills the size label once on open; after that it changes only after a successful clear.
        refreshCacheSize();

        hasNewVersion = getIntent().getBooleanExtra("hasNewVersion", false);// 标记是否有新版本
        // 新功能提示显示
        newAbout = findViewById(R.id.iv_new_about);
        // INVISIBLE rather than GONE keeps the marker's space in the layout when there is no new
        // version.
        if (hasNewVersion)
            newAbout.setVisibility(View.VISIBLE);
        else
            newAbout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session; onPause ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuccess = false;
        // The action-bar home icon closes this screen and reports the item as handled; other items
        // go to the default handling.
        switch (item.getItemId()) {
            // 响应返回按钮点击事件
            case android.R.id.home:
                finish();
                isSuccess = true;
                break;
            default:
                isSuccess = super.onOptionsItemSelected(item);
                break;
        }
        return isSuccess;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_about:
                // 关于设置
                newAbout.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(context, AboutActivity.class);
                intent.putExtra("hasNewVersion", hasNewVersion);
                startActivity(intent);
                break;
            case R.id.ll_set_tip:
                // 设置提醒
                Intent itipDistance = new Intent(context, TipDistanceActivity.class);
                startActivity(itipDistance);
                break;
            case R.id.ll_set_silence_mode:
                Intent ilence = new Intent(context, SetSilenceModeActivity.class);
                startActivity(ilence);
                break;
            case R.id.btn_switch_comment:
                Preferences.setReceiveCommentPush(mSwitchCommentPush.isChecked());
                break;
            case R.id.btn_switch_newmsg:
                Preferences.setReceiveNewMessagePush(mSwitchNewMsgPush.isChecked());
                break;
            case R.id.btn_switch_silence_time:
                Preferences.setSilenceTime(mSwitchSilenceTime.isChecked());
                break;
            case R.id.btn_switch_sound:
                Preferences.setOpenSound(mSwitchNotifySound.isChecked());
                // The sound setting is saved first, then the push service is stopped; mHandler
                // starts it again two seconds later.
                PushService.actionStop(context);
                mHandler.sendEmptyMessageDelayed(0, 2000);
                break;
            case R.id.ll_clear_cache:
                // 清理缓存
                AlertDialog mAlertDiag = createDialog();
                mAlertDiag.show();
                break;
            case R.id.ll_feedback:
                Intent itipFeedback = new Intent(this,
                        FeedbackActivity.class);
                startActivity(itipFeedback);
                break;
            case R.id.ll_recommend:
                // On the first click the items, popup and share map are built; later clicks reuse
                // them.
                if (popupWindow == null) {
                    shareItems = ShareUtil.getShowShareItem(context);
                    popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
                    shares = ShareUtil.getRecommendShareInfo(context);
                }
                // With no share info the click does nothing.
                if (shares != null)
                    popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                break;
            case R.id.ll_log:
                startActivity(new Intent(context, DaysActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Confirm dialog. Only the positive button goes on to clearing; the negative button's empty
     * listener just closes the dialog.
     */
    private AlertDialog createDialog() {
        return new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您需要清理缓存吗？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showClearingCacheDialog();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    private void showClearingCacheDialog() {
        // A new dialog is made on each clear and replaces the field, so showToast always acts on
        // the latest one. It is cancelable, so the user can close it while the task runs.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在清理...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        doClearCache();
    }

    private void doClearCache() {
        // doInBackground runs off the UI thread. onPostExecute runs on it, which is why it can
        // update the size label and show the toast.
        AsyncTask<String, ProgressDialog, Boolean> clearTask = new AsyncTask<String, ProgressDialog, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean b = false;
                // The image loader's disk and memory caches are cleared first, outside the try, so
                // they are cleared even if a later folder delete throws.
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
                // Four storage folders, each skipped when its path is null, plus the app's own
                // cache dir. b becomes true only if every del call returns without throwing.
                String cachePath = DirUtil.getStoragePath("/dravivex/aside/cache/");
                String logPath = DirUtil.getStoragePath("/dravivex/aside/log/");
                String tempPath = DirUtil.getStoragePath("/dravivex/aside/tmp/");
                String articlePath = DirUtil.getStoragePath("/dravivex/aside/article/");
                try {
                    if (cachePath != null) {
                        del(cachePath);
                    }
                    if (logPath != null) {
                        del(logPath);
                    }
                    if (tempPath != null) {
                        del(tempPath);
                    }
                    if (articlePath != null) {
                        del(articlePath);//删除文章缓存
                    }
                    if (getCacheDir().getPath() != null) {
                        del(getCacheDir().getPath());
                    }
                    b = true;
                } catch (Exception e) {
                    Log.e("ClearCache", e.getMessage(), e);
                    b = false;
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // On success the size is recomputed. For example, after all four folders are
                // emptied the sum is 0, and the label becomes an empty string, because
                // formetFileSize returns "" for zero.
                if (result) {
                    refreshCacheSize();
                    showToast("清理完成");
                } else {
                    showToast("清理失败");
                }
            }
        };
        clearTask.execute();
    }

    private void showToast(final String msg) {
        // The toast is shown only while the progress dialog is still up; if the user has cancelled
        // it, the result appears nowhere.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            Toast.makeText(this, msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empties a folder recursively. Each child folder is first emptied by a recursive call and
     * then deleted like any file. The given folder itself is deleted only when it was already
     * empty, so a folder with contents stays in place, empty. Paths that do not exist, and plain
     * files, are ignored. delete() results are not checked, so a file that cannot be removed
     * raises no exception.
     */
    public void del(String filepath) throws IOException {

        File f = new File(filepath);
        if (f.exists() && f.isDirectory()) {
            if (f.listFiles().length == 0) {
                f.delete();
            } else {
                File delFile[] = f.listFiles();
                int i = f.listFiles().length;
                for (int j = 0; j < i; j++) {
                    if (delFile[j].isDirectory()) {
                        del(delFile[j].getAbsolutePath());
                    }
                    delFile[j].delete();
                }
            }
        }
    }

    /**
     * Sums only the four storage folders, not the app cache dir that a clear also empties. new
     * File(null) throws NullPointerException, so a null path stops the sum at that point and the
     * partial total is shown.
     */
    private void refreshCacheSize() {
        long cacheSize = 0;
        try {
            cacheSize = getFileSize(new File(DirUtil
                    .getStoragePath("/dravivex/aside/cache/")));
            cacheSize += getFileSize(new File(DirUtil
                    .getStoragePath("/dravivex/aside/log/")));
            cacheSize += getFileSize(new File(DirUtil
                    .getStoragePath("/dravivex/aside/tmp/")));
            cacheSize += getFileSize(new File(DirUtil
                    .getStoragePath("/dravivex/aside/article/")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String strCacheSize = formetFileSize(cacheSize);
        tvCacheSize.setText(strCacheSize);
    }

    /**
     * Recursive size in bytes. listFiles returns null for a missing path or a non-folder, which
     * counts as 0.
     */
    private long getFileSize(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        // 目录不存在时按0计算
        if (flist == null) {
            return size;
        }
        for (int i = 0; i < flist.length; i++) {
            File file = flist[i];
            if (file.isDirectory()) {
                size += getFileSize(file);
            } else {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Picks the unit by the thresholds 1024, 1048576 and 1073741824 and formats with two decimals.
     * For example, 512 gives "512.00B", 1536 gives 1536/1024 = 1.5, which prints as "1.50K", and 0
     * gives "".
     */
    private String formetFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS != 0) {
            if (fileS < 1024)
                fileSizeString = df.format((double) fileS) + "B";
            else if (fileS < 1048576)
                fileSizeString = df.format((double) fileS / 1024) + "K";
            else if (fileS < 1073741824)
                fileSizeString = df.format((double) fileS / 1048576) + "M";
            else
                fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Maps the clicked row's type to a fixed key in shares and passes that entry's subject, body,
     * link and image URL to the matching ShareUtil call. It then reports the share to the server
     * with the same key and closes the popup. A type with no case only closes the popup.
     */
    AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            ShowShare ss = shareItems.get(position);

            switch (ss.getType()) {
                case ShareUtil.SHARE_QQ:
                    Share qqShare = shares.get("qq");
                    ShareUtil.shareToQQ(SettingActivity.this,
                            qqShare.getSubject(), qqShare.getBody(),
                            qqShare.getShareLink(), qqShare.getImageUrl());
                    HttpRequestHelper.getInstance(context).shareAppCount("qq");
                    break;
                case ShareUtil.SHARE_WEIXIN:
                    Share weiXinShare = shares.get("weixin");
                    ShareUtil.shareToWechat(context,
                            weiXinShare.getSubject(), weiXinShare.getBody(),
                            weiXinShare.getShareLink(), weiXinShare.getImageUrl());
                    HttpRequestHelper.getInstance(context).shareAppCount("weixin");
                    break;
                case ShareUtil.SHARE_WEIXIN_CIRCLE:
                    // This case passes getSubject() for both of the first two text arguments.
                    Share weixinMomentsShare = shares.get("weixintimeline");
                    ShareUtil.shareWechatMoments(context,
                            weixinMomentsShare.getSubject(), weixinMomentsShare.getSubject(),
                            weixinMomentsShare.getShareLink(), weixinMomentsShare.getImageUrl());
                    HttpRequestHelper.getInstance(context).shareAppCount("weixintimeline");
                    break;
                // SHARE_RENREN reads the "qzone" entry and calls the QZone helper.
                case ShareUtil.SHARE_RENREN:
                    Share QzoneShare = shares.get("qzone");
                    ShareUtil.shareToQZone(SettingActivity.this,
                            QzoneShare.getSubject(), QzoneShare.getBody(),
                            QzoneShare.getShareLink(), QzoneShare.getImageUrl());
                    HttpRequestHelper.getInstance(context).shareAppCount("qzone");
                    break;
            }
            popupWindow.dismiss();
        }
    };
}
