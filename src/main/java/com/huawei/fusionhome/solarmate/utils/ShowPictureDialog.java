/*
 * Dialog that shows three fixed installation pictures in a swipeable pager, with a row of gray
 * dots and a separate focus dot that slides across them as the pager scrolls. After the first
 * layout it measures the distance between the first two dots, and onPageScrolled moves the focus
 * dot by that distance per page. The confirm button only notifies the OnCloseListener and does not
 * dismiss by itself. The status text opens a DongleStatusDialog for the same device entity.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.DeviceListEntity;

import java.util.ArrayList;

/**
 * 显示安装示意图片
 */
public class ShowPictureDialog extends Dialog implements ViewPager.OnPageChangeListener{

    private Context context;

    private Button confirmButton;
    private ViewPager viewPager;
    private TextView statusInfoView;
    private LinearLayout pointContainer;
    private View pointFocus;
    private int pointSpacing;

    private DeviceListEntity deviceEntity;

    /**
     * Holds the page images shown by the pager, not the dots; the dots exist only as children of
     * pointContainer.
     */
    private ArrayList<ImageView> indicators;

    /**
     * At most one status dialog is kept; opening a new one dismisses the previous one first.
     */
    private DongleStatusDialog deviceDialog;

    public ShowPictureDialog(Context context, DeviceListEntity deviceEntity) {
        super(context);
        this.context = context;
        this.deviceEntity = deviceEntity;
    }

    /**
     * findViews must run before initIndicators, because initIndicators fills pointContainer and
     * sets the adapter on viewPager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_show_picture);
        setCanceledOnTouchOutside(false);
        findViews();
        initIndicators();
        setListeners();
    }

    /**
     * 设置监听器
     */
    private void setListeners(){
        // Closing is left to the listener; with no listener set, the button does nothing.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onClose();
                }
            }
        });
    }


    private OnCloseListener listener;

    public void setListener(OnCloseListener listener){
        this.listener = listener;
    }

    /**
     * 初始化viewPage, 面板
     */
    private void initIndicators(){
        indicators = new ArrayList<ImageView>();

        // Each picture gets one ImageView page and one 8dp gray dot; dots after the first get a
        // 40-pixel left margin.
        int[] pictures = new int[]{R.drawable.dongle_install_1,
                R.drawable.dongle_install_2,
                R.drawable.dongle_install_3
        };
        for (int i = 0; i < pictures.length; i++) {
            ImageView img = new ImageView(context);
            img.setImageResource(pictures[i]);
            indicators.add(img);

            View pointView = new View(context);
            pointView.setBackgroundResource(R.drawable.dongle_switch_poit_gray);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SolarUtils.dpToPx(context, 8), SolarUtils.dpToPx(context, 8));
            if (i != 0){
                params.leftMargin = 40;
            }

            pointContainer.addView(pointView, params);
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // Registers this dialog so that onPageScrolled can move the focus dot.
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * 查找控件
     */
    private void findViews(){
        confirmButton = (Button) findViewById(R.id.btn_yes);
        viewPager = (ViewPager) findViewById(R.id.viewpage_pic);
        statusInfoView = (TextView) findViewById(R.id.tv_view_status_info);
        statusInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses any earlier status dialog before building a new one, so repeated taps
                // do not stack dialogs.
                if (deviceDialog != null){
                    deviceDialog.dismiss();
                    deviceDialog = null;
                }
                deviceDialog = new DongleStatusDialog(context, deviceEntity);
                // Not cancelable, so only the sure button closes it.
                deviceDialog.setCancelable(false);
                deviceDialog.setSureListener(new DongleStatusDialog.OnSureListener() {
                    @Override
                    public void onSure() {
                        deviceDialog.dismiss();
                    }
                });
                deviceDialog.show();
            }
        });
        pointContainer = (LinearLayout) findViewById(R.id.guide_point_cont);
        pointFocus = findViewById(R.id.point_focus);

        // Runs once after the first layout pass, when the three dots added in initIndicators have
        // positions, so child 1 exists. Until then pointSpacing is 0 and the focus dot stays at
        // the left edge.
        pointContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pointContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                pointSpacing = pointContainer.getChildAt(1).getLeft() - pointContainer.getChildAt(0).getLeft();
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset is spacing times (position plus fraction), rounded by adding 0.5 before
        // truncating: spacing 56, position 0 and fraction 0.3 give 16.8 + 0.5 = 17.3, which
        // becomes 17.
        int spaceLeft = (int) (pointSpacing * position + positionOffset *  pointSpacing + 0.5f);
        // The cast requires pointFocus to sit in a RelativeLayout; any other parent's params throw
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pointFocus.getLayoutParams();
        params.leftMargin = spaceLeft;
        pointFocus.setLayoutParams(params);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (indicators != null) {
                return indicators.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same ImageView is added and returned, so isViewFromObject can match by identity.
            ImageView view = indicators.get(position);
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
     * Called when the confirm button is pressed.
     */
    public interface OnCloseListener{
        void onClose();
    }
}
