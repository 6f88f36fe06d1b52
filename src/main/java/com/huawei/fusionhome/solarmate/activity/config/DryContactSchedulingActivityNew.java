/*
 * Edits a dry-contact schedule table split into an active-power tab and a reactive-power tab, then
 * reads it from and writes it to the device through ConnectService. onCreate registers a local
 * broadcast receiver and asks the service for data; the "224" reply is parsed by initControlList
 * into working lists and separate snapshot lists, and Handler messages 1 and 100 build one
 * ListItemView per row. Row views, working lists and child-view lists are kept index-aligned, and
 * add, delete, validation and row locking all run as numbered Handler messages on the main thread.
 * The shared flags addIng and ifExistIllegal block tab switches, commit, back and add while a new
 * row or a bad value is pending, and the start/end timestamps swallow taps for 500 ms after an
 * input loses focus. Commit first rejects rows sharing the same four-flag pattern, then packs
 * every row into a 66-byte payload; the "3" reply reports the result.
 */
package com.huawei.fusionhome.solarmate.activity.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.entity.IvScanInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CustomDialog;
import com.huawei.fusionhome.solarmate.utils.CustomListDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DryContactSchedulingActivityNew extends MateBaseActivity implements View.OnClickListener {
    /**
     * Control-mode codes kept in each IvScanInfo; submitData writes them as the second byte of a
     * row slot, and initControlList uses them to route parsed slots to one tab or the other.
     */
    public static final int ACTIVE_CONTROL = 0x01;
    public static final int REACTIVE_CONTROL = 0x02;
    /**
     * SELECT/UNSELECT serve three roles: the state of each of the four ID flags, a row's status (1
     * editable, 0 locked, see setIfClick), and the isDelete mark a row carries before messages 4
     * and 102 remove it.
     */
    private static final int UNSELECT = 0x00;
    private static final int SELECT = 0x01;
    private static final String TAG = "DryContactSchedulingActivityNew";
    /**
     * Registered in onCreate through initBroadcastReceiver and unregistered in onDestroy, so
     * replies are handled only while this screen exists.
     */
    private DryContactSchedulingActivityNew.ResponseReceiver receiver;
    private Context context;
    /**
     * llBoss hosts the active-tab row views and llReactive the reactive-tab row views; the radio
     * group shows one and hides the other.
     */
    private LinearLayout llBoss, llReactive;
    private RadioGroup mRadioGroup;
    private RadioButton rbActive;
    private RadioButton rbReActive;
    private RelativeLayout rlAcitve;
    private RelativeLayout rlReAcitve;
    private TextView tvRight;
    private TextView tvLeft;
    private TextView tvTitle;
    /**
     * Most recently built row view per tab. Messages 5 and 103 remove exactly this view, so it
     * must still point at the row addOperate appended when a pending add is cancelled.
     */
    private ListItemView itemView = null, itemViewReactive = null;
    private CustomListDialog clDialog;
    private Button mAddBtn;
    /**
     * lsChildView/reChildView are index-aligned with mActiveData/mReactiveData; the delete paths
     * act only when the sizes match, and each view wraps the same IvScanInfo object as its list
     * entry.
     */
    private List<ListItemView> lsChildView = new ArrayList<ListItemView>();
    private List<ListItemView> reChildView = new ArrayList<ListItemView>();
    private List<IvScanInfo> mActiveData = new ArrayList<IvScanInfo>();
    private List<IvScanInfo> mReactiveData = new ArrayList<IvScanInfo>();
    /**
     * Snapshot of the rows as read from the device, built from separate IvScanInfo objects so
     * edits to the working rows do not touch it; checkDataChange compares against it when the back
     * button is pressed.
     */
    private List<IvScanInfo> mOriginalActiveData = new ArrayList<IvScanInfo>();
    private List<IvScanInfo> mOriginalReactiveData = new ArrayList<IvScanInfo>();
    /**
     * start is stamped when an input loses focus and end on each later tap; any tap within 500 ms
     * of start is ignored, so the tap that moved focus away does not also trigger a button or
     * toggle.
     */
    private long start, end;
    /**
     * Groups rows from both tabs by their four ID flags joined as a string, for example flags
     * 1,0,1,1 give the key "1011"; filled by checkDuplication and read back by
     * handlingDuplicateData.
     */
    private Map<String, List<IvScanInfo>> duplicatMap = new HashMap<>();
    /**
     * Single shared dialog; every show path dismisses the previous one first, so at most one of
     * these dialogs is open.
     */
    private CustomDialog dialog;
    /**
     * True from addOperate until the new row is accepted (messages 3 and 101) or deleted (messages
     * 5 and 103); while true, commit, back, add and tab switching are refused with a toast.
     */
    private boolean addIng;
    /**
     * Set when an input loses focus holding a rejected value and cleared when a value is accepted
     * or a row is deleted; blocks the same actions as addIng.
     */
    private boolean ifExistIllegal = false;
    /**
     * True while the active tab is shown; addOperate reads it to decide which list gets the new
     * row.
     */
    private boolean currentTab = true;
    /**
     * Zero-based index of the row whose text changed last, derived as ivId0 - 1 in
     * afterTextChanged; messages 6 and 104 keep only this row editable after a bad value.
     */
    private int currentPosition = -1;
    LinearLayout llHintTips;
    View viewLine;
    /**
     * ivId0 of the row the user confirmed deleting while a bad value was pending; messages 7 and
     * 105 remove the row carrying this number.
     */
    private int id = -1;
    /**
     * Main-thread dispatcher for every list change: 1/100 build rows, 2 adds a row, 3/101 unlock
     * after a valid value, 4/102 delete marked rows, 5/103 drop the pending new row, 6/104 lock
     * other rows after a bad value, 7/105 delete by id, 1000 closes the screen. After any message
     * the hint bar is refreshed for whichever tab is checked.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Logger2.debug(TAG, "mHandler    msg.what = 1");
                    // Rows are numbered ivId0 = index + 1, the relation afterTextChanged relies on
                    // to compute currentPosition.
                    for (int i = 0; i < mActiveData.size(); i++) {
                        IvScanInfo info = mActiveData.get(i);
                        info.setIvId0(i + 1);
                        // Status SELECT makes each freshly read row editable with an active delete
                        // icon.
                        info.setStatus(SELECT);
                        itemView = new ListItemView(DryContactSchedulingActivityNew.this, info);
                        itemView.setIsDelete(SELECT);
                        llBoss.addView(itemView);
                        lsChildView.add(itemView);
                    }
                    break;
                case 2:
                    Logger2.debug(TAG, "mHandler    msg.what = 2   currentTab = " + currentTab);
                    addOperate();
                    break;
                case 3:
                    Logger2.debug(TAG, "mHandler    msg.what = 3");
                    inputBoxCheck();
                    break;
                case 4:
                    Logger2.debug(TAG, "mHandler    msg.what = 4  lsChildView.size():" + lsChildView.size() + "  mActiveData.size()" + mActiveData.size());
                    nonAddStateDelete();
                    break;
                case 5:
                    Logger2.debug(TAG, "mHandler    msg.what = 5");
                    ifExistIllegal = false;
                    addIng = false;
                    // Cancels a pending add: the pending row is the last view and the last data
                    // entry, because addOperate appended both and locked every other row.
                    llBoss.removeView(itemView);
                    lsChildView.remove(itemView);
                    mActiveData.remove(mActiveData.size() - 1);
                    for (int i = 0; i < lsChildView.size(); i++) {
                        lsChildView.get(i).setIfClick(true);
                    }
                    rbActive.setClickable(true);
                    rbReActive.setClickable(true);
                    break;
                case 6:
                    afterEnterInvalidValue();
                    break;
                case 7:
                    Logger2.debug(TAG, "mHandler    msg.what = 7     " + lsChildView.size());
                    deletePowerIllegalRMSRow();
                    break;
                case 100:
                    Logger2.debug(TAG, "mHandler    msg.what = 100");
                    for (int i = 0; i < mReactiveData.size(); i++) {
                        IvScanInfo info = mReactiveData.get(i);
                        info.setIvId0(i + 1);
                        info.setStatus(SELECT);
                        itemViewReactive = new ListItemView(DryContactSchedulingActivityNew.this, info);
                        itemViewReactive.setIsDelete(SELECT);
                        llReactive.addView(itemViewReactive);
                        reChildView.add(itemViewReactive);
                    }
                    break;
                case 101:
                    Logger2.debug(TAG, "mHandler    msg.what = 101");
                    rbActive.setClickable(true);
                    rbReActive.setClickable(true);
                    if (addIng) {
                        addIng = false;
                        // The pending new row is last and was never locked, so the loop stops one
                        // short and only re-enables the rows addOperate locked; clearing addIng
                        // ends the add.
                        for (int i = 0; i < (reChildView.size() - 1); i++) {
                            reChildView.get(i).setIfClick(true);
                        }
                    } else {
                        for (int i = 0; i < reChildView.size(); i++) {
                            reChildView.get(i).setIfClick(true);
                        }
                    }
                    break;
                case 102:
                    Logger2.debug(TAG, "mHandler    msg.what = 102  reChildView.size():" + reChildView.size() + "  mReactiveData.size()" + mReactiveData.size());
                    // Deletes the reactive rows marked UNSELECT only when views and data are still
                    // aligned, then rebuilds every view so numbering stays contiguous; for example
                    // deleting row 2 of rows 1,2,3 leaves rows 1,2 with the old row 3 renumbered
                    // 2.
                    if (reChildView.size() == mReactiveData.size()) {
                        for (int i = 0; i < reChildView.size(); i++) {
                            if (reChildView.get(i).getIsDelete() == SELECT) {
                                continue;
                            } else {
                                reChildView.remove(i);
                                mReactiveData.remove(i);
                            }
                        }
                        // The old views are discarded and new ListItemView objects are built
                        // around the surviving IvScanInfo entries, which keep their status.
                        llReactive.removeAllViews();
                        reChildView.clear();
                        for (int i = 0; i < mReactiveData.size(); i++) {
                            IvScanInfo info = mReactiveData.get(i);
                            info.setIvId0(i + 1);
                            itemViewReactive = new ListItemView(DryContactSchedulingActivityNew.this, info);
                            itemViewReactive.setIsDelete(SELECT);
                            llReactive.addView(itemViewReactive);
                            reChildView.add(itemViewReactive);
                        }
                    }
                    break;
                case 103:
                    Logger2.debug(TAG, "mHandler    msg.what = 103");
                    ifExistIllegal = false;
                    addIng = false;
                    llReactive.removeView(itemViewReactive);
                    reChildView.remove(itemViewReactive);
                    mReactiveData.remove(mReactiveData.size() - 1);
                    for (int i = 0; i < reChildView.size(); i++) {
                        reChildView.get(i).setIfClick(true);
                    }
                    rbActive.setClickable(true);
                    rbReActive.setClickable(true);
                    break;
                case 104:
                    Logger2.debug(TAG, "mHandler    msg.what = 104");
                    noPowerControlEditState();
                    break;
                case 105:
                    Logger2.debug(TAG, "mHandler    msg.what = 105");
                    deleteNoPowerIllegalRMSRow();
                    break;
                case 1000:
                    finish();
                    break;
                default:
                    break;
            }
            // Runs after every message so the hint bar appears only while the visible tab has at
            // least one row.
            if (mRadioGroup.getCheckedRadioButtonId() == R.id.dry_active_rb) {
                setActiveHintTips();
            } else {
                setReactiveHintTips();
            }
        }
    };

    /**
     * Removes the reactive row whose number equals id, then rebuilds all reactive views renumbered
     * from 1; rebuilt rows are made editable because the bad-value path had locked them, and the
     * tabs and ifExistIllegal are released even when the size check fails.
     */
    private void deleteNoPowerIllegalRMSRow() {
        if (reChildView.size() == mReactiveData.size()) {
            for (int i = 0; i < reChildView.size(); i++) {
                if (id == reChildView.get(i).getDryInfo().getIvId0()) {
                    reChildView.remove(i);
                    mReactiveData.remove(i);
                }
            }
            llReactive.removeAllViews();
            reChildView.clear();

            for (int i = 0; i < mReactiveData.size(); i++) {
                IvScanInfo info = mReactiveData.get(i);
                info.setIvId0(i + 1);
                itemViewReactive = new ListItemView(this, info);
                itemViewReactive.setIsDelete(SELECT);
                itemViewReactive.setIfClick(true);
                reChildView.add(itemViewReactive);
                llReactive.addView(itemViewReactive);
            }
        }
        ifExistIllegal = false;
        rbActive.setClickable(true);
        rbReActive.setClickable(true);
    }

    /**
     * Active-tab twin of deleteNoPowerIllegalRMSRow: removes the row numbered id, rebuilds and
     * renumbers the remaining rows as editable, then releases the tabs and the bad-value lock.
     */
    private void deletePowerIllegalRMSRow() {
        if (lsChildView.size() == mActiveData.size()) {
            for (int i = 0; i < lsChildView.size(); i++) {
                if (id == lsChildView.get(i).getDryInfo().getIvId0()) {
                    lsChildView.remove(i);
                    mActiveData.remove(i);
                }
            }
            llBoss.removeAllViews();
            lsChildView.clear();

            for (int i = 0; i < mActiveData.size(); i++) {
                IvScanInfo info = mActiveData.get(i);
                info.setIvId0(i + 1);
                itemView = new ListItemView(this, info);
                itemView.setIsDelete(SELECT);
                itemView.setIfClick(true);
                lsChildView.add(itemView);
                llBoss.addView(itemView);
            }
        }
        rbActive.setClickable(true);
        rbReActive.setClickable(true);
        ifExistIllegal = false;
    }

    /**
     * Active-tab handler for message 4: removes rows marked UNSELECT by ivDeleteOperate and
     * rebuilds the views so numbering is contiguous; nothing happens if views and data are out of
     * step.
     */
    private void nonAddStateDelete() {
        if (lsChildView.size() == mActiveData.size()) {
            for (int i = 0; i < lsChildView.size(); i++) {
                Logger2.debug("DryContactSchedulingActivityNew", "4   getIsDelete = " + lsChildView.get(i).getIsDelete());
                if (lsChildView.get(i).getIsDelete() == SELECT) {
                    continue;
                } else {
                    lsChildView.remove(i);
                    mActiveData.remove(i);
                }
            }
            llBoss.removeAllViews();
            lsChildView.clear();
            for (int i = 0; i < mActiveData.size(); i++) {
                IvScanInfo info = mActiveData.get(i);
                info.setIvId0(i + 1);
                itemView = new ListItemView(this, info);
                itemView.setIsDelete(SELECT);
                lsChildView.add(itemView);
                llBoss.addView(itemView);
            }
        }

    }

    /**
     * Runs after an active value is accepted: re-enables the tabs and unlocks the rows; during an
     * add the last row is the new one, which is already editable, and clearing addIng completes
     * the add.
     */
    private void inputBoxCheck() {
        rbActive.setClickable(true);
        rbReActive.setClickable(true);
        if (addIng) {
            addIng = false;
            for (int i = 0; i < (lsChildView.size() - 1); i++) {
                lsChildView.get(i).setIfClick(true);
            }
        } else {
            for (int i = 0; i < lsChildView.size(); i++) {
                lsChildView.get(i).setIfClick(true);
            }
        }
    }

    /**
     * Runs after a rejected reactive value outside add mode: locks both tabs and every reactive
     * row except the one at currentPosition; if currentPosition is -1 or out of range only the
     * tabs are locked.
     */
    private void noPowerControlEditState() {
        rbActive.setClickable(false);
        rbReActive.setClickable(false);
        if (!addIng && (currentPosition != -1) && (currentPosition < reChildView.size())) {
            for (int i = 0; i < reChildView.size(); i++) {
                if (currentPosition == i) {
                    reChildView.get(i).setIfClick(true);
                } else {
                    reChildView.get(i).setIfClick(false);
                }
            }
        }
    }

    /**
     * Active-tab twin of noPowerControlEditState, run for message 6 after a rejected active value.
     */
    private void afterEnterInvalidValue() {
        Logger2.debug("DryContactSchedulingActivityNew", "mHandler    msg.what = 6");
        rbActive.setClickable(false);
        rbReActive.setClickable(false);
        if (!addIng && (currentPosition != -1) && (currentPosition < lsChildView.size())) {
            for (int i = 0; i < lsChildView.size(); i++) {
                if (currentPosition == i) {
                    lsChildView.get(i).setIfClick(true);
                } else {
                    lsChildView.get(i).setIfClick(false);
                }
            }
        }
    }

    /**
     * Appends a blank row numbered size + 1 with empty input to the visible tab; the trailing
     * constructor argument is 1 on the active tab and 2 on the reactive tab, matching
     * ACTIVE_CONTROL and REACTIVE_CONTROL. addIng is set first so clicks elsewhere are refused
     * until the row is settled.
     */
    private void addOperate() {
        addIng = true;
        rbActive.setClickable(false);
        rbReActive.setClickable(false);
        if (currentTab) {
            IvScanInfo info = null;
            if (lsChildView.size() == 0) {
                info = new IvScanInfo(lsChildView.size() + 1, 0, 0, 0, 0, "", 1, 1);
            } else {
                info = new IvScanInfo(lsChildView.size() + 1, 0, 0, 0, 0, "", 1, 1);
            }
            itemView = new ListItemView(this, info);
            itemView.setIsDelete(SELECT);
            llBoss.addView(itemView);
            lsChildView.add(itemView);
            // The data list receives the very IvScanInfo the view edits, so toggles and accepted
            // input in the row are already in the list.
            mActiveData.add(itemView.getDryInfo());
            // Locks every earlier row so only the new row can be edited until it is accepted or
            // deleted.
            for (int i = 0; i < (lsChildView.size() - 1); i++) {
                lsChildView.get(i).setIfClick(false);
            }
        } else {
            IvScanInfo info = null;
            if (reChildView.size() == 0) {
                info = new IvScanInfo(reChildView.size() + 1, 0, 0, 0, 0, "", 1, 2);
            } else {
                info = new IvScanInfo(reChildView.size() + 1, 0, 0, 0, 0, "", 1, 2);
            }
            itemViewReactive = new ListItemView(this, info);
            itemViewReactive.setIsDelete(SELECT);
            llReactive.addView(itemViewReactive);
            reChildView.add(itemViewReactive);
            mReactiveData.add(itemViewReactive.getDryInfo());
            for (int i = 0; i < (reChildView.size() - 1); i++) {
                reChildView.get(i).setIfClick(false);
            }
        }
    }

    /**
     * Shows the hint bar and its divider only when the reactive tab has rows.
     */
    private void setReactiveHintTips() {
        if (reChildView.size() > 0) {
            llHintTips.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        } else {
            llHintTips.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the hint bar and its divider only when the active tab has rows.
     */
    private void setActiveHintTips() {
        if (lsChildView.size() > 0) {
            llHintTips.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        } else {
            llHintTips.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the receiver is registered because the reply handlers touch them,
        // and the receiver is registered before the read is requested so the "224" reply cannot be
        // missed; the progress dialog is closed by initControlList or by a failed reply.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dry_contact_scheduling_new);
        context = this;
        initView();
        initBroadcastReceiver();
        showProgressDialog();
        readDryContactData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only in onCreate, so it is released only when this screen
        // is destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void initView() {
        // Binds the header, tab and list containers; the header right button is labelled commit
        // and, like the left button and the add button, routes to onClick.
        llHintTips = (LinearLayout) findViewById(R.id.ll_hint_tips);
        viewLine = findViewById(R.id.view_tip);
        llBoss = (LinearLayout) findViewById(R.id.ll_add_view);
        llReactive = (LinearLayout) findViewById(R.id.ll_add_view2);
        mRadioGroup = findViewById(R.id.dry_radiogroup);
        setRadioGroupListener();
        rlAcitve = findViewById(R.id.rl_active);
        rlReAcitve = findViewById(R.id.rl_reactive);
        rbActive = findViewById(R.id.dry_active_rb);
        rbReActive = findViewById(R.id.dry_reactive_rb);
        // The radio buttons get mTouchListener so a tab switch can be refused on touch-down while
        // an add or a bad value is pending.
        rbActive.setOnTouchListener(mTouchListener);
        rbReActive.setOnTouchListener(mTouchListener);
        tvTitle = findViewById(R.id.tv_head_mid);
        tvLeft = findViewById(R.id.tv_head_left);
        tvRight = findViewById(R.id.tv_head_right);
        mAddBtn = findViewById(R.id.btn_add);
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        tvTitle.setText(getApplication().getString(R.string.dry_contact_scheduling_setting));
        tvRight.setText(getApplication().getResources().getString(R.string.commit));
    }

    private void setRadioGroupListener() {
        // Shows the container and header of the checked tab, hides the other, and sets currentTab
        // for addOperate.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Logger2.debug(TAG, "setRadioGroupListener   currentTab = " + currentTab);
                if (checkedId == R.id.dry_active_rb) {
                    currentTab = true;
                    rlAcitve.setVisibility(View.VISIBLE);
                    rlReAcitve.setVisibility(View.GONE);
                    llBoss.setVisibility(View.VISIBLE);
                    llReactive.setVisibility(View.GONE);
                    setActiveHintTips();
                } else if (checkedId == R.id.dry_reactive_rb) {
                    currentTab = false;
                    rlAcitve.setVisibility(View.GONE);
                    rlReAcitve.setVisibility(View.VISIBLE);
                    llBoss.setVisibility(View.GONE);
                    llReactive.setVisibility(View.VISIBLE);
                    setReactiveHintTips();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ignores the click when it lands within 500 ms of an input losing focus, the same
        // debounce used by the row controls.
        end = System.currentTimeMillis();
        if ((end - start) <= 500L) {
            return;
        }

        // 正在添加状态
        if (addIng) {
            Toast.makeText(getApplication(), context.getResources().getString(R.string.adding_not_do),
                Toast.LENGTH_SHORT).show();
            return;
        }

        if (ifExistIllegal) {
            Toast.makeText(getApplication(), context.getResources().getString(R.string.please_enter_valid_value),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Both data lists are rebuilt from the row views so the comparison and the submitted
        // payload cover exactly the rows on screen, in display order.
        mActiveData.clear();
        for (ListItemView itemView : lsChildView) {
            Logger2.debug("DryContactSchedulingActivityNew", "mActiveData    dryInfo:" + itemView.getDryInfo());
            mActiveData.add(itemView.getDryInfo());
        }

        mReactiveData.clear();
        for (ListItemView itemView : reChildView) {
            Logger2.debug("DryContactSchedulingActivityNew", "mReactiveData   dryInfo:" + itemView.getDryInfo());
            mReactiveData.add(itemView.getDryInfo());
        }
        // 点击了返回
        if (R.id.tv_head_left == v.getId()) {
            // 原始data和现有data做比较
            boolean changeActiveData = checkDataChange(mOriginalActiveData, mActiveData);
            boolean changeReactiveData = checkDataChange(mOriginalReactiveData, mReactiveData);

            // 修改过了 原始data
            if (changeActiveData || changeReactiveData) {
                showDialog();
            } else {
                finish();
            }
        } else if (R.id.tv_head_right == v.getId()) {
            // 点击了提交 确认保存数据
            if (checkDuplication()) {
                List<IvScanInfo> list = handlingDuplicateData();
                clDialog = new CustomListDialog(context, list);
                clDialog.setTitleText(context.getResources().getString(R.string.hind_massage));
                clDialog.setMessageText(context.getResources().getString(R.string.dry_multiple_occupation));
                clDialog.setConfirmButton(context.getResources().getString(R.string.make_sure),
                        new CustomListDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clDialog.dismiss();
                    }
                });
                clDialog.show();
            } else {
                submitData();
            }
        } else if (R.id.btn_add == v.getId()) {
            // Both tabs share sixteen slots because submitData packs at most sixteen 4-byte rows;
            // for example 10 active plus 6 reactive rows refuses another add.
            if (mActiveData.size() + mReactiveData.size() < 16) {
                mHandler.sendEmptyMessage(2);
            } else {
                showDialog(context.getString(R.string.can_not_add), null);
            }
        }
    }

    /**
     * Builds one dialog entry per flag pattern used by more than one row: the first row of each
     * group gets its name set to a multi-line label listing every row in the group by tab title
     * and number, such as the active title with 1 then the reactive title with 2. setName is
     * called on the row's own IvScanInfo, and rows with any other control mode add no line.
     */
    private List<IvScanInfo> handlingDuplicateData() {
        List<IvScanInfo> showList = new ArrayList<IvScanInfo>();
        Iterator<Map.Entry<String, List<IvScanInfo>>> it = duplicatMap.entrySet().iterator();
        while (it.hasNext()) {
            StringBuffer sb = new StringBuffer();
            Map.Entry<String, List<IvScanInfo>> entry = it.next();
            if (entry.getValue().size() > 1) {
                List<IvScanInfo> list = entry.getValue();
                IvScanInfo info = list.get(0);
                for (IvScanInfo i : list) {
                    if (i.getControlMode() == DryContactSchedulingActivityNew.ACTIVE_CONTROL) {
                        sb.append(context.getResources().getString(R.string.active_power_control));
                        sb.append(i.getIvId0());
                        sb.append("\n");
                    } else if (i.getControlMode() == DryContactSchedulingActivityNew.REACTIVE_CONTROL) {
                        sb.append(context.getResources().getString(R.string.reactive_power_control));
                        sb.append(i.getIvId0());
                        sb.append("\n");
                    }
                    info.setName(sb.toString());
                }
                showList.add(info);
            }
        }
        return showList;
    }

    /**
     * 判断input数据是否有修改
     *
     * @param oList 原始data
     * @param nList 现在的data
     * @return true有修改，false无修改
     */
    public boolean checkDataChange(List<IvScanInfo> oList, List<IvScanInfo> nList) {
        // Different row counts mean a change, for example 3 rows read and 4 on screen returns true
        // without comparing contents.
        if (oList.size() == nList.size()) {
            for (int i = 0; i < oList.size(); i++) {
                IvScanInfo info = oList.get(i);
                // contains and indexOf match through IvScanInfo.equals; an original row with no
                // match counts as a change.
                if (!nList.contains(info)) {
                    return true;
                } else if (nList.contains(info) && !info.getEtInput().equals(nList.get(nList.indexOf(info)).getEtInput())) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * On every touch-down this refreshes ConnectService's idle check and, when the touch falls
     * outside the focused EditText, hides the keyboard and clears focus; clearing focus fires
     * etInputLoseFocus, so tapping anywhere else is what validates an input.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ConnectService.checkIdleTimeout();
            View view = getCurrentFocus();
            if (ifHideInput(view, ev)) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Non-down events go to the window first and fall back to onTouchEvent when nothing
        // consumes them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its on-screen bounds,
     * edges excluded; for an EditText at left 100 with width 200, a touch at x = 350 returns true
     * and one at x = 150 returns false.
     */
    public boolean ifHideInput(View v, MotionEvent ev) {
        if (v != null && ((v instanceof EditText))) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if ((ev.getX() > left) && (ev.getX() < right) && (ev.getY() > top) && (ev.getY() < bottom)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Consuming touch-down stops the radio button from changing tabs during the debounce window,
     * during an add, or while a bad value is pending.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                end = System.currentTimeMillis();
                if ((end - start) <= 500L) {
                    return true;
                }
                if (addIng) {
                    Toast.makeText(getApplication(), context.getResources().getString(R.string.adding_not_do),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (ifExistIllegal) {
                    Toast.makeText(getApplication(), context.getResources().getString(R.string.please_enter_valid_value),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * One schedule row. It wraps the IvScanInfo shared with the data list, so flag toggles and
     * accepted input write straight into the row data, and it reads and writes the activity's
     * flags and timestamps directly.
     */
    public class ListItemView extends FrameLayout {
        private Context mContext;
        private IvScanInfo dryInfo;
        private TextView tvID, tvInput, tvPrecent;
        private ImageView ivID1, ivID2, ivID3, ivID4, ivDelete;
        private EditText etInput;
        /**
         * Starts as SELECT; ivDeleteOperate sets UNSELECT just before sending message 4 or 102,
         * which removes rows carrying that mark.
         */
        private int isDelete = SELECT;

        /**
         * 构造函数带参数
         */
        public ListItemView(Context context, IvScanInfo dry_item) {
            super(context);
            mContext = context;
            dryInfo = dry_item;
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View convertView = layoutInflater.inflate(R.layout.dry_list_item, this);
            tvID = (TextView) convertView.findViewById(R.id.tv_id);
            ivID1 = (ImageView) convertView.findViewById(R.id.iv_dl1);
            ivID2 = (ImageView) convertView.findViewById(R.id.iv_dl2);
            ivID3 = (ImageView) convertView.findViewById(R.id.iv_dl3);
            ivID4 = (ImageView) convertView.findViewById(R.id.iv_dl4);
            etInput = (EditText) convertView.findViewById(R.id.et_input);
            ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
            tvInput = (TextView) convertView.findViewById(R.id.tv_input);
            tvPrecent = (TextView) convertView.findViewById(R.id.tv_precent);
            // The percent label is hidden on reactive rows and kept visible on active rows.
            if (dryInfo.getControlMode() == REACTIVE_CONTROL) {
                tvPrecent.setVisibility(View.INVISIBLE);
            } else {
                tvPrecent.setVisibility(View.VISIBLE);
            }
            // Swallows a touch-down on the input inside the 500 ms debounce window.
            etInput.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        end = System.currentTimeMillis();
                        if ((end - start) <= 500L) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Losing focus runs validation through etInputLoseFocus; gaining focus only logs.
            etInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // 获得焦点
                    if (hasFocus) {
                        Logger2.info(TAG, "Get focus");
                    } else {
                        etInputLoseFocus((EditText) v);
                    }
                }
            });
            etInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Records which row is being edited; correct only while ivId0 equals index + 1,
                // which every rebuild keeps true.
                @Override
                public void afterTextChanged(Editable s) {
                    currentPosition = dryInfo.getIvId0() - 1;
                }
            });
            ivID1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle handlers return true only when the tap fell inside the debounce
                    // window; otherwise the row is redrawn.
                    if (ivID1Clicked()) {
                        return;
                    }
                    invalidate();
                }
            });
            ivID2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ivID2Clicked()) {
                        return;
                    }
                    invalidate();
                }
            });
            ivID3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ivID3Clicked()) {
                        return;
                    }
                    invalidate();
                }
            });
            ivID4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ivID4Clicked()) {
                        return;
                    }
                    invalidate();
                }
            });
            // 删除操作
            ivDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivDeleteOperate();
                }
            });
            // tvInput is what a locked row shows instead of etInput; tapping it only explains why
            // editing is blocked.
            tvInput.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    end = System.currentTimeMillis();
                    if ((end - start) <= 500L) {
                        return;
                    }

                    // 正在添加状态
                    if (addIng) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.adding_not_do),
                                Toast.LENGTH_LONG).show();
                    } else if (ifExistIllegal) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.please_enter_valid_value),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Fills the row from its IvScanInfo: number, four flag icons, input text in both the
            // EditText and the read-only TextView, and a delete icon chosen by status.
            tvID.setText(dryInfo.getIvId0() + "");
            ivID1.setImageResource((dryInfo.getIvId1() == SELECT ? R.drawable.select : R.drawable.unselect));
            ivID2.setImageResource((dryInfo.getIvId2() == SELECT ? R.drawable.select : R.drawable.unselect));
            ivID3.setImageResource((dryInfo.getIvId3() == SELECT ? R.drawable.select : R.drawable.unselect));
            ivID4.setImageResource((dryInfo.getIvId4() == SELECT ? R.drawable.select : R.drawable.unselect));
            etInput.setText(dryInfo.getEtInput());
            tvInput.setText(dryInfo.getEtInput());
            ivDelete.setImageResource((dryInfo.getStatus() == SELECT ? R.drawable.dry_delete : R.drawable.dry_delete_noclick));
        }

        public int getIsDelete() {
            return isDelete;
        }

        public void setIsDelete(int isDelete) {
            this.isDelete = isDelete;
        }

        private void ivDeleteOperate() {
            // A locked row never deletes; outside the debounce window it only shows a toast when
            // an add or bad value is the reason.
            if (dryInfo.getStatus() == UNSELECT) {
                end = System.currentTimeMillis();
                if ((end - start) <= 500L) {
                    return;
                }
                // 正在添加状态
                if (addIng) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.adding_not_do),
                            Toast.LENGTH_LONG).show();
                } else if (ifExistIllegal) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.please_enter_valid_value),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Replaces any dialog already open so only this confirmation remains.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                dialog = new CustomDialog(mContext);
                dialog.setTitleText(mContext.getResources().getString(R.string.hind_massage));
                dialog.setMessageText(mContext.getResources().getString(R.string.sure_delete));
                dialog.setYesButton(mContext.getResources().getString(R.string.make_sure),
                        new CustomDialog.PositiveListener() {
                    @Override
                    public void onClick5() {
                        // During an add every other row is locked, so the row confirmed here is
                        // the pending new one, which messages 5 and 103 remove.
                        if (addIng) {
                            if (dryInfo.getControlMode() == ACTIVE_CONTROL) {
                                mHandler.sendEmptyMessage(5);
                            } else if (dryInfo.getControlMode() == REACTIVE_CONTROL) {
                                mHandler.sendEmptyMessage(103);
                            }
                        }
                        else if (ifExistIllegal) {
                            id = dryInfo.getIvId0();
                            if (dryInfo.getControlMode() == ACTIVE_CONTROL) {
                                mHandler.sendEmptyMessage(7);
                            } else if (dryInfo.getControlMode() == REACTIVE_CONTROL) {
                                mHandler.sendEmptyMessage(105);
                            }
                        } else {
                            // Normal delete: the row is marked and the handler removes marked
                            // rows, then renumbers the rest.
                            setIsDelete(UNSELECT);
                            if (dryInfo.getControlMode() == ACTIVE_CONTROL) {
                                mHandler.sendEmptyMessage(4);
                            } else if (dryInfo.getControlMode() == REACTIVE_CONTROL) {
                                mHandler.sendEmptyMessage(102);
                            }
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setNoButton(mContext.getResources().getString(R.string.cancel),
                        new CustomDialog.NegativeListener() {
                    @Override
                    public void onClick4() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }

        /**
         * @return 是否需要中断
         */
        private boolean ivID4Clicked() {
            // On a locked row this only debounces and shows why editing is blocked; on an editable
            // row it flips the fourth flag in the shared IvScanInfo and swaps its icon.
            if (dryInfo.getStatus() == UNSELECT) {
                end = System.currentTimeMillis();
                if ((end - start) <= 500L) {
                    return true;
                }

                // 正在添加状态
                if (addIng) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.adding_not_do),
                            Toast.LENGTH_LONG).show();
                } else if (ifExistIllegal) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.please_enter_valid_value),
                            Toast.LENGTH_LONG).show();
                }

            } else {
                if (dryInfo.getIvId4() == SELECT) {
                    dryInfo.setIvId4(UNSELECT);
                    ivID4.setImageResource(R.drawable.unselect);
                } else {
                    dryInfo.setIvId4(SELECT);
                    ivID4.setImageResource(R.drawable.select);
                }
            }
            return false;
        }

        /**
         * @return 是否需要中断
         */
        private boolean ivID3Clicked() {
            // Same pattern as ivID4Clicked, applied to the third flag.
            if (dryInfo.getStatus() == UNSELECT) {
                end = System.currentTimeMillis();
                if ((end - start) <= 500L) {
                    return true;
                }

                // 正在添加状态
                if (addIng) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.adding_not_do),
                            Toast.LENGTH_LONG).show();
                } else if (ifExistIllegal) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.please_enter_valid_value),
                            Toast.LENGTH_LONG).show();
                }

            } else {
                if (dryInfo.getIvId3() == SELECT) {
                    dryInfo.setIvId3(UNSELECT);
                    ivID3.setImageResource(R.drawable.unselect);
                } else {
                    dryInfo.setIvId3(SELECT);
                    ivID3.setImageResource(R.drawable.select);
                }
            }
            return false;
        }

        /**
         * @return 是否需要中断
         */
        private boolean ivID2Clicked() {
            // Same pattern as ivID4Clicked, applied to the second flag.
            if (dryInfo.getStatus() == UNSELECT) {
                end = System.currentTimeMillis();
                if ((end - start) <= 500L) {
                    return true;
                }

                // 正在添加状态
                if (addIng) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.adding_not_do),
                            Toast.LENGTH_LONG).show();
                } else if (ifExistIllegal) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.please_enter_valid_value),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (dryInfo.getIvId2() == SELECT) {
                    dryInfo.setIvId2(UNSELECT);
                    ivID2.setImageResource(R.drawable.unselect);
                } else {
                    dryInfo.setIvId2(SELECT);
                    ivID2.setImageResource(R.drawable.select);
                }
            }
            return false;
        }

        /**
         * @return 是否需要中断
         */
        private boolean ivID1Clicked() {
            // Same pattern as ivID4Clicked, applied to the first flag.
            if (dryInfo.getStatus() == UNSELECT) {
                end = System.currentTimeMillis();
                if ((end - start) <= 500L) {
                    return true;
                }

                // 正在添加状态
                if (addIng) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.adding_not_do),
                            Toast.LENGTH_LONG).show();
                } else if (ifExistIllegal) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.please_enter_valid_value),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (dryInfo.getIvId1() == SELECT) {
                    dryInfo.setIvId1(UNSELECT);
                    ivID1.setImageResource(R.drawable.unselect);
                } else {
                    dryInfo.setIvId1(SELECT);
                    ivID1.setImageResource(R.drawable.select);
                }
            }
            return false;
        }

        private void etInputLoseFocus(EditText v) {
            // start is stamped before any check so the tap that moved focus away is ignored by
            // every debounced control.
            String s = v.getText().toString().trim();
            start = System.currentTimeMillis();
            if (ACTIVE_CONTROL == dryInfo.getControlMode()) {
                Logger2.info(TAG, "lose focus etInput = " + s);
                // Accepts a whole part of one or two digits without a leading zero on two digits,
                // then an optional dot with at most one decimal digit, plus the exact strings
                // "100" and "100.0"; "55.25", "05" and "" fail, "7." passes the pattern but is
                // rejected by the trailing-dot check.
                String regex = "(\\d|[1-9]\\d|99)(\\.\\d{0,1})?$";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(s);
                if ("100".equals(s) || "100.0".equals(s) || m.matches()) {
                    // 不以｀.｀结尾
                    if (s.endsWith(".")) {
                        // A rejected value shows a dialog that empties the input on confirm;
                        // outside an add, message 6 locks the other rows, while during an add they
                        // are already locked.
                        showDialog(getResources().getString(R.string.please_enter_valid_value), etInput);
                        ifExistIllegal = true;
                        // 不在添加状态下
                        if (!addIng) {
                            mHandler.sendEmptyMessage(6);
                        }
                    } else {
                        Logger2.info(TAG, "Valid value");
                        // The pattern guarantees Float.valueOf succeeds; "7" is stored and shown
                        // as "7.0", and the value goes into the shared IvScanInfo before message 3
                        // unlocks the screen.
                        DecimalFormat decimalFormat = new DecimalFormat("#0.0");
                        Float f = Float.valueOf(s);
                        etInput.setText(decimalFormat.format(f));
                        tvInput.setText(decimalFormat.format(f));
                        dryInfo.setEtInput(decimalFormat.format(f));
                        ifExistIllegal = false;
                        mHandler.sendEmptyMessage(3);
                    }
                } else {
                    showDialog(getResources().getString(R.string.please_enter_valid_value), etInput);
                    ifExistIllegal = true;
                    if (!addIng) {
                        mHandler.sendEmptyMessage(6);
                    }
                }
            } else if (REACTIVE_CONTROL == dryInfo.getControlMode()) {
                // Reactive values keep three decimals, for example 0.9 is stored as "0.900".
                DecimalFormat decimalFormat = new DecimalFormat("#0.000");
                try {
                    Float f = Float.valueOf(s);
                    Logger2.debug("DryContactSchedulingActivityNew", "REACTIVE_CONTROL   f = " + f);
                    // Accepted ranges are 0.8 to 1 inclusive and above -1 up to -0.8 inclusive, so
                    // 0.95 and -0.85 pass while 0.5 and -1 are rejected.
                    if ((0.8 <= f && f <= 1) || (-1 < f && f <= -0.8)) {
                        ifExistIllegal = false;
                        etInput.setText(decimalFormat.format(f));
                        tvInput.setText(decimalFormat.format(f));
                        dryInfo.setEtInput(decimalFormat.format(f));
                        mHandler.sendEmptyMessage(101);
                    } else {
                        showDialog(getResources().getString(R.string.please_enter_valid_value), etInput);
                        ifExistIllegal = true;
                        if (!addIng) {
                            mHandler.sendEmptyMessage(104);
                        }
                    }
                } catch (NumberFormatException e) {
                    showDialog(getResources().getString(R.string.please_enter_valid_value), etInput);
                    ifExistIllegal = true;
                    if (!addIng) {
                        mHandler.sendEmptyMessage(104);
                    }
                    Logger2.warn(TAG, " msg = " + e.getMessage(), e);
                }
            }
        }

        public IvScanInfo getDryInfo() {
            return dryInfo;
        }

        /**
         * Status is stored in the IvScanInfo, so it survives view rebuilds; editable rows show the
         * EditText and active delete icon, locked rows show the TextView and the dimmed icon.
         */
        public void setIfClick(boolean isClick) {
            if (isClick) {
                dryInfo.setStatus(1);
                ivDelete.setImageResource(R.drawable.dry_delete);
                etInput.setVisibility(View.VISIBLE);
                tvInput.setVisibility(View.GONE);
            } else {
                dryInfo.setStatus(0);
                ivDelete.setImageResource(R.drawable.dry_delete_noclick);
                etInput.setVisibility(View.GONE);
                tvInput.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initBroadcastReceiver() {
        // "224" carries the read reply and "3" the write reply; ResponseReceiver switches on the
        // same strings.
        receiver = new ResponseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("224");
        filter.addAction("3");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * 读取干接点调度数据
     */
    private void readDryContactData() {
        // The "value" extra 224 matches the action the read reply is broadcast under; REGISTER_NUM
        // 0x21 equals 33, the same count passed on write, whose payload is 66 bytes.
        Intent intent = new Intent(DryContactSchedulingActivityNew.this, ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("value", 224);
        intent.putExtra("ADDR_OFFSET", 40300);
        intent.putExtra("REGISTER_NUM", 0x21);
        startService(intent);
    }

    private void initControlList(byte[] receiveMsg) {
        // Replies shorter than the 66-byte table are ignored, which also leaves the progress
        // dialog open.
        if (null == receiveMsg || receiveMsg.length < 66) {
            return;
        }
        Logger2.debug(TAG, "read data is " + ByteUtils.bytesToHexString(receiveMsg));

        // After two leading bytes the data is read in 4-byte slots: a flag byte, a mode byte and a
        // two-byte value; for a flag byte 0x0B the code yields id3 = 1, id4 = 0, id1 = 1 and
        // ctrlSwitch = 1.
        for (int i = 2; i < receiveMsg.length; i += 4) {
            int id3 = receiveMsg[i] >> 3 & 0x01;
            int id4 = receiveMsg[i] >> 2 & 0x01;
            int id1 = receiveMsg[i] >> 1 & 0x01;
            int ctrlSwitch = receiveMsg[i] & 0x01;
            int controlMode = receiveMsg[i + 1];
            Logger2.debug(TAG, "controlMode =  " + controlMode);
            byte[] controlValueByte = Arrays.copyOfRange(receiveMsg, i + 2, i + 4);
            Logger2.debug(TAG, "controlValueByte is " + ByteUtils.bytesToHexString(controlValueByte));
            float controlValueFloat = ByteUtils.bytesToShort(controlValueByte);
            // 有功功率控制下的值,用于字符串比较
            if (ACTIVE_CONTROL == controlMode) {
                DecimalFormat decimalFormat = new DecimalFormat("#0.0");
                String controlValue = decimalFormat.format(controlValueFloat / 10.0f);
                IvScanInfo diInfo = new IvScanInfo(ctrlSwitch, id1, id4, id3, controlMode, controlValue);
                Logger2.debug(TAG, "active diInfo is " + diInfo);
                mActiveData.add(diInfo);
                // A second, independent IvScanInfo goes into the snapshot so later edits leave the
                // original values intact.
                IvScanInfo diInfoOriginal = new IvScanInfo(ctrlSwitch, id1, id4, id3, controlMode, controlValue);
                mOriginalActiveData.add(diInfoOriginal);
            } else if (REACTIVE_CONTROL == controlMode) {
                // 无功功率控制
                DecimalFormat decimalFormat = new DecimalFormat("#0.000");
                // Reactive values arrive scaled by 1000, so a raw 900 becomes "0.900".
                String controlValue = decimalFormat.format(controlValueFloat / 1000.0f);
                IvScanInfo diInfo = new IvScanInfo(ctrlSwitch, id1, id4, id3, controlMode, controlValue);
                Logger2.debug(TAG, "reactive diInfo is " + diInfo);
                mReactiveData.add(diInfo);
                IvScanInfo diInfoOriginal = new IvScanInfo(ctrlSwitch, id1, id4, id3, controlMode, controlValue);
                mOriginalReactiveData.add(diInfoOriginal);
            }
        }
        // Both tabs are built once parsing ends, active rows by message 1 and reactive rows by
        // message 100.
        closeProgressDialog();
        mHandler.sendEmptyMessage(1);
        mHandler.sendEmptyMessage(100);
    }

    /**
     * Returns true when two or more rows, from either tab or across tabs, share the same four ID
     * flags; the grouping is rebuilt from scratch on every call.
     */
    private boolean checkDuplication() {
        duplicatMap.clear();
        Logger2.debug(TAG, "submitData mActiveData size is " + mActiveData.size() + ",mActiveData " + mActiveData);
        for (int i = 0; i < mActiveData.size(); i++) {
            // Each flag prints as 0 or 1, so the key is a four-character pattern such as "1101".
            String id = "" + mActiveData.get(i).getIvId1() + mActiveData.get(i).getIvId2()
                    + mActiveData.get(i).getIvId3() + mActiveData.get(i).getIvId4();
            if (duplicatMap.get(id) != null) {
                duplicatMap.get(id).add(mActiveData.get(i));
            } else {
                List<IvScanInfo> list = new ArrayList<>();
                list.add(mActiveData.get(i));
                duplicatMap.put(id, list);
            }
        }

        for (int i = 0; i < mReactiveData.size(); i++) {
            String id = "" + mReactiveData.get(i).getIvId1() + mReactiveData.get(i).getIvId2()
                    + mReactiveData.get(i).getIvId3() + mReactiveData.get(i).getIvId4();
            if (duplicatMap.get(id) != null) {
                duplicatMap.get(id).add(mReactiveData.get(i));
            } else {
                List<IvScanInfo> list = new ArrayList<>();
                list.add(mReactiveData.get(i));
                duplicatMap.put(id, list);
            }
        }

        Logger2.debug(TAG, "duplicatMap is " + duplicatMap);
        // 查询是否有重复定时
        Map<String, List<IvScanInfo>> map = duplicatMap;
        Iterator<Map.Entry<String, List<IvScanInfo>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<IvScanInfo>> entry = it.next();
            if (entry.getValue().size() > 1) return true;
        }
        return false;
    }

    private void submitData() {
        // Payload layout: a two-byte row count followed by sixteen 4-byte slots, 66 bytes in all,
        // with unused slots left zero.
        int dataLen = 2 + 16 * 4;
        byte[] temp = new byte[dataLen];
        // 前两个字节为有效配置个数
        // mActiveData 有功数据  mReactiveData 无功数据
        for (int i = 0; i < 16; i++) {
            short finalValue = 0x00;
            byte[] value2Byte = ByteUtils.shortToBytes(finalValue);
            System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 0, 1);
            value2Byte = ByteUtils.shortToBytes(finalValue);
            System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 1, 1);
            value2Byte = ByteUtils.shortToBytes(finalValue);
            System.arraycopy(value2Byte, 0, temp, 2 + i * 4 + 2, 2);
        }
        Logger2.debug(TAG, "format data is " + ByteUtils.bytesToHexString(temp));

        try {
            // Active rows fill slots from 0 and reactive rows continue after them, so i is both
            // the next slot and the final count.
            short i = 0;
            for (IvScanInfo info : mActiveData) {
                // Flag byte weights: fourth flag 8, third 4, second 2, first 1; flags 1,0,1,1 give
                // 1 + 4 + 8 = 13, and only the second byte of shortToBytes is copied.
                short finalValue = (short) (info.getIvId4() * 0x08 + info.getIvId3() * 0x04 + info.getIvId2() * 0x02
                        + info.getIvId1());
                byte[] value2Byte = ByteUtils.shortToBytes(finalValue);
                System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 0, 1);
                if (info.getControlMode() == ACTIVE_CONTROL) {
                    finalValue = 0x01;
                    value2Byte = ByteUtils.shortToBytes(finalValue);
                    System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 1, 1);
                } else if (info.getControlMode() == REACTIVE_CONTROL) {
                    finalValue = 0x02;
                    value2Byte = ByteUtils.shortToBytes(finalValue);
                    System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 1, 1);
                }
                float tempValue;
                try {
                    // Input that does not parse is sent as zero.
                    tempValue = Float.parseFloat(info.getEtInput());
                } catch (Exception e) {
                    Logger2.debug(TAG, "tempValue format fail " + e);
                    tempValue = 0.0f;
                }
                // 有功限制值
                finalValue = (short) (tempValue * 10);
                value2Byte = ByteUtils.shortToBytes(finalValue);
                System.arraycopy(value2Byte, 0, temp, 2 + i * 4 + 2, 2);
                i++;
            }

            for (IvScanInfo info : mReactiveData) {
                short finalValue = (short) (info.getIvId4() * 0x08 + info.getIvId3() * 0x04 + info.getIvId2() * 0x02
                        + info.getIvId1());
                byte[] value2Byte = ByteUtils.shortToBytes(finalValue);
                System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 0, 1);
                if (info.getControlMode() == ACTIVE_CONTROL) {
                    finalValue = 0x01;
                    value2Byte = ByteUtils.shortToBytes(finalValue);
                    System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 1, 1);
                } else if (info.getControlMode() == REACTIVE_CONTROL) {
                    finalValue = 0x02;
                    value2Byte = ByteUtils.shortToBytes(finalValue);
                    System.arraycopy(value2Byte, 1, temp, 2 + i * 4 + 1, 1);
                }

                float tempValue;
                try {
                    tempValue = Float.parseFloat(info.getEtInput());
                } catch (Exception e) {
                    Logger2.debug(TAG, "tempValue format fail " + e);
                    tempValue = 0.0f;
                }
                // 无功限制值
                finalValue = (short) (tempValue * 1000);
                value2Byte = ByteUtils.shortToBytes(finalValue);
                System.arraycopy(value2Byte, 0, temp, 2 + i * 4 + 2, 2);

                i++;
            }
            Logger2.debug(TAG, "validConfigNum is " + i);
            // Row count goes in the first two bytes, for example 3 active plus 2 reactive rows
            // writes 5.
            byte[] value2Byte0 = ByteUtils.shortToBytes(i);

            System.arraycopy(value2Byte0, 0, temp, 0, 2);
        } catch (Exception e) {
            Logger2.debug(TAG, "format data exception " + e);
        }

        Logger2.debug(TAG, "submit data is " + ByteUtils.bytesToHexString(temp));
        writeDryContactData(temp);
    }

    private void writeDryContactData(byte[] temp) {
        // The payload travels in CUSTOM_DATA; the service's answer arrives as the "3" broadcast.
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1084);
        intent.putExtra("ADDR_OFFSET", 40300);
        intent.putExtra("REGISTER_VALUE", 33);
        intent.putExtra("CUSTOM_DATA", temp);
        context.startService(intent);
    }

    /**
     * Confirming the message empties the given EditText, which also updates currentPosition
     * through the row's text watcher; any other view is left alone.
     */
    public void showDialog(String msg, final View view) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new CustomDialog(this, true);
        dialog.setTitleText(context.getResources().getString(R.string.hind_massage));
        dialog.setMessageText(msg);
        dialog.setYesButton(getResources().getString(R.string.make_sure), new CustomDialog.PositiveListener() {
            @Override
            public void onClick5() {
                if (view instanceof EditText) {
                    ((EditText) view).setText("");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Discard-changes prompt for the back button: yes posts message 1000 to close the screen, no
     * just dismisses.
     */
    public void showDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new CustomDialog(this);
        dialog.setTitleText(context.getResources().getString(R.string.hind_massage));
        dialog.setMessageText(context.getResources().getString(R.string.have_update_is_back));
        dialog.setYesButton(context.getResources().getString(R.string.yes), new CustomDialog.PositiveListener() {
            @Override
            public void onClick5() {
                mHandler.sendEmptyMessage(1000);
                dialog.dismiss();
            }
        });
        dialog.setNoButton(context.getResources().getString(R.string.fusion_home_not), new CustomDialog.NegativeListener() {
            @Override
            public void onClick4() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "3" reports the write: success shows a toast and closes the screen, failure leaves
            // it open for another try.
            switch (intent.getAction()) {
                case "3":
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        Toast.makeText(context, context.getResources().getString(R.string.setting_success),
                                Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(1000);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.setting_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "224":
                    Response resp = (Response) intent.getSerializableExtra("RESPONSE");
                    if (resp != null && resp.isResolveOk()) {
                        // The first 9 bytes of the reply are dropped before parsing, so
                        // initControlList sees the table starting at its two leading bytes.
                        byte[] receiveMsg = Arrays.copyOfRange(resp.getReceiveMsg(), 9, resp.getReceiveMsg().length);
                        initControlList(receiveMsg);
                    } else {
                        // On a failed read only the progress dialog closes and both tabs stay
                        // empty.
                        closeProgressDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
