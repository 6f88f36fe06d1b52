/*
 * Builds the request header: a two-byte flag, a zero protocol identifier, the two-byte length held
 * in the base class and a one-byte unit id. The flag defaults to 1 and can be changed with setFlag
 * before toBytes is called.
 */
package com.huawei.fusionhome.solarmate.protocol.command;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

/**
 * TCP头文件
 */
public class TcpHeadCommand extends BaseCommand {


    /**
     *透传报文头
     */
    private  int flag=1;
    private int unitId;

    public TcpHeadCommand(int funCode, int unitId) {
        super(funCode, "headName");
        this.unitId=unitId;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }


    @Override
    public String toString() {
        return "TCPHeadCommand [flag="+flag+", protocolFlag=0x0000, dataLength=" + (int) getFunCode() +
                ", unitFlag=5]";
    }

    @Override
    public byte[] toBytes() {
        // When logged in with the special access type, the unit id is overwritten with 100 and
        // stays 100 for any later call on this object.
        if (DeviceConfig.isLoggedIn() && SolarUtils.isAccessTypeSpecial()) {
            unitId = 100;
        }
        ByteBuilder builder = new ByteBuilder();
        // Parses the constant string to zero on each call, so the protocol field is always two
        // zero bytes.
        short protocolFlag = (short) CommonUtils.hexStringToInt("0x0000");
        builder.append((short)flag);
        builder.append(protocolFlag);
        builder.append(getFunCode());
        builder.append((byte)unitId);
        return builder.toByteArray();
    }


}
