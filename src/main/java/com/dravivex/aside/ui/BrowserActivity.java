package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dravivex.aside.R;
import com.dravivex.util.ExitApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the web page given as the intent data. The "title" extra names the screen; without it the
 * page's own title is used. Links stay inside the screen, and Back first goes back in the page
 * history.
 */
public class BrowserActivity extends Activity {

	private WebView webView;

	private ProgressBar progressBar;

	private boolean hasTitle = false;

	/**
	 * A push launch sets it, so that leaving starts SplashActivity when the app is not running.
	 */
	private boolean isPush = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		ExitApplication.getInstance().addActivity(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isPush = "ACTION.ASIDE.PUSH".equals(getIntent().getAction());

		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			hasTitle = true;
			setTitle(title);
		} else {
			setTitle("");
		}

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a client set, the WebView opens links itself instead of handing them to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (!hasTitle && !TextUtils.isEmpty(title))
					setTitle(title);
			}
		});
		if (getIntent().getData() != null)
			webView.loadUrl(getIntent().getData().toString());
	}

	/**
	 * Leaves the screen, starting the app first when a push opened it and nothing else runs.
	 */
	private void leave() {
		if (isPush && !ExitApplication.getInstance().isRunning()) {
			startActivity(new Intent(this, SplashActivity.class));
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			leave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				leave();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
