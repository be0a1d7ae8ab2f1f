/*
 * Represents one private-message conversation: its counterpart user, the last message text and
 * time, and a message count, all read from a server JSON object. getPage wraps a "list" array of
 * these into a Page that also carries a search id. The constructor catches its own parse errors,
 * so building one never throws to the caller.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Conversation extends BaseEntity{

	private static final long serialVersionUID = 8859367119727169764L;
	private int id;
	private EEBOUser toUser;
	private String lastMsg;
	private Date lastMsgDate;
	private int count;

	/**
	 * Keys are read in order and a failure skips the rest, so fields after a bad key keep their
	 * defaults. lastMsgDate can then stay null, because it is filled last.
	 */
	public Conversation(JSONObject json) {
		try {
            if (!json.isNull("id"))
                this.id = json.getInt("id");
            if (!json.isNull("count"))
                this.count = json.getInt("count");
            // toUser is built from the nested "to_user" object and stays null when that key is
            // missing.
            if (!json.isNull("to_user"))
                this.toUser =new EEBOUser(json.getJSONObject("to_user"));
            if (!json.isNull("last_message"))
                this.lastMsg = json.getString("last_message");
            if (!json.isNull("last_message_dt")) {
                String dateStr = json.getString("last_message_dt");
                if (!TextUtils.isEmpty(dateStr)) {
                    this.lastMsgDate = parseCommentDate(dateStr);
                } else {
                    this.lastMsgDate = new Date();
                }
            } else {
                this.lastMsgDate = new Date();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Page<Conversation> getPage(JSONObject json){
		Page<Conversation> p = new Page<Conversation>();
		try {
			// Returns null, not an empty page, when "list" is missing, so callers must check for
			// null.
			if (json.isNull("list")) {
				p= null;
			} else {
                JSONArray ConversationArr = json.getJSONArray("list");
                int size = ConversationArr.length();
                List<Conversation> conversations = new ArrayList<Conversation>();
                for (int i = 0; i < size; i++) {
                    conversations.add(new Conversation(ConversationArr.getJSONObject(i)));
                }
                // "p", "totalpage" and "searchid" are all required. A missing one throws before
                // any setter runs, and the catch then returns a page with nothing set.
                int page = json.getInt("p");
                int totalpage = json.getInt("totalpage");
                int searchid = json.getInt("searchid");

                String sincetime = "";
                if (!json.isNull("sincetime"))
                    sincetime = json.getString("sincetime");
                p.setCurrentPage(page);
                p.setList(conversations);
                p.setTotalPage(totalpage);
                p.setSid(searchid);
                p.setSinceTime(sincetime);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return p;
	}

	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public EEBOUser getToUser() {
		return toUser;
	}


	public void setToUser(EEBOUser toUser) {
		this.toUser = toUser;
	}


	public String getLastMsg() {
		return lastMsg;
	}


	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}


	public Date getLastMsgDate() {
		return lastMsgDate;
	}


	public void setLastMsgDate(Date lastMsgDate) {
		this.lastMsgDate = lastMsgDate;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
