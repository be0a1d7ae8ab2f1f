package com.dravivex.aside.ui.fragments;

/**
 * Called with the id of the thread whose comment button was clicked and its row position.
 */
public interface OnCommentClickListener {
	public void onClick(int threadId, int position);
}
