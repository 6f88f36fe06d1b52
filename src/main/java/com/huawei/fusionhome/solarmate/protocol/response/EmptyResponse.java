/*
 * A reply type with no payload fields of its own, relying entirely on the base Response.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

/**
 * EmptyResponse no data
 * 
 */

public class EmptyResponse extends Response {

	public EmptyResponse() {
	}

}
