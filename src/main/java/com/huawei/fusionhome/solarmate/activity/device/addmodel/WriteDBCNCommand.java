/*
 * Writes a value to device registers over an open socket after a fixed delay. The caller stores
 * the address, count, value and type with writeData, then calls startCommand. That posts to the
 * shared info-request handler, which waits 1.5 s and sends either a single-register or a
 * multi-register write through RegisterRequest. If building or sending throws, a local broadcast
 * reports the failure; its action is the type number and it carries the value.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.InfoRequestManager;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command.TcpHeadCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteCommand;
import com.huawei.fusionhome.solarmate.protocol.command.WriteMultipleCommand;
import com.huawei.fusionhome.solarmate.filetransfer.RegisterRequest;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.net.Socket;

public class WriteDBCNCommand {
    public static final String TAG = "AddModelConfig";
    private TcpHeadCommand headCommand ;
    private Socket socket;
    private Context context;
    private int mNumber;
    private int mAddress;
    private int mValue;
    private int mType;

    /**
     * The ConnectService is kept as the Context used for requests and broadcasts.
     */
    public WriteDBCNCommand(ConnectService context, Socket socket, TcpHeadCommand headCommand) {
        this.context = context;
        this.socket = socket;
        this.headCommand = headCommand;
    }

    /**
     * Must be called before startCommand. value must be a decimal integer string: "5" becomes 5,
     * while "abc" throws NumberFormatException here rather than inside the handler task.
     */
    public void writeData(int address,int number,String value,int type){
        mAddress= address;
        mNumber= number;
        mValue= Integer.parseInt(value);
        mType= type;
    }

    public void startCommand(){
        InfoRequestManager.getInfoRequestManagerInstance().getInfoRequestHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep runs on the handler's thread, which holds back other tasks posted
                    // to that handler for 1.5 s.
                    Thread.sleep(1500);
                    createCmd();
                }catch (Exception e) {
                    Logger2.warn(TAG, "postResultErr msg = " + e.getMessage(), e);
                    postResultErr();
                }
            }
        });
    }
    private void writeSingleCommand(int address,int value) {
        WriteCommand cmd = new WriteCommand(address, value, "writeCommand");
        RegisterRequest request = new RegisterRequest(context, socket, cmd, headCommand, mType);
        request.execute();
    }
    private void writeMutilCommand(int address,int number,byte[] value) {
            WriteMultipleCommand cmd = new WriteMultipleCommand(address, number, value,"WriteMutilCommand" );
            RegisterRequest request = new RegisterRequest(context, socket, cmd, headCommand, mType);
            request.execute();
    }

    private void createCmd(){
        // A count of 1 uses a single-register write; any other count sends the bytes from
        // ByteUtils.intToBytes along with that count.
        if (mNumber == 1){
            writeSingleCommand(mAddress,mValue);
        }else{
            byte[] value1 = ByteUtils.intToBytes(mValue);
            writeMutilCommand(mAddress,mNumber,value1);
        }
    }
    /**
     * 发往接收数据的接口，无数据返回，特殊情况作处理
     */
    private void postResultErr() {
        // The action is the type written as text; for example, type 166 gives "166", so a receiver
        // registered for that action sees the failure.
        Intent intent = new Intent("" + mType);
        intent.putExtra("mValue",mValue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
