/*
 * Parses one uploaded file-data frame. Once CommandResponse accepts it, it reads header bytes 8-10
 * and a 2-byte unsigned frame number at 11-12. Everything from byte 13 to the array end is kept as
 * the frame payload.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * 文件上传数据包返回内容
 *
 */

public class FileUpLoadDataResponse extends CommandResponse {

	private int childFunCode, dataLength, fileType, frameNum;
	private byte[] frameData;

	public FileUpLoadDataResponse() {
		super();
	}

	/**
	 * Hands out a copy, so callers cannot alter the stored payload. Before any successful resolve
	 * it returns null.
	 */
	public byte[] getFrameData() {
		if (frameData != null)
			return Arrays.copyOfRange(frameData, 0, frameData.length);
		else
			return null;
	}

	@Override
	public Response resolve(byte[] request, byte[] response) {

		super.resolve(request, response);
		if (isResolveOk()) {// 解析成功
			childFunCode = ByteUtils.byteToInt(response[8]);
			dataLength = ByteUtils.byteToInt(response[9]);
			fileType = ByteUtils.byteToInt(response[10]);
			frameNum = ByteUtils.bytesToUnsignedShort(Arrays.copyOfRange(response, 11, 13));
			// A 13-byte array yields an empty payload rather than null.
			frameData = Arrays.copyOfRange(response, 13, response.length);

		}else {//解析失败
			
		}
		return this;
	}

	@Override
	public String toString() {
		return "FileUpLoadDataResponse [childFunCode=" + childFunCode
				+ ", dataLength=" + dataLength + ", fileType=" + fileType
				+ ", frameNum=" + frameNum + ", frameData="
				+ Arrays.toString(frameData) + "]";
	}
}
