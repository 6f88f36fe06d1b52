/*
 * Parses a file-transfer finish reply. Once CommandResponse accepts the frame, it copies the
 * header bytes, the file type and a 2-byte unsigned CRC from bytes 11-12 into a local
 * FileDownLoadFinishCommand.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.solarmate.protocol.command.FileDownLoadFinishCommand;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;

import java.util.Arrays;

/**
 * file transfer end
 * 
 */

public class FileDownLoadFinishResponse extends CommandResponse {

	@Override
	public Response resolve(byte[] request, byte[] response) {
		super.resolve(request, response);
		if (isResolveOk()) {
			FileDownLoadFinishCommand command = new FileDownLoadFinishCommand(
					"FileDownLoadFinishResponse");
			command.setFunCode(getFunCode());
			command.setChildCode(ByteUtils.byteToInt(response[8]));
			command.setDataLength(ByteUtils.byteToInt(response[9]));
			command.setFileType(ByteUtils.byteToInt(response[10]));
			// The CRC takes exactly bytes 11-12. A shorter array gets zero padding from
			// copyOfRange.
			command.setFileCrc(
					ByteUtils.bytesToUnsignedShort(Arrays.copyOfRange(response, 11, 13)));
		}
		return this;
	}
}
