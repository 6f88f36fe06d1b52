/*
 * Parses a broadcast continuation-frame reply. After base validation it reads the sub-function
 * code and length, a one-byte query result at byte 10 and a 2-byte frame number at 11-12. When the
 * declared length exceeds 3, the rest of the array is kept raw as emptyMark. Otherwise emptyMark
 * stays null, which toString prints as null.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * 广播续帧数据格式类
 * 
 */
public class BroadcastFrameResponse extends Response {
	private int childCode;	// 功能码
	private int dataLength;	// 数据长度
	private int queryResult;	// 数据查询结果
	private int frameNo;	// 数据帧号
	private byte[] emptyMark;	// 空帧标识

	/**
	 * 构造函数
	 * 
	 */
	public BroadcastFrameResponse(){}

	/**
	 * 解析通信数据
	 * 
	 */
	@Override
	public Response resolve(byte[] request, byte[] response){
		/**
		 * 此处完成基本解析
		 */
		super.resolve(request, response);

		if (isResolveOk()) {
			/**
			 * 类型判断成功则续续解析
			 */
			childCode = ByteUtils.byteToInt(response[8]);
			dataLength = ByteUtils.byteToInt(response[9]);
			int start = 10;
			int end = start + 1;
			queryResult = ByteUtils.byteToInt(response[start]);
			start = end;
			end = start + 2;
			byte[] tmpBytes = Arrays.copyOfRange(response, start, end);
			frameNo = ByteUtils.bytesToInt(tmpBytes);
			// The first three data bytes are the query result plus the frame number. Only a larger
			// declared length makes the code copy bytes from 13 to the array end.
			if (dataLength > 3) {
				start = end;
				end = response.length;
				emptyMark = Arrays.copyOfRange(response, start, end);
			}
		} else {
			/**
			 * 失败，则直接结束解析
			 */
		}
		return this;
	}

	@Override
	public String toString() {
		return "BroadcastFrameResponse{" +
				"childCode=" + childCode +
				", dataLength=" + dataLength +
				", queryResult=" + queryResult +
				", frameNo=" + frameNo +
				", emptyMark=" + Arrays.toString(emptyMark) +
				'}';
	}
}
