/*
 * Backs a small grid of chosen photos that always ends with a placeholder item, one whose
 * thumbnail path is "add" and which draws an add-picture tile. The constructor, refresh and
 * loadMore each keep that placeholder last. getSelectImages returns everything before it, and
 * getCount caps the visible cells at four. With three photos the list holds four items and all of
 * them show; with four photos it holds five, so the placeholder falls past the cap and is hidden.
 */
package com.dravivex.widget.photo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dravivex.aside.R;
import com.dravivex.widget.photo.util.ImageItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class ShowAdapter extends BaseAdapter {
    private ArrayList<ImageItem> list;
    private LayoutInflater inflater; //视图容器
    private int selectedPosition = -1;//选中的位置

    private int maxLen = 4;

    private boolean shape;

    public boolean isShape() {
        return shape;
    }

    public void setShape(boolean shape) {
        this.shape = shape;
    }

    private Context context;

    public ShowAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        list = new ArrayList<ImageItem>();
        ImageItem imageItem = new ImageItem();
        // Starts with only the placeholder, so the grid first shows just the add tile.
        imageItem.setThumbnailPath("add");
        list.add(imageItem);
    }

    public void refresh(ArrayList<ImageItem> list) {
        this.list.clear();
        this.list.addAll(list);
        ImageItem imageItem = new ImageItem();
        imageItem.setThumbnailPath("add");
        this.list.add(imageItem);
        notifyDataSetChanged();
    }

    public void loadMore(ArrayList<ImageItem> imgs) {
        // A size of one means only the placeholder is present, so the whole batch goes in ahead of
        // a fresh placeholder.
        if (list.size() == 1) {
            list.clear();
            list.addAll(imgs);
            ImageItem imageItem = new ImageItem();
            imageItem.setThumbnailPath("add");
            list.add(imageItem);
        } else {
            // Otherwise only the first image of imgs is inserted, just before the placeholder; an
            // empty imgs throws here.
            list.add(list.size() - 1, imgs.get(0));
        }
        notifyDataSetChanged();
    }

    public ArrayList<ImageItem> getSelectImages() {
        ArrayList<ImageItem> selectedImages = new ArrayList<>();
        // Stops one short of the end to leave out the placeholder.
        for (int i = 0; i < list.size() - 1; i++) {
            selectedImages.add(list.get(i));
        }
        return selectedImages;
    }


    public int getCount() {
        // Positions at or beyond maxLen are never requested, so any extra items, the placeholder
        // included, stay hidden.
        return list.size() > maxLen ? maxLen : list.size();
    }

    public ImageItem getItem(int i) {
        return list.get(i);
    }

    public long getItemId(int id) {
        return 0;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public class ViewHolder {
        public ImageView image;
    }

    /**
     * 删除照片
     * @param position 要删除照片的索引
     */
    public void del(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_published_grida,
                    parent, false);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.item_grida_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ImageItem imageItem = list.get(position);
        String thumbnailPath = imageItem.getThumbnailPath();
        // The placeholder loads its tile from the app assets; real photos load from their file
        // paths.
        if ("add".equals(thumbnailPath)) {
            ImageLoader.getInstance().displayImage("assets://" + "ic_add_picture.png", holder.image);
        } else {
            ImageLoader.getInstance().displayImage("file://" + imageItem.getImagePath(), holder.image, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    holder.image.setImageResource(R.drawable.transparent);
                }
            });
        }
        return convertView;
    }
}
