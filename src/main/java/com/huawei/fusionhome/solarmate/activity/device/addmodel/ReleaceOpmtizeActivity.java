/*
 * Hosts the optimizer replacement screens by swapping two fragments in R.id.mycontent. Both
 * fragments are built from the list passed under "currentList". The fragments report back through
 * onFragmentInteraction. Codes 1 to 6 record the current step, 10001 and 10002 show and close the
 * progress dialog, and 10003 and 10004 switch to the second or first fragment. The back key reads
 * the recorded step: step 1 closes the activity, step 3 returns to the first fragment, and any
 * other step does nothing.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;

import java.util.ArrayList;

public class ReleaceOpmtizeActivity extends MateBaseActivity implements View.OnClickListener ,ReplaceOptimizer0Fragment.OnFragmentInteractionListener,ReplaceOptimizer1Fragment.OnFragmentInteractionListener {
    /**
     * Starts at 1, so pressing back before any fragment reports a step closes the activity.
     */
    private int nowstep = 1;
    private ArrayList<OptimizerFileData.PLCItem> allLis = new ArrayList<>();
    private ReplaceOptimizer0Fragment replaceOptimizer0Fragment;
    private ReplaceOptimizer1Fragment replaceOptimizer1Fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_releace_opmtize);
        if (getIntent() != null) {
            try {
                // Replaces the empty default with the caller's list. If the cast throws, the
                // exception is logged and the empty list is kept.
                allLis = (ArrayList<OptimizerFileData.PLCItem>) getIntent().getSerializableExtra("currentList");
            } catch (Exception e) {
                Logger2.logException(TAG, "getSerializableExtra Exception", e);
            }
        } else {
            Logger2.info(TAG, "NullPointerException happened to getIntent");
        }

        // The title bar gets its own listener, which finishes at once without checking nowstep.
        HeadBarHelper.setHeadBar(this, null, true, getResources().getString(R.string.replace_yhq), null, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);
        swith0();
    }

    /**
     * Each call builds a new first fragment. replace removes whatever fragment the container
     * holds. commitAllowingStateLoss lets the switch go through even after the activity state has
     * been saved.
     */
    public void swith0() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (replaceOptimizer1Fragment != null) {
            fragmentTransaction.hide(replaceOptimizer1Fragment);
        }
        replaceOptimizer0Fragment = new ReplaceOptimizer0Fragment();
        // newInstance is called on a throwaway instance, and its result replaces that instance.
        replaceOptimizer0Fragment = replaceOptimizer0Fragment.newInstance(allLis);
        fragmentTransaction.replace(R.id.mycontent, replaceOptimizer0Fragment, "replaceOptimizer0Fragment");
        fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Mirrors swith0 for the second fragment and passes it the same list.
     */
    public void swith1() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (replaceOptimizer0Fragment != null) {
            fragmentTransaction.hide(replaceOptimizer0Fragment);
        }
        replaceOptimizer1Fragment = new ReplaceOptimizer1Fragment();
        replaceOptimizer1Fragment = replaceOptimizer1Fragment.newInstance(allLis);
        fragmentTransaction.replace(R.id.mycontent, replaceOptimizer1Fragment, "replaceOptimizer1Fragment");
        fragmentTransaction.commitAllowingStateLoss();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_head_left:
                switchandfinish();
                break;
        }
    }


    /**
     * Returns true for every key, so no key reaches default handling. Back is routed through
     * switchandfinish instead of closing the activity directly.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                switchandfinish();
                return true;
        }
        return true;
    }


    /**
     * 根据nowstep判断这个页面返回按钮，按钮的点击事件
     */
    private void switchandfinish() {
        // Steps 2, 4, 5 and 6 have no case, so back is ignored while a fragment reports one of
        // them.
        switch (nowstep) {
            case 1:
                this.finish();
                break;
            //第一个页面
            case 3:
                this.swith0();
                break;
        }
    }


    @Override
    public void onFragmentInteraction(int whatclass) {
        // Example: the fragment sends 10003 and the second fragment is shown. It then sends 3 to
        // record the step, so a later back press returns to the first fragment.
        switch (whatclass) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                nowstep = whatclass;
                break;
            case 10001:
                showProgressDialog();
                break;
            case 10002:
                closeProgressDialog();
                break;
            case 10003:
                swith1();
                break;
            case 10004:
                swith0();
                break;

        }
    }


}
