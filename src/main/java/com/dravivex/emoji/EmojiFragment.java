/*
 * Builds the emoji panel and provides the static helpers that edit text with it. onCreateView
 * fills a ViewPager with one EmojiGridFragment per PAGES entry and labels each tab with its page's
 * first emoji. It keeps the tab colours in step through onPageSelected. onAttach stores the
 * activity as the backspace listener, so the host must implement that interface; otherwise the
 * cast fails with a ClassCastException when the fragment is attached.
 */
package com.dravivex.emoji;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.emoji.entity.Emoji;

/**
 * The emoji panel: a pager of EmojiGridFragment pages with a tab per page and a backspace key.
 * A picked emoji goes to the host activity (EmojiGridFragment.OnEmojiClickedListener), backspace
 * to its OnEmojiBackspaceClickedListener; the host passes them to input and backspace.
 */
public class EmojiFragment extends Fragment implements ViewPager.OnPageChangeListener {

	public interface OnEmojiBackspaceClickedListener {
		void onEmojiBackspaceClicked(View v);
	}

	/**
	 * Tab i shows page i, so this array and EmojiGridFragment.PAGES are indexed together. PAGES
	 * needs at least as many entries as there are tabs, or the tab loop throws.
	 */
	private static final int[] TAB_IDS = { R.id.emojis_tab_1_people, R.id.emojis_tab_2_nature,
			R.id.emojis_tab_3_objects, R.id.emojis_tab_4_cars, R.id.emojis_tab_5_punctuation };

	private OnEmojiBackspaceClickedListener mOnEmojiBackspaceClickedListener;
	private ViewPager mPager;
	private View[] mTabs = new View[TAB_IDS.length];

	/**
	 * The emoji are Unicode text, so the system font draws them whether or not useSystemDefault
	 * is set.
	 */
	public static EmojiFragment newInstance(boolean useSystemDefault) {
		return new EmojiFragment();
	}

	public static void input(EditText editText, Emoji emoji) {
		// Replaces the current selection with the emoji, or inserts at the cursor when start
		// equals end. min and max handle a selection made backwards; for example, start 7 and end
		// 3 replace chars 3 to 7. A negative start means there is no cursor, so the emoji is
		// appended.
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			editText.append(emoji.getEmoji());
		} else {
			Editable text = editText.getText();
			text.replace(Math.min(start, end), Math.max(start, end), emoji.getEmoji(), 0, emoji.getEmoji().length());
		}
	}

	/**
	 * Deletes as the keyboard's delete key does, so a two-char emoji goes at once.
	 */
	public static void backspace(EditText editText) {
		// Builds a single key-down event for the delete key. Dispatching it lets the EditText's
		// own key handling remove the text before the cursor.
		KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
		editText.dispatchKeyEvent(event);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mOnEmojiBackspaceClickedListener = (OnEmojiBackspaceClickedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.emojis, container, false);
		mPager = (ViewPager) view.findViewById(R.id.emojis_pager);
		// support-v4 r7 has no child fragment manager: the pages go into the activity's.
		mPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return EmojiGridFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				return EmojiGridFragment.PAGES.length;
			}
		});
		mPager.setOnPageChangeListener(this);
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int position = i;
			mTabs[i] = view.findViewById(TAB_IDS[i]);
			((TextView) mTabs[i]).setText(new Emoji(EmojiGridFragment.PAGES[i][0]).getEmoji());
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
		}
		view.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnEmojiBackspaceClickedListener.onEmojiBackspaceClicked(v);
			}
		});
		// Called directly because setting the adapter does not fire onPageSelected for page 0.
		// Without this call no tab would be highlighted at first.
		onPageSelected(0);
		return view;
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mTabs.length; i++) {
			// Exactly one tab, the current page's, gets the timeline background colour; every
			// other tab is cleared to transparent.
			mTabs[i].setBackgroundColor(i == position ? getResources().getColor(R.color.timeline_bg) : Color.TRANSPARENT);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
