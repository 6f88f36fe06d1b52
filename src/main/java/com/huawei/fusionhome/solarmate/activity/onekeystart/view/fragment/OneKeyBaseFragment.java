/*
 * Base for one-key-start pages. It sets mContext to the host MateBaseActivity in
 * onActivityCreated, so mContext is null before that, and makes each page call NextResultInterface
 * when its register writes are done.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;

public abstract class OneKeyBaseFragment extends Fragment {
    // 一键启动父activity
    public MateBaseActivity mContext;

    public abstract void writeRegisterForNext(NextResultInterface mChanged);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = (MateBaseActivity) getActivity();
    }

    // 写寄存器后的接口回调
    public interface NextResultInterface {
        void onNextResult();
    }


}
