/*
 * Dialog that steps through a queue of tip pages, one OperatingTableContainerView for each entry
 * of contentList, in a pager that cannot be swiped. contentList works as the queue: its first
 * element is the type of the tip now shown. Confirm reports that type; cancel reports it and then
 * calls showNext, which advances the pager and removes the entry. Pressing cancel on the last
 * remaining entry dismisses the dialog. The close button appears from the start when there is one
 * entry, otherwise after the first advance. The caller's list is stored by reference, so it
 * shrinks as well.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.LocalViewPager;
import com.huawei.fusionhome.solarmate.activity.view.OperatingTableContainerView;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;

/**
 * 显示操作指南 电站概览等提示
 */
public class ShowHomePageTipsDialog extends Dialog {

    private final String TAG = "ShowHomePageTipsDialog";

    private Context context;

    private TextView confirmButton;
    private TextView cancelButton;
    private ImageView closeButton;
    private LocalViewPager viewPager;
    private LinearLayout pointContainer;
    private View pointFocus;
    /**
     * Pixel distance between the first two dots, measured once after layout; it stays 0 when there
     * is a single entry.
     */
    private int pointSpacing;
    /**
     * Pager position of the tip now shown, starting at 0; it goes up by one on each cancel.
     */
    private int index;


    private ContainerPagerAdapter adapter;
    /**
     * Built once in initViews from the full list and never shrunk, so pager positions keep the
     * original order while contentList loses its head.
     */
    private ArrayList<OperatingTableContainerView> containers;
    private ArrayList<Integer> contentList;

    public ShowHomePageTipsDialog(Context context, ArrayList<Integer> contentList) {
        super(context);
        this.context = context;
        this.contentList = contentList;
        index = 0;
    }

    /**
     * findViews must run before initViews, because initViews adds dots to pointContainer and sets
     * the adapter on the viewPager that findViews looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_operating_table_show);
        setCanceledOnTouchOutside(false);
        findViews();
        initViews();
        setListeners();
    }

    /**
     * 设置监听器
     */
    private void setListeners(){
        // Confirm neither advances nor dismisses; what happens next is up to the listener.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null && contentList.size() > 0 ){
                    int type = contentList.get(0);
                    confirmListener.onConfirm(type);

                }
            }
        });

        // Cancel reports through cancelListener, which uses the same OnConfirmListener type, and
        // always advances, even with no listener set.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null && contentList.size() > 0){
                    Logger2.info(TAG,"cancel mIndex :"+index);
                    int type = contentList.get(0);
                    Logger2.debug(TAG,"contentList type"+type);
                    cancelListener.onConfirm(type);
                }

                Logger2.info(TAG,contentList.size()+": mIndex :"+index);
                showNext();
            }
        });
        // Close dismisses without calling either listener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });
    }

    private OnConfirmListener confirmListener;
    private OnConfirmListener cancelListener;

    public void setConfirmListener(OnConfirmListener listener){
        confirmListener = listener;
    }

    public void setCancelListener(OnConfirmListener listener){
        cancelListener = listener;
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        // Adds one page and one 8dp gray dot per entry; dots after the first get a 40-pixel left
        // margin, set in raw pixels, not dp.
        containers = new ArrayList<OperatingTableContainerView>();

        for (int i = 0; i < contentList.size(); i++) {
            OperatingTableContainerView container = new OperatingTableContainerView(context, contentList.get(i));
            containers.add(container);

            View pointView = new View(context);
            pointView.setBackgroundResource(R.drawable.dongle_switch_poit_gray);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SolarUtils.dpToPx(context, 8), SolarUtils.dpToPx(context, 8));
            if (i != 0) {
                params.leftMargin = 40;
            }

            pointContainer.addView(pointView, params);
        }
        adapter = new ContainerPagerAdapter();
        viewPager.setAdapter(adapter);
    }

    /**
     * 查找控件
     */
    private void findViews(){
        confirmButton = (TextView) findViewById(R.id.btn_yes);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        closeButton = (ImageView) findViewById(R.id.corner_close_dialog);
        viewPager = (LocalViewPager) findViewById(R.id.viewpage_pic);
        viewPager.setSlide(false);
        pointContainer = (LinearLayout) findViewById(R.id.guide_point_cont);
        pointFocus = findViewById(R.id.point_focus);

        // Runs once after the first layout and then removes itself; the spacing needs at least two
        // dots, because child 1 must exist.
        pointContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pointContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (contentList.size() >1 ){
                    pointSpacing = pointContainer.getChildAt(1).getLeft() - pointContainer.getChildAt(0).getLeft();
                }
            }
        });

        // With a single tip the close button is visible from the start; with more, showNext
        // reveals it after the first advance.
        if (contentList.size() ==1){
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the dots from the shrunk contentList, so each cancel leaves one dot fewer: three
     * tips leave two dots after the first cancel.
     */
    private void updatePoints(){
        pointContainer.removeAllViews();
        for (int i = 0; i < contentList.size(); i++) {
            View pointView = new View(context);
            pointView.setBackgroundResource(R.drawable.dongle_switch_poit_gray);
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(SolarUtils.dpToPx(context, 8), SolarUtils.dpToPx(context, 8));
            if (i != 0){
                params.leftMargin = 40;
            }

            pointContainer.addView(pointView, params);
        }
        Logger2.info(TAG,"updatePoints guideList :"+containers.size());
    }

    /**
     * 显示下一页
     */
    public void showNext(){
        index++;
        // index reaches 1 on the first advance, so this runs only once.
        if (index == 1){
            closeButton.setVisibility(View.VISIBLE);
        }

        // With [A, B, C], the first cancel shows page 1 (B) and leaves [B, C], and the second
        // shows page 2 (C) and leaves [C]. The third cancel dismisses the dialog, and C stays in
        // the list.
        if (contentList.size()>1){
            viewPager.setCurrentItem(index);
            Logger2.info(TAG,"mIndex :"+index);
            contentList.remove(0);
            updatePoints();
        }else {
            Logger2.info(TAG,"dismiss");
            dismiss();
        }
    }

    /**
     * Serves pages from containers, so the pages and their positions never change after initViews.
     */
    class ContainerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (containers != null) {
                return containers.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view is added and returned, so isViewFromObject can match by identity.
            OperatingTableContainerView view = containers.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Used for both confirm and cancel; it receives the type at the head of contentList.
     */
    public static interface OnConfirmListener{
        void onConfirm(int type);
    }
}
