/*
 * Parses a file activation reply on top of CommandResponse. It copies the function code,
 * sub-function code, length and file type into a new ActiveProgressCommand.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.protocol.command.ActiveProgressCommand;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

/**
 * document active data
 * 
 */

public class FileDownLoadActiveResponse extends CommandResponse {
	/**
	 * analysic command
	 */
	@Override
	public Response resolve(byte[] request, byte[] response) {
		// The base call sets funCode and clears the OK flag when the function code is 0xc1, so the
		// branch below sees only frames that passed that check.
		super.resolve(request, response);
		if (isResolveOk()) {
			ActiveProgressCommand command = new ActiveProgressCommand(
					"FileDownLoadActiveResponse");
			command.setFunCode(getFunCode());
			command.setChildCode(ByteUtils.byteToInt(response[8]));
			command.setDataLength(ByteUtils.byteToInt(response[9]));
			command.setFileType(ByteUtils.byteToInt(response[10]));
		}
		return this;
	}
}
