/*
 * Represents one featured entry with an id, image URL and title parsed from JSON; getPage gathers
 * a "list" array of these into a Page.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotUser implements Serializable{

	private static final long serialVersionUID = 3352303834400565094L;
	private String id, image, title;
	private int imageWidth;
	private int imageHeight;

	/**
	 * Parse errors are swallowed, so a malformed entry still becomes an object holding whatever
	 * fields were read before the failure.
	 */
	public HotUser(JSONObject json) {
		try {
			if (!json.isNull("base_id"))
				this.id = json.getString("base_id");
			if (!json.isNull("img_original_url"))
				this.image = json.getString("img_original_url");
			if (!json.isNull("title"))
				this.title = json.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

	}

	/**
	 * Never returns null and accepts a null json. Without a "list", the page comes back with none
	 * of the setters below called.
	 */
	public static Page<HotUser> getPage(JSONObject json) {
		Page<HotUser> p = new Page<HotUser>();

		if (json != null && !json.isNull("list")) {

			try {
				JSONArray arr = json.getJSONArray("list");
				ArrayList<HotUser> list = new ArrayList<HotUser>();
				for (int i = 0; i < arr.length(); i++)
					list.add(new HotUser(arr.getJSONObject(i)));
				// "p" and "totalpage" are required. If either is missing, the catch leaves the
				// page without its list, even when every item parsed.
				int page = json.getInt("p");
				int totalpage = json.getInt("totalpage");

				String sincetime = "";
				if (!json.isNull("sincetime"))
					sincetime = json.getString("sincetime");
				p.setCurrentPage(page);
				p.setTotalPage(totalpage);
				p.setSinceTime(sincetime);
				p.setList(list);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		return p;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getImageWidth() {
		// imageWidth and imageHeight are never set from JSON, so both getters return 1 until a
		// setter runs. Because 0 maps to 1, an unset 0 by 0 size gives a width-to-height ratio of
		// 1/1 instead of a division by zero.
		return imageWidth==0?1:imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight==0?1:imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

}
