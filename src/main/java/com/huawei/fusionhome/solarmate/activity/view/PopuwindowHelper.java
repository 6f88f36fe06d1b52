/*
 * Builds popups shown at the screen centre: a list of upgrade entries with an upgrade button, or
 * an inverter login layout. Each init method replaces popupWindow, so showWindow and dismissWindow
 * act on the popup built most recently, and showWindow does nothing before any init. Both popups
 * are sized to the screen width minus 100 and the height minus 500 pixels. The list rows use one
 * of two layouts chosen by the PACKAGE or VERSION display type, and the upgrade button closes the
 * window before calling OnUpgradeListener.upgrade.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.InverterLoginBean;
import com.huawei.fusionhome.solarmate.entity.UpgradeFileInfo;

import java.util.ArrayList;
import java.util.List;

public class PopuwindowHelper {

    private Context context;

    private PopupWindow popupWindow;

    /**
     * Optional; the upgrade click checks it for null before calling it.
     */
    private OnUpgradeListener upgraeLister;

    /**
     * Display types passed to initListView; getView uses them to choose the row layout and which
     * holder views exist.
     */
    public static final int PACKAGE = 1;
    public static final int VERSION = 2;



    public PopuwindowHelper(Context context) {
        this.context = context;
    }

    public void setUpgraeLister(OnUpgradeListener upgraeLister) {
        this.upgraeLister = upgraeLister;
    }

    public interface OnUpgradeListener {
        void upgrade();

        void versionCompare();
    }

    public void initListView(int type,List<UpgradeFileInfo> list) {
        // For example, a 1080x1920 screen gives a 980x1420 popup.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        View conentView = LayoutInflater.from(context).inflate(R.layout.history_filter, null,false);
        popupWindow =  new PopupWindow(conentView, width - 100, height - 500);
        ListView lv = (ListView) conentView.findViewById(R.id.history_list);
        TextView  title = (TextView)conentView.findViewById(R.id.name);
        Button btnCancel =(Button)conentView.findViewById(R.id.btn_cancel);
        Button btnOk = (Button)conentView.findViewById(R.id.btn_upgrade);
        UpgradeListAdapter adapter = new UpgradeListAdapter();
        adapter.setDisplayType(type);
        adapter.setItems(list);
        lv.setAdapter(adapter);
        title.setText(R.string.ver_compare);
        // Only the upgrade button is visible, so the popup closes through it or through an outside
        // touch.
        btnCancel.setVisibility(View.GONE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the window before notifying the listener, so the upgrade work starts with
                // the popup already gone.
                if(popupWindow!=null&&popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if(upgraeLister!=null) {
                    upgraeLister.upgrade();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow!=null&&popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

            }
        });

        popupWindow.setContentView(conentView);
        popupWindow.setOutsideTouchable(true);
        // Not focusable, so it does not take key input; the background drawable lets the outside
        // touch setting take effect.
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
    }

    public void showWindow(View v) {
        // Guards against calling before either init method has built a window.
        if(null!=popupWindow) {
            popupWindow.showAtLocation(v, Gravity.CENTER, 0,0);
        }
    }

    public void dismissWindow( ) {
        if(null!=popupWindow&&popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Replaces any list popup with the login layout, sized and configured like it; no views inside
     * it are wired here.
     */
    public void initInvertLoginWindow(InverterLoginBean bean) {

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        View inview = LayoutInflater.from(context).inflate(R.layout.login_inverter, null,false);
        popupWindow = new PopupWindow(inview, width - 100, height - 500);

        popupWindow.setContentView(inview);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());


    }
    private class UpgradeListAdapter extends BaseAdapter{
        /**
         * The adapter's own list; setItems copies entries into it rather than keeping the caller's
         * list.
         */
        private List<UpgradeFileInfo> items;


        private int displayType;

        /**
         * A null argument leaves an empty list, so getCount returns 0; otherwise the entries are
         * copied in order and the list is refreshed.
         */
        public void setItems(List<UpgradeFileInfo> items) {
            if (this.items == null) {
                this.items = new ArrayList<UpgradeFileInfo>();
            }
            this.items.clear();
            if (items == null) {
                this.items = new ArrayList<UpgradeFileInfo>(0);
            } else {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        public void setDisplayType(int type) {
            this.displayType = type;
        }


        @Override
        public int getCount() {
            // Returns 0 when setItems has never been called.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is stored as the row's tag on first inflation and read back when the row
            // is recycled. Only the views of the chosen layout are set in the holder, which is why
            // each one is null-checked below.
            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                if(displayType == PACKAGE) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.upgrade_package,null,false);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
                } else if(displayType ==VERSION) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.upgrade_version_item,null,false);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.okImage = (ImageView)convertView.findViewById(R.id.isok);
                }
                if(convertView != null) {
                    convertView.setTag(viewHolder);
                }
            } else {
                viewHolder= (ViewHolder)convertView.getTag();
            }
            UpgradeFileInfo fileInfo = items.get(position);
            if(fileInfo != null) {
                // A field is written only when it is non-empty and the row layout has a view for
                // it; title uses name and subtitle uses detail.
                if(!TextUtils.isEmpty(fileInfo.name)&&viewHolder.titleView!=null) {
                    viewHolder.titleView.setText(fileInfo.name);
                }
                if(!TextUtils.isEmpty(fileInfo.detail)&&viewHolder.subtitleView!=null) {
                    viewHolder.subtitleView.setText(fileInfo.detail);
                }
                // A status equal to Integer.MIN_VALUE leaves the image as inflated; any other
                // value sets the clear drawable.
                if(fileInfo.status!=Integer.MIN_VALUE&&viewHolder.okImage!=null) {
                    viewHolder.okImage.setImageResource(R.drawable.clear);
                }

            }
            return convertView;

        }


        /**
         * Caches the looked-up child views per row so that recycled rows skip findViewById.
         */
        class ViewHolder{
            public TextView titleView;
            public TextView subtitleView;
            public ImageView okImage;
        }
    }




}
