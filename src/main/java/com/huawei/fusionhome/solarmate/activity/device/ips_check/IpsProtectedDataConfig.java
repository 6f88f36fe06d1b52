/*
 * Reads five groups of protection registers from the device over a socket and broadcasts them
 * locally to the page. When called for the IPS check, it also builds a report string for
 * IPSCheckReport. startCommand posts the work to the InfoRequestManager handler thread, and
 * createCmd then picks getAllData (which reads and reports) or getIpsRegData (which only reads).
 * Each group comes from readProtectedData, which sends one ReadCommand per item through
 * RegisterRequest on the shared socket and TcpHeadCommand. postResult ends every run with a
 * broadcast, including runs that throw.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Arrays;

public class IpsProtectedDataConfig
{
    public static final String TAG = "IpsProtectedDataConfig";
    /**
     * SUC and ERR are the first element of the int array returned by startRegisterCommandX; only a
     * SUC array carries a second element holding the value.
     */
    public static final int SUC = 1;
    public static final int ERR = 0;
    
    // 5详细项，项目占用register_number。
    private static final int SIMPLE_LENGTH = 5;
    /**
     * SIMPLE_NUMBER[i] is the register count read for item i, and ADDRESS_OFFSET[i] is that item's
     * offset from the group's start address. The offsets 0, 1, 3, 4, 6 follow from the counts 1,
     * 2, 1, 2, 1, so one group spans seven registers, the same step as between the start addresses
     * in getIpsRegData.
     */
    private static final int[] SIMPLE_NUMBER = {1, 2, 1, 2, 1};
    // 描述第n项，相对地址。
    private static final int[] ADDRESS_OFFSET = {0, 1, 3, 4, 6};
    
    /**
     * Report text built by getAllData, with values joined by "*"; it is kept across calls and
     * emptied only when it contains 65535.
     */
    StringBuffer sbReport = new StringBuffer();
    DecimalFormat df = new DecimalFormat("######0.00");
    
    private Context context;
    private Socket socket;
    private TcpHeadCommand headCommand;
    
    public IpsProtectedDataConfig(Context context, Socket socket, TcpHeadCommand headCommand)
    {
        this.context = context;
        this.socket = socket;
        this.headCommand = headCommand;
    }
    
    /**
     * Reads register_number registers from register_address and returns {SUC, value} when the
     * reply resolves, with the value built from the reply bytes after the first nine; otherwise it
     * returns {ERR}.
     */
    private int[] startRegisterCommandX(TcpHeadCommand tcpHeadCommand, int register_address, int register_number)
    {
        ReadCommand readCommand = new ReadCommand(register_address, register_number, "readCommand");
        RegisterRequest registerRequest =
                new RegisterRequest(context, socket, readCommand, tcpHeadCommand, -1);
        registerRequest.execute();
        
        Response response = registerRequest.getResponse();
        if (response != null && response.isResolveOk())
        {
            return new int[] {SUC, ByteUtils.bytesToInt(Arrays.copyOfRange(response.getReceiveMsg(), 9,
                    response.getReceiveMsg().length))};
        }
        return new int[] {ERR};
    }
    
    /**
     * 发送数据到页面
     * 
     * @param data
     */
    private void postResult(long[][] data, boolean isCallByIps)
    {
        // Receivers listen for the action "ips_protected_data"; the bundle under the same key
        // holds one long array per group, keyed ips_protected_data0 to ips_protected_data4.
        Intent intent = new Intent("ips_protected_data");
        Bundle bd = new Bundle();
        // For the IPS check this does one more network read, of register 51259, even on the error
        // path, and puts the resulting int array in the extra "ips_protected_data0".
        if (isCallByIps)
        {
            intent.putExtra("ips_protected_data0",
                    startRegisterCommandX(headCommand, 51259, 1));
        }
        intent.putExtra("ips_protected_data", bd);

        if (data != null)
        {
            int length = data.length;
            // Only a five-group result is posted; null (sent after an exception) or any other
            // length leaves the bundle empty, so receivers must cope with missing arrays.
            if(length == 5)
            {
                for (int i = 0; i < length; i++)
                {
                    // 51210开始
                    bd.putLongArray("ips_protected_data" + i, data[i]);
                }
            }            
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    private Response startRegisterCommand(TcpHeadCommand tcpHeadCommand, int register_address, int register_number)
    {
        ReadCommand readCommand = new ReadCommand(register_address, register_number, "readCommand");
        RegisterRequest registerRequest =
                new RegisterRequest(context, socket, readCommand, tcpHeadCommand, -1);
        registerRequest.execute();
        
        return registerRequest.getResponse();
    }
    
    /**
     * data[0] is a status word and data[1..5] are the five item values. Bit 0 of the status is
     * always set, and a failed item i sets bit 4+i and leaves its value 0; for example, items 1
     * and 3 failing gives 1 | 32 | 128 = 161.
     */
    private long[] readProtectedData(TcpHeadCommand tcpHeadCommand, int startAddress)
    {
    	long[] data = new long[SIMPLE_LENGTH+1];
    	long result = 1;
        for (int i = 0; i < SIMPLE_LENGTH; i++)
        {
            Response response = startRegisterCommand(tcpHeadCommand, startAddress + ADDRESS_OFFSET[i],
                    SIMPLE_NUMBER[i]);
            // A reply that does not resolve, has no bytes or is shorter than nine bytes counts as
            // a failure for that item.
            if (response != null && response.isResolveOk() && response.getReceiveMsg() != null
                    && response.getReceiveMsg().length >= 9)
            {// 长度大于等于9才是合法的回复
                // One-register items are converted with bytesToLong; two-register items go through
                // a hex string and hexToLong.
                if (SIMPLE_NUMBER[i] == 1)
                {
                    byte[] bt =
                            Arrays.copyOfRange(response.getReceiveMsg(), 9, response.getReceiveMsg().length);
                    Logger2.info(TAG, "data:" + i + ":" + ByteUtils.bytesToHexString(bt));
										data[i + 1] = ByteUtils.bytesToLong(bt);
										result |= 1;
                }
                else
                {
                    byte[] bt =
                            Arrays.copyOfRange(response.getReceiveMsg(), 9, response.getReceiveMsg().length);
                    Logger2.info(TAG, "data:" + i + ":" + ByteUtils.bytesToHexString(bt));
										data[i + 1] = ByteUtils.hexToLong(ByteUtils.bytesToHexString(bt));
										result |= 1;
                }
            }
            else
            {
                data[i + 1] = 0l;
								result |= 16 << i;
            }
        }
        data[0] = result;
        return data;
    }
    
    /**
     * Reads groups starting at 51210, 51217, 51224, 51231 and 51238, which is 25 sequential
     * requests, so it must run off the UI thread, as startCommand arranges.
     */
    public long[][] getIpsRegData()
    {
        return new long[][] {readProtectedData(headCommand, 51210),
                readProtectedData(headCommand, 51217), readProtectedData(headCommand, 51224),
                readProtectedData(headCommand, 51231), readProtectedData(headCommand, 51238)};
    }
    
    // Ips Config long[][]
    public long[][] getAllData()
    {
        // 读取数据
        long[][] data = getIpsRegData();
        // k is the group index 0 to 4, and m is the position within the group's array; m == 0 is
        // the status word and is left out of the report.
        int k = 0;
        for (long[] dt : data)
        {
            // 解析打包数据
            if (k > 4)
                k = 0;
            
            // report
            StringBuffer sbLog = new StringBuffer("");
            int m = 0;
            for (long dt0 : dt)
            {
                sbLog.append("" + dt0 + ",");
                
                // report
                if (k < 3)
                {
                    // Groups 0 to 2 report the items at m 1 and 3 divided by 10, so 500 becomes
                    // "50.0*". Groups 3 and 4 divide those items by 100 and pass them through
                    // DeviceConfig.formatDouble. All other items are appended unscaled.
                    if (m == 1 || m == 3)
                        sbReport.append(dt0 / 10.0 + "*");
                    else if (m != 0)
                        sbReport.append(dt0 + "*");
                }
                else
                {
                    if (m == 1 || m == 3)
                        sbReport.append(DeviceConfig.formatDouble(dt0 / 100.0) + "*");
                    else if (m != 0)
                        sbReport.append(dt0 + "*");
                }
                m++;
            }
            k++;
            Log.e(TAG, sbLog.toString());
        }
        
        // Any 65535 in the report text discards the whole report, so IPSCheckReport receives only
        // text without it.
        if (sbReport.toString().contains("65535"))
        {// 包含0xffff
            sbReport.setLength(0);// 清空
        }
        else
        {// 不包含
            Logger2.error(TAG, "sbReport = " + sbReport.toString());
            // 保存Report头
            IPSCheckReport.getInstance().setData(sbReport.toString());
        }
        
        return data;
    }
    
    /**
     * 读取保护参数并发送结果
     * 
     * @param isCallByIps true时生成报告并读取51259寄存器
     */
    private void createCmd(boolean isCallByIps)
    {
        // Only the IPS path builds the report; both paths then broadcast the raw groups.
        if (isCallByIps)
        {
            postResult(getAllData(), isCallByIps);
        }
        else
        {
            postResult(getIpsRegData(), isCallByIps);
        }
    }
    
    /**
     * 在请求线程中读取数据，出错时发送空数据
     * 
     * @param isCallByIps true时生成报告并读取51259寄存器
     */
    public void startCommand(boolean isCallByIps)
    {
        // 在子线程中请求
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Any exception during the reads is logged and answered with a broadcast that
                    // carries no group data, so listeners still get a reply.
                    createCmd(isCallByIps);
                }
                catch (Exception e)
                {
                    Logger2.warn(TAG, " msg = " + e.getMessage(), e);
                    postResult(null, isCallByIps);
                }
            }
        });
    }
}
