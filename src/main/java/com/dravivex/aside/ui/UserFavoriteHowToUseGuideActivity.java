/*
 * Shows a static how-to-use layout and registers the screen with ExitApplication. The action-bar
 * up arrow finishes it and returns true to mark the event handled, while other items go to the
 * default handling.
 */
package com.dravivex.aside.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.dravivex.aside.R;
import com.dravivex.util.ExitApplication;

public class UserFavoriteHowToUseGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ExitApplication.getInstance().addActivity(this);
        setTitle("特权如何使用");
        setContentView(R.layout.activity_userfavorite_htu_guide);
    }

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
