/*
 * Parses a device information query reply. After base validation it reads the function code at
 * byte 7. If that code is 0xAB, the next two bytes are an error code that AbnormalTable turns into
 * text, and the reply is marked unresolved. Otherwise the six header bytes 8-13 are read and
 * everything from byte 14 on goes to DeviceObj.resolveData to build the object list.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.entity.DeviceObj;
import com.huawei.fusionhome.solarmate.utils.AbnormalTable;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 设备信息查询
 * 
 */
public class DeviceQueryResponse extends Response {
	private int funCode, meiType, readDevId, conformityLevel,
			more, nextObjId, objNum;
	private List<DeviceObj> result;

	/**
	 * 构造函数
	 * 
	 */
	public DeviceQueryResponse() {
		super();
	}

	/**
	 * 解析通信数据
	 * 
	 */
	@Override
	public Response resolve(byte[] request, byte[] response) {
		/**
		 * 此处完成数据有效性校验
		 */
		super.resolve(request, response);
		// The error check runs only after the base check passes, so a frame the base rejects never
		// reaches the error-code lookup.
		if (isResolveOk()) {
			
			funCode = ByteUtils.byteToUnsignedInt(response[7]);
			if (funCode == 0xAB) {// 如果错误码
				// The error code sits at bytes 8-9. The reply is marked unresolved with the error's
				// description; the other fields keep 0 and null.
				int starteIndex = 8;
				int endIndex = 8 + 2;

				String result = AbnormalTable
						.describeError(ByteUtils.bytesToInt(Arrays.copyOfRange(response,
								starteIndex, endIndex)));// 根据错误码返回描述信息
				setResolveOk(false);
				setDesp(result);
				return this;
			}
			/**
			 * 正确码根据数据格式继续解析
			 */
			meiType = ByteUtils.byteToUnsignedInt(response[8]);
			readDevId = ByteUtils.byteToUnsignedInt(response[9]);
			conformityLevel = ByteUtils.byteToUnsignedInt(response[10]);
			more = ByteUtils.byteToUnsignedInt(response[11]);
			nextObjId = ByteUtils.byteToUnsignedInt(response[12]);
			objNum = ByteUtils.byteToUnsignedInt(response[13]);
			// The list is built only from bytes 14 to the array end. objNum and more are stored
			// for toString and do not limit the slice.
			result = new DeviceObj().resolveData(Arrays.copyOfRange(response,
					14, response.length));
		} else {
			/**
			 * 数据有效性校验失败，终止解析
			 */
		}
		return this;
	}

	@Override
	public String toString() {
		return "DeviceQueryResponse [funCode=" + funCode + ", meiType="
				+ meiType + ", readDevId=" + readDevId + ", conformityLevel="
				+ conformityLevel + ", more=" + more + ", nextObjId="
				+ nextObjId + ", objNum=" + objNum + ", result=" + result + "]";
	}
}
