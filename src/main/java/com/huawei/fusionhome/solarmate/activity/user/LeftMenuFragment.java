/*
 * Fragment for the left slide-out menu: it inflates left_menu_list and forwards clicks to an
 * optional OnClickBeforeListener. onClick runs only for views that have this fragment registered
 * as their click listener, and the fragment does not register it on any view itself.
 */
package com.huawei.fusionhome.solarmate.activity.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.fusionhome.R;

/**
 * 左边侧滑菜单Fragment
 *
 */
public class LeftMenuFragment extends Fragment implements View.OnClickListener
{
    private OnClickBeforeListener mOnClickBeforeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // Inflating with a null parent means the root's layout parameters are not resolved against
        // the container.
        return mInflater.inflate(R.layout.left_menu_list, null);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks with no listener set do nothing.
        if (mOnClickBeforeListener != null)
        {
            mOnClickBeforeListener.onClickBefore();
        }
    }

    /**
     * 点击时执行的事件
     *
     */
    public interface OnClickBeforeListener
    {
        /**
         * 点击时执行的事件
         */
        void onClickBefore();
    }

    public void setOnClickBeforeListener(OnClickBeforeListener mOnClickBeforeListener)
    {
        this.mOnClickBeforeListener = mOnClickBeforeListener;
    }

}
