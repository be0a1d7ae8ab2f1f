/*
 * Keeps a counter TextView showing the limit minus the text's length as Utility.charCount measures
 * it. The count is refreshed after every edit, when the limit changes and once on construction.
 */
package com.dravivex.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.util.Utility;

/**
 * Binds an edit box to a counter that shows how many characters are left of the limit, counted
 * as Utility.charCount counts them; the counter turns red past the limit. The text is not cut.
 */
public class TweetEdit {

	private EditText mEditText;
	private TextView mCounter;
	private int mCounterColor;
	private int max_tweet_length = 140;

	public TweetEdit(EditText editText, TextView counter) {
		mEditText = editText;
		mCounter = counter;
		// The counter's starting colour is saved so it can come back once the text is within the
		// limit again.
		mCounterColor = counter.getCurrentTextColor();
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCounter();
			}
		});
		updateCounter();
	}

	/**
	 * Only the counter changes; text already over the new limit is left in place.
	 */
	public void setMax_tweet_length(int max) {
		max_tweet_length = max;
		updateCounter();
	}

	public Editable getText() {
		return mEditText.getText();
	}

	public void setText(CharSequence text) {
		mEditText.setText(text);
	}

	private void updateCounter() {
		// Rounded down, so half a character over the limit (140.5 of 140) leaves -0.5, shown as -1
		// in red.
		int remain = (int) Math.floor(max_tweet_length - Utility.charCount(mEditText.getText().toString()));
		mCounter.setText(String.valueOf(remain));
		if (remain < 0) {
			mCounter.setTextColor(mCounter.getResources().getColor(R.color.red));
		} else {
			// At exactly the limit remain is 0, which is not negative, so the normal colour is
			// used.
			mCounter.setTextColor(mCounterColor);
		}
	}
}
