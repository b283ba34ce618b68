/*
 * Fills a RecyclerView with media thumbnails from a list of models, one image button per cell.
 * Cell height follows the parent's width. Each bind clears the button, then loads a thumbnail by
 * legacy id or by content URI depending on the API level. A tap passes the cell's model to
 * CardEditorPlugin.adapterActivityCallback. The public mainActivity field must be assigned before
 * any cell is bound.
 */
package com.talnetix.cardeditorplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder>{
    private static final String TAG = "GridAdapter";

    /**
     * Precondition: it must be set before binding, because onBindViewHolder reads display metrics
     * from it.
     */
    public PhotosActivity mainActivity;

    private Context mContext;
    /**
     * Replaced wholesale by setGridDataList; a null list is tolerated and counted as empty.
     */
    private List<PhotosActivity.ShowUIDataModel> mList = new ArrayList<>();

    public GridAdapter(Context context) {
        this.mContext = context;
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        ImageButton btn;
        public GridViewHolder(ImageButton v, View view) {
            super(view);
            btn = v;
        }
    }


    /**
     * Keeps the caller's list reference and redraws every cell.
     */
    public void setGridDataList(List<PhotosActivity.ShowUIDataModel> data) {
        mList = data;
        notifyDataSetChanged();
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.grid_recycle_item, parent, false);
        ImageButton v = itemView.findViewById(R.id.collection_item);
        float parentViewWidth = parent.getWidth();
        if(parentViewWidth > 0) {
            // Each cell is 14% of the parent's width tall, so a 1000-pixel-wide parent gives
            // 140-pixel cells; before layout the width is 0 and the inflated height is kept.
            itemView.getLayoutParams().height = (int)(parentViewWidth * 0.14);
        }

        return new GridViewHolder(v, itemView);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int width = displayMetrics.widthPixels;

        final PhotosActivity.ShowUIDataModel model = mList.get(position);

        // Cleared first so a recycled holder never keeps the previous item's thumbnail.
        holder.btn.setImageDrawable(null);
        if (model.thumbUri != null) {
            try {
                Bitmap thumb;
                // Up to API 29 the legacy MINI_KIND lookup by numeric id is used, choosing the
                // video or image table from isVideo.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if(model.isVideo) {
                        thumb = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), model.thumbId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                    }else{
                        thumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), model.thumbId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                }else {
                    // Newer releases load by content URI at a requested 512 by 384 size. Any
                    // failure on either path leaves the button empty.
                    thumb = mContext.getContentResolver().loadThumbnail(model.thumbUri, new Size(512, 384), null);
                }
                holder.btn.setImageBitmap(thumb);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The listener captures this position's model, so a tap reports the item that was bound,
        // not a later one.
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CardEditorPlugin.adapterActivityCallback!= null) {
                    CardEditorPlugin.adapterActivityCallback.onAdapterComplete(model);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        if(mList == null) {
            return 0;
        }

        return mList.size();
    }

    /**
     * Decodes in two passes: first reads only the dimensions, then decodes subsampled pixels in
     * RGB_565, which uses 2 bytes per pixel instead of ARGB_8888's 4.
     */
    private Bitmap compress(String filepath, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opts);
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);

        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filepath, opts);
    }

    /**
     * For a 4000x3000 source and a 1000x750 request, the halves are 2000x1500; the loop doubles to
     * 2 and then 4, stops because 500 is below 1000, and returns 4, which gives 1000x750.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // largest power of two that keeps both sides at least the requested size
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
