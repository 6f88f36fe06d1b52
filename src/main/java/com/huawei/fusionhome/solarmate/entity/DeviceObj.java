/*
 * Splits a device response into type-length-value items. Each item becomes an object holding its
 * type, its length and its value as ASCII text; for type 0x87 the object holds a device count
 * instead. resolveData ignores the fields of the object it is called on and returns a fresh list.
 */
package com.huawei.fusionhome.solarmate.entity;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 类描述：设备对象
 */
public class DeviceObj implements Serializable {
    
    private int deviceObjId; //类型
		
	private int objLength; //长度
	
	private String objValue; //值

        private int deviceNum; //设备数量
    
    public DeviceObj() {
    }
    
    public DeviceObj(int deviceObjId, int objLength, String objValue) {
        this.deviceObjId = deviceObjId;
        this.objLength = objLength;
        this.objValue = objValue;
    }

    public String getObjValue() {
        return objValue;
    }

    public void setDeviceNum(int deviceNum) {
        this.deviceNum = deviceNum;
    }

    /**
     * 功能描述：解析数据（每项为 类型、长度、值）
     */
    public List<DeviceObj> resolveData(byte[] respData) {
        List<DeviceObj> list = new ArrayList<DeviceObj>();
        if(respData != null){
            // 当前解析位置
        	int index=0;
        	int num = 0 ;
			// Each item needs two bytes, one for type and one for length. Parsing stops when the
			// declared value would run past the array, so a truncated tail is never read. For
			// example, with 5 bytes whose length byte says 2, the first item covers bytes 0–3 and
			// index moves to 4. Since 4 + 1 is not below 5, the lone last byte is dropped.
			while(index + 1 < respData.length){
				int id = ByteUtils.byteToInt(respData[index]);
				int len = ByteUtils.byteToInt(respData[index+1]);
				if(len < 0 || index + 2 + len > respData.length){
					break;
				}
				String value = "";
				try {
					byte[] subValue = Arrays.copyOfRange(respData, index+2, index+2+len);
					// 0x87 类型的值为设备数量
					if(id == 0x87){
                        if(subValue.length > 0){
                            num = ByteUtils.byteToInt(subValue[0]);
                        }
                    }else{
                        value = new String(subValue,"ASCII");
                    }
				} catch (UnsupportedEncodingException e) {
                    Logger2.error("DeviceObj", "resolveData", e);
				}
                DeviceObj o = new DeviceObj(id,len,value);
				if(id == 0x87){
                    o.setDeviceNum(num);
                }
                list.add(o);
				index += (2+len);
			}
        }
        return list;
    }

    @Override
    public String toString() {
        return  "DeviceObj [deviceObjId=" + deviceObjId + ", objLength="
                + objLength + ", objValue=" + objValue + ", deviceNum="
                + deviceNum + "]";
    }
}
