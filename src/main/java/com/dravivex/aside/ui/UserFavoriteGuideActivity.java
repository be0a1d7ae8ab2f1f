/*
 * Shows a static guide screen registered with ExitApplication. Its button opens
 * UserFavoriteHowToUseGuideActivity, and the action-bar up arrow closes this screen.
 */
package com.dravivex.aside.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dravivex.aside.R;
import com.dravivex.util.ExitApplication;

public class UserFavoriteGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ExitApplication.getInstance().addActivity(this);
        setTitle("特别关注");
        setContentView(R.layout.activity_userfavorite_guide);
        findViewById(R.id.btn_uf_htu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserFavoriteGuideActivity.this, UserFavoriteHowToUseGuideActivity.class));
            }
        });
    }

    /**
     * Only the up arrow is handled and consumed here. Every other item falls through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
