/*
 * Reads and writes an inverter's grid-point power-control settings and shows them on one screen.
 * Two request paths are used. Service reads started through ConnectService return as "152"
 * broadcasts, and the `mode` string routes each reply. The chain runs mode (47004), then rate
 * (47079), then maximum power (30075), with a meter-info request alongside. Register pairs
 * 30303/47483 and 37100 go through ConnectServiceUtil callbacks, whose view updates are posted to
 * mHandler. A mode picked in the popup is written only after a meter check, and the
 * "write_expert_result" broadcast then confirms it and updates the label.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.MeterModel;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.util.log.Logger2;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 网关点功率控制
 */
public class WebSiteControlActivity extends MateBaseActivity implements View.OnClickListener{

    private static final String TAG = "WebSiteControlActivity";
    
    /**
     * Label showing the mode currently in effect; it changes only after a mode read or a
     * successful write.
     */
    private TextView modeName;
    /**
     * Mode label recorded from the last mode read or successful write; the write-failure branch
     * uses it to decide whether the power panel stays visible.
     */
    private String controlMode;
    private TextView value1;
    /**
     * Grid power read from 47079 in raw units, a thousand times the shown value; compared against
     * the raw maximum when filling value1.
     */
    private int modeValue;
    
    /**
     * Popup for the external-controller choice; a new one is built each time it opens.
     */
    private PopupWindow mPopWindow;
    /**
     * Popup for the control-mode list; built on first open and then reused, shown or dismissed on
     * each tap.
     */
    private PopupWindow mPopupWindow;
    private LinearLayout limitPowerView;
    
    private ModeListAdapter adapter = new ModeListAdapter();
    private ArrayList<String> mList = new ArrayList<>();
    /**
     * Item picked in the mode popup; its toString() is the mode label used by showView and the
     * meter dialog.
     */
    private Object mRouterWifi;
    /**
     * Set just before showView is called for a user pick, so showView writes the mode register
     * instead of only updating the panel; showView clears it after writing.
     */
    private boolean isComeFromPop;

    /**
     * Names the read whose "152" reply is awaited; each request overwrites it, so replies are
     * interpreted by the latest request.
     */
    private String mode = "";
    

    /**
     * Meter model name looked up from the meter type code; passed to the install-guide image
     * dialog.
     */
    private String mDbName = "";
    
    /**
     * Maximum grid power as a three-decimal string in display units; stays "0" until the 30075
     * read succeeds, which makes any positive entry out of range.
     */
    private String mPmax = "0";
    /**
     * Set by the "87" broadcast; false until that broadcast reports a non-zero meter type.
     */
    private boolean dbExist;
    // 限功率 模式
    private LinearLayout switchMode;
    private LinearLayout closeControllerMode;
    /**
     * Mode label waiting for write confirmation; applied on success and cleared after any write
     * result.
     */
    private String modeNameToSet;
    private ModeResultReceiver writeReceiver;
    private static final int UPDATE_TEXT = 1;
    private static final int SHOW_AND_UPDATE = 0;
    private LinearLayout llCloseControllerContainer;
    private TextView tvCloseControllerMode;
    /**
     * Set from bit 14 of register 30303; decides whether the external-controller row is shown.
     */
    private boolean showCloseController;
    /**
     * Position in dataStr of the current external-controller choice (0 or 1), taken from register
     * 47483.
     */
    private int index;
    /**
     * Labels for the two controller choices, filled in onCreate before the register callback can
     * index into them.
     */
    private String[] dataStr = new String[2];


    /**
     * Created on the thread that constructs the activity, so register callbacks post their view
     * changes here instead of touching views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // SHOW_AND_UPDATE also decides container visibility; UPDATE_TEXT only refreshes the
            // label after a write.
            if (msg.what == SHOW_AND_UPDATE) {
                if (showCloseController) {
                    llCloseControllerContainer.setVisibility(View.VISIBLE);
                    tvCloseControllerMode.setText(dataStr[index]);
                } else {
                    llCloseControllerContainer.setVisibility(View.GONE);
                }
            } else if (msg.what == UPDATE_TEXT) {
                tvCloseControllerMode.setText(dataStr[index]);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before the dataStr labels are set and the registers are read, because
        // it looks up the views the handler later updates.
        setContentView(R.layout.activity_website_control);
        initTitle(this);
        initView();
        Logger2.info(TAG,"WebSiteControlActivity onCreate()");
        dataStr[0] = getString(R.string.fh_external_controller);
        dataStr[1] = getString(R.string.inverter);
        readMaskAndrController();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so repeated resumes do not append the three labels again.
        mList.clear();
        mList.add(getString(R.string.defaulemode));//缺省模式
        mList.add(getString(R.string.zeropowermode));
        mList.add(getString(R.string.limitzeromode));
    }

    /**
     * 读取是否具有对外控制器权限。和读取对外控制器操作的权限
     */
    private void readMaskAndrController() {
        // Both registers go in one batch, and the single callback handles both results.
        ArrayList<RegisterRequest> list = new ArrayList<>();
        list.add(new RegisterRequest(30303, 1));
        list.add(new RegisterRequest(47483, 1));
        ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> arg0) {
                RegisterResult result = arg0.get(30303);
                // A failed or missing 30303 result hides the controller row; a successful read
                // only ever turns it on.
                if(result != null && result.getStatus() == 1) {
                    short status = ByteUtils.readShort(result.getResponseBytes());
                    Logger2.info(TAG,"read 30303 value = "+status);
                    // Tests bit 14: e.g. 0x4000 (16384) >> 14 = 1, so the row is shown; 0x0001
                    // gives 0 and leaves it hidden.
                    if (((status >> 14) & 0x1 ) != 0) {
                        showCloseController = true;
                    }
                } else {
                    showCloseController = false;
                    Logger2.debug(TAG,"readMaskAndrController 30303 error ");
                }
                result = arg0.get(47483);
                if(result != null && result.getStatus() == 1) {
                    short status = ByteUtils.readShort(result.getResponseBytes());
                    Logger2.info(TAG,"read 47483 value = "+status);
                    // Keeps index inside dataStr's two entries: a read of 2 becomes 0; on a failed
                    // read the previous index stays.
                    if (status > 1) {
                        status = 0;
                    }
                    index = status;
                } else {
                    Logger2.debug(TAG,"readMaskAndrController 47483 error ");
                }
                // Posted whether or not the reads succeeded, so the row's visibility always
                // reflects showCloseController.
                mHandler.sendEmptyMessage(SHOW_AND_UPDATE);
            }
        });
    }

    private void initView() {
        limitPowerView = (LinearLayout) findViewById(R.id.limitpowerview);
        switchMode = (LinearLayout)findViewById(R.id.rl_switch_mode);
        closeControllerMode = (LinearLayout) findViewById(R.id.rl_close_controller_switch);
        llCloseControllerContainer = (LinearLayout) findViewById(R.id.ll_close_controller_container);
        
        closeControllerMode.setOnClickListener(this);
        tvCloseControllerMode = (TextView) findViewById(R.id.tv_close_controller_mode);
        
        modeName = (TextView) findViewById(R.id.modename);
        modeName.setText(getString(R.string.defaulemode));
        value1 = (TextView) findViewById(R.id.value1);
        value1.setOnClickListener(this);
        switchMode.setOnClickListener(this);
        
        // The receiver is registered before getSiteMode starts the first service read, so its
        // "152" reply has a listener.
        registBroadcast();
        
        getSiteMode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_switch_mode:
            showPopupWindow();
            break;
        case R.id.value1:
            // Editable only through this dialog; the range hint shows [0.000, mPmax] in display
            // units.
            DialogUtil.showExpertEditDialog(context, context.getString(R.string.sitepowerrate),
                    getString(R.string.rang1) + "[0.000," + mPmax + "]",
                    value1.getText().toString(), 1, new DialogUtil.ConfirmListener() {

                        @Override
                        public void onConfirmed(Dialog dialog, String password,
                                String retypePwd) {
                            // Entry and limit are compared in thousandths: "1.5" gives 1500; with
                            // mPmax "2.000" the limit is 2000, so 1500 passes and is written,
                            // while "2.5" (2500) is rejected with a toast.
                            int ret = (int) (1000 * Float.valueOf(Float
                                    .parseFloat(password)));
                            int pmax = (int) (1000 * Float.valueOf(Float
                                    .parseFloat(mPmax)));

                            if (ret > pmax) {
                                Toast.makeText(context,
                                        R.string.tip_input_valid_value,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // 写入控制功率
                            sendWriteCommand(context, ret, 47079, 2, "");
                            Logger2.info(TAG,"Write the grid point to control the power：" +password);
                            // Dismissed only on a valid entry, so a rejected value leaves the
                            // dialog open for correction.
                            dialog.dismiss();
                        }
                    });
            break;
        case R.id.rl_close_controller_switch:
            showCloseControllerPopupWindow();
            break;
        default:
            break;
        }
    }

    private void showCloseControllerPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.expert_list_view, null);
        // Width matches the row; -2 is WRAP_CONTENT for the height.
        mPopWindow = new PopupWindow(contentView, closeControllerMode.getWidth(),-2, true);
        ListView listView =  (ListView) contentView.findViewById(R.id.expert_list);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.tv_model_name, dataStr));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The write is sent and the popup closed at once; the label changes only when the
                // write callback posts UPDATE_TEXT.
                writeCloseController(position);
                mPopWindow.dismiss();
            }
        });

        mPopWindow.showAsDropDown(closeControllerMode, closeControllerMode.getWidth() , 0);
    }

    /**
     * The parameter shadows the field, so the field is set through WebSiteControlActivity.this
     * only after the write succeeds; on failure the old choice is shown again.
     */
    private void writeCloseController(final int index) {
        ArrayList<RegisterRequest> list = new ArrayList<>();
        // The picked list position is written as the register value: 0 for the external
        // controller, 1 for the inverter.
        list.add(new RegisterRequest(47483, 1, index));
        Logger2.debug(TAG,"send 47483 value = "+index);
        ConnectServiceUtil.writeRegister(list, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> arg0) {
                RegisterResult result = arg0.get(47483);
                if(result != null && result.getStatus() == 1) {
                    Toast.makeText(context, context.getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                    WebSiteControlActivity.this.index = index;
                } else {
                    Logger2.debug(TAG,"send 47483 error ");
                    Toast.makeText(context, context.getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                }
                mHandler.sendEmptyMessage(UPDATE_TEXT);
            }
        });
    }

    /**
     * Sends a write through ConnectService under TAG 1044 with address, register count and raw
     * value as extras; the caller gets no return value and must wait for the broadcast result.
     */
    private void sendWriteCommand(Context context, int ret, int addr, int num,
            String name) {
        Intent mIntent = new Intent(context, ConnectService.class);
        mIntent.putExtra("TAG", 1044);
        mIntent.putExtra("expert_addr", addr);
        mIntent.putExtra("expert_num", num);
        mIntent.putExtra("expert_value", ret);
        mIntent.putExtra("expert_name", name);
        context.startService(mIntent);
    }

    

    public void initTitle(Activity activity) {
        TextView leftTv = (TextView) activity.findViewById(R.id.tv_head_left);
        TextView midTv = (TextView) activity.findViewById(R.id.tv_head_mid);
        TextView rightTv = (TextView) activity.findViewById(R.id.tv_head_right);
        // The right header slot is hidden but keeps its space, because INVISIBLE still takes part
        // in layout.
        rightTv.setVisibility(View.INVISIBLE);
        leftTv.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        midTv.setText(getString(R.string.networksitecontrol));
    }

    private void showPopupWindow(){
    	  // Three cases: built but hidden, so show it; showing, so dismiss it (a second tap closes
    	  // the list); not built yet, so create it.
    	  if (mPopupWindow!=null&&!mPopupWindow.isShowing()) {
              mPopupWindow.setFocusable(false);
              //设置点击窗口外边窗口消失
              mPopupWindow.setOutsideTouchable(true);
              mPopupWindow.showAsDropDown(switchMode,
            		  switchMode.getWidth() / 2, 0);
          } else if (mPopupWindow!=null&&mPopupWindow.isShowing()){
              mPopupWindow.setFocusable(false);
              //设置点击窗口外边窗口消失
              mPopupWindow.setOutsideTouchable(true);
              // 窗口消失
              mPopupWindow.dismiss();
          } else {
              // 创建一个PopupWindow
              final View view = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
              ListView listView = (ListView) view.findViewById(R.id.expert_list);
              listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                      // Stored before the asynchronous meter check because both the callback and
                      // the tip dialog read it later.
                      mRouterWifi = parent.getItemAtPosition(position);
                      mPopupWindow.dismiss();
					Logger2.info(TAG, "dbExist :" + dbExist);
					getAmmeterIsWork(position);
                  }
              });
              final View  lastCheckedView = findViewById(R.id.rl_switch_mode);
              listView.setAdapter(adapter);
              // The adapter copies mList's current contents when the popup is first built.
              adapter.setItems(mList);
              mPopupWindow = new PopupWindow(view, lastCheckedView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
              mPopupWindow.setOutsideTouchable(true);
              // A background drawable is set together with outside-touchable so that touches
              // outside can dismiss the popup.
              mPopupWindow.setBackgroundDrawable(new ColorDrawable());
              //设置为获取不到焦点
              mPopupWindow.setFocusable(false);
              mPopupWindow.showAsDropDown(lastCheckedView, lastCheckedView.getWidth(), 0);
          }
    }
    
    /**
     * 
     * Get ammeter  is work
     */
    public void getAmmeterIsWork(final int index) {
		// Checks meter state (register 37100) before a mode change; if the read fails, the
		// callback does nothing and the pick is dropped without feedback.
		ArrayList<RegisterRequest> list = new ArrayList<>();
		list.add(new RegisterRequest(37100, 1));
		ConnectServiceUtil.readRegister(list, new CallbackDispatcher.MapListener() {
			@Override
			public void onMap(AbstractMap<Integer, RegisterResult> arg0) {
				RegisterResult result = arg0 != null ? arg0.get(37100) : null;
				if (result != null && result.getStatus() == 1) {
					short state = ByteUtils.readShort(result.getResponseBytes());
					// Position 0 is the default mode, which needs no meter. Picking position 2
					// with no meter gives the "no meter" tip; with a meter whose state reads 0 it
					// gives the offline tip; otherwise the mode is written at once.
					if (index > 0 && !dbExist) {
						showMeterTipsDialog(context.getString(R.string.website_no_db));
					} else if (index > 0 && dbExist && state == 0) {
						showMeterTipsDialog(context.getString(R.string.website_db_offline));
					} else {
						// Must be set before showView so that showView writes the mode rather than
						// only adjusting the panel.
						isComeFromPop = true;
						showView(mRouterWifi.toString());
						// Recorded so the write-result broadcast can show this label once the
						// write is confirmed.
						modeNameToSet = mRouterWifi.toString();
					}
				}
			}
		});
	}

    private void registBroadcast() {

        writeReceiver = new ModeResultReceiver();
        IntentFilter filter = new IntentFilter();
        // "152" carries read replies, "write_expert_result" carries write outcomes and "87"
        // carries the meter type; the receiver switch handles these by action name.
        filter.addAction("152");
        filter.addAction("write_expert_result");
        filter.addAction("87");
        filter.addAction("1087");
       
        LocalBroadcastManager.getInstance(context).registerReceiver(writeReceiver, filter);

    }
    
    private void showMeterTipsDialog(String msg) {
		showMeterTipsDialog(this.context, this.getString(R.string.tip_text), msg, 
				this.getString(R.string.fh_installation_guide));
	}
    
    /**
     * Lets the user continue anyway: confirm performs the same mode write as the no-warning path,
     * cancel drops the pick, and the guide link opens an image dialog for mDbName.
     */
    public void showMeterTipsDialog(Context context,String title,String msg,String ponstivTxt) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(
				R.layout.meter_tips_dialog, null, false);
		TextView titleTv = (TextView) view.findViewById(R.id.title);
		TextView tipMsg = (TextView) view.findViewById(R.id.tips_msg);
		TextView installGuide = (TextView) view.findViewById(R.id.tv_look_meter_type);

		Button cancle = (Button) view.findViewById(R.id.btn_cancle);
		Button confirm = (Button) view.findViewById(R.id.btn_confirm);
		
		titleTv.setText(title);
		tipMsg.setText(msg);
		installGuide.setText(ponstivTxt);
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isComeFromPop = true;
				showView(mRouterWifi.toString());
				modeNameToSet = mRouterWifi.toString();
			}
		});

		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		installGuide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtil.showImageDialog(context, getString(R.string.install_meter_tip), mDbName);
			}
		});
		
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
	}

    /** Set the explicit location is displayed **/
    public void showView(String str) {
        Logger2.info(TAG,"Control mode switching："+str);
        if (str.equals(getString(R.string.defaulemode))){
        	if (isComeFromPop) {
        		sendWriteCommand(context, 0, 47004, 1, "");
        		isComeFromPop = false;
			} else {
				limitPowerView.setVisibility(View.GONE);
			}
        } else if (str.equals(getString(R.string.zeropowermode))) {
        	limitPowerView.setVisibility(View.GONE);
        	if (isComeFromPop) {
        		sendWriteCommand(context, 1, 47004, 1, "");
        		isComeFromPop = false;
			} else {
				limitPowerView.setVisibility(View.GONE);
			}
        } else if (str.equals(getString(R.string.limitzeromode))){
        	limitPowerView.setVisibility(View.VISIBLE);
        	if (isComeFromPop) {
        		sendWriteCommand(context, 2, 47004, 1, "");
        		isComeFromPop = false;
			} else {
				limitPowerView.setVisibility(View.VISIBLE);
			}
        }
    }

    /**
     * Reads two registers at 47079; 152 matches the action the receiver handles for these reads,
     * and `mode` tells the receiver which value came back.
     */
    private void getSiteRate() {
        mode = "getSiteRate";
        Intent mIntent = new Intent(context, ConnectService.class);
        mIntent.putExtra("TAG", 2);
        mIntent.putExtra("ADDR_OFFSET", 47079);
        mIntent.putExtra("REGISTER_NUM", 2);
        mIntent.putExtra("value", 152);
        startService(mIntent);
    }

    /**
     * First read of the chain, started from initView; its reply sets the mode label and may start
     * the rate read.
     */
    private void getSiteMode() {
        mode = "getSiteMode";
        Intent mIntent = new Intent(context, ConnectService.class);
        mIntent.putExtra("TAG", 2);
        mIntent.putExtra("ADDR_OFFSET", 47004);
        mIntent.putExtra("REGISTER_NUM", 1);
        mIntent.putExtra("value", 152);
        startService(mIntent);
    }

	/**
	 * 获取电表信息
	 */
	private void getDBInfor() {
		Intent mIntent = new Intent(context, ConnectService.class);
		mIntent.putExtra("TAG", 1041);
		startService(mIntent);
	}

    /**
     * Reads the two-register maximum power at 30075; it is requested only after a rate reply, so
     * value1 can be clamped against it.
     */
    private void getPmax() {
        mode = "getPmax";
        Intent mIntent = new Intent(context, ConnectService.class);
        mIntent.putExtra("TAG", 2);
        mIntent.putExtra("ADDR_OFFSET", 30075);
        mIntent.putExtra("REGISTER_NUM", 2);
        mIntent.putExtra("value", 152);
        startService(mIntent);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG,"WebSiteControlActivity onDestroy()");
        // Null-checked because the receiver is created in initView.
        if (writeReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(writeReceiver);
        }
    }
    
    /**
     * Only the default mode is written here; any other label just shows a failure toast.
     */
    private void clickTip(String mode) {
        if (mode.equals(getString(R.string.defaulemode))) {
            limitPowerView.setVisibility(View.GONE);
            modeNameToSet = mRouterWifi.toString();
            sendWriteCommand(context, 0, 47004, 1, "");
        } else {
            String msg = context.getString(R.string.set_controlMode_fail);
            Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Runs on the main thread through LocalBroadcastManager and dispatches on the action to handle
     * write results, read replies and meter type.
     */
    private class ModeResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            Logger2.info(TAG," action :" + act);
            switch (act) {
            case "write_expert_result":
                boolean writeResult = intent.getBooleanExtra(
                        "write_expert_result_key", false);
                Logger2.info("","write_expert_result_key" + writeResult);
                if(writeResult){
                    Toast.makeText(context, context.getString(R.string.setting_success), Toast.LENGTH_SHORT).show();
                    
                    
                    // Re-reads the rate after every successful write, so value1 refreshes after a
                    // power write and after a mode switch.
                    getSiteRate();
                    if (modeNameToSet != null) {
                        modeName.setText(modeNameToSet);
                        controlMode = modeNameToSet;
                        // Called while isComeFromPop is false, so it only updates the panel for
                        // the confirmed mode.
                        showView(modeNameToSet);
					}
                } else {
                	// No mode switch was picked when only the power value was written
                	if (getString(R.string.limitzeromode).equals(controlMode)&&
                    		(mRouterWifi == null || !mRouterWifi.toString().equals(getString(R.string.defaulemode)))) { 
						limitPowerView.setVisibility(View.VISIBLE);
					} else {
						limitPowerView.setVisibility(View.GONE);
					}
                    Toast.makeText(context, context.getString(R.string.setting_failed), Toast.LENGTH_SHORT).show();
                }
                // Cleared so a later power-only write does not reapply an old mode label.
                modeNameToSet = null;
                break;
            case "152":
                Response response = (Response)intent.getSerializableExtra("RESPONSE");
                if(null != response && response.isResolveOk()){
                    byte[] result = response.getReceiveMsg();
                    byte[] temp;
                    Logger2.info(TAG,mode+Arrays.toString(result));
                    if (mode.equals("getSiteRate")) { // Read the grid power
                        // The first 9 bytes of the reply are skipped and the value is read from
                        // the rest; fewer than 3 remaining bytes ends handling with no update.
                        temp = Arrays.copyOfRange(result, 9, result.length);
                        if(temp.length < 3) {
                            return;
                        }
                        modeValue = ByteUtils.readInt(temp);
                        Logger2.info(TAG,"Grid power value = "+modeValue);
                        // Continues the chain: the rate reply triggers the maximum-power read,
                        // which sets value1.
                        getPmax();// 读取mPmax值
                    } else if (mode.equals("getSiteMode")) { // Read the control mode
                        temp = Arrays.copyOfRange(result, 9, result.length);
                        short site_Mode = ByteUtils.readShort(temp);
                        switch (site_Mode) {
                        case 0: // 缺省模式
                            controlMode = getString(R.string.defaulemode);
                            showView(getString(R.string.defaulemode));
                            modeName.setText(getString(R.string.defaulemode));
                            limitPowerView.setVisibility(View.GONE);
                            break;
                        case 1: // 零功率模式
                            controlMode = getString(R.string.limitzeromode);
                            showView(getString(R.string.zeropowermode));
                            modeName.setText(getString(R.string.zeropowermode));
                            limitPowerView.setVisibility(View.GONE);
                            break;
                        case 2: // 限功率模式
                            controlMode = getString(R.string.limitzeromode);
                            showView(getString(R.string.limitzeromode));
                            modeName.setText(getString(R.string.limitzeromode));
                            // Only limit mode needs the rate, so only this case starts the rate
                            // and maximum-power reads.
                            getSiteRate();
                            break;
                        default:
                            break;
                        }
                        // Meter info is requested after every successful mode read, so dbExist is
                        // known before a mode is picked.
                        getDBInfor();
                    } else if (mode.equals("getPmax")) { // Read the maximum grid power
                        temp = Arrays.copyOfRange(result, 9, result.length);
                        if(temp.length < 3) {
                            return;
                        }
                        int pmax = ByteUtils.readInt(temp);
                        // Converts raw thousandths with an English locale so the decimal point is
                        // '.', as the dialog's parseFloat expects: 5000 becomes "5.000".
                        mPmax = String.format(Locale.ENGLISH, "%.3f", Float.valueOf(pmax/1000f));
                        Logger2.info(TAG," mPmax = "+pmax);
                        // Display is clamped to the maximum: rate 6000 with pmax 5000 shows
                        // "5.000"; rate 1500 shows "1.500".
                        if (modeValue > pmax) {
                            value1.setText(mPmax);
                        } else {
                            String float4 = String.format(Locale.ENGLISH, "%.3f", Float.valueOf(modeValue/1000f));
                            value1.setText(float4);
                        }
                    }
                } else {
                    // Any failed or unparsed read hides the power panel.
                    limitPowerView.setVisibility(View.GONE);
                }
                break;
            case "87":
            	ReadSingleRegisterResponse response2 = (ReadSingleRegisterResponse)intent.getSerializableExtra("RESPONSE");
                if(null != response2 && response2.isResolveOk() && response2.getValue() != null){
                    short deviceTypeVal = ByteUtils.readShort(response2.getValue());
					// Type code 0 means no meter; any other code marks a meter present and looks
					// up its model name.
					if (deviceTypeVal == 0) {
						dbExist = false;
					} else {
						dbExist = true;
						mDbName = MeterModel.getRawNameByCode(deviceTypeVal);
						Logger2.info(TAG, "READ_DB_TYPE,val:" + deviceTypeVal + ",mDbName:" + mDbName);
					}
                }
                break;
            	
            default:
                break;
            }
        }
    }
    
    /**
     * Backs the mode popup with a private copy of the labels, so later changes to the caller's
     * list are not seen until setItems runs again.
     */
    private class  ModeListAdapter extends BaseAdapter {

        class ViewHolder {
            public TextView nameText;
        }
        
        private List<String> items;
        
        /**
         * Creates the list on first use and then replaces its contents instead of keeping the
         * caller's reference.
         */
        public void setItems(List<String> items) {
            if (this.items == null) {
                this.items = new ArrayList<String>();
            }
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // Reports zero rows before setItems is first called, so an empty list view is drawn
            // rather than failing.
            return items == null?0:items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder from the tag, so the inflate and lookup happen
            // only for new rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item, null, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_model_name);
                
                // 使用缓存对象存储视图
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(items.get(position));
            return convertView;
        }
        
    }

     
}
