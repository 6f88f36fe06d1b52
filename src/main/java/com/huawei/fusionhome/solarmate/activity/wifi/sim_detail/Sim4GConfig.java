/*
 * Reads the four access-point values from the device over an open socket and broadcasts them as a
 * string array under action "read_sim_4g_in". The broadcast uses the same action and the same
 * "value" extra that ConfigSimCardActivity reads. startCommand runs the reads on a new thread, and
 * getAllData issues them in field order. Each read sends a ReadCommand through RegisterRequest and
 * decodes the reply as ASCII text.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.sim_detail;

import android.content.Context;
import android.content.Intent;

import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.ReadCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.net.Socket;
import java.util.Arrays;

public class Sim4GConfig
{
    private Context context;
    private Socket socket;
    private TcpHeadCommand headCommand;

    /**
     * 构造函数
     */
    public Sim4GConfig(ConnectService connectService, Socket socket, TcpHeadCommand headCommand)
    {
        context = connectService;
        this.socket = socket;
        this.headCommand = headCommand;
    }

    private void createCmd()
    {
        postResult(getAllData());
    }

    /**
     * 开启新的线程运行
     */
    public void startCommand()
    {
        // Runs the socket reads on a separate thread. Any exception posts a null array, which the
        // screen reports as a failed read.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    createCmd();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    postResult(null);
                }
            }
        }).start();
    }

    /**
     * 发送广播数据
     */
    private void postResult(String[] values)
    {
        Intent intent = new Intent("read_sim_4g_in");
        intent.putExtra("value", values);
        // Only receivers that hold this permission get the broadcast.
        context.sendBroadcast(intent, "com.pinnet.solar.permission.BROADCAST");
    }

    /**
     * 获取所有数据
     */
    public String[] getAllData()
    {
        // The array order 0 to 3 must match the field indices ConfigSimCardActivity uses in
        // handleData.
        String accessPoint = readData(43500, 16);
        String accessPointNumber = readData(43516, 16);
        String accessPointUser = readData(43532, 16);
        String accessPointPass = readData(43548, 16);
        return new String[]{accessPoint, accessPointNumber, accessPointUser, accessPointPass};
    }

    /**
     * 读取数据
     */
    private String readData(int address, int dataLength)
    {
        // Stays null when there is no response, when isResolveOk() is false, or when decoding throws. The
        // screen then leaves that field unchanged.
        String result = null;
        ReadCommand command = new ReadCommand(address, dataLength, "readCommand");
        RegisterRequest dealCommand = new RegisterRequest(context, socket, command, headCommand, -1);
        dealCommand.execute();
        Response response = dealCommand.getResponse();
        if (response != null && response.isResolveOk())
        {
            byte[] data = response.getReceiveMsg();
            try
            {
                // Drops the first 9 bytes of the reply and decodes the rest as ASCII. trim() then
                // strips leading and trailing characters at or below space, such as zero bytes. A
                // reply shorter than 9 bytes makes copyOfRange throw, so the result stays null.
                result = new String(Arrays.copyOfRange(data, 9, data.length), "ascii").trim();
            } catch (Exception ignored)
            {
            }
        }
        return result;
    }
}
