/*
 * Shows a list of photo paths in a swipeable pager with a "position/total" title. onCreate finds
 * the views first. initData then takes the paths from PhotoUtils static state and the start page
 * from the intent, attaches MyViewPagerAdapter and sets the title. Only after that does
 * initListener wire up the back button and page changes.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.MyViewPagerAdapter;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.PhotoUtils;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

public class PhotoShowActivity extends MateBaseActivity {
    private TextView tvTitle;
    private LinearLayout tvBack;
    private ViewPager viewPager;
    List<String> photosPath;
    MyViewPagerAdapter myViewPagerAdapter;
    /**
     * A value of -1 means no start page was passed, and initData turns it into 0; after that it
     * tracks the page on screen.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_photo_show);
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The index is stored first because setTvTitle reads currentIndex, not its
                // argument.
                currentIndex = position;
                setTvTitle(currentIndex);
            }
        });
    }

    private void initView() {
        tvBack = (LinearLayout) findViewById(R.id.tv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        viewPager = (ViewPager) findViewById(R.id.vp_viewpager);

    }

    private void initData() {
        try {
            // The start index arrives as an int under the key "photopathlist".
            currentIndex = getIntent().getIntExtra("photopathlist", -1);
        } catch (Exception e) {
        	Logger2.logException(TAG, "currentIndex" , e);
        }
        photosPath = new ArrayList<>();
        // Takes one of three sources in this order. First is a list handed over by
        // ImageShowActivity, whose flag is reset here so a later open falls through to the other
        // cases. Next is the multi-choice list. Otherwise a single path is wrapped in a one-item
        // list.
        if (PhotoUtils.isFromImageShowActivity){
            photosPath = PhotoUtils.getPhotosList();
            PhotoUtils.isFromImageShowActivity = false;
        }else if (PhotoUtils.isIsMultChoose()) {
            photosPath = PhotoUtils.getPhotosList();
        } else {
            String photoPath = PhotoUtils.getPhotoPath();
            photosPath.add(photoPath);

        }

        myViewPagerAdapter = new MyViewPagerAdapter(this, photosPath);
        viewPager.setAdapter(myViewPagerAdapter);
        // Both branches set the same page; with no index given, the pager starts at the first
        // photo.
        if (currentIndex == -1) {
            currentIndex = 0;
            viewPager.setCurrentItem(currentIndex);
        } else {
            viewPager.setCurrentItem(currentIndex);
        }
        setTvTitle(currentIndex);
    }

    /**
     * Uses currentIndex and ignores the index argument. For example, with currentIndex 2 and five
     * photos the title reads "3/5". With a single photo it is always "1/1".
     */
    private void setTvTitle(int index) {
        String title = "1/1";
        if (photosPath.size() > 1) {
            title = (currentIndex + 1) + "/" + photosPath.size();
        }
        tvTitle.setText(title);
    }
}
