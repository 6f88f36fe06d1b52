package com.huawei.fusionhome.solarmate.protocol.response;

/**
 * OPT error answer data function code and error code analysic
 * 
 */

public class CommandResponse extends Response {

	private int funCode;

	public int getFunCode() {
		return funCode;
	}

	@Override
	public Response resolve(byte[] request, byte[] response) {

		super.resolve(request, response);
		if (isResolveOk()) {
			funCode = com.huawei.fusionhome.solarmate.utils.ByteUtils.byteToInt(response[7]);
			// if receive error data
			if (funCode == 0xc1) {
				setResolveOk(false);
				setDesp("error code:" + com.huawei.fusionhome.solarmate.utils.ByteUtils.byteToInt(response[8]));
				return this;
			}
		}
		return this;
	}
}
