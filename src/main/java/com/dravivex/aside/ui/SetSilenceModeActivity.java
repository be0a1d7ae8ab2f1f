/*
 * Lets the user choose one of three push notification modes. The stored choice from Preferences
 * preselects a radio button, and picking a button sends the matching type number to the server
 * through HttpRequestHelper and closes the screen.
 */
package com.dravivex.aside.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.util.ExitApplication;
import com.umeng.analytics.MobclickAgent;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetSilenceModeActivity extends Activity
{
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_set_silence_mode);
        ExitApplication.getInstance().addActivity(this);
        setTitle(R.string.not_bother_model);
        context = SetSilenceModeActivity.this;
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup);
        // Stored values 1, 2 and 3 map to radio0, radio1 and radio2; any other value leaves no
        // button checked.
        int checkid = Preferences.getSilenceModeCheckId();
        if (checkid == 1)
        {
            group.check(R.id.radio0);
        }
        else if (checkid == 2)
        {
            group.check(R.id.radio1);
        }
        else if (checkid == 3)
        {
            group.check(R.id.radio2);
        }
        // The listener is attached only after the preselection, so restoring the stored choice
        // does not send a request or close the screen.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Maps each button back to its type number (radio0 to 1, radio1 to 2, radio2 to
                // 3), matching the preselection above.
                if (checkedId == R.id.radio0)
                {
                    HttpRequestHelper.getInstance(context).saveUserConfigForPushType(1);
                }
                else if (checkedId == R.id.radio1)
                {
                    HttpRequestHelper.getInstance(context).saveUserConfigForPushType(2);
                }
                else if (checkedId == R.id.radio2)
                {
                    HttpRequestHelper.getInstance(context).saveUserConfigForPushType(3);
                }
                // Closes right after any change of selection, so the screen handles one choice per
                // visit.
                SetSilenceModeActivity.this.finish();
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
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
}
