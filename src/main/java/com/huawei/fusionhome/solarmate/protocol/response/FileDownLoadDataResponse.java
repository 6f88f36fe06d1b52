/*
 * Parses a file-data reply. Once CommandResponse accepts the frame, it fills a new
 * FileDownLoadDataCommand with the function code, sub-function code, length, file type, the 2-byte
 * frame index at 11-12 and the frame count at byte 13.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.protocol.command.FileDownLoadDataCommand;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * document depository data response
 * 
 */

public class FileDownLoadDataResponse extends CommandResponse {
	/**
	 * transient keeps the command out of Java serialization. The field stays null until a resolve
	 * succeeds, and each later success replaces it.
	 */
	private transient FileDownLoadDataCommand command;

	@Override
	public Response resolve(byte[] request, byte[] response) {
		super.resolve(request, response);
		if (isResolveOk()) {
			/**
			 * prepour data package
			 */
			command = new FileDownLoadDataCommand(
					"FileDownLoadDataResponse");
			command.setFunCode(getFunCode());
			command.setChildCode(ByteUtils.byteToInt(response[8]));
			command.setDataLength(ByteUtils.byteToInt(response[9]));
			command.setFileType(ByteUtils.byteToInt(response[10]));
			command.setFrameIndex(ByteUtils.bytesToUnsignedShort(
					Arrays.copyOfRange(response, 11, 13)));
			command.setFrameNum(ByteUtils.byteToInt(response[13]));
		}
		return this;
	}
}
