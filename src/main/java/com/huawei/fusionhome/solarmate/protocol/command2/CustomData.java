/*
 * Base for one tag-length-value field of a command: subclasses write a one-byte tag, a one-byte
 * value length and then the value in toBytes. length adds 2 to the value length for those two
 * header bytes and is fixed at construction.
 */
package com.huawei.fusionhome.solarmate.protocol.command2;

import java.io.Serializable;

public abstract class CustomData implements Serializable
{
	private int tag;
	private int valuelength;

	private int length;

	public CustomData(int tag, int valuelength)
	{
		super();
		this.tag = tag;
		this.valuelength = valuelength;
		// For example, a value length of 12 gives length 14.
		this.length = this.valuelength + 2;
	}

	/**
	 * @return the tag
	 */
	public int getTag()
	{
		return tag;
	}

	/**
	 * @return the valuelength
	 */
	public int getValueLength()
	{
		return valuelength;
	}

	/**
	 * @return the length
	 */
	public int getLength()
	{
		return length;
	}

	@Override
	public String toString()
	{
		return "CustomData [tag=" + tag + ", valuelength=" + valuelength + ", length=" + length + "]";
	}

	/**
	 * 转换成字节数组
	 */
	public abstract byte[] toBytes();

}
