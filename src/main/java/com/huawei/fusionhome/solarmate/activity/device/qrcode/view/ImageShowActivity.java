/*
 * Lets the user pick images from the device's albums in a grid and returns the chosen paths.
 * onCreate shows a progress dialog and finds the views. It then gathers every album's images into
 * dataList, drops duplicate paths, clears the selection flags and sorts the list on a background
 * thread; the handler then closes the dialog and attaches the adapter. Each tap updates
 * hasSelected on the items and the selectImage counter, capped by the selectCount extra, and the
 * preview and confirm buttons hand the selected paths on.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.PhotoUtils;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.base.AlbumHelper;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.base.Bimp;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.base.BitmapCache;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.base.ImageBucket;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.base.ImageItem;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageShowActivity extends MateBaseActivity implements View.OnClickListener {

    private Activity activity;
    private TextView tvLeftTitle;
    private TextView tvMidTitle;
    private GridView gridView = null;
    /**
     * Created by updateView once the sort finishes; until then it is null, which is why the click
     * handler checks it.
     */
    ImageGridAdapter myAdapter = null;
    private ImageView btback;
    /**
     * Number of items currently marked selected; the click handler and onActivityResult keep it in
     * step with the hasSelected flags.
     */
    private int selectImage = 0;
    private LinearLayout llImageShow = null;
    private String sdcardPath = "";
    private String extSdCardPath = "";
    private String path = null;
    private AlbumHelper helper = null;
    private TextView tvlook;
    private TextView tvConfirm;
    private LinearLayout llImage;
    /**
     * Upper bound on selections, read from the "selectCount" extra; a value of 1 switches the grid
     * to single-choice mode.
     */
    private int selectCount = 0;
    private List<String> imageList = new ArrayList<String>();
    private ArrayList<String> pathList = new ArrayList<String>();
    private ArrayList<ImageItem> dataList;
    /**
     * Public and static, so it outlives this instance and holds the bucket list from the most
     * recent initData call.
     */
    public static List<ImageBucket> contentList;
    private static final int UPDATE_SEARCH_IMAGE = 200;
    private static final int SEARCH_COMPLETE = 201;
    private boolean isIn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_grid);
        activity = this;

        // The dialog stays up until mHandler receives UPDATE_SEARCH_IMAGE. initView must run
        // before initData, because initData writes to tvConfirm.
        showProgressDialog();
        initView();
        initData();
    }
    
    private void initData() {
    	try {
            // Defaults to 1 when the extra is absent; if reading the intent throws, the field
            // keeps its initial 0.
            selectCount = getIntent().getIntExtra("selectCount", 1);
        } catch (Exception e) {
        	Logger2.logException(TAG, "initData" , e);
        }
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        contentList = helper.getImagesBucketList(false);
        dataList = new ArrayList<>();
        // Flattens all buckets into one list, so an image found in two buckets appears twice until
        // the next loop.
        for (int i = 0; i < contentList.size(); i++) {
            dataList.addAll(contentList.get(i).imageList);
        }
        // Drop later entries that point to the same image path
        if (dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                String Path = dataList.get(i).getImagePath();
                // Walks j down from the end to i+1, so a removal never shifts an index that is
                // still to be checked. For the paths a, b, a, a, pass i=0 removes index 3 and then
                // index 2, leaving a, b.
                for (int j = dataList.size() - 1; j > i; j--) {
                    if (dataList.get(j).getImagePath().equals(Path)) {
                        dataList.remove(j);
                    }
                }
            }
        }

        // Clears hasSelected on every item so the grid opens with nothing ticked, matching
        // selectImage at 0.
        if (dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).hasSelected) {
                    dataList.get(i).setSelected(false);
                }
            }
        }
        // Replaces the placeholder text set in initView; with selectCount 3 the label ends in
        // "(0/3)".
        tvConfirm.setText(getResources().getString(R.string.fh_confirm) + "(" + selectImage + "/"+ selectCount+")");
        sortImage();
    }
    
    private void sortImage() {
        new Thread() {
            @Override
            public void run() {
                // Holds the list, so onDestroy's clear waits for the sort to end.
                synchronized (dataList) {
                    Collections.sort(dataList, new ModifiedTimeComparator());
                }
                // The handler moves the grid update onto the thread that owns mHandler, instead of
                // touching views from this thread.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(UPDATE_SEARCH_IMAGE);
                }
            }

        }.start();
    }
    
    private void initView() {
    	
    	tvMidTitle = (TextView) findViewById(R.id.tv_head_mid_item);
        tvMidTitle.setText(getResources().getString(R.string.fh_select_image));
        tvLeftTitle = (TextView) findViewById(R.id.tv_head_left_item);
        tvLeftTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvConfirm = (TextView) findViewById(R.id.confirm);
        tvConfirm.setText("选择图片(0)");
        tvConfirm.setOnClickListener(this);
        llImage = (LinearLayout) findViewById(R.id.image_ll);
        tvlook = (TextView) findViewById(R.id.first_look);
        tvlook.setOnClickListener(this);
        llImageShow = (LinearLayout) findViewById(R.id.image_ll);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single-choice mode: at most one item stays selected, and the label shows no
                // count.
                if (selectCount == 1){
                    if (dataList.get(position).hasSelected) {
                        selectImage --;
                        dataList.get(position).setSelected(false);
                    } else if (selectImage == 1){
                        // Single choice: move the selection to the tapped item
                        for (int i = 0; i < dataList.size(); i++) {
                            // selectImage stays at 1 here because one selection replaces the
                            // other.
                            if (i == position){
                                dataList.get(i).setSelected(true);
                            } else {
                                dataList.get(i).setSelected(false);
                            }
                        }
                    } else {
                        // With the counter held at 0 or 1 in this mode, this branch takes it from
                        // 0 to 1.
                        selectImage ++;
                        dataList.get(position).setSelected(true);
                    }
                    tvConfirm.setText(getResources().getString(R.string.fh_confirm));
                } else {
                    // Multi-choice mode at the limit (selectImage >= selectCount) allows only
                    // deselecting. With selectCount 3 and three images chosen, tapping an
                    // unselected image shows the maximum toast instead.
                    if(selectImage > selectCount -1) {
                        if (dataList.get(position).hasSelected) {
                            selectImage --;
                            dataList.get(position).setSelected(false);
                        } else {
                            String str = getString(R.string.fh_maximum_choices);
                            Toast.makeText(context, str + selectCount, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Below the limit a tap toggles the item and moves the counter by one.
                        if (dataList.get(position).hasSelected) {
                            selectImage --;
                            dataList.get(position).setSelected(false);
                        } else {
                            selectImage ++;
                            dataList.get(position).setSelected(true);
                        }
                    }
                    tvConfirm.setText(getResources().getString(R.string.fh_confirm) + "(" + selectImage + "/" + selectCount+")");
                }
                // Redraws the cells so the tick icons and the button alpha follow the new state.
                if (myAdapter != null) {
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.first_look) {
            if (selectImage > 0) {
                pathList.clear();
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).hasSelected) {
                        pathList.add(dataList.get(i).imagePath);
                    }
                }
                // PhotoShowActivity reads these static values in its initData, so they must be set
                // before it starts; the flag makes it take this list.
                PhotoUtils.setPhotosPath(pathList);
                PhotoUtils.setPhotosList();
                PhotoUtils.setIsFromImageShowActivity(true);
                Intent intent = new Intent(this, PhotoShowActivity.class);
                startActivity(intent);
            }

        } else if (view.getId() == R.id.back_bt) {
          finish();

        }
 else if(view.getId() == R.id.confirm) {

            // Collects the selected paths in list order and clears their flags, then returns them
            // to the caller as the "imageSelect" string list with RESULT_OK.
            if (selectImage > 0) {
                pathList.clear();
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).hasSelected) {
                        pathList.add(dataList.get(i).imagePath);
                        dataList.get(i).setSelected(false);
                    }
                }
                // setResult only carries the extras back to the caller; the class named on this
                // intent is not started.
                Intent intent = new Intent(activity, AddPhotoActivity.class);
                intent.putStringArrayListExtra("imageSelect", pathList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }



    class GridViewHolder {
        private ImageView imageView;
        private TextView titleView;
        private ImageView selectView;
    }

    /**
     * Created in a static context, so it holds no reference to an activity and is shared by all
     * adapters.
     */
    static BitmapCache.ImageCallback callBack = new BitmapCache.ImageCallback() {

        @Override
        public void imageLoad(ImageView imageView, Bitmap bm, Object... params) {
            if (imageView == null || bm == null) {
                return;
            }
            // Expects the first extra parameter to be a String; the bitmap is applied only when
            // that value equals the view's current tag.
            String hid = (String) params[0];
            setBitmapIfTagMatches(hid, imageView, bm);
        }

        private void setBitmapIfTagMatches(String url, ImageView imageView,
                                           Bitmap bitmap) {
            String tag = url;
            // getView tags each ImageView with its item's path, so a load that finishes after the
            // view was recycled for another item is dropped.
            if (tag != null && tag.equals(((String) imageView.getTag()))) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };

    class ImageGridAdapter extends BaseAdapter {
        BitmapCache bitmapCache;
        private List<ImageItem> items = null;

        /**
         * Keeps the list by reference, so changes to dataList appear after notifyDataSetChanged.
         */
        public ImageGridAdapter(List<ImageItem> items) {
            this.items = items;
            bitmapCache = new BitmapCache();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder viewHolder = null;

            // Inflates a cell once and keeps its child views in a GridViewHolder on the view's
            // tag; recycled cells reuse that holder.
            if (convertView == null) {
                viewHolder = new GridViewHolder();
                LayoutInflater inflater = LayoutInflater.from(activity);
                convertView = inflater.inflate(R.layout.item_image_grid, null);
                viewHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.image);
                viewHolder.selectView = (ImageView) convertView
                        .findViewById(R.id.isselected);
                viewHolder.titleView = (TextView) convertView
                        .findViewById(R.id.item_image_grid_text);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GridViewHolder) convertView.getTag();
            }
            ImageItem imageItem = items.get(position);
            // The tag is set before displayBmp so that the callback can match a late load against
            // the current path.
            viewHolder.imageView
                    .setTag(imageItem.imagePath);

            bitmapCache.displayBmp(viewHolder.imageView,
                    imageItem.thumbnailPath, imageItem.imagePath,
                    callBack);
            if (imageItem.hasSelected == true) {
                viewHolder.selectView.setImageResource(R.drawable.icon_data_select);
            } else {
                viewHolder.selectView
                        .setImageResource(R.drawable.icon_data_unselect);
            }

            // Binding any cell also resets the preview and confirm buttons: both stay clickable,
            // but they are drawn at half alpha while selectImage is 0.
            tvlook.setTextColor(getResources().getColor(R.color.red));
            tvConfirm.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_confir));
            tvlook.setClickable(true);
            tvConfirm.setClickable(true);
            if(selectImage > 0) {
                tvlook.setAlpha(1.0f);
                tvConfirm.setAlpha(1.0f);
            } else {
                tvlook.setAlpha(0.5f);
                tvConfirm.setAlpha(0.5f);
            }

            return convertView;
        }

    }

    /**
     * The first call creates and attaches the adapter; later calls only refresh it.
     */
    private void updateView() {
        if (myAdapter != null) {

            myAdapter.notifyDataSetChanged();
        } else {
            myAdapter = new ImageGridAdapter(dataList);
            gridView.setAdapter(myAdapter);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays an empty list when no result intent arrives, so every selection is cleared.
        List<String> receiveList = new ArrayList<String>();
        if (data != null){
        	try {
                receiveList = data.getStringArrayListExtra("phoShowList");
            } catch (Exception e) {
            	Logger2.logException(TAG, "receiveList" , e);
            }
        }
        // Rebuilds the selection from the returned paths: clear everything, then mark each item
        // whose path appears. If two returned paths are in the grid, selectadd and selectImage
        // both become 2.
        for (int j = 0; j<dataList.size();j++){
            dataList.get(j).setSelected(false);
        }
        int selectadd = 0;
        for (int i = 0; i<dataList.size();i++){

            for (int j = 0; j<receiveList.size();j ++){
                if (dataList.get(i).getImagePath().equals(receiveList.get(j))){
                    dataList.get(i).setSelected(true);
                    selectadd ++;
                }
            }
        }
        // This label shows the count alone, such as "(2)", without the maximum.
        tvConfirm.setText(getResources().getString(R.string.fh_confirm) + "(" + selectadd +")");
        selectImage = selectadd;
        myAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Finishes on the first back press only; returning true consumes every key, back or not.
        if (KeyEvent.KEYCODE_BACK == keyCode
                && event.getRepeatCount() == 0) {

            finish();
        }

        return true;
    }

    /**
     * Built during construction with the constructing thread's looper, so messages posted from the
     * sort thread run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case UPDATE_SEARCH_IMAGE:
                    closeProgressDialog();
                    updateView();
                    break;
                // Refreshes the grid when there are images; otherwise shows a toast. In both cases
                // it closes the dialog.
                case SEARCH_COMPLETE:
                    if (imageList != null) {
                        if (dataList != null && dataList.size() != 0) {
                            updateView();
                        } else {
                            Toast.makeText(context, "无图片可选", Toast.LENGTH_LONG).show();
                            closeProgressDialog();
                        }
                        closeProgressDialog();

                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Recycles the bitmap that Bimp returns for each stored path, then empties the list.
        if (imageList != null && imageList.size() > 0) {
            for (int i = 0; i < imageList.size(); i++) {
                if (!Bimp.revitionImageSize(imageList.get(i)).isRecycled()) {
                    Bimp.revitionImageSize(imageList.get(i)).recycle();
                }
            }
            imageList.clear();
        }
        if (dataList != null && dataList.size() > 0) {
            synchronized (dataList) {
                dataList.clear();
            }
        }
        isIn = false;

        super.onDestroy();
    }

    // Orders images newest first by file modification time
    private class ModifiedTimeComparator implements Comparator {

        @Override
        public int compare(Object firstobject, Object secondobject) {

            return compareByModifiedTime((ImageItem) firstobject, (ImageItem) secondobject);
        }

        /**
         * For example, when one file was modified at 100 ms and the other at 200 ms, this returns
         * 1, so the newer file sorts first. File.lastModified returns 0 for a missing file, which
         * sends that file to the end.
         */
        public int compareByModifiedTime(ImageItem one, ImageItem another) {

            File oneFile = new File(one.getImagePath());
            File anotherFile = new File(another.getImagePath());
            if (oneFile.lastModified() < anotherFile.lastModified()) {
                return 1;
            } else if (oneFile.lastModified() > anotherFile.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
