/*
 * Parses the broadcast finish reply after the base class validates the frame: sub-function code
 * and length at bytes 8 and 9, then a 2-byte status, a 2-byte check value and a 6-byte reserved
 * block. The fields are private and reported only through toString, and resolve returns this
 * whatever the outcome.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * 广播结束数据格式类
 * 
 */
public class BroadcastFinishResponse extends Response {
	private int childCode;	// 功能码
	private int dataLength;	// 数据长度
	private int responseCode;	// 响应状态代码
	private int crcSum;	// 校验值
	private int remarkData;	// 预留

	/**
	 * 构造函数
	 * 
	 */
	public BroadcastFinishResponse(){}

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
			// Status sits at bytes 10-11 and the check value at 12-13.
			int start = 10;
			int end = start + 2;
			byte[] tmpBytes = Arrays.copyOfRange(response, start, end);
			responseCode = ByteUtils.bytesToInt(tmpBytes);
			start = end;
			end = start + 2;
			tmpBytes = Arrays.copyOfRange(response, start, end);
			crcSum = ByteUtils.bytesToInt(tmpBytes);
			start = end;
			// The reserved block spans bytes 14-19, and all six bytes go to bytesToInt together.
			end = start + 6;
			tmpBytes = Arrays.copyOfRange(response, start, end);
			remarkData = ByteUtils.bytesToInt(tmpBytes);

		} else {
			/**
			 * 失败，则直接结束解析
			 */
		}
		return this;
	}

	@Override
	public String toString() {
		return "BroadcastFinishResponse{" +
				"childCode=" + childCode +
				", dataLength=" + dataLength +
				", responseCode=" + responseCode +
				", crcSum=" + crcSum +
				", remarkData=" + remarkData +
				'}';
	}
}
