/*
 * Field holding one int: toBytes writes the tag byte, the length byte given by the caller and the
 * value through ByteBuilder.append(int).
 */
package com.huawei.fusionhome.solarmate.protocol.command2;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 单值字段 给tag 值value
 */
public class SingleValueData extends CustomData
{
	private int value;

	public SingleValueData(int tag, int valuelength, int value)
	{
		super(tag, valuelength);
		this.value = value;
	}

	@Override
	public byte[] toBytes()
	{
		ByteBuilder builder = new ByteBuilder();
		byte tag = (byte) getTag();
		byte valueLength = (byte) getValueLength();
		builder.append(tag);
		builder.append(valueLength);
		builder.append(value);
		return builder.toByteArray();
	}
}
