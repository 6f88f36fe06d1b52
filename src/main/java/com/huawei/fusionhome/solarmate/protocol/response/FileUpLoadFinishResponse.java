/*
 * Parses the upload finish reply after CommandResponse accepts the frame. It reads the
 * sub-function code, length and file type from bytes 8-10, then the file CRC from byte 11 onward.
 * The results appear only through toString.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * 文件上传完毕信息
 *
 */

public class FileUpLoadFinishResponse extends CommandResponse {

	private int childFunCode, dataLength, fileType, fileCRC;

		/**
	 * 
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
			// The slice starts at byte 11 and takes the rest of the array, which goes whole to
			// bytesToUnsignedShort.
			fileCRC = ByteUtils.bytesToUnsignedShort(Arrays.copyOfRange(response, 11, response.length));
		} else {// 解析失败

		}
		return this;
	}

	@Override
	public String toString() {
		return "FileUpLoadFinishResponse [childFunCode=" + childFunCode
				+ ", dataLength=" + dataLength + ", fileType=" + fileType
				+ ", fileCRC=" + fileCRC + "]";
	}
}
