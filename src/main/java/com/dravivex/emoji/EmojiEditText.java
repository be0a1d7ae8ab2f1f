/*
 * An EditText with only the two-argument constructor, so it can be inflated from a layout file. It
 * adds no behaviour of its own.
 */
package com.dravivex.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The edit box the emoji panel writes into (EmojiFragment.input and backspace). Emoji are plain
 * Unicode text in it, drawn by the system font.
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
