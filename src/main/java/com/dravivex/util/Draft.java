/*
 * Holds one saved draft as text, a picture string and an integer picture type, built by DraftUtil
 * from stored preferences; note the constructor takes text before picture.
 */
package com.dravivex.util;

public class Draft {
	private String draft_pic;
	private String draft_txt;
	private int draft_ptype;

	public Draft() {

	}

	public Draft(String draft_txt, String draft_pic, int draft_ptype) {
		this.draft_pic = draft_pic;
		this.draft_txt = draft_txt;
		this.draft_ptype = draft_ptype;
	}

	public String getDraft_pic() {
		return draft_pic;
	}

	public void setDraft_pic(String draft_pic) {
		this.draft_pic = draft_pic;
	}

	public String getDraft_txt() {
		return draft_txt;
	}

	public void setDraft_txt(String draft_txt) {
		this.draft_txt = draft_txt;
	}

	public int getDraft_ptype() {
		return draft_ptype;
	}

	public void setDraft_ptype(int draft_ptype) {
		this.draft_ptype = draft_ptype;
	}

}
