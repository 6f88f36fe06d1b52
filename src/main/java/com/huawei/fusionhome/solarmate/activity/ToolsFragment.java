/*
 * Shows a tools grid of two cells that open the log manager or the About screen, and maps further
 * positions to a firmware-package check, the privacy statement and the open-source screen.
 * onCreateView inflates the layout and stores the hosting activity as context; onActivityCreated
 * then attaches GridAdapter, which needs the mView set in that earlier step. Each cell gets a
 * GridItemClickListener carrying its position, which onGridItemClick maps to an action through the
 * SHOW_ constants. A static String-to-UpgradeVersionInfo map is shared by every instance through
 * static accessors.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.log.LogManageActivity;
import com.huawei.fusionhome.solarmate.activity.wifi.WifiapFragment;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.VersionUpgradeChecker;
import com.huawei.fusionhome.solarmate.utils.UpgradeVersionInfo;

import java.util.HashMap;

public class ToolsFragment extends Fragment {
    public static final String TAG = "ToolsFragment";
    private View mView;
    private GridView mGridView;
    /**
     * Static, so the map outlives any one fragment, and setHasNotBeenUpgradeList replaces it for
     * all instances.
     */
    public static HashMap<String, UpgradeVersionInfo> hasNotBeenUpgradeList = new HashMap<String, UpgradeVersionInfo>();
    private Context context;
    private VersionUpgradeChecker parseXmlDemo = new VersionUpgradeChecker(context);
    private Intent intent;
    /**
     * getCount returns this value and getView indexes toolsGridsImg and toolsGridsDes by position,
     * so it must not exceed their length of 2.
     */
    private static final int TOOLS_COUNT = 2;  //设置tools模块的数量
    private static final int SHOW_FILESYS = 0;  // tools 位置，文件管理的按键
    private static final int SHOW_ABOUT = 1;  //tools 位置，关于的按钮
    private static final int SHOW_SPPED_GUIDE = 2;  //tools 位置， 固件升级的按钮
    private static final int SHOW_PRIVATE = 3;//tools位置，隐私声明的按钮
    private static final int SHOW_OPENSOURCE = 4;//tools位置，开源许可的按钮

    //设置 tools模块的 图标
    public int[] toolsGridsImg = new int[]{R.drawable.tools_grid_filesys,
            R.drawable.about_img};

    //tools模块按钮文字
    public int[] toolsGridsDes = new int[]{R.string.tools_grid_filesys,
            R.string.about_text};
    /**
     * Time of the last accepted firmware-check click; together with TIME_INTERVAL it gives a 1000
     * ms debounce.
     */
    private long mLastClickTime=0;
    private final int TIME_INTERVAL=1000;

    /**
     * Passes an empty argument bundle; nothing in this class reads arguments.
     */
    public static ToolsFragment newInstance() {
        Bundle args = new Bundle();
        ToolsFragment fragment = new ToolsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static HashMap<String, UpgradeVersionInfo> getHasNotBeenUpgradeList() {
        return hasNotBeenUpgradeList;
    }

    public static void setHasNotBeenUpgradeList(HashMap<String, UpgradeVersionInfo> mHasNotBeenUpgradeList) {
        hasNotBeenUpgradeList = mHasNotBeenUpgradeList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tools_layout, null);
        // context is set here, after construction, and is later passed to the progress dialog and
        // getVersionInfo.
        context = this.getActivity();
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }


    private void initView() {
        //tools 下的 GridView 的id
        mGridView = (GridView) mView.findViewById(R.id.tools_grid);
        //设置tools下的GridView按钮
        mGridView.setAdapter(new GridAdapter());
    }

    /**
     * @Title: onGridItemClick
     * @Description: tools下的 GridView按钮单击事件
     */
    private void onGridItemClick(int position) {
        // A click that arrives after the fragment is detached does nothing, since every case needs
        // the activity.
        if(getActivity()==null){
            return;
        }
        switch (position) {
            case SHOW_FILESYS:
                intent = new Intent(getActivity(), LogManageActivity.class);
                // Tags the launch with this fragment's TAG under the key type.
                intent.putExtra("type",
                        TAG);
                startActivity(intent);
                break;

            case SHOW_ABOUT:

                intent = new Intent(getActivity(), AboutActivity.class);
                intent.putExtra("isLogin", false);
                //当从tools fragment  点击about 进入AboutActivity，标识此次跳转
                intent.putExtra("mIsFromToolsFragment", true);
                getActivity().startActivity(intent);
                break;
            case SHOW_SPPED_GUIDE:
                // Example: if the last accepted click was at 5000 ms, a click at 5800 ms (800 <=
                // 1000) is ignored, while one at 6100 ms (1100) is accepted and becomes the new
                // mLastClickTime.
                if(System.currentTimeMillis()-mLastClickTime<= TIME_INTERVAL){
                    return;
                }
                mLastClickTime = System.currentTimeMillis();
                // The dialog and the two static flags on VersionUpgradeChecker are set before
                // getVersionInfo is called.
                parseXmlDemo.showProgressDialog(getString(R.string.fh_upgrade_pack_loading_tip), context);
                VersionUpgradeChecker.setIfDialogShow(true);
                VersionUpgradeChecker.setIfExecutePing(true);
                parseXmlDemo.getVersionInfo(WifiapFragment.getmAreaName(), context,false);
                break;

            case SHOW_PRIVATE:
                getActivity().startActivity(new Intent(getActivity(), PrivacyStatementActivity.class));
                break;
            case SHOW_OPENSOURCE:
                getActivity().startActivity(new Intent(getActivity(), OpenSourceActivity.class));
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only becoming visible changes DeviceConfig, setting enabled true, visible false and an
        // empty status text; becoming hidden leaves it unchanged.
        if (isVisibleToUser) {
            DeviceConfig.setEnabled(true);
            DeviceConfig.setVisible(false);
            DeviceConfig.setStatusText("");
        }

    }


    private class GridAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell view is reused when given, but text, image and a new click listener
            // are always rebound, so the cell carries only this position's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.tools_grid_item, null, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.tools_grid_txt);
            text.setText(getString(toolsGridsDes[position]));
            ImageView img = (ImageView) convertView.findViewById(R.id.tools_grid_img);
            img.setImageResource(toolsGridsImg[position]);
            convertView.setOnClickListener(new GridItemClickListener(position));
            return convertView;
        }

        @Override
        public int getCount() {
            return TOOLS_COUNT;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item and id 0; click handling does not depend on them, since each cell
            // carries its own GridItemClickListener.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

    }


    private class GridItemClickListener implements View.OnClickListener {
        private int position;

        /**
         * Captures the cell's position when it is bound, so a click reaches onGridItemClick with
         * that index.
         */
        public GridItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            onGridItemClick(position);
        }
    }
}
