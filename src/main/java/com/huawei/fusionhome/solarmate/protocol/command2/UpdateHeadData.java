/*
 * Header of an update package as a field with tag 64 and value length 42. toBytes writes the
 * update type byte, then version and patch version each through CommonUtils.stringToBytes20, then
 * the file count byte. equipChrtCode, product and totalLength are not serialized; they are kept
 * only for toString and getTotalLength.
 */
package com.huawei.fusionhome.solarmate.protocol.command2;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;

/**
 * 升级包头信息
 */
public class UpdateHeadData extends CustomData
{
	private String equipChrtCode;
	private String product;
	private int updateType;
	private String version;
	private String patchVersion;
	private int fileNum;
	private int totalLength;

	public UpdateHeadData()
	{
		super(64, 42);
	}

	/**
	 * @param updateType the updateType to set
	 */
	public void setUpdateType(int updateType)
	{
		// Serialized as one byte, so only the low 8 bits are sent.
		this.updateType = updateType;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * @param patchVersion the patchVersion to set
	 */
	public void setPatchVersion(String patchVersion)
	{
		this.patchVersion = patchVersion;
	}

	/**
	 * @param fileNum the fileNum to set
	 */
	public void setFileNum(int fileNum)
	{
		this.fileNum = fileNum;
	}

	/**
	 * @return the totalLength
	 */
	public int getTotalLength()
	{
		return totalLength;
	}

	/**
	 * @param totalLength the totalLength to set
	 */
	public void setTotalLength(int totalLength)
	{
		this.totalLength = totalLength;
	}

	/**
	 * @param equipChrtCode the equipChrtCode to set
	 */
	public void setEquipChrtCode(String equipChrtCode)
	{
		this.equipChrtCode = equipChrtCode;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	/*
	 * (non-Javadoc)
	 * @see com.huawei.fusionhome.solarmate.protocol.command2.CustomData#toBytes()
	 */
	@Override
	public byte[] toBytes()
	{
		ByteBuilder builder = new ByteBuilder();
		byte tag = (byte) getTag();
		byte valueLength = (byte) getValueLength();
		builder.append(tag);
		builder.append(valueLength);
		// Casting to byte keeps the low 8 bits, e.g. 257 becomes 1.
		builder.append((byte) updateType);
		builder.append(CommonUtils.stringToBytes20(version));
		builder.append(CommonUtils.stringToBytes20(patchVersion));
		// File count is one byte as well, so 300 files would be sent as 44.
		builder.append((byte) fileNum);
		return builder.toByteArray();
	}

	@Override
	public String toString()
	{
		return "UpdateHeadData{" +
				"equipChrtCode='" + equipChrtCode + '\'' +
				", product='" + product + '\'' +
				", updateType=" + updateType +
				", version='" + version + '\'' +
				", patchVersion='" + patchVersion + '\'' +
				", fileNum=" + fileNum +
				", totalLength=" + totalLength +
				'}';
	}
}
