/*
 * Hosts a two-page add-device screen: a ViewPager shows an AddDBFragment at page 0 and an
 * AddCNFragment at page 1. Two tab headers switch pages when tapped and are restyled whenever the
 * selected page changes. On creation it registers a local broadcast receiver for a fixed set of
 * action strings, then starts ConnectService with a request extra. Every reply broadcast is
 * forwarded to the page-1 fragment. Replies "88" and "91" are also parsed here into an existence
 * flag and a work type, which are held in fields with public accessors.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivityNew extends MateBaseActivity implements View.OnClickListener{

    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    /**
     * The list order is the page index: initView adds dbFragment first (page 0) and cnFragment
     * second (page 1). onPageSelected and onClick hard-code those two indices, so the add order
     * must not change.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    AddDBFragment dbFragment;
    AddCNFragment cnFragment;
    private TextView tvTab1;
    private TextView tvTab2;
    private LinearLayout llTab1;
    private LinearLayout llTab2;
    private ImageView ivTab1;
    private ImageView ivTab2;
    private TextView titleLeft;
    private TextView title;
    private TextView titleRight;
    private ImageView ivBack;
    private CNReceiver cnReceiver;
    /**
     * Holds the register value from the last well-formed "91" reply, widened from short to int. It
     * stays 0 until such a reply arrives and keeps its old value when a reply fails to parse.
     */
    public int CNWorkType = 0;
    /**
     * Nothing in this class writes DBType except setDBType, so it stays 0 unless a caller sets it.
     */
    public int DBType = 0;

    public int getCNWorkType() {
        return CNWorkType;
    }

    public void setCNWorkType(int CNWorkType) {
        this.CNWorkType = CNWorkType;
    }

    public int getDBType() {
        return DBType;
    }

    public void setDBType(int DBType) {
        this.DBType = DBType;
    }

    /**
     * mCnExist becomes true only from a resolved "88" reply with a nonzero value. No code here
     * resets it to false, and mDbExist changes only through setDbExist.
     */
    protected boolean mCnExist = false;
    protected boolean mDbExist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_new);
        // initView must run first. It creates both fragments and fills mFragments, which the
        // adapter reads, and it looks up mViewPager, which is used a few lines below.
        initView();
        initCNReceiver();
        // getCount and getItem read mFragments directly, so the pager gets exactly the two
        // instances stored in dbFragment and cnFragment.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }
        };
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The selected tab gets the red bottom-line background, its "on" icon and black
                // text, and the other tab is cleared back to the default colour. init() is then
                // called on the newly shown fragment, so every switch to a page re-initialises it.
                switch (position) {
                    case 0:
                        llTab1.setBackgroundResource(R.drawable.shape_red_line_bottom);
                        ivTab1.setImageResource(R.drawable.dianbiao_on);
                        tvTab1.setTextColor(Color.BLACK);
                        llTab2.setBackground(null);
                        ivTab2.setImageResource(R.drawable.chunneg);
                        tvTab2.setTextColor(getResources().getColor(R.color.home_pager_text_color));
                        dbFragment.init();
                        break;
                    case 1:
                        llTab2.setBackgroundResource(R.drawable.shape_red_line_bottom);
                        ivTab2.setImageResource(R.drawable.chunneng_on);
                        tvTab2.setTextColor(Color.BLACK);
                        llTab1.setBackground(null);
                        ivTab1.setImageResource(R.drawable.dianbiao);
                        tvTab1.setTextColor(getResources().getColor(R.color.home_pager_text_color));
                        cnFragment.init();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The receiver is registered before startService so that a reply to the request cannot be
     * broadcast before anything is listening. Reversing the two steps could lose early replies.
     */
    private void initCNReceiver()
    {
        cnReceiver = new CNReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("77");
        filter.addAction("88");
        filter.addAction("90");
        filter.addAction("91");
        filter.addAction("101");
        filter.addAction("102");
        filter.addAction("bat_ele_out_power");
        filter.addAction("bat_ele_in_power");
        filter.addAction("bat_sb");
        filter.addAction("bat_power");
        filter.addAction("bat_ele_time");
        filter.addAction("charge_stop_power");
        filter.addAction("discharge_stop_power");
        filter.addAction("pmax_pmax");
        filter.addAction("chuneng_chongdiangonglv");
        filter.addAction("chuneng_fangdiangonglv");

        // ConnectService replies arrive as local broadcasts. This must stay paired
        // with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(cnReceiver, filter);

        // The integer under "TAG" is what ConnectService receives as the request to run; the
        // replies come back through the actions registered above.
        Intent connIntent = new Intent(AddDeviceActivityNew.this, ConnectService.class);
        connIntent.putExtra("TAG", 1042);
        Logger2.info(TAG,"发送读取储能相关信息");
        startService(connIntent);
    }

    private void initView(){
        mViewPager = (ViewPager) findViewById(R.id.vp);
        tvTab1 = (TextView) findViewById(R.id.tv_tab1);
        tvTab2 = (TextView) findViewById(R.id.tv_tab2);
        llTab1 = (LinearLayout) findViewById(R.id.ll_tab1);
        llTab1.setOnClickListener(this);
        llTab2 = (LinearLayout) findViewById(R.id.ll_tab2);
        llTab2.setOnClickListener(this);
        dbFragment = new AddDBFragment();
        cnFragment = new AddCNFragment();
        mFragments.add(dbFragment);
        mFragments.add(cnFragment);
        ivTab1 = (ImageView) findViewById(R.id.iv_tab1);
        ivTab2 = (ImageView) findViewById(R.id.iv_tab2);

        titleLeft = (TextView)findViewById(R.id.left_text);
        titleLeft.setOnClickListener(this);

        ivBack = (ImageView)findViewById(R.id.iv_arrow);
        ivBack.setOnClickListener(this);
        title = (TextView)findViewById(R.id.center_text);
        title.setText(R.string.add_device);
        titleRight = (TextView)findViewById(R.id.right_text);
        titleRight.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The two tab layouts map to pages 0 and 1. The back arrow and the left title text both
        // close the screen.
        switch (v.getId()) {
            case R.id.ll_tab1:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.ll_tab2:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.iv_arrow:
            case R.id.left_text:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Each registered action is passed on to cnFragment.handleReceiver, guarded by a null check.
     * Only "88" and "91" inspect the payload here before forwarding.
     */
    class CNReceiver
            extends BroadcastReceiver {
        CNReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "77":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "88":
                    {
                        // The reply travels as a Serializable under the "RESPONSE" extra and is
                        // cast back to ReadSingleRegisterResponse. A null response, a failed
                        // resolve or a null value all skip the parsing step.
                        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse)intent.getSerializableExtra("RESPONSE");
                        if ((response != null) && (response.isResolveOk()) && (response.getValue() != null))
                        {
                            short value = ByteUtils.toShort(response.getValue());
                            // a zero value means no battery is present, so the fragment is not notified
                            if (value == 0)
                                break;
                            setCNExist(true);
                        }
                        // When the response is missing or unresolved, the flag is left untouched
                        // but the fragment is still notified. The only path that skips the
                        // fragment is a resolved zero value.
                        if (cnFragment != null){
                            cnFragment.handleReceiver(context, intent);
                        }
                    }
                    break;
                case "90":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "91"://电池工作类型
                    {
                        ReadSingleRegisterResponse response = (ReadSingleRegisterResponse)intent.getSerializableExtra("RESPONSE");
                        if ((response != null) && (response.isResolveOk()) && (response.getValue() != null))
                        {
                            // For example, a resolved register value of 2 makes getCNWorkType()
                            // return 2. After that, the fragment receives the same intent.
                            short workType = ByteUtils.toShort(response.getValue());
                            setCNWorkType(workType);
                        }
                        if (cnFragment != null){
                            cnFragment.handleReceiver(context, intent);
                        }
                    }
                    break;
                case "101":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "bat_ele_out_power":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "bat_ele_in_power":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "bat_sb":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "bat_power":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "bat_ele_time":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "102":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "charge_stop_power":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "discharge_stop_power":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "pmax_pmax":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "chuneng_chongdiangonglv":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                case "chuneng_fangdiangonglv":
                    if (cnFragment != null){
                        cnFragment.handleReceiver(context, intent);
                    }
                    break;
                // Actions outside the filter never reach this receiver, so this branch only guards
                // the switch.
                default:
                    break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops ConnectService replies from calling into the fragments after the
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cnReceiver);
    }

    /**
     * Nothing in this class calls setDbExist, so mDbExist changes only when some other code calls
     * it.
     */
    public void setDbExist(boolean dbExist) {
        mDbExist = dbExist;
    }

    /**
     * Also called from the "88" branch of CNReceiver, which only ever passes true.
     */
    public void setCNExist(boolean cnExist) {
        mCnExist = cnExist;
    }
}
