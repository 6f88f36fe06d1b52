/*
 * Converts between a module location file and its objects in both directions. wrapData reads a
 * 50-byte header with one setter per field, then hands the remaining bytes to
 * OptimizerLocationFileData.setData as 32-byte records. creatData builds the same layout from a
 * list of PvModuleInfo. Much of the header it writes is fixed: version V100, a 10 by 10 matrix, a
 * describe length of 2 and a six-byte text. The time comes from the clock and the inverter serial
 * from stored preferences.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class OptimizerLocationFileParser {
    private static final String TAG = "OptimizerLocationFileParser";

    /**
     * Header layout: 0-3 version, 4-7 time, 8-27 inverter serial, 28-29 record count, 30-37 four
     * reserved two-byte values, 38-41 matrix width and length, 42-43 describe length, 44-49
     * describe text. The text is always read as six bytes, whatever the length field says. A null
     * or empty array gives an empty object with null strings. Any other array must hold at least
     * 50 bytes, since Arrays.copyOfRange throws when a start index passes the end.
     */
    public static OptimizerLocationFileData wrapData( byte[] value) {
        OptimizerLocationFileData optimizerFile = new OptimizerLocationFileData();
        if (value == null || value.length == 0) {
            return optimizerFile;
        }

        optimizerFile.setFileVersionName(Arrays.copyOfRange(value, 0, 4));

        optimizerFile.setTime(Arrays.copyOfRange(value, 4, 8));

        optimizerFile.setInvertSn(Arrays.copyOfRange(value, 8, 28));

        optimizerFile.setInvertNum(Arrays.copyOfRange(value, 28, 30));

        optimizerFile.setReservedZeroRow(Arrays.copyOfRange(value, 30, 32));

        optimizerFile.setReservedZeroCol(Arrays.copyOfRange(value, 32, 34));

        optimizerFile.setReservedOneRow(Arrays.copyOfRange(value, 34, 36));

        optimizerFile.setReservedOneCol(Arrays.copyOfRange(value, 36, 38));

        optimizerFile.setMatrixWidth(Arrays.copyOfRange(value, 38, 40));

        optimizerFile.setMatrixLength(Arrays.copyOfRange(value, 40, 42));

        optimizerFile.setmDescribeLenth(Arrays.copyOfRange(value, 42, 44));

        optimizerFile.setmDescribe(Arrays.copyOfRange(value, 44, 50));

        int prefixLen = 50;
        // setInvertNum has already run at this point, so setData knows how many records to read.
        optimizerFile.setData(Arrays.copyOfRange(value, prefixLen, value.length));

        return optimizerFile;
    }

    /**
     * Returns an array of 50 + 32 × size bytes: the header, then module z at offset 50 + 32z.
     * Example: three modules give 146 bytes, with the last module at 114. A null list yields an
     * empty array. Bytes not written stay zero because every buffer starts zero-filled.
     */
    public static byte[] creatData(List<PvModuleInfo> pvModuleInfoList) {
        //header的长度是50
        //一个pv的长度是32
        if (pvModuleInfoList == null){
            return new byte[0];
        }
        // 计算总长度（包括header和所有pvModuleInfoList的数据）
        int totalLength=50+pvModuleInfoList.size()*32;
        byte[] totaldata=new byte[totalLength];
        byte[] mVersionNamebyte = "V100".getBytes(Charset.forName("UTF-8"));
        Logger2.debug(TAG, Arrays.toString(mVersionNamebyte));
        // The time is stored as whole seconds since the epoch, cast to int.
        byte[] mTimebyte = ByteUtils.intToBytes((int) (System.currentTimeMillis() / 1000));
        // The inverter serial is read from stored preferences under inverter_esn and encoded as
        // UTF-8.
        String r = PreferencesUtils.getInstance().getString("inverter_esn");

        byte[] ele=r.getBytes(Charset.forName("UTF-8"));

        byte[] esnbyte={};
        if (ele.length>20){
            esnbyte=new byte[20];
        }else {
            // A serial of up to 20 bytes is copied into a zero-filled buffer. The parser's trim
            // removes the trailing zeros when it reads the serial back.
            esnbyte=new byte[20];
            System.arraycopy(ele, 0,esnbyte, 0,ele.length);
        }
        Logger2.debug(TAG, Arrays.toString(ele));
        //有多少个
        byte[] pvnumbebyte = ByteUtils.shortToBytes((short)(pvModuleInfoList.size()));
        byte[] reserved = new byte[8];
        byte[] matrixWidthybte=ByteUtils.shortToBytes((short)(10));
        byte[] matrixLengthbyte=ByteUtils.shortToBytes((short)(10));
        byte[] describeLengthbyte=ByteUtils.shortToBytes((short)(2));
        // These six bytes exactly fill 44-49, the slice the parser reads as the description.
        byte[]  describebyte=("testtt").getBytes(Charset.forName("UTF-8"));


        //创建头byte
        byte[] headerData=new byte[50];
        System.arraycopy(mVersionNamebyte, 0, headerData, 0, mVersionNamebyte.length);
        //版本占位完成第0到3
        System.arraycopy(mTimebyte, 0, headerData, 4, mTimebyte.length);
        //时间占位完成第4到7
        System.arraycopy(esnbyte, 0, headerData, 8, esnbyte.length);
        //esn占位完成第8到27
        System.arraycopy(pvnumbebyte, 0, headerData, 28, pvnumbebyte.length);
        // pv个数占位完成第28到29


        //reserved 写入第36到43，其后部分被后续字段覆盖
        System.arraycopy(reserved, 0, headerData, 36, reserved.length);




        // 矩阵宽度占位完成第38到39
        System.arraycopy(matrixWidthybte, 0, headerData, 38, matrixWidthybte.length);

        // 矩阵长度占位完成第40到41
        System.arraycopy(matrixLengthbyte, 0, headerData, 40, matrixLengthbyte.length);

        //字符串长度占位完成第42到43
        System.arraycopy(describeLengthbyte, 0, headerData, 42, describeLengthbyte.length);

        //字符串描述完成第44到49
        System.arraycopy(describebyte, 0, headerData, 44, describebyte.length);




        System.arraycopy(headerData, 0, totaldata, 0, headerData.length);

        Logger2.debug(TAG, Arrays.toString(headerData));


//        内容
        for (int z = 0; z < pvModuleInfoList.size(); z++) {
            // Each record is built in its own 32-byte buffer, using the offsets that
            // OptimizerLocationFileData.setData reads back.
            byte[] contentData=new byte[32];
            //遍历 pvModuleInfoList 构建矩阵
            PvModuleInfo pvModuleInfo = pvModuleInfoList.get(z);
            //pv的sn号
            String psn = pvModuleInfo.getPlcSn();
            byte[] psnbyte = psn.getBytes(Charset.forName("UTF-8"));
            byte[] pvschbyte={};
            if (psnbyte.length>20){
                pvschbyte=new byte[20];
            }else {
                // A module serial gets the same zero-filled 20-byte handling as the inverter
                // serial.
                pvschbyte=new byte[20];
                System.arraycopy(psnbyte, 0,pvschbyte, 0,psnbyte.length);
            }
            byte[] pvNo=ByteUtils.intToBytes2(pvModuleInfo.getPvNo());
            //逆变器接入的id
            byte[] oppositeLocNo=ByteUtils.intToBytes2(pvModuleInfo.getOppositeLocNo());
            byte[] xLocationbyte=ByteUtils.intToBytes2(pvModuleInfo.getXLocation());
            //优化器所在的左到右数
            byte[] yLocationbyte=ByteUtils.intToBytes2(pvModuleInfo.getYLocation());
//            优化器上到下数
            byte[] rotateAngle=ByteUtils.intToBytes2(pvModuleInfo.getRotateAngle());
            //旋转角度
            byte[] groupNobyte=ByteUtils.intToBytes2(pvModuleInfo.getGroupNo());
            // 优化器分组
            System.arraycopy(pvschbyte, 0, contentData, 0, pvschbyte.length);
            //pv的sn号占位完成第0到19
            System.arraycopy(pvNo, 0, contentData, 20, pvNo.length);
            //pv的编号占位完成第20-21
            System.arraycopy(oppositeLocNo, 0, contentData, 22, oppositeLocNo.length);
            //逆变器接入的id占位完成第22-23
            System.arraycopy(xLocationbyte, 0, contentData, 24, xLocationbyte.length);
            //优化器所在的左到右数占位完成第24-25
            System.arraycopy(yLocationbyte, 0, contentData, 26, yLocationbyte.length);
            //优化器上到下数占位完成第26-27
            System.arraycopy(rotateAngle, 0, contentData, 28, rotateAngle.length);
            //旋转角度占位完成第28-29
            System.arraycopy(groupNobyte, 0, contentData, 30, groupNobyte.length);
            //优化器分组占位完成第30-31


            System.arraycopy(contentData, 0, totaldata, z * 32 + 50, contentData.length);
        }

        Logger2.debug(TAG, Arrays.toString(totaldata));
        return totaldata;

    }

}
