/*
 * Shows a drop-down popup whose radio group picks how a warning list is sorted. It keeps a
 * separate choice for current warnings (chooseNId) and for history (chooseHId), and mFlag decides
 * which one is used. Picking a button does several things: it re-sorts the shared bean list in
 * place, refreshes the adapter, scrolls to the top, shows a toast, reports a code to OnChooseSort
 * and closes the popup. sortWarnings applies the stored choice for the current mode to any other
 * list, so newly loaded data gets the same order. The constructor builds the popup at once, so the
 * mode and choices must be passed in there, and a listener must be set before the user picks a
 * button.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.bean.WarnItemBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaseMenuPopupWindow {

    /**
     * Values of mFlag: NOW_WRAN inflates warn_setting_menu2 and uses chooseNId, HESITERY_WRAN
     * inflates warn_setting_menu and uses chooseHId.
     */
    public static final int NOW_WRAN = 0;
    public static final int HESITERY_WRAN = 1;
    private int mFlag = NOW_WRAN;

    private OnChooseSort onChooseSort;

    /**
     * These initial values are always replaced in the constructor; they are radio button ids, not
     * sort codes.
     */
    private int chooseHId = R.id.rb_leve;
    private int chooseNId = R.id.rb_leve;


    private Context mContext;
    private PopupWindow mPopupWindow;
    private ListView mListView;
    private BaseAdapter mAdpter;
    /**
     * The listener sorts this list object in place, so the adapter shows the new order only if it
     * reads this same list.
     */
    private List<WarnItemBean> mWarnItemBeans;
    private RadioGroup radioGroup;

    /**
     * 报警排序方式回调
     *
     */
    public interface OnChooseSort {
        /**
         * The listener passes 35 after sorting by level, 32 after sorting by start time and 33
         * after sorting by clear time.
         */
        void afterChooseSort(int type);
    }

    /**
     * A zero hId or nId means no stored choice, so history falls back to rb_time and current
     * warnings fall back to rb_leve; for example hId=0, nId=0 gives rb_time and rb_leve.
     */
    public BaseMenuPopupWindow(Context context, ListView list, BaseAdapter adpter, List<WarnItemBean> beans, int flag, int hId, int nId) {
        this.mContext = context;
        this.mListView = list;
        this.mWarnItemBeans = beans;
        this.mFlag = flag;
        this.mAdpter = adpter;
        this.chooseHId = hId == 0 ? R.id.rb_time : hId;
        this.chooseNId = nId == 0 ? R.id.rb_leve : nId;
        // The layout and the initial check depend on mFlag as set here; calling setmFlag later
        // neither re-inflates nor re-checks the group.
        this.initPopupWindw();
    }

    public void setmFlag(int mFlag) {
        this.mFlag = mFlag;
    }

    public int getChooseHId() {
        return chooseHId;
    }

    public void setChooseHId(int chooseHId) {
        this.chooseHId = chooseHId;
    }

    public int getChooseNId() {
        return chooseNId;
    }

    public void setChooseNId(int chooseNId) {
        this.chooseNId = chooseNId;
    }

    public OnChooseSort getOnChooseSort() {
        return onChooseSort;
    }

    public void setOnChooseSort(OnChooseSort onChooseSort) {
        this.onChooseSort = onChooseSort;
    }

    /**
     * 初始化报警排序的Popupwindow
     */
    public final void initPopupWindw() {
        View view;
        if (mFlag == NOW_WRAN) {
            view = LayoutInflater.from(mContext).inflate(R.layout.warn_setting_menu2, null);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.warn_setting_menu, null);
        }
        // Focusable, touchable outside and given a background drawable, so a touch outside or the
        // back key can close the window.
        this.mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setFocusable(true);
        radioGroup = (RadioGroup) view.findViewById(R.id.rg_warn_setting_memu);
        // The initial check happens before the listener is attached below, so restoring the
        // selection does not sort, toast or call back.
        if (mFlag == NOW_WRAN) {
            radioGroup.check(chooseNId);
        } else if (mFlag == HESITERY_WRAN) {
            radioGroup.check(chooseHId);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                // Every handled branch records the choice for the current mode before sorting, so
                // a later sortWarnings call repeats the same order.
                if (checkId == R.id.rb_leve) {
                    setChooseId(R.id.rb_leve);
                    Collections.sort(mWarnItemBeans, new WarnItemLevelComparator());
                    mAdpter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    Toast.makeText(mContext, R.string.sort_by_drage, Toast.LENGTH_SHORT).show();
                    // onChooseSort is dereferenced without a check, so setOnChooseSort must have
                    // been called before any button is picked.
                    onChooseSort.afterChooseSort(35);
                    mPopupWindow.dismiss();
                } else if (checkId == R.id.rb_time) {
                    setChooseId(R.id.rb_time);
                    Collections.sort(mWarnItemBeans, new TimeComparator());
                    mAdpter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    Toast.makeText(mContext, R.string.sort_by_time, Toast.LENGTH_SHORT).show();
                    onChooseSort.afterChooseSort(32);
                    mPopupWindow.dismiss();
                } else if (checkId == R.id.rb_clear_time) {
                    setChooseId(R.id.rb_clear_time);
                    Collections.sort(mWarnItemBeans, new ClearTimeComparator());
                    mAdpter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    Toast.makeText(mContext, R.string.sort_by_dismiss_time, Toast.LENGTH_SHORT).show();
                    onChooseSort.afterChooseSort(33);
                    mPopupWindow.dismiss();
                } else {
                    setChooseId(R.id.rb_leve);
                }
            }
        });
    }

    /**
     * Writes only the field of the current mode, so a flag other than the two constants leaves
     * both choices unchanged.
     */
    private void setChooseId(int checkId) {

        if(mFlag == NOW_WRAN) {
            this.chooseNId = checkId;
        }
        if(mFlag == HESITERY_WRAN) {
            this.chooseHId = checkId;
        }

    }

    /**
     * 设置报警数据的排序方式
     *
     * @param list 报警数据对象
     */
    public void sortWarnings(List<WarnItemBean> list) {
        // An empty list returns at once, before the choice is looked up.
        if (list.isEmpty()) {
            return;
        }
        int chooseId;
        if (mFlag == NOW_WRAN) {
            chooseId = chooseNId;
        } else if(mFlag == HESITERY_WRAN) {
            chooseId = chooseHId;
        } else {
            // An unknown mode falls back to level order, as does an unknown id in the else branch
            // below.
            chooseId = R.id.rb_leve;
        }
        if (chooseId == R.id.rb_leve) {
            Collections.sort(list, new WarnItemLevelComparator());
        } else if (chooseId == R.id.rb_time) {
            Collections.sort(list, new TimeComparator());
        } else if (chooseId == R.id.rb_clear_time) {
            Collections.sort(list, new ClearTimeComparator());
        } else {
            Collections.sort(list, new WarnItemLevelComparator());
        }
    }

    /**
     * 比较器，报警按照报警级别降序，方便自定义排序。
     */
    public class WarnItemLevelComparator implements Comparator<WarnItemBean> {
        /**
         * Sorts higher priority first and breaks ties by the larger start-time value; for
         * priorities 3 and 5, compare(3, 5) returns 5-3=2, so the priority-5 item comes first.
         */
        @Override
        public int compare(WarnItemBean ae1, WarnItemBean ae2) {
            int ret;
            if(ae2.getPriority()==ae1.getPriority()){
                ret = changStringToInt(ae2.getStartTime()) - changStringToInt(ae1.getStartTime());
            }else{
                ret = ae2.getPriority() - ae1.getPriority();
            }
            return ret;
        }
    }

    /**
     * A raw Comparator that casts both arguments, so it only works on lists of WarnItemBean.
     */
    class TimeComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareTime((WarnItemBean) obj1, (WarnItemBean) obj2);
        }

        /**
         * Larger start time first, with ties going to higher priority; for start times "15" and
         * "20", compareTime(15, 20) returns 20-15=5, so "20" sorts ahead.
         */
        public int compareTime(WarnItemBean obj1, WarnItemBean obj2) {
            int result = 0;
            if (changStringToInt(obj1.getStartTime()) == changStringToInt(
                    obj2.getStartTime())) {
                result = obj2.getPriority() - obj1.getPriority();
            } else {
                result = changStringToInt(obj2.getStartTime()) - changStringToInt(
                        obj1.getStartTime());
            }
            return result;
        }
    }

    class ClearTimeComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareClearTime((WarnItemBean) obj1, (WarnItemBean) obj2);
        }

        /**
         * The same rule as compareTime, keyed on end time instead of start time.
         */
        public int compareClearTime(WarnItemBean obj1, WarnItemBean obj2) {
            int result = 0;
            if (changStringToInt(obj1.getEndTime()) == changStringToInt(
                    obj2.getEndTime())) {
                result = obj2.getPriority() - obj1.getPriority();
            } else {
                result = changStringToInt(obj2.getEndTime()) - changStringToInt(
                        obj1.getEndTime());
            }
            return result;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric time strings, and that
     * exception propagates out of Collections.sort.
     */
    private int changStringToInt(String value) {
        return Integer.parseInt(value);
    }

    /**
     * 显示PopPupwindow
     */
    public void show(View anchor) {
        // Opens the popup below the anchor view; the window is reused across calls, since only the
        // constructor builds it.
        this.mPopupWindow.showAsDropDown(anchor);
    }
}
