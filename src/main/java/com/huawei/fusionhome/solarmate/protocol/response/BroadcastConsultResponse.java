/*
 * Parses the broadcast negotiation reply after the base class accepts the frame, walking a
 * start/end cursor through fixed-width fields: status, slave window, slave protocol type,
 * reserved, then a short-frame count. That count decides which optional tag fields follow. Parsed
 * values stay in private fields shown only by toString.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * 广播协商返回数据格式类
 * 
 */
public class BroadcastConsultResponse extends Response {
	private int childCode;	// 功能码
	private int dataLength;	// 数据长度
	private int responseCode;	// 响应状态代码
	private int slaveWindow;	// Slave侧最大接受窗口大小
	private int slaveType;	// Slave侧支持的协议类型 INT4
	private int remarkData;	// 预留
	private int tagNum;	// 短帧数
	private int zipTag;	// 短帧类型1 压缩TAG
	private int zipAlgorithm;	// 短帧类型1 压缩算法
	private int longTag;	// 短帧类型2 长帧TAG
	private int longFrameLen;	// 短帧类型2 长帧最大长度

	/**
	 * 构造函数
	 * 
	 */
	public BroadcastConsultResponse(){}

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
			// The fixed part is status at 10-11, slaveWindow at 12-13, slaveType at 14-17 (read
			// with the 32-bit helper), reserved at 18-21 and tagNum at 22-23. Optional entries
			// begin at byte 24.
			int start = 10;
			int end = start + 2;
			byte[] tmpBytes = Arrays.copyOfRange(response, start, end);
			responseCode = ByteUtils.bytesToInt(tmpBytes);
			start = end;
			end = start + 2;
			tmpBytes = Arrays.copyOfRange(response, start, end);
			slaveWindow = ByteUtils.bytesToInt(tmpBytes);
			start = end;
			end = start + 4;
			tmpBytes = Arrays.copyOfRange(response, start, end);
			slaveType = ByteUtils.bytesToInt32(tmpBytes);
			start = end;
			end = start + 4;
			tmpBytes = Arrays.copyOfRange(response, start, end);
			remarkData = ByteUtils.bytesToInt(tmpBytes);
			start = end;
			end = start + 2;
			tmpBytes = Arrays.copyOfRange(response, start, end);
			tagNum = ByteUtils.bytesToInt(tmpBytes);
			/**
			 * 按短帧数继续解析
			 */
			if (tagNum > 0) {
				// With exactly one entry, only the long-frame pair is read, from bytes 24-27. With
				// two or more, the compression pair comes first (24-27) and the long-frame pair
				// follows (28-31). A count of zero or less leaves all four tag fields at 0, and
				// entries past the second are never read.
				if (tagNum == 1) {
					start = end;
					end = start + 2;
					tmpBytes = Arrays.copyOfRange(response, start, end);
					longTag = ByteUtils.bytesToInt(tmpBytes);
					start = end;
					end = start + 2;
					tmpBytes = Arrays.copyOfRange(response, start, end);
					longFrameLen = ByteUtils.bytesToInt(tmpBytes);
				} else {
					start = end;
					end = start + 2;
					tmpBytes = Arrays.copyOfRange(response, start, end);
					zipTag = ByteUtils.bytesToInt(tmpBytes);
					start = end;
					end = start + 2;
					tmpBytes = Arrays.copyOfRange(response, start, end);
					zipAlgorithm = ByteUtils.bytesToInt(tmpBytes);
					start = end;
					end = start + 2;
					tmpBytes = Arrays.copyOfRange(response, start, end);
					longTag = ByteUtils.bytesToInt(tmpBytes);
					start = end;
					end = start + 2;
					tmpBytes = Arrays.copyOfRange(response, start, end);
					longFrameLen = ByteUtils.bytesToInt(tmpBytes);
				}
			}
		} else {
			/**
			 * 失败，则直接结束解析
			 */
		}
		// This returns this even when the base check fails, so callers must test isResolveOk
		// before trusting any field.
		return this;
	}

	@Override
	public String toString() {
		return "BroadcastConsultResponse{" +
				"childCode=" + childCode +
				", dataLength=" + dataLength +
				", responseCode=" + responseCode +
				", slaveWindow=" + slaveWindow +
				", slaveType=" + slaveType +
				", remarkData=" + remarkData +
				", tagNum=" + tagNum +
				", zipTag=" + zipTag +
				", zipAlgorithm=" + zipAlgorithm +
				", longTag=" + longTag +
				", longFrameLen=" + longFrameLen +
				'}';
	}
}
