/*
 * Guides replacement of the box. It registers a local receiver for "186" and "185", asks
 * ConnectService to enter replacement mode by writing "1", requests register 37254, and then
 * builds the views. A "186" reply whose value is 2 marks box communication as normal and turns the
 * confirm button into a next-step button. Any other value shows an error, and the button then
 * closes the screen. Next step hides step one and runs an optimizer scan. The scan either lists
 * optimizers whose status is 0, 2 or 3, or shows the finish panel when none match. Destroying the
 * activity writes "0" to leave replacement mode.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ReplaceBoxActivity extends Activity implements View.OnClickListener {
    private static final String TAG = ReplaceBoxActivity.class.getSimpleName();
    /**
     * Step-one panel. It is hidden once the scan starts.
     */
    private ViewGroup stepOne;
    /**
     * Step-three panel shown when the scan finds no matching optimizers.
     */
    private ViewGroup stepThreeCaseOne;
    /**
     * Step-three panel holding the list of matching optimizers.
     */
    private ViewGroup stepThreeCaseTwo;

    private RecyclerView mOptimizerlist;
    private OptimizerDataAdapter mAdapter;
    private TextView stepOneDes;
    private TextView stepOneCon;
    private ImageView plcimage;


    /**
     * The receiver is registered in onCreate and unregistered in onStop, so replies that arrive
     * after the screen stops are not handled.
     */
    private BroadcastReceiver mInnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "186":
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] msg = response.getReceiveMsg();
                        // The reply's data starts at byte 9. For example, an 11-byte message
                        // leaves a 2-byte data area, which is read with ByteUtils.getShortValue.
                        byte[] dataArea = Arrays.copyOfRange(msg, 9, msg.length);
                        int i = ByteUtils.getShortValue(dataArea);
                        // Only the value 2 counts as normal. Every other value takes the error
                        // path.
                        if (i == 2) {
                            setRuningNormal();
                        } else {
                            setRunningWrong();
                        }
                    } else {
                        // A failed or null reply leaves the texts as the layout set them.
                        Logger2.debug(TAG, " RequestType.READ_PLC_STATUS err");
                    }
                    break;
                case "185":
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * The confirm text set here doubles as state: onClick compares it with make_sure to decide to
     * finish.
     */
    private void setRunningWrong() {
        this.stepOneDes.setText(R.string.box_communications_error);
        this.stepOneCon.setText(R.string.make_sure);
    }

    /**
     * Setting next_step here is what lets the confirm button advance to secondStep.
     */
    private void setRuningNormal() {
        this.stepOneDes.setText(R.string.box_communications_normal);
        plcimage.setImageResource(R.drawable.plc_box_green);
        this.stepOneCon.setText(R.string.next_step);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replace_box);
        registerBroadcast();
        sendComand();
        initView();

    }

    /**
     * Replacement mode is requested before the status read. Both requests go to ConnectService,
     * and their replies come back as broadcasts.
     */
    private void sendComand() {
        makeReplace();
        readPlcStatus();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_head_mid);
        title.setText(R.string.replace_box);

        stepOne = (ViewGroup) findViewById(R.id.step_1);
        stepThreeCaseOne = (ViewGroup) findViewById(R.id.step_3_case_1);
        View caseOneFinish = findViewById(R.id.step_3_case_1_finish);
        caseOneFinish.setOnClickListener(this);
        stepOneDes = (TextView) findViewById(R.id.step_1_description);
        stepOneCon = (TextView) findViewById(R.id.step_1_confirm);
        stepOneCon.setOnClickListener(this);
        mOptimizerlist = (RecyclerView) findViewById(R.id.step_3_case_2_optimizer_list);
        stepThreeCaseTwo = (ViewGroup) findViewById(R.id.step_3_case_2);
// 使用LinearLayoutManager
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        plcimage = (ImageView) findViewById(R.id.plcimage);
        mOptimizerlist.setLayoutManager(llm);
        mOptimizerlist.setItemAnimator(new DefaultItemAnimator()); //设置动画效果
        // A divider is drawn between the rows of the vertical list.
        mOptimizerlist.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mAdapter = new OptimizerDataAdapter(LayoutInflater.from(this), this);
        mOptimizerlist.setAdapter(mAdapter);
    }

    /**
     * TAG 2 with ADDR_OFFSET and REGISTER_NUM asks for one register at 37254. The value 186
     * matches the receiver's "186" branch.
     */
    private void readPlcStatus() {
        Intent readNumberIntent = new Intent(this, ConnectService.class);
        readNumberIntent.putExtra("TAG", 2);
        readNumberIntent.putExtra("value", 186);
        readNumberIntent.putExtra("ADDR_OFFSET", 37254);
        readNumberIntent.putExtra("REGISTER_NUM", 1);
        startService(readNumberIntent);
    }

    /**
     * Shares every extra with stopReplace except value: "1" here and "0" there.
     */
    private void makeReplace() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1089);
        intent.putExtra("value", "1");
        intent.putExtra("expert_name", 185);
        intent.putExtra("1070", "45039");
        intent.putExtra("1071", "1");
        startService(intent);
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("186");
        // "185" is registered, but its branch does nothing.
        filter.addAction("185");//设置替换中
        LocalBroadcastManager.getInstance(this).registerReceiver(mInnerReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.step_1_confirm:
                // The action depends on the text set by setRunningWrong or setRuningNormal. Any
                // text matching neither string makes the tap do nothing.
                String text = String.valueOf(((TextView) v).getText());
                if (text.equals(getString(R.string.make_sure))) {
                    finish();
                } else if (text.equals(getString(R.string.next_step))) {
                    secondStep();
                }
                break;
            case R.id.step_3_case_1_finish:
                finish();
                break;
        }

    }

    /**
     * Step one is hidden first, so its confirm button cannot start a second scan.
     */
    private void secondStep() {
        stepOne.setVisibility(View.GONE);
        AutoScanOptimizerPresenter scanOptimizerPresenter = new AutoScanOptimizerPresenter(this);
        scanOptimizerPresenter.start(
                new ScanResultListener()
        );
    }


    /**
     * Leaves replacement mode whenever the activity is destroyed, including after either finish
     * path in onClick.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopReplace();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInnerReceiver);
    }

    private void stopReplace() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1089);
        intent.putExtra("value", "0");
        intent.putExtra("expert_name", 185);
        intent.putExtra("1070", "45039");
        intent.putExtra("1071", "1");
        startService(intent);
    }


    /**
     * Routes scan results to one of the two step-three panels. Refresh notices are ignored.
     */
    private class ScanResultListener implements PlcItemsCallback {
        @Override
        public void onPlcItemsLoaded(ArrayList<OptimizerFileData.PLCItem> allLis) {
            ArrayList<OptimizerFileData.PLCItem> plcItems = filterPlcItems(allLis);
            if (plcItems.isEmpty()) {
                thirdStepOne();
            } else {
                thirdStepTwo(plcItems);
            }
        }

        @Override
        public void notifyRefresh() {
        }
    }

    /**
     * Only this panel is made visible. The other step-three panel keeps its current visibility.
     */
    private void thirdStepTwo(ArrayList<OptimizerFileData.PLCItem> plcItems) {
        stepThreeCaseTwo.setVisibility(View.VISIBLE);
        mAdapter.setData(plcItems);
    }

    private void thirdStepOne() {
        stepThreeCaseOne.setVisibility(View.VISIBLE);
    }


    /**
     * Builds a new list and leaves the input unchanged. Example: items with status 1, 0, 3 and 4
     * give a list holding the items with 0 and 3.
     */
    private ArrayList<OptimizerFileData.PLCItem> filterPlcItems(ArrayList<OptimizerFileData.PLCItem> allLis) {
        ArrayList<OptimizerFileData.PLCItem> plcItems = new ArrayList<>();
        for (OptimizerFileData.PLCItem plcItem : allLis) {
            int statu = plcItem.getStatu();
            if (statu == 0 || statu == 2 || statu == 3) {
                plcItems.add(plcItem);
            }
        }
        return plcItems;
    }


}
