/*
 * Shows album images in a grid and lets the user tick up to four of them. refresh and loadMore
 * fill dataList and mark an item selected when its image path matches one in checkItems.
 * checkItems is the running selection, and getCheckedList hands it back by reference. getView
 * loads each file through the shared ImageLoader and sets the tick icon by that same path match.
 * Tapping the tick toggles the item's selected flag and its presence in checkItems, then calls the
 * listener, which must be set before any tap because onClick calls it without a null check.
 */
package com.dravivex.widget.photo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.util.Utility;
import com.dravivex.widget.photo.util.ImageItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlbumGridViewAdapter extends BaseAdapter {

    final String TAG = getClass().getSimpleName();
    private Context mContext;
    private ArrayList<ImageItem> dataList;
    /**
     * Matched to grid items by image path rather than by object, so items rebuilt by a later
     * refresh still show as ticked.
     */
    private ArrayList<ImageItem> checkItems;		// 已经选中的图片
    private int width;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Selection cap: once checkItems holds exactly this many, a tap on an unticked image is
     * refused with a toast.
     */
    private int maxLen = 4;

    public AlbumGridViewAdapter(Context c) {
        dataList = new ArrayList<ImageItem>();
        checkItems = new ArrayList<ImageItem>();
        mContext = c;
        // Read once here so that getView can size every cell without measuring the parent.
        width = Utility.getDeviceWidth(mContext);
    }

    /**
     * Appends to the current selection rather than replacing it. Icons update through isContains,
     * but the selected flags of items already in dataList are set only by refresh and loadMore.
     */
    public void setCheckItems(ArrayList<ImageItem> checkItems) {
        this.checkItems.addAll(checkItems);
        this.notifyDataSetChanged();
    }

    public void refresh(List<ImageItem> list) {
        dataList.clear();
        dataList.addAll(list);
        for (ImageItem imageItem : dataList
        ) {
            if (isContains(imageItem)) {
                imageItem.setSelected(true);
            }
            String thumbnailPath = imageItem.getThumbnailPath();
            // Items with no thumbnail, or with the literal text "null", fall back to the full
            // image path.
            if (TextUtils.isEmpty(thumbnailPath) || "null".equals(thumbnailPath)) {
                imageItem.setThumbnailPath(imageItem.getImagePath());
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Appended items are marked selected from checkItems as in refresh, but are given no
     * thumbnail fallback.
     */
    public void loadMore(ArrayList<ImageItem> imgs) {
        for (ImageItem imageItem : imgs) {
            if (isContains(imageItem)) {
                imageItem.setSelected(true);
            }
        }
        dataList.addAll(imgs);
        this.notifyDataSetChanged();
    }

    public ArrayList<ImageItem> getCheckedList() {
        return checkItems;
    }

    public int getCount() {
        return dataList.size();
    }

    public ImageItem getItem(int i) {
        return dataList.get(i);
    }

    public long getItemId(int id) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final ImageItem imageItem;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.plugin_camera_select_imageview, null);
            holder.imageView = (ImageView)convertView.findViewById(R.id.image_view);
            holder.imageViewBg = (ImageView)convertView.findViewById(R.id.image_view_bg);
            holder.cbSelectImg = (ImageView)convertView.findViewById(R.id.cb_select_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        imageItem = dataList.get(position);

        System.out.println("AlbumGridViewAdapter==>" + imageItem.getImagePath());
        // Always loads the full image path with a file scheme prefix, never the thumbnail path.
        ImageLoader.getInstance().displayImage("file://" + imageItem.getImagePath(), holder.imageView, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                // Blanks a recycled view so that the previous row's image does not show while this
                // one loads.
                holder.imageView.setImageResource(R.drawable.transparent);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                holder.imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
            }
        });

        // Cell height is a third of the device width, for example 360 pixels on a 1080-pixel-wide
        // screen.
        holder.imageView.getLayoutParams().height = width/3;
        
        if (isContains(imageItem)) {
            holder.cbSelectImg.setImageResource(R.drawable.ic_img_checked);
        } else {
            holder.cbSelectImg.setImageResource(R.drawable.ic_img_uncheck);
        }
        holder.cbSelectImg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                int length = checkItems.size();
                // Only adding is blocked at the cap; unticking an image is always allowed.
                if (length == maxLen && !imageItem.isSelected()) {
                    Toast.makeText(mContext, "你最多只能选择" + maxLen + "张照片", Toast.LENGTH_SHORT).show();
                } else {
                    if (imageItem.isSelected()) {
                        holder.cbSelectImg.setImageResource(R.drawable.ic_img_uncheck);
                        imageItem.setSelected(false);
                        // Removes by path, so every entry with this path leaves the selection,
                        // duplicates included.
                        removeImage(imageItem);
                    } else {
                        holder.cbSelectImg.setImageResource(R.drawable.ic_img_checked);
                        imageItem.setSelected(true);
                        checkItems.add(imageItem);
                    }
                    mOnItemClickListener.onItemClick();
                }
            }

        });

        return convertView;
    }

    /**
     * 将一张图片的信息整体从集合中移除
     * @param newImageItem 需要移除的图片信息
     */
    private void removeImage(ImageItem newImageItem) {
        if (!TextUtils.isEmpty(newImageItem.getImagePath())) {
            Iterator<ImageItem> imageItemIterator = checkItems.iterator();
            while (imageItemIterator.hasNext()) {
                ImageItem oldImageItem = imageItemIterator.next();
                if (oldImageItem.getImagePath().equals(newImageItem.getImagePath())) {
                    imageItemIterator.remove();
                }
            }
        }
    }

    /**
     * Linear scan of checkItems by path; an item whose path is empty or null never counts as
     * selected.
     */
    private boolean isContains(ImageItem newImageItem) {
        boolean contains = false;
        if (!TextUtils.isEmpty(newImageItem.getImagePath())) {
            for (ImageItem oldImageItem : checkItems) {
                if (oldImageItem.getImagePath().equals(newImageItem.getImagePath())) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Holds the row's views in the row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        public ImageView imageView;
        public ImageView imageViewBg;
        public ImageView cbSelectImg;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    /**
     * Fired after each accepted tick change, and not when the cap refuses one.
     */
    public interface OnItemClickListener {
        public abstract void onItemClick();
    }
}
