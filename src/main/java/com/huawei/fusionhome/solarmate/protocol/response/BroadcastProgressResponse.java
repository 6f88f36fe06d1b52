/*
 * Parses a broadcast activation progress reply into five single-byte fields at bytes 8 through 12,
 * after the base class validates the frame. No field spans more than one byte, so the array must
 * hold at least 13 bytes or indexing throws ArrayIndexOutOfBoundsException.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

/**
 * 广播进度数据格式
 *
 */
public class BroadcastProgressResponse extends Response {
	private int childCode;	    // 功能码
	private int dataLength;	    // 数据长度
	private int fileType;       // 广播激活文件类型
	private int activeStatus;   // 广播激活文件操作代码
    private int progress;       // 激活进度

	/**
	 * 构造函数
	 *
	 */
	public BroadcastProgressResponse(){}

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
			fileType = ByteUtils.byteToInt(response[10]);
            activeStatus = ByteUtils.byteToInt(response[11]);
            // progress keeps the value from byteToInt as is, with no scaling applied here.
            progress = ByteUtils.byteToInt(response[12]);
        } else {
			/**
			 * 失败，则直接结束解析
			 */
		}
		return this;
	}

	@Override
	public String toString() {
		return "BroadcastProgressResponse{" +
				"childCode=" + childCode +
				", dataLength=" + dataLength +
				", fileType=" + fileType +
				", activeStatus=" + activeStatus +
				", progress=" + progress +
				'}';
	}
}
