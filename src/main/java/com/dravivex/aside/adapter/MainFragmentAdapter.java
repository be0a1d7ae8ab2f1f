/*
 * Supplies the main screen's four pager pages and passes messages on to the page fragments it
 * holds. Each page fragment is created the first time getItem asks for it and then kept, so later
 * calls reuse it. Forwarding methods such as newMessage, refreshAvatar and refreshNewMsg do
 * nothing until their fragment exists. Menus that arrive before the find page exists are stored
 * and handed over when the page is created.
 */
package com.dravivex.aside.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.MenuNotify;
import com.dravivex.aside.ui.fragments.FindFragment;
import com.dravivex.aside.ui.fragments.IndexTopicFragment;
import com.dravivex.aside.ui.fragments.LocalOrAllFragment;
import com.dravivex.aside.ui.fragments.MeFragment;
import com.dravivex.aside.ui.fragments.SquareFragment;
import com.dravivex.aside.ui.fragments.UserFragment;
import com.dravivex.emoji.EmojiEditText;

import java.util.ArrayList;

public class MainFragmentAdapter extends FragmentPagerAdapter {

	FindFragment findFragment;
	UserFragment userFragment;
	SquareFragment squareFragment;
	IndexTopicFragment topicFragment;
	MeFragment meFragment;
	LocalOrAllFragment localOrAllFragment;
	
	/**
	 * Holds menus that arrive before the find page exists; getItem(0) passes them to the page.
	 */
	ArrayList<MenuNotify> menus;

	public MainFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// Indexes 0 to 3 map to the find, topic, user and me pages. Any other index returns null,
		// though getCount limits the pager to those four.
		BaseFragment fragment = null;
		switch (index) {
		case 0:
			if (findFragment == null)
				findFragment = new FindFragment();
			if (menus != null)
				findFragment.setMenus(menus);
			fragment = findFragment;
			break;
		case 1:
			if (topicFragment == null)
				topicFragment = new IndexTopicFragment();
			
			fragment = topicFragment;
			break;
		case 2:
			if (userFragment == null)
				userFragment = new UserFragment();
			fragment = userFragment;
			break;
		case 3:
			if (meFragment == null)
				meFragment = new MeFragment();
			fragment = meFragment;
			break;
		default:
			fragment = null;
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public int getCount() {
		// Must match the number of cases getItem handles.
		return 4;
	}

	public void setPostion(int type) {
		if(localOrAllFragment!=null)
			localOrAllFragment.setPostion();
	}

	/**
	 * Returns null when no local-or-all fragment is held.
	 */
	public EmojiEditText getEmojiEditText() {
		if (localOrAllFragment != null) {
			return localOrAllFragment.getEmojiEditText();
		}
		return null;

	}
	
	public View getCommentView(){
		 if(localOrAllFragment!=null)
			 return localOrAllFragment.getCommentView();
		 return null;
	}

	/**
	 * Goes straight to a live find page; otherwise the menus are kept for getItem(0).
	 */
	public void setMenus(ArrayList<MenuNotify> menus) {
		if (findFragment != null) {
			findFragment.setMenus(menus);
		} else {
			this.menus = menus;
		}
	}

	public void refresh(int index) {

		switch (index) {
		default:
			return;
		}
	}

	/**
	 * 查询消息
	 */
	public void newMessage() {
		if (findFragment != null)
			findFragment.getMsg();
	}

	/**
	 * Does nothing until the me page has been created by getItem(3).
	 */
	public void refreshNewMsg(View view) {
		if (Preferences.DEBUG)
			System.out.println("Call RefreshNewMsg()");
		if (meFragment != null)
			meFragment.hasNewMsg(view);
	}

	public void refreshAvatar() {
		if (meFragment != null)
			meFragment.refreshAvatar();
	}
	
	/**
	 * Lets callers check whether the me page exists before relying on refreshAvatar or
	 * refreshNewMsg.
	 */
	public boolean isMeFragmentIsNull(){
		return meFragment==null;
	}
}
