package com.dravivex.widget.photo.util;

import java.io.Serializable;

/**
 * One picture of the album picker: its file, its thumbnail file and whether it is picked.
 */
public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String imagePath;
	private String thumbnailPath;
	private boolean isSelected = false;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
