/*
 * Runs only the base frame check and returns whatever the base resolve returns.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

public class PassThroughResponse extends Response {

	public PassThroughResponse() {
	}
	@Override
	public Response resolve(byte[] request, byte[] response) {
		return super.resolve(request, response);
	}
}
