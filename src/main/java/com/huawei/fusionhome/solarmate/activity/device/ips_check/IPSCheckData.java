/*
 * Result object that driver callbacks hand to the activity: a result code (ERR or SUC), the
 * integer sent and the integer read, boolean data, and helpers that fill the detail fragments.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

public interface IPSCheckData {
	public static final int ERR = 0;
	public static final int SUC = 1;

	public int getResultCode();

	public int getSendInteger();

	public int getIntegerData();

	public IPSCheckData formatIntegerData(int[] data);

	public boolean isBooleanData();

	public IPSCheckData formatBooleanData(int[] data);

	public void formatFragmentsData(long mF1[], long mF2[], long mRegionF[],
			long mRegionV[],long mOF[]);

	public void wrapFragmentData(IPSCheckDetailFragment[] mFragmentData,
			int[] singal);
}
