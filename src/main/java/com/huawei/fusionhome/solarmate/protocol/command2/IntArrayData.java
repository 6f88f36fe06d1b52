/*
 * Field whose value is a list of ints followed by one 0xFF byte. toBytes writes the tag, the value
 * length supplied by the caller, each int through ByteBuilder.append and then the trailer.
 */
package com.huawei.fusionhome.solarmate.protocol.command2;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;

/**
 * 数组类型字段
 */
public class IntArrayData extends CustomData
{
	private int[] values;
	private int finalbyte;

	public IntArrayData(int tag, int valuelength, int[] values)
	{
		super(tag, valuelength);
		this.finalbyte = 0xFF;
		this.values = values;
	}

	@Override
	public byte[] toBytes()
	{
		ByteBuilder builder = new ByteBuilder();
		byte tag = (byte) getTag();
		byte valueLength = (byte) getValueLength();
		builder.append(tag);
		builder.append(valueLength);
		// Null or empty values produce only tag, length and 0xFF; the length byte is always the
		// constructor argument, never derived from values.length.
		if (values != null && values.length > 0)
		{
			for (int value : values)
			{
				builder.append(value);
			}
		}
		builder.append((byte) this.finalbyte);

		return builder.toByteArray();
	}

}
