/*
 * Reads and changes the mode held in register 42045 and deletes a backup unit on the connected
 * device, using register reads and writes through ConnectServiceUtil. Register callbacks report
 * back by posting message codes to mHandler, which updates the label, closes the progress dialog,
 * shows toasts or finishes the activity. The mode is read into offGridMode on every resume, and
 * picking an entry from the popup list writes that list index back as the new value. Deleting
 * takes two steps: a write to register 45043, then, five seconds later, a read of register 30209
 * whose bit 6 decides success.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.AbstractMap;
import java.util.ArrayList;

//并离网控制 备电页面
public class BackupActivity extends MateBaseActivity implements View.OnClickListener {
    private static final String TAG = "BackupActivity";

    //离网模式值
    private static final int UPDATE_OFF_GRID_MODE_VALUE = 0x00;

    //删除备电成功
    private static final int DELETE_BACKUP_SUCCESS = 0x01;
    //删除备电失败
    private static final int DELETE_BACKUP_FAIL = 0x02;
    //校验备电是否删除成功
    private static final int CHECK_BACKUP_IS_DELETE = 0x03;
    private LinearLayout llMore;
    private TextView tvAble;
    private ListView mListView;
    private TextView headLeft;
    private TextView headMid;
    private TextView headRight;
    private Context mContext;
    private PopupWindow mPopWindow;
    /**
     * Display labels indexed by register value: index 0 is the forbidden text and 1 the enabled
     * text. The popup list uses the same array, so a list position equals the value written.
     */
    private String[] dataStr;
    /**
     * Runs on the thread that created the activity, so callbacks from register reads and writes
     * pass their UI work to it by message code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both delete outcomes close the dialog opened when the delete button was pressed;
                // only success leaves the page.
                case DELETE_BACKUP_SUCCESS:
                    closeProgressDialog();
                    Toast.makeText(mContext, mContext.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case DELETE_BACKUP_FAIL:
                    closeProgressDialog();
                    Toast.makeText(mContext, mContext.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                    break;
                case CHECK_BACKUP_IS_DELETE:
                    //校验备电是否删除
                    readSubDevice();
                    break;
                case UPDATE_OFF_GRID_MODE_VALUE:
                    // offGridMode holds the freshly read value or, after a failed read or write,
                    // the last confirmed one, so this also resets a label the popup changed
                    // beforehand. Example: a read that returns 1 shows the enabled label.
                    tvAble.setText(dataStr[offGridMode]);

                    closeProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        Logger2.debug(TAG, "BackupActivity onCreate");

        mContext = this;
        initView();

        initData();
        // Stays open until the first UPDATE_OFF_GRID_MODE_VALUE message, which readOffGridMode
        // posts from onResume whether the read succeeds or fails.
        showProgressDialog();
    }

    private void initData() {
        dataStr = new String[2];
        dataStr[0] = getString(R.string.firbidden);
        dataStr[1] = getString(R.string.fh_enable);
    }

    private void initView() {
        headLeft = (TextView) findViewById(R.id.tv_head_left);
        headLeft.setOnClickListener(this);
        headMid = (TextView) findViewById(R.id.tv_head_mid);
        headMid.setText(getString(R.string.fh_tied_off_grid_control));
        headRight = (TextView) findViewById(R.id.submit);
        headRight.setOnClickListener(this);
        headRight.setText(R.string.delete);
        headRight.setVisibility(View.VISIBLE);

        llMore = (LinearLayout) findViewById(R.id.ll_more);
        llMore.setOnClickListener(this);
        tvAble = (TextView) findViewById(R.id.tv_able);
        tvAble.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.debug(TAG, "BackupActivity onResume");
        // Runs on every resume, not only the first, so the label is refreshed after returning from
        // another screen.
        readOffGridMode();
    }

    //读取离网模式
    private void readOffGridMode() {
        ArrayList<RegisterRequest> readParams = new ArrayList<>();
        //42045      离网模式
        readParams.add(new RegisterRequest(42045, 1));

        ConnectServiceUtil.readRegister(readParams, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                RegisterResult registerResult = results.get(42045);
                // Status 1 counts as success; any other status, or a missing entry, keeps the
                // previous offGridMode.
                if (registerResult != null && 1 == registerResult.getStatus()) {
                    // One register is two bytes, read as an unsigned 16-bit value; for example,
                    // bytes 00 01 give 1.
                    offGridMode = ByteUtils.bytesToUnsignedShort(registerResult.getResponseBytes());
                    Logger2.debug(TAG, "readOffGridMode offGridMode = " + offGridMode);
                } else {
                    Logger2.debug(TAG, "readOffGridMode error ");
                }
                // Sent in both branches so the progress dialog from onCreate is closed either way.
                mHandler.sendEmptyMessage(UPDATE_OFF_GRID_MODE_VALUE);
            }
        });
    }

    /**
     * Last value confirmed by the device. It starts at 0, so the label shows the forbidden text
     * until a read succeeds.
     */
    private int offGridMode = 0x00;

    private void writeOffGridMode(final int mode) {
        //设置离网模式
        ArrayList<RegisterRequest> params1 = new ArrayList<RegisterRequest>();
        //离网模式
        params1.add(new RegisterRequest(42045, 1, mode));

        ConnectServiceUtil.writeRegister(params1, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> registerResultMap) {
                RegisterResult registerResult = registerResultMap.get(42045);
                // On success the popup has already set the label to the new choice, so only the
                // cached value changes.
                if (registerResult != null && 1 == registerResult.getStatus()) {
                    offGridMode = mode;
                    Toast.makeText(mContext, mContext.getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                } else {
                    Logger2.debug(TAG, "writeOffGridMode 42045 error ");
                    // Restores the label to the last confirmed value, undoing the text the popup
                    // set before writing.
                    mHandler.sendEmptyMessage(UPDATE_OFF_GRID_MODE_VALUE);
                    Toast.makeText(mContext, mContext.getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_head_left:
                finish();
                break;
            case R.id.ll_more:
            case R.id.tv_able:
                showPopupWindow();
                break;
            case R.id.submit:
                // Closed by DELETE_BACKUP_SUCCESS or DELETE_BACKUP_FAIL once the delete and its
                // check finish.
                showProgressDialog();
                deleteBackup();
                break;
        }
    }

    private void deleteBackup() {
        ArrayList<RegisterRequest> readParams = new ArrayList<>();
        //45043 写入删除备电指令
        readParams.add(new RegisterRequest(45043, 2, 196620));

        ConnectServiceUtil.writeRegister(readParams, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // 处理获得的结果信息
                RegisterResult registerResult = results.get(45043);
                if (registerResult != null && 1 == registerResult.getStatus()) {
                    // A successful write only means the command was accepted; five seconds later
                    // CHECK_BACKUP_IS_DELETE runs readSubDevice to confirm the unit is gone.
                    mHandler.sendEmptyMessageDelayed(CHECK_BACKUP_IS_DELETE, 5 * 1000);
                } else {
                    Logger2.debug(TAG, "deleteBackup 45043 error");
                    mHandler.sendEmptyMessage(DELETE_BACKUP_FAIL);
                }
            }
        });

    }

    private void readSubDevice() {
        ArrayList<RegisterRequest> readParams = new ArrayList<>();
        //30209 子设备状态，bit6为0表示备电已删除
        readParams.add(new RegisterRequest(30209, 2));

        ConnectServiceUtil.readRegister(readParams, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // 处理获得的结果信息
                RegisterResult registerResult = results.get(30209);
                if (registerResult != null && 1 == registerResult.getStatus()) {
                    // Two registers give four bytes, which are combined into one int before the
                    // bit test.
                    int status = ByteUtils.bytesToInt(registerResult.getResponseBytes());
                    Logger2.debug(TAG, "readSubDevice 30209 success  subDevices = " + status);
                    // Tests bit 6. For example, status 0x44 gives (0x44 >> 6) & 1 = 1, so the unit
                    // is still present and the delete counts as failed; 0x04 gives 0 and counts as
                    // success.
                    if (((status >> 6) & 0x01) == 0) {
                        mHandler.sendEmptyMessage(DELETE_BACKUP_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(DELETE_BACKUP_FAIL);
                    }
                } else {
                    Logger2.debug(TAG, "readSubDevice 30209 error");
                    mHandler.sendEmptyMessage(DELETE_BACKUP_FAIL);
                }
            }
        });

    }

    private void showPopupWindow() {
        // Each call inflates a new popup and replaces mPopWindow; the item listener dismisses
        // whichever one the field currently holds.
        View contentView = LayoutInflater.from(this).inflate(R.layout.expert_list_view, null);
        // 200 dp wide, converted to pixels for this screen; the height wraps the list.
        int width = SolarUtils.dpToPixels(this, 200.0F);
        int height = RadioGroup.LayoutParams.WRAP_CONTENT;

        mPopWindow = new PopupWindow(contentView, width, height, true);
        mListView = (ListView) contentView.findViewById(R.id.expert_list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item, R.id.tv_model_name, dataStr);

        mListView.setAdapter(adapter);
        // The list position is written directly as the register value, so the order of dataStr
        // must match the device's values.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 刷新控件的值
                tvAble.setText(dataStr[position]);
                //修改写寄存器
                writeOffGridMode(position);
                mPopWindow.dismiss();
            }
        });
        mPopWindow.showAsDropDown(tvAble);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.debug(TAG, "BackupActivity onDestroy");
    }
}
