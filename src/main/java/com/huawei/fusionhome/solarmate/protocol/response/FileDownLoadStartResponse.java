/*
 * Parses a file-transfer start reply into a FileDownLoadStartCommand, which is kept in a field and
 * exposed through getRecord. Once CommandResponse accepts the frame, it reads the file type at
 * byte 10, a 4-byte file length at 11-14 and a one-byte frame length at 15.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.protocol.command.FileDownLoadStartCommand;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * document transfer start response
 * 
 */

public class FileDownLoadStartResponse extends CommandResponse {
	private FileDownLoadStartCommand startCommand;

	@Override
	public Response resolve(byte[] request, byte[] response) {
		super.resolve(request, response);
		if (isResolveOk()) {
			/**
			 * prepour data package
			 */
			startCommand = new FileDownLoadStartCommand(
					"FileDownLoadStartResponse");
			startCommand.setFunCode(getFunCode());
			startCommand.setChildCode(ByteUtils.byteToInt(response[8]));
			startCommand.setDataLength(ByteUtils.byteToInt(response[9]));
			startCommand.setFileType(ByteUtils.byteToInt(response[10]));
			startCommand.setFileLength(ByteUtils.bytesToInt32(
					Arrays.copyOfRange(response, 11, 15)));
			startCommand.setFrameLength(ByteUtils.byteToUnsignedInt(response[15]));
		}
		return this;
	}
	
	/**
	 * Returns null until resolve has parsed a successful reply. Each later successful resolve
	 * replaces the record.
	 */
	public FileDownLoadStartCommand getRecord(){
		return startCommand;
	}
}
