/*
 * Wraps a raw byte array without parsing. The constructor stores the caller's array as is, and
 * getData returns a copy, or null when no array was given.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import java.util.Arrays;

/**
 * RawPayload. just contain raw bytes data.
 * 
 */

public class RawPayload extends Response {

	public RawPayload(byte[] data) {
		super();
		this.data = data;
	}

	public RawPayload() {

	}

	private byte[] data;

	public byte[] getData() {
		if (data != null)
			return Arrays.copyOfRange(data, 0, data.length);
		else
			return null;
	}
}
