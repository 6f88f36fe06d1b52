/*
 * Fixed field with tag 16 and value length 12. It holds two caller-supplied ints and a reserve int
 * that is always 0, written in that order after the tag and length bytes.
 */
package com.huawei.fusionhome.solarmate.protocol.command2;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

public class ParamCustomData extends CustomData
{
	private int firstParam;
	private int secondParam;
	private int reserve;

	public ParamCustomData(int firstParam, int secondParam)
	{
		super(16, 12);
		reserve = 0;
		this.firstParam = firstParam;
		this.secondParam = secondParam;
	}

	@Override
	public byte[] toBytes()
	{
		ByteBuilder builder = new ByteBuilder();
		byte tag = (byte) getTag();
		byte valueLength = (byte) getValueLength();
		builder.append(tag);
		builder.append(valueLength);
		builder.append(firstParam);
		builder.append(secondParam);
		builder.append(reserve);
		return builder.toByteArray();
	}

}
