/*
 * Lets the user pick one avatar from a grid supplied by the server and submits it, with the "id"
 * intent extra, through addUserFavorite. All selection state lives in the shared mAvatars list.
 * The adapter draws from that list and flips its flags on taps, and the Done menu item reads it to
 * find the chosen avatar. A successful submit closes the screen, and the server's message is shown
 * as a toast either way. onCreate also starts a WeChat Moments share of the recommend info right
 * away when WeChat is installed and that info exists.
 */
package com.dravivex.aside.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Share;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.util.ExitApplication;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFavoriteAvatarActivity extends BaseActivity {

    private GridView mAvatarGridview;

    private List<Avatar> mAvatars;

    /**
     * The selected flag is kept on the item, not the view, so a recycled grid cell is redrawn from
     * the model each time. id holds the server's "sort" value, which nothing in this file reads.
     */
    class Avatar {
        String avatar;
        int id;
        boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getId() {
            return id;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择头像");
        ExitApplication.getInstance().addActivity(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_userfavorite_avatar);
        // userId is null when the intent has no "id" extra, and it is passed to addUserFavorite
        // unchanged.
        userId = getIntent().getStringExtra("id");
        mAvatarGridview = (GridView) findViewById(R.id.gv_avatar);
        mAvatars = new ArrayList<Avatar>();
        final AvatarAdapter adapter = new AvatarAdapter();
        mAvatarGridview.setAdapter(adapter);
        shares = ShareUtil.getRecommendShareInfo(context);
        // The package name check only shares when the WeChat app is present. The recommend map
        // must also be non-null, and its "weixintimeline" entry supplies the subject, body, link
        // and image.
        if (ShareUtil.validateApp(context, "com.tencent.mm") && shares != null) {
            Share share = shares.get("weixintimeline");
            ShareUtil.shareWechatMoments(context, share.getSubject(), share.getBody(), share.getShareLink(),share.getImageUrl());
            HttpRequestHelper.getInstance(context).shareAppCount("weixintimeline");

        }
        HttpRequestHelper.getInstance(this).getUserFavoriteAvatarList(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // Each array element adds one avatar, built from "user_avatar" for the URL and
                    // "sort" for the id. If any element fails to parse, the items already added
                    // stay in the list but the grid is not refreshed.
                    Message msg = new Message(new JSONObject(new String(bytes)));
                    JSONArray arr = msg.getDataArray();
                    int lenght = arr.length();
                    for (int i1 = 0; i1 < lenght; i1++) {
                        JSONObject obj = arr.getJSONObject(i1);
                        Avatar avatarItem = new Avatar();
                        avatarItem.setAvatar(obj.getString("user_avatar"));
                        avatarItem.setId(obj.getInt("sort"));
                        mAvatars.add(avatarItem);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.compled, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private String userId;

    private Map<String, Share> shares;

    /**
     * The up arrow finishes the screen, and the Done item submits the selection. Either way the
     * event still goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_compled) {
            String userAvatar = null;
            // The loop stops at the first selected item. The tap handler keeps at most one item
            // selected, so this is the user's choice, or null when nothing is picked.
            for (int i = 0; i < mAvatars.size(); i++) {
                Avatar avatarItem = mAvatars.get(i);
                if (avatarItem.isSelected()) {
                    userAvatar = avatarItem.getAvatar();
                    break;
                }
            }

            if (TextUtils.isEmpty(userAvatar)) {
                Toast.makeText(UserFavoriteAvatarActivity.this, "请选择头像", Toast.LENGTH_LONG).show();
            } else {
                HttpRequestHelper.getInstance(UserFavoriteAvatarActivity.this).addUserFavorite(userId, userAvatar, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            Message msg = new Message(new JSONObject(new String(bytes)));
                            // finish() runs only on a true result, but the toast appears in both
                            // cases, so a rejected submit keeps the screen open and shows the
                            // server's reason.
                            if (msg.isResult()) {
                                finish();
                            }
                            Toast.makeText(UserFavoriteAvatarActivity.this, msg.getMsg(), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
            }
        }

        return super.onOptionsItemSelected(item);
    }

    class AvatarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAvatars.size();
        }

        @Override
        public Avatar getItem(int position) {
            return mAvatars.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are recycled through the Holder tag: a new cell is inflated only when convertView
         * is null, and otherwise the existing cell is rebound to this position's item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            View view = null;
            if (convertView == null) {
                holder = new Holder();
                view = LayoutInflater.from(context).inflate(R.layout.avatar_item, null);
                holder.avatar = (ImageView) view.findViewById(R.id.iv_avatar);
                holder.select = (ImageView) view.findViewById(R.id.iv_avatar_selected);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            final Avatar bean = mAvatars.get(position);
            final String imageUrlKey = bean.getAvatar();
            ImageLoader.getInstance().displayImage(imageUrlKey, holder.avatar, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The default avatar is shown only when the image is not already in the disk
                    // cache, so a cached image appears without first flashing the placeholder.
                    File f = ImageLoader.getInstance().getDiskCache().get(imageUrlKey);
                    if (!f.exists()) {
                        holder.avatar.setImageResource(R.drawable.ic_avatar_default);
                    }
                }
            });
            // Both branches set the visibility, so a recycled cell never keeps the check mark of
            // its previous item.
            if (bean.isSelected()) {
                holder.select.setVisibility(View.VISIBLE);
            } else {
                holder.select.setVisibility(View.GONE);
            }
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected item clears it, which leaves nothing selected. Tapping
                    // another item clears every flag before setting its own, so at most one avatar
                    // is ever selected. notifyDataSetChanged then redraws every visible cell.
                    if (bean.isSelected()) {
                        bean.setSelected(false);
                    } else {
                        for (int i = 0; i < mAvatars.size(); i++) {
                            mAvatars.get(i).setSelected(false);
                        }
                        bean.setSelected(true);
                    }
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        class Holder {
            public ImageView avatar;
            public ImageView select;
        }


    }
}
