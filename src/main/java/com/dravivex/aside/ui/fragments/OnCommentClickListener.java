package com.dravivex.aside.ui.fragments;

/**
 * Called with the position and type values of a clicked comment.
 */
public interface OnCommentClickListener {
	public void onClick(int position, int type);
}
