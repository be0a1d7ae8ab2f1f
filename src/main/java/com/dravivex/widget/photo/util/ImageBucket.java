/*
 * Groups one image folder's name, its image count and its image list.
 */
package com.dravivex.widget.photo.util;

import java.util.List;

/**
 * 文件夹实体
 */
public class ImageBucket {

    /**
     * 图片总数
     */
    public int count = 0;
    /**
     * 图片文件夹名称
     */
    public String bucketName;
    public List<ImageItem> imageList;
}
