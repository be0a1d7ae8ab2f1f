/*
 * Keeps one compose draft in the draft.pref preferences file and drives the dialogs around it.
 * saveDraft is for leaving a screen: it finishes the activity directly or after a save prompt.
 * loadDraft offers a stored draft, fills the text box and passes the picture to a
 * LoadDraftListener. A draft counts as absent when both stored strings are empty.
 */
package com.dravivex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

public class DraftUtil {

	Activity mActivity;

	public static final String DRAFT_PIC = "draft_pic";
	public static final String DRAFT_TXT = "draft_txt";
	public static final String DRAFT_PIC_TYPE = "draft_ptype";
	public static final String DRAFT_DEFVALUE = "";

	public DraftUtil(Activity mActivity) {
		this.mActivity = mActivity;
	}

	/**
	 * With nothing typed and no picture, or when text and picture match the stored draft, the
	 * activity closes with no prompt; the picture type is not compared, so a changed type alone
	 * closes without saving.
	 */
	public void saveDraft(String txt, String pic, int ptype) {
		Draft draft = readDraftFromPf();
		if (TextUtils.isEmpty(pic) && TextUtils.isEmpty(txt)) {
			mActivity.finish();
		} else {
			// Stored strings default to the empty string, so the draft's getters never return null
			// here; a null txt or pic just fails equals and leads to the save prompt.
			if (draft != null
					&& draft.getDraft_txt().equals(txt)
					&& draft.getDraft_pic().equals(pic)) {
				mActivity.finish();
			} else {
				saveDraftToPf(txt, pic, ptype);
			}
		}
	}

	public void loadDraft(EditText txt_et, LoadDraftListener listener) {
		Draft draft = readDraftFromPf();
		if (draft != null) {
			loadDraftDialog(draft, txt_et, listener);
		}
	}

	private void loadDraftDialog(final Draft draft,
			final EditText txt_et, final LoadDraftListener listener) {
		TextView textView = new TextView(mActivity);
		textView.setText("\n发现草稿,是否加载?\n");
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(20);
		Dialog dialog = new AlertDialog.Builder(mActivity).setView(textView)
				.setPositiveButton("加载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						txt_et.setText(draft.getDraft_txt());
						// Puts the cursor after the loaded text.
						txt_et.setSelection(draft.getDraft_txt().length());
						// An empty picture string gives the listener a null Uri, still with the
						// stored type.
						String uriString = draft.getDraft_pic();
						if (!TextUtils.isEmpty(uriString)) {
							Uri uri = Uri.parse(draft.getDraft_pic());
							listener.result(uri, draft.getDraft_ptype());
						} else {
							listener.result(null, draft.getDraft_ptype());
						}
					}
				})
				.setNeutralButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the draft leaves the text box untouched and does not finish the
						// activity.
						deleteDraftFromPf();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	private void saveDraftToPf(final String txt, final String pic,
			final int ptype) {
		TextView textView = new TextView(mActivity);
		textView.setText("\n是否保存草稿?\n");
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(20);
		// Both buttons finish the activity, so the prompt only decides whether the draft is stored
		// before leaving.
		Dialog dialog = new AlertDialog.Builder(mActivity)
				.setView(textView)
				.setPositiveButton("保存",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								writeDraftToPf(txt, pic, ptype);
								mActivity.finish();
							}
						})
				.setNeutralButton("不保存",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								mActivity.finish();
							}
						}).create();
		dialog.show();
	}

	private void writeDraftToPf(String txt, String pic, int ptype) {
		SharedPreferences sharedPreferences = mActivity
				.getSharedPreferences("draft.pref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(DRAFT_TXT, txt);
		editor.putString(DRAFT_PIC, pic);
		editor.putInt(DRAFT_PIC_TYPE, ptype);
		// commit writes synchronously, so the draft is saved before the finish call that follows
		// it.
		editor.commit();
	}

	private Draft readDraftFromPf() {
		SharedPreferences sharedPreferences = mActivity
				.getSharedPreferences("draft.pref", Activity.MODE_PRIVATE);
		String txt = sharedPreferences.getString(DRAFT_TXT, DRAFT_DEFVALUE);
		String pic = sharedPreferences.getString(DRAFT_PIC, DRAFT_DEFVALUE);
		int ptype = sharedPreferences.getInt(DRAFT_PIC_TYPE, 0);
		Draft draft = null;
		// Example: txt "" and pic "" give null, while txt "hi" with pic "" gives a Draft with an
		// empty picture.
		if (!DRAFT_DEFVALUE.equals(txt) || !DRAFT_DEFVALUE.equals(pic)) {
			draft = new Draft(txt, pic, ptype);
		}

		return draft;
	}

	public void deleteDraftFromPf() {
		// Writing empty strings rather than removing keys is enough, because readDraftFromPf
		// treats two empty strings as no draft.
		writeDraftToPf("", "", 0);
	}

	public abstract static class LoadDraftListener {
		public abstract void result(Uri uri, int ptype);
	}
}
