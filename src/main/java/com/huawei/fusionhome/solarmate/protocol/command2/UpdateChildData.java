/*
 * Describes one file of an update package as a field with tag 65 and value length 27. Setters fill
 * it before toBytes is called. Only deviceId, dataLength, versionInfo and fileType go into the
 * bytes; the name, code, manufacturer, path, CRC and description strings appear only in toString.
 */
package com.huawei.fusionhome.solarmate.protocol.command2;

import com.huawei.fusionhome.solarmate.utils.ByteBuilder;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;

public class UpdateChildData extends CustomData
{
	private String typeName;
	private String typeCode;
	private String manufacturer;
	private String filePath;
	private String fileCrc;
	private String typeDescription;
	private int deviceId;
	private int dataLength;
	private String versionInfo;
	private int fileType;

	public UpdateChildData()
	{
		super(65, 27);

	}

	/**
	 * Only the low 16 bits survive serialization because toBytes casts the id to short.
	 */
	public void setDeviceId(int deviceId)
	{
		this.deviceId = deviceId;

	}

	/**
	 * @return the dataLength
	 */
	public int getDataLength()
	{
		return dataLength;
	}

	/**
	 * @param dataLength the dataLength to set
	 */
	public void setDataLength(int dataLength)
	{
		this.dataLength = dataLength;
	}

	/**
	 * @return the versionInfo
	 */
	public String getVersionInfo()
	{
		return versionInfo;
	}

	/**
	 * @param versionInfo the versionInfo to set
	 */
	public void setVersionInfo(String versionInfo)
	{
		this.versionInfo = versionInfo;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}

	public void setTypeCode(String typeCode)
	{
		this.typeCode = typeCode;
	}

	public void setManufacturer(String manufacturer)
	{
		this.manufacturer = manufacturer;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public void setFileCrc(String fileCrc)
	{
		this.fileCrc = fileCrc;
	}

	public void setTypeDescription(String typeDescription)
	{
		this.typeDescription = typeDescription;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "UpdateChildData [typeName=" + typeName + ", typeCode=" + typeCode + ", manufacturer=" + manufacturer
				+ ", filePath=" + filePath + ", fileCRC=" + fileCrc + ", typeDescription=" + typeDescription
				+ ", deviceID=" + deviceId + ", dataLength=" + dataLength + ", versionInfo=" + versionInfo
				+ ", fileType=" + fileType + "]";
	}

	@Override
	public byte[] toBytes()
	{
		ByteBuilder builder = new ByteBuilder();

		byte tag = (byte) getTag();
		byte valueLength = (byte) getValueLength();
		builder.append(tag);
		builder.append(valueLength);
		// The cast keeps the low 16 bits, e.g. 70000 becomes 4464.
		builder.append((short) deviceId);
		builder.append(dataLength);
		// versionInfo goes through CommonUtils.stringToBytes20, in the same form UpdateHeadData
		// uses for its version strings.
		builder.append(CommonUtils.stringToBytes20(versionInfo));
		builder.append((byte) fileType);
		return builder.toByteArray();
	}

}
