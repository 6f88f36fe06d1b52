/*
 * Parses the upload start reply and works out how many data frames the file needs. After
 * CommandResponse accepts the frame, it reads the file type, a 4-byte file length at 11-14 and a
 * one-byte frame length at 15. Bytes 16 onward are kept as custom data, exposed through
 * getCustomData next to getFrameCount.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * 文件上传的初始化信息
 *
 */

public class FileUpLoadStartResponse extends CommandResponse {

	private int childFunCode, dataLength, fileType, fileLength, dataFrameLength;
	private byte[] customData;
	public byte[] getCustomData() {
		if (customData != null)
		return Arrays.copyOfRange(customData, 0, customData.length);
		else 
			return null;
	}

	public int getFrameCount() {
		return frameCount;
	}

	private int frameCount;

	/**
	 * 解析返回数据
	 * 
	 */
	@Override
	public Response resolve(byte[] request, byte[] response) {

		super.resolve(request, response);
		if (isResolveOk()) {// 解析成功
			childFunCode = ByteUtils.byteToInt(response[8]);
			dataLength = ByteUtils.byteToInt(response[9]);
			fileType = ByteUtils.byteToInt(response[10]);
			fileLength = ByteUtils.bytesToInt32(Arrays.copyOfRange(response, 11, 15));
			dataFrameLength = ByteUtils.byteToUnsignedInt(response[15]);
			customData = Arrays.copyOfRange(response, 16, response.length);
			// Ceiling division: a 1000-byte file with 200-byte frames gives 5, and 1001 bytes
			// gives 6. A frame length of 0 makes the quotient infinite, and the int cast then
			// yields Integer.MAX_VALUE.
			frameCount = (int)Math.ceil((double)fileLength / (double)dataFrameLength);
			setResolveOk(true);
			setDesp("解析正常");
		} else {// 解析失败

		}
		return this;
	}

	@Override
	public String toString() {
		return "FileUpLoadStartResponse [funCode=" + getFunCode()
				+ ", childFunCode=" + childFunCode + ", dataLength="
				+ dataLength + ", fileType=" + fileType + ", fileLength="
				+ fileLength + ", dataFrameLength=" + dataFrameLength
				+ ", customData=" + Arrays.toString(customData) + "]";
	}
}
