/*
 * Base activity for pages that show a group of parameter items as rows in mLinearLayout.
 * getSigList reads a group through ModbusHelper. onSetSigs overrides item values from
 * customizeValueList, and onBaseSigs replaces mCurrentList, builds one ExpertConfigItem row per
 * item, calls the specialDeal hook and closes the progress dialog. The handler given to each row
 * reloads through the getCurrentSigList hook when it receives UPDATE_MENU_CONTENT. mIsDestroyed
 * keeps late results from touching a destroyed activity.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.huawei.property.ParameterItem;
import com.huawei.diagnose.signal.SignalListener;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;
import com.huawei.util.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigDataBaseActivity extends MateBaseActivity {
    public static final int UPDATE_MENU_CONTENT = 1;
    /**
     * Set in onDestroy and checked when a read finishes, because the listener can fire after the
     * activity is gone.
     */
    public boolean mIsDestroyed = false;
    public List<ParameterItem> mCurrentList = new ArrayList<ParameterItem>();
    public LinearLayout mLinearLayout;
    public static final int CUSTOMIZE_ID_MODEL_ID = 67001;
    public static final int CUSTOMIZE_ID_SHOW_ID = 67002;
    /**
     * Property ids mapped to fixed string values; onSetSigs applies them to matching items, and
     * subclasses fill it.
     */
    public Map<Integer, String> customizeValueList = new HashMap<Integer, String>();

    private Handler mHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (UPDATE_MENU_CONTENT == msg.what) {
                // refresh content
                showProgressDialog();
                getCurrentSigList();
            }
        }
    };

    public List<ParameterItem> getSignalList()
    {
        return mCurrentList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
        // Drops a pending refresh so it cannot start a read on a destroyed activity.
        mHanler.removeMessages(UPDATE_MENU_CONTENT);
        Logger2.info(TAG, "onDestroy ");
    }

    /**
     * Hook for subclasses to reload the current group; it is empty here, so a refresh message only
     * shows the progress dialog.
     */
    public void getCurrentSigList()
    {

    }

    /**
     * Hook called after the rows are rebuilt, with the same list that was just shown.
     */
    public void specialDeal(List<ParameterItem> sigs)
    {

    }

    public void getSigList(int groupId)
    {
        Logger2.info(TAG, "getSigList groupId:" + groupId);
        int ret = ModbusHelper.readRegister(groupId,
                new SignalListener(SolarApplication.getInstance().getHandler()) {
                    @Override
                    public void onBaseSigs(List<ParameterItem> signals) {
                        Logger2.info(TAG, "getSigList complete procGetSigValue: " + signals.size());
                        if (mIsDestroyed) {
                            Logger2.info(TAG, "getSigList complete return ");
                            return;
                        }
                        // The list is swapped whole, so getSignalList returns the latest group,
                        // and every row is rebuilt rather than updated.
                        mCurrentList = signals;
                        mLinearLayout.removeAllViews();
                        for (int i = 0; i < signals.size(); i++) {
                            addSignalItem(signals.get(i));
                        }
                        specialDeal(signals);
                        closeProgressDialog();
                    }

                    @Override
                    public void onSetSigs(List<ParameterItem> signals) {
                        for (int i = 0; i < signals.size(); i++) {
                            Logger2.debug(TAG, "get display list: " + signals.get(i).getLabel());
                            ParameterItem configItem = signals.get(i);
                            // Only ids present in the map change; e.g. an item with id 67001 takes
                            // whatever string a subclass stored under CUSTOMIZE_ID_MODEL_ID.
                            if (customizeValueList.get(configItem.getPropertyId()) != null) {
                                configItem.setFromString(customizeValueList.get(configItem.getPropertyId()));
                            }

                        }
                    }

                    private void addSignalItem(ParameterItem sig) {

                        ExpertConfigItem item = new ExpertConfigItem(ConfigDataBaseActivity.this, mHanler, sig);
                        if (item != null) {
                            item.setVisibility(View.VISIBLE);
                            mLinearLayout.addView(item);
                        }
                    }
                });

        // register读写失败返回非[0],应关闭进度条
        if (ret != 0) {
            Logger2.debug(TAG, "get display result: " + ret);
            closeProgressDialog();
        }
    }


}
