/*
 * Holds one snapshot of inverter, PV, power meter, battery, dongle, PID and backup readings,
 * mostly as pre-formatted strings, and turns them into ordered label/value rows for display.
 * Callers fill the fields through setters, or through createDemoData. Then getInverterInfo,
 * getAmmForI, getAmmForU, getBatForI, getBatForU and getBackupInfos read those fields, take
 * localized labels from SolarApplication string resources and branch on DeviceConfig.isInMSeries,
 * on the meter layout in ammOther and on the battery offline text. The two meter builders remove
 * minus signs from some meter fields and write the result back, so later reads and toString see
 * the changed values. setInverterStatus resolves its text from the current mNetYao, so setNetYao
 * has to run first.
 */
package com.huawei.fusionhome.solarmate.activity.deviceInfo.model;

import android.text.TextUtils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.deviceInfo.view.PvinfosView;
import com.huawei.fusionhome.solarmate.common.CrashHandler;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.NameValuePair;
import com.huawei.fusionhome.solarmate.entity.NamedStringList;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.StatusUtils;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 面向uimodel 设备状态信息
 */
public class DeviceStatusInfo implements Serializable
{
    public static final String INVALID = "invalid";
    private static final String TAG = "DeviceStatusInfo";
    /**
     * Fixed stream version, so serialized snapshots stay readable while the field layout stays
     * compatible; change it only when a field change should make old streams unreadable.
     */
    private static final long serialVersionUID = 6758740635375285385L;
    /**
     * 输入功率
     */
    private String allPower;
    /**
     * 当前日发电量
     */
    private String todayEle;
    /**
     * 有功功率
     */
    private String power_p;
    /**
     * 反应功率
     */
    private String power_q;
    /**
     * 电表正向有功电度
     */
    private String ammter_ele_p;
    /**
     * 电表反向有功电度
     */
    private String ammter_ele_q;
    /**
     * 电表功率
     */
    private String ammter_power = "0.000kW";
    /**
     * 电表类型
     */

    private String ammter_type = "";
    /**
     * 电池类型
     */
    private String battery_type = "";
    /**
     * 电池功率
     */

    private String battery_power = "";
    /**
     * State of charge as a raw float; getBatForI and getBatForU show it through handleSoc with one
     * decimal and a percent sign, e.g. 78.0f becomes "78.0%". It defaults to 0, so the SoC row
     * reads "0.0%" until it is set.
     */
    private float battery_rate = 0;
    /**
     * 输入电压
     */
    private String[] pvs_V;
    /**
     * 输入电流
     */
    private String[] pvs_A;
    /**
     * 电网电流
     */
    private String AB_A;

    /**
     * Grid voltage text shown under R.string.ele_grid_v only outside the M series; the row reads
     * "NA" when it is null.
     */
    private String AB_V;

    private String inverterName;
    /**
     * 进波功率因数
     */

    private String powerPoint;
    /**
     * 累计发电量
     */
    private String allEle;
    /**
     * 电池工作模式
     */
    private String bat_work_mode;
    /**
     * 电池运行状态
     */
    private String batStatus;
    /**
     * 电池健康状态
     */
    private String batSoh;
    /**
     * 电池电压
     */
    private String batVol;
    /**
     * 电池数量
     */
    private String batCount;
    /**
     * 充电或者放电
     */
    private String batInoutMode;
    /**
     * 故障码
     */
    private String batErrorCode;
    /**
     * 电表运行状态
     */
    private String ammStatus;
    /**
     * 交流电压
     */
    private String ammVol = "0.0V";
    /**
     *交流电流
     */
    private String ammA = "0.00A";
    /**
     * 无功功率
     */
    private String ammNoPower;
    /**
     * 功率因数
     */
    private String ammPowerPoint;
    /**
     *电网频率
     */
    private String ammHz;
    /**
     * 发电功率
     */
    private String ammAllPower;

    /**
     * Three-phase meter values by slot: slot 0 equal to "1" selects the three-phase layout and
     * slot 1 picks phase or line voltages. Slots 2 to 4 hold line voltages, 5 to 7 the per-phase
     * powers that are summed, 8 to 10 phase voltages and 11 to 13 currents.
     */
    private String[] ammOther;

    /**
     * Leaves every field at its declared default; values arrive through the setters or
     * createDemoData.
     */
    public DeviceStatusInfo()
    {
    }
    //inputType 为 0 时取三相电压，否则取三个线电压
    private String inputType;
    /**
     * Line-to-line voltages, shown by getInverterInfo in the M series when inputType is anything
     * other than "0", including null or empty.
     */
    private String ABPhaseV;
    private String BCPhaseV;
    private String CAPhaseV;
    /**
     * Per-phase voltages, shown in the M series only when inputType is exactly "0".
     */
    private String APhaseV;
    private String BPhaseV;
    private String CPhaseV;
    /**
     * Per-phase currents, listed in the M series whatever inputType holds.
     */
    private String APhaseA;
    private String BPhaseA;
    private String CPhaseA;

    /**
     * Flag word whose bit 0 selects the status text mapping in setInverterStatus; only that bit is
     * read in this class.
     */
    private int mNetYao = 0;

    /**
     * Stores the array reference as given. For a three-phase meter getAmmForI indexes slots up to
     * 13 directly, so such an array needs at least 14 entries.
     */
    public void setAmmOther(String[] ammOther) {
        this.ammOther = ammOther;
    }

    /**
     * Call this before setInverterStatus. The status text is resolved once, inside that call, and
     * is not refreshed when this flag changes later.
     */
    public void setNetYao(int netYao) {
        this.mNetYao = netYao;
    }

    public int getNetYao() { return mNetYao; }

    /**
     * 电网频率
     */
    private String gridsFrequency;

    /**
     * 进网功率上限
     */
    private String onLinePowerLimit;
    /**
     * 逆变器状态
     */
    private String inverterStatus;

    /**
     * Raw status code kept beside its translated text in inverterStatus; setInverterStatus writes
     * both together.
     */
    private int mInverterStatusCode = 0;
    /**
     * 逆变器效率
     */
    private String inverterEfficiency;
    /**
     * 逆变器内部温度
     */
    private String inverterTemperature;

    /**
     * 逆变器启动基准时间
     */
    private String inverterStartTime;

    /**
     * 逆变器关机基准时间
     */
    private String inverterCloseTime;

    /**
     * The dongle fields show up only in getInverterInfo, and only when SolarUtils.getDongleType()
     * is non-zero and dongleType holds something other than null or "NA".
     */
    private String dongleSn;

    /**
     * These four strings feed the powerdischarge and powercapacity rows of getBatForI; each row
     * shows "NA" when its field is null or the battery counts as offline.
     */
    private String devExpertPower;  //理论可充电量
    private String devImportPower;  //理论可放电量
    private String devExpertPowerlv;  //最大允许放电功率
    private String devCurrentPower;    //最大允许充电功率

    private String cnDischargeValue; //电池放电电压

    public String getDevImportPower()
    {
        return devImportPower;
    }

    public void setDevImportPower(String devImportPower)
    {
        this.devImportPower = devImportPower;
    }

    public String getDevExpertPower()
    {
        return devExpertPower;
    }

    public void setDevExpertPower(String devExpertPower)
    {
        this.devExpertPower = devExpertPower;
    }

    public String getDevExpertPowerlv()
    {
        return devExpertPowerlv;
    }

    public void setDevExpertPowerlv(String devExpertPowerlv)
    {
        this.devExpertPowerlv = devExpertPowerlv;
    }

    public String getDevCurrentPower()
    {
        return devCurrentPower;
    }

    public void setDevCurrentPower(String devCurrentPower)
    {
        this.devCurrentPower = devCurrentPower;
    }

    public void setDongleSn(String dongleSn) {
        this.dongleSn = dongleSn;
    }

    /**
     * Compared against "NA", "WLAN" and "WLAN-FE" in getInverterInfo; the two WLAN values hide the
     * model and carrier rows.
     */
    private String dongleType;
    public void setDongleType(String dongleType) {
        this.dongleType = dongleType;
    }

    private String dongleDeviceCount;
    public void setDongleDeviceCount(String dongleDeviceCount) {
        this.dongleDeviceCount = dongleDeviceCount;
    }

    private String dongleModel;
    public void setDongleModel(String dongleModel) {
        this.dongleModel = dongleModel;
    }

    private String dongleCarrier;
    public void setDongleCarrier(String dongleCarrier) {
        this.dongleCarrier = dongleCarrier;
    }

    /**
     * Only the exact text "1" enables the PID rows in getInverterInfo, and only for the M series.
     */
    private String pid;

    public String getPid()
    {
        return pid;
    }

    public void setPid(String pid)
    {
        this.pid = pid;
    }

    private boolean isShowPID;

    public void setShowPID(boolean isShowPID)
    {
        this.isShowPID = isShowPID;
    }

    /**
     * Raw PID values. getInverterInfo turns pidStatus and pidDirection into text through
     * SolarUtils and shows pidVoltage as stored.
     */
    private String pidStatus;
    public void setPidStatus(String status) {
        this.pidStatus = status;
    }

    private String pidVoltage;
    public void setPidVoltage(String voltage) {
        this.pidVoltage = voltage;
    }

    private String pidDirection;
    public void setPidDirection(String direction) {
        this.pidDirection = direction;
    }

    public String getPidStatus() {
        return this.pidStatus;
    }

    public String getPidVoltage() {
        return this.pidVoltage;
    }

    public String getPidDirection() {
        return this.pidDirection;
    }

    /**
     * Fills this same instance with fixed sample readings and returns it. Fields the samples touch
     * are overwritten and all others keep their values. SecureRandom picks one of two sample sets
     * with even odds: nextDouble() * 10 lies in [0, 10), and values below 5 choose the first set.
     */
    public DeviceStatusInfo createDemoData() {
        DeviceStatusInfo deviceStatusInfo = this;
        SecureRandom ran = new SecureRandom();
        double v = ran.nextDouble() * 10;
        // Set before the branch, so both sample sets share the same status text;
        // mInverterStatusCode stays unchanged, so the text and the code can disagree afterwards.
        deviceStatusInfo.inverterStatus = "并网";
        if (v < 5) {
            deviceStatusInfo.allPower = "5.180kW";
            deviceStatusInfo.todayEle = "50.2Wh";
            deviceStatusInfo.power_p = "2.98kW";
            deviceStatusInfo.power_q = "Q:10.20kW";
            deviceStatusInfo.ammter_ele_p = "100.25Wh";
            deviceStatusInfo.ammter_ele_q = "10.23Wh";
            deviceStatusInfo.ammter_power = "53.20W";
            deviceStatusInfo.ammter_type = "DDSU666";
            deviceStatusInfo.battery_power = "2kW";
            deviceStatusInfo.battery_rate = 78.00f;
            deviceStatusInfo.AB_A="3.61A";
            deviceStatusInfo.AB_V = "20.00V";
            deviceStatusInfo.battery_type = "LG Chem";
            // Two PV entries, so transPsv builds the keys PV1 and PV2 that getInverterInfo matches
            // against view names.
            deviceStatusInfo.pvs_V = new String[]{"380V","390V"};
            deviceStatusInfo.pvs_A = new String[]{"5.62A","6.30A"};
        } else {
            deviceStatusInfo.allPower = "7.63kW";
            deviceStatusInfo.todayEle = "15.2Wh";
            deviceStatusInfo.power_p = "2.98kW";
            deviceStatusInfo.power_q = "Q:10.20kW";
            deviceStatusInfo.ammter_ele_p = "100.25Wh";
            deviceStatusInfo.ammter_ele_q = "10.23Wh";
            deviceStatusInfo.ammter_power = "53.20W";
            // In this set the meter and battery types stay empty, so callers of getAmmter_type and
            // getBattery_type get no device name, unlike the first set.
            deviceStatusInfo.ammter_type = "";
            deviceStatusInfo.battery_power = "2kW";
            deviceStatusInfo.battery_rate = 78.00f;
            deviceStatusInfo.AB_A="3.61A";
            deviceStatusInfo.AB_V = "20.00V";
            deviceStatusInfo.battery_type = "";
            deviceStatusInfo.pvs_V = new String[]{"381V","391V"};
            deviceStatusInfo.pvs_A = new String[]{"5.62A","6.30A"};
        }
        return deviceStatusInfo;
    }

    /**
     * Builds the inverter detail rows in a fixed order. PV voltage/current pairs come first, then
     * running status, grid voltage and current, active power, power factor, daily and total
     * energy, frequency, M-series phase rows, input power, rated power, reactive power,
     * efficiency, temperature, and start and shutdown times. Optional PID and dongle rows come
     * last. Missing values show as "NA". The pvinfosViews list supplies only names and count; the
     * readings come from pvs_V and pvs_A.
     */
    public List<NameValuePair> getInverterInfo(List<PvinfosView> pvinfosViews) {
        List<NameValuePair> inverterList = new ArrayList<>();
        String vName = SolarApplication.getInstance().getString(R.string.v_name);
        String aText = SolarApplication.getInstance().getString(R.string.a_text);
        // Both maps are keyed PV1, PV2, ... by array position, so a string's voltage and current
        // are found under the same name.
        Map<String, String> stringStringMap = transPsv(pvs_V);
        Map<String, String> stringStringMap2 = transPsv(pvs_A);
        // If either PV array is null or no view list is given, the else branch shows a single
        // placeholder pair with zero readings instead of per-string rows.
        if (stringStringMap != null && stringStringMap2 != null && pvinfosViews != null)
        {
            Logger2.debug(TAG, "pvinfosViews size is " + pvinfosViews.size());
            if (pvinfosViews.size() != 0)
            {
                int pvIndex = 1;
                for (PvinfosView pvinfosView : pvinfosViews)
                {
                    String pvName = pvinfosView.getPvName();
                    // A view without a name falls back to its 1-based position: the third view
                    // becomes PV3 and reads pvs_V[2] and pvs_A[2].
                    if (TextUtils.isEmpty(pvName))
                    {
                        pvName = "PV" + pvIndex;
                    }
                    NameValuePair pvVView = null;
                    NameValuePair pvAView = null;
                    // A custom name that is not of the form PVn, or an index past the array
                    // length, finds no entry and shows "NA".
                    String value0 = stringStringMap.get(pvName);
                    String value1 = stringStringMap2.get(pvName);
                    // The space separates the PV name from the localized unit label, e.g. "PV1 "
                    // followed by the v_name text.
                    pvName += " ";
                    String pvVName = pvName + vName;
                    String pvAName = pvName + aText;
                    value0 = (value0 == null ? "NA" : value0);
                    value1 = (value1 == null ? "NA" : value1);
                    // Stored readings may carry the localized label and a colon as a prefix;
                    // removing it leaves only the number and unit. An "NA" value passes through
                    // unchanged.
                    value0 = value0.replace(vName + ":", "");
                    value1 = value1.replace(aText + ":", "");

                    pvVView = new NameValuePair(pvVName, value0);
                    pvAView = new NameValuePair(pvAName, value1);
                    inverterList.add(pvVView);
                    inverterList.add(pvAView);
                    pvIndex++;

                }
            }
            else
            {
                // An empty view list yields one generic pair, labelled "PV" plus the unit text.
                // Its voltage placeholder is " 0.0V", with a leading space, and its current
                // placeholder is "0.00A".
                NameValuePair pvVView = null;
                NameValuePair pvAView = null;
                pvVView = new NameValuePair("PV" + vName, " 0.0V");
                pvAView = new NameValuePair("PV" + aText, "0.00A");
                inverterList.add(pvVView);
                inverterList.add(pvAView);
            }
        }
        else
        {
            // Same placeholder pair as for an empty view list, used when either PV array or the
            // view list is null.
            NameValuePair pvVView = null;
            NameValuePair pvAView = null;
            pvVView = new NameValuePair("PV" + vName, " 0.0V");
            pvAView = new NameValuePair("PV" + aText, "0.00A");
            inverterList.add(pvVView);
            inverterList.add(pvAView);
        }

//逆变器状态
        NameValuePair nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.running_status), inverterStatus == null ? "NA" : inverterStatus);
        // Shows the text resolved by setInverterStatus or createDemoData; before either runs, the
        // row reads "NA".
        inverterList.add(nv);

        // In the M series these grid voltage and current rows are left out and the per-phase rows
        // further down are listed instead.
        if (!DeviceConfig.isInMSeries("")) {
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.ele_grid_v), AB_V == null ? "NA" : AB_V);
            inverterList.add(nv);
        }
        // Decimal commas from locale formatting become points, e.g. "3,61A" becomes "3.61A". Only
        // the displayed copy changes; AB_A keeps the stored text.
        String ab_i = this.AB_A;
        if (ab_i != null && ab_i.contains(",")) {
            ab_i = ab_i.replace(",", ".");
        }
        if (!DeviceConfig.isInMSeries("")) {
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.ele_grid_I), AB_A == null ? "NA" : ab_i);
            inverterList.add(nv);
        }
        // No active power row is added when power_p is null or its number cannot be parsed.
        if (this.power_p != null) {
            String[] split = null;
            // Splitting on "k" for kW values and on "W" otherwise leaves the number first:
            // "2.98kW" gives "2.98" and "500W" gives "500".
            if (this.power_p.endsWith("kW")) {
                split  = this.power_p.split("k");
            } else {
                split  = this.power_p.split("W");
            }
            String power_pLabel;
            // The shown value loses every minus sign, because the row name carries the direction
            // instead.
            if (this.power_p.contains("-")) {
                power_pLabel = this.power_p.replace("-", "");
            } else {
                power_pLabel = this.power_p;
            }

            if (split != null) {
                try {
                    // Non-negative values are labelled as generation, negative ones as
                    // consumption: "-1.5kW" parses to -1.5 and is shown under consumption with the
                    // value "1.5kW".
                    double res = Double.parseDouble(split[0]);
                    if (res >= 0) {
                        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.power_generation), power_pLabel);
                    } else {
                        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.consumption_power), power_pLabel);
                    }
                    inverterList.add(nv);
                } catch (Exception e) {
                    Logger2.debug(TAG, e.getMessage());
                }
            }
        }
        // Power factor, daily energy, total energy and frequency are always present, in this
        // order, each falling back to "NA".
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_power_fator), powerPoint == null ? "NA" : powerPoint);
        inverterList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_curr_ele), todayEle == null ? "NA" : todayEle);
        inverterList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_all_ele), allEle == null ? "NA" : allEle);
        inverterList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_ele_f), gridsFrequency == null ? "NA" : gridsFrequency);
        inverterList.add(nv);

        // inputType "0" selects the three phase voltages; any other value, including null or
        // empty, selects the three line voltages.
        if (DeviceConfig.isInMSeries("")) {
            if (!TextUtils.isEmpty(inputType) && "0".equals(inputType)) {
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_a_voltage), APhaseV == null ? "NA" : APhaseV);
                inverterList.add(nv);
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_b_voltage), BPhaseV == null ? "NA" : BPhaseV);
                inverterList.add(nv);
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_c_voltage), CPhaseV == null ? "NA" : CPhaseV);
                inverterList.add(nv);
            } else {
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_ab_line_voltage), ABPhaseV == null ? "NA" : ABPhaseV);
                inverterList.add(nv);
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_bc_line_voltage), BCPhaseV == null ? "NA" : BCPhaseV);
                inverterList.add(nv);
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_ca_line_voltage), CAPhaseV == null ? "NA" : CAPhaseV);
                inverterList.add(nv);
            }
        }

        // Phase currents follow the voltages for every M-series device, whatever the input type.
        if (DeviceConfig.isInMSeries("")) {
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_a_current), APhaseA == null ? "NA" : APhaseA);
            inverterList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_b_current), BPhaseA == null ? "NA" : BPhaseA);
            inverterList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_c_current), CPhaseA == null ? "NA" : CPhaseA);
            inverterList.add(nv);
        }

        Logger2.info(TAG, "allPower :" + allPower + ",power_q :" + power_q
                + ",inverter_efficiency :" + inverterEfficiency + ",inverterTemperature:" + inverterTemperature
                + ",inverterStartTime :" + inverterStartTime + ",inverterCloseTime:" + inverterCloseTime);

        //输入功率
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.fh_shurugonglv), allPower == null ? "NA" : allPower );
        inverterList.add(nv);

        //额定功率
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.inverter_standard_prower), inverterStandardPower == null ? "NA" : inverterStandardPower);
        inverterList.add(nv);
        //无功功率(kVar)
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_q_power), power_q == null ? "NA" : power_q);
        inverterList.add(nv);
        //转换效率(%)
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.inverter_efficiency), inverterEfficiency == null ? "NA" : inverterEfficiency);
        inverterList.add(nv);

        //逆变器内部温度(度)
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.inverter_temperature), inverterTemperature == null ? "NA" : inverterTemperature);
        inverterList.add(nv);

        //逆变器启动基准时间
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.inverter_start_time), inverterStartTime == null ? "NA" : inverterStartTime);
        inverterList.add(nv);

        //逆变器关机基准时间
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.inverter_close_time), inverterCloseTime == null ? "NA" : inverterCloseTime);
        inverterList.add(nv);

        // PID rows need both the M series and pid equal to "1"; a null text from SolarUtils shows
        // as "NA".
        if (DeviceConfig.isInMSeries("") && "1".equals(pid)) {
            String pidStatusStr = SolarUtils.getPidRunningModeText(SolarApplication.getInstance(), pidStatus);
            String pidDirectionStr = SolarUtils.getPvStatusText(SolarApplication.getInstance(), pidDirection);
            Logger2.debug(TAG, "pidStatus = " + pidStatusStr
                    + "   pidVoltage = " + pidVoltage
                    + "   pidDirection = " + pidDirectionStr);
            //pid 状态
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.pid_status), pidStatusStr == null ? "NA" : pidStatusStr);
            inverterList.add(nv);
            //pid电压
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.pid_voltage), pidVoltage == null ? "NA" : pidVoltage);
            inverterList.add(nv);
            //pid状态 方向
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.pid_direction), pidDirectionStr == null ? "NA" : pidDirectionStr);
            inverterList.add(nv);
        }

        // Dongle rows appear only when SolarUtils.getDongleType() is non-zero and dongleType holds
        // something other than null or "NA".
        if (SolarUtils.getDongleType() != 0) {
            Logger2.debug(TAG,
                    "getDongleType() != 0 ,dongleSn :" + dongleSn + ",dongleType :"
                            + dongleType + ",dongleDeviceCount :" + dongleDeviceCount + ",dongleModel :"
                            + dongleModel + ",dongleCarrier :" + dongleCarrier);

            if (dongleType != null && !dongleType.equals("NA")) {
                //dongle标题
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dongle_title), "NA");
                inverterList.add(nv);

                //SN
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dongle_sn), dongleSn == null || dongleSn.equals("") ? "NA" : dongleSn);
                inverterList.add(nv);

                //类型
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dongle_type_info),
                        dongleType
                );
                inverterList.add(nv);

                //Dongle设备数
                nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dongle_device_count), dongleDeviceCount == null || dongleDeviceCount.equals("") ? "NA" : dongleDeviceCount);
                inverterList.add(nv);

                // WLAN and WLAN-FE dongles get no model and carrier rows, so their section has
                // four rows instead of six.
                if (!dongleType.equals("WLAN") && !dongleType.equals("WLAN-FE")) {
                    //型号
                    nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dongle_model), dongleModel == null || dongleModel.equals("") ? "NA" : dongleModel);
                    inverterList.add(nv);

                    //运营商
                    nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dongle_carrier), dongleCarrier == null || dongleCarrier.equals("") ? "NA" : dongleCarrier);
                    inverterList.add(nv);
                }
            }
        }

        return inverterList;
    }

    /**
     * Maps array position to a 1-based PV key, e.g. {"380V","390V"} becomes PV1→"380V" and
     * PV2→"390V". A null array returns null, which getInverterInfo treats as no PV data; an empty
     * array gives an empty map, so every view then shows "NA".
     */
    private Map<String, String> transPsv(String[] pvs) {

        if (pvs == null)
            return null;

        Map<String, String> pvs_Map = new HashMap<>(pvs.length);
        for (int i = 0; i < pvs.length; i++) {
            pvs_Map.put("PV" + (i + 1), pvs[i]);
        }
        return pvs_Map;
    }

    /**
     * Builds the meter rows for the inverter-side screen. Status comes first, then voltage,
     * current and active power laid out for a three-phase or single-phase meter, then power
     * factor, frequency and forward and reverse energy. Unlike getInverterInfo, null values stay
     * as null entries instead of "NA". Minus signs are removed from ammPowerPoint, ammNoPower,
     * ammter_ele_p and ammter_ele_q, and in the single-phase path from ammA, by writing back to
     * those fields, so the change outlasts the call.
     */
    public List<NamedStringList> getAmmForI() {
        List<NamedStringList> ammList = new ArrayList<>();
        List<String> param = new ArrayList<>();
        NamedStringList nvl = null;
        param.add(ammStatus);
        String name2 = SolarApplication.getInstance().getString(R.string.dev_amm_status);
        nvl = new NamedStringList(name2, param);
        ammList.add(nvl);
        // The three-phase layout is used when ammOther is present and slot 0 is "1". Slot 0 must
        // then be non-null, and slots 1 to 13 are read without a length check, so a shorter array
        // throws ArrayIndexOutOfBoundsException.
        if (ammOther != null && ammOther.length > 0 && ammOther[0].equals("1")){//三相电表
            String ammAVol =  ammOther[8];
            String ammBVol =  ammOther[9];
            String ammCVol = ammOther[10];
            String ammACore =  ammOther[11];
            String ammBCore =  ammOther[12];
            String ammCCore =  ammOther[13];
            float ammAck = 0, ammBck = 0, ammCck = 0;
            // Slots 5 to 7 are summed as the total active power. An empty slot counts as 0, but
            // non-numeric text throws NumberFormatException, which nothing here catches.
            if (!TextUtils.isEmpty(ammOther[5])) {
                ammAck = Float.parseFloat(ammOther[5]);
            }
            if (!TextUtils.isEmpty(ammOther[6])) {
                ammBck = Float.parseFloat(ammOther[6]);
            }
            if (!TextUtils.isEmpty(ammOther[7])) {
                ammCck = Float.parseFloat(ammOther[7]);
            }
            String ammLineAbVol =  ammOther[2];
            String ammLineBcVol = ammOther[3];
            String ammLineCaVol =  ammOther[4];
            // Slot 1 equal to "0" or "2" shows phase voltages from slots 8 to 10; any other value
            // shows line voltages from slots 2 to 4. Currents from slots 11 to 13 appear in both
            // cases.
            if (ammOther[1].equals("0") || ammOther[1].equals("2")) {
                List<String> ammAVolParam = new ArrayList<>();
                ammAVolParam.add(ammAVol);
                String ammAVolParamName = SolarApplication.getInstance().getString(R.string.fh_a_voltage);
                nvl = new NamedStringList(ammAVolParamName, ammAVolParam);
                ammList.add(nvl);

                List<String> ammBVolParam = new ArrayList<>();
                ammBVolParam.add(ammBVol);
                String ammBVolParamName = SolarApplication.getInstance().getString(R.string.fh_b_voltage);
                nvl = new NamedStringList(ammBVolParamName, ammBVolParam);
                ammList.add(nvl);

                List<String> ammCVolParam = new ArrayList<>();
                ammCVolParam.add(ammCVol);
                String ammCVolParamName = SolarApplication.getInstance().getString(R.string.fh_c_voltage);
                nvl = new NamedStringList(ammCVolParamName, ammCVolParam);
                ammList.add(nvl);

                List<String> ammACoreParam = new ArrayList<>();
                ammACoreParam.add(ammACore);
                String ammACoreParamName = SolarApplication.getInstance().getString(R.string.fh_a_current);
                nvl = new NamedStringList(ammACoreParamName, ammACoreParam);
                ammList.add(nvl);

                List<String> ammBCoreParam = new ArrayList<>();
                ammBCoreParam.add(ammBCore);
                String ammBCoreParamName = SolarApplication.getInstance().getString(R.string.fh_b_current);
                nvl = new NamedStringList(ammBCoreParamName, ammBCoreParam);
                ammList.add(nvl);

                List<String> ammCCoreParam = new ArrayList<>();
                ammCCoreParam.add(ammCCore);
                String ammCCoreParamName = SolarApplication.getInstance().getString(R.string.fh_c_current);
                nvl = new NamedStringList(ammCCoreParamName, ammCCoreParam);
                ammList.add(nvl);

                List<String> m3aammPower = new ArrayList<>();
                // The sum is divided by 1000 and printed with three decimals: 1200 + -300 + 100
                // gives 1.0, shown as "1.000kW" under generation.
                float m3ammter_power = (ammAck + ammBck + ammCck) / 1000;
                m3aammPower.add(String.format("%.3f", m3ammter_power) + "kW");
                String ammPowerParamName = null;
                if (m3ammter_power >= 0) {
                    ammPowerParamName = SolarApplication.getInstance().getString(R.string.power_generation);
                    nvl = new NamedStringList(ammPowerParamName, m3aammPower);
                    ammList.add(nvl);
                } else {
                    // A negative total such as -2000 + 0 + 500 gives "-1.500kW"; the minus is
                    // removed and the row is labelled consumption with "1.500kW".
                    String powerString = m3aammPower.get(0);
                    String tPowerStr = (powerString != null && powerString.startsWith("-") ? powerString.replace("-", "") : powerString);
                    m3aammPower.clear();
                    m3aammPower.add(tPowerStr);
                    ammPowerParamName = SolarApplication.getInstance().getString(R.string.consumption_power);
                    nvl = new NamedStringList(ammPowerParamName, m3aammPower);
                    ammList.add(nvl);
                }
            } else {
                List<String> ammAVolParam = new ArrayList<>();
                ammAVolParam.add(ammLineAbVol);
                String ammAVolParamName = SolarApplication.getInstance().getString(R.string.fh_ab_line_voltage);
                nvl = new NamedStringList(ammAVolParamName, ammAVolParam);
                ammList.add(nvl);

                List<String> ammBVolParam = new ArrayList<>();
                ammBVolParam.add(ammLineBcVol);
                String ammBVolParamName = SolarApplication.getInstance().getString(R.string.fh_bc_line_voltage);
                nvl = new NamedStringList(ammBVolParamName, ammBVolParam);
                ammList.add(nvl);

                List<String> ammCVolParam = new ArrayList<>();
                ammCVolParam.add(ammLineCaVol);
                String ammCVolParamName = SolarApplication.getInstance().getString(R.string.fh_ca_line_voltage);
                nvl = new NamedStringList(ammCVolParamName, ammCVolParam);
                ammList.add(nvl);

                List<String> ammACoreParam = new ArrayList<>();
                ammACoreParam.add(ammACore);
                String ammACoreParamName = SolarApplication.getInstance().getString(R.string.fh_a_current);
                nvl = new NamedStringList(ammACoreParamName, ammACoreParam);
                ammList.add(nvl);

                List<String> ammBCoreParam = new ArrayList<>();
                ammBCoreParam.add(ammBCore);
                String ammBCoreParamName = SolarApplication.getInstance().getString(R.string.fh_b_current);
                nvl = new NamedStringList(ammBCoreParamName, ammBCoreParam);
                ammList.add(nvl);

                List<String> ammCCoreParam = new ArrayList<>();
                ammCCoreParam.add(ammCCore);
                String ammCCoreParamName = SolarApplication.getInstance().getString(R.string.fh_c_current);
                nvl = new NamedStringList(ammCCoreParamName, ammCCoreParam);
                ammList.add(nvl);

                List<String> m3aammPower = new ArrayList<>();
                float m3ammter_power = (ammAck + ammBck + ammCck) / 1000;
                // This branch prints the float through String.valueOf rather than with three fixed
                // decimals, so a total of 1500 shows as "1.5kW" here but as "1.500kW" in the
                // phase-voltage branch.
                m3aammPower.add(String.valueOf(m3ammter_power) + "kW");
                String ammPowerParamName = null;
                if (m3ammter_power >= 0) {
                    ammPowerParamName = SolarApplication.getInstance().getString(R.string.power_generation);
                    nvl = new NamedStringList(ammPowerParamName, m3aammPower);
                    ammList.add(nvl);
                } else {
                    String powerString = m3aammPower.get(0);
                    String tPowerStr = (powerString != null && powerString.startsWith("-") ? powerString.replace("-", "") : powerString);
                    m3aammPower.clear();
                    m3aammPower.add(tPowerStr);
                    ammPowerParamName = SolarApplication.getInstance().getString(R.string.consumption_power);
                    nvl = new NamedStringList(ammPowerParamName, m3aammPower);
                    ammList.add(nvl);
                }
            }
        } else {//单相电表
            // Single-phase layout: grid voltage from ammVol, current from ammA and active power
            // parsed from ammter_power.
            List<String> param3 = new ArrayList<>();
            param3.add(ammVol);
            name2 = SolarApplication.getInstance().getString(R.string.ele_grid_v);
            nvl = new NamedStringList(name2, param3);
            ammList.add(nvl);
            Logger2.info(TAG, "ammVol :" + ammVol);
            Logger2.info(TAG, "ammA :" + ammA);
            // The current is shown without its sign, and the stripped text is written back to
            // ammA.
            if (ammA != null && ammA.startsWith("-")) {
                ammA = ammA.replace("-", "");
            }
            if (ammA != null) {
                // Records the current value through CrashHandler before it is listed.
                CrashHandler.writeData("ammA =" + ammA);
            }
            List<String> param4 = new ArrayList<>();
            param4.add(ammA);
            String name4 = SolarApplication.getInstance().getString(R.string.ele_grid_I);
            nvl = new NamedStringList(name4, param4);
            ammList.add(nvl);
            Logger2.info(TAG, "ammter_power :" + ammter_power);
            if (ammter_power != null) {
                CrashHandler.writeData(" ammter_power = " + ammter_power);
                String tempMam = ammter_power;
                String[] split = null;
                // Same unit split as for power_p: "53.20W" yields "53.20" and "-0.500kW" yields
                // "-0.500".
                if (ammter_power.endsWith("kW")) {
                    split  = ammter_power.split("k");
                } else {
                    split  = ammter_power.split("W");
                }
                if (split != null) {
                    try {
                        double res = Double.parseDouble(split[0]);
                        String nameParam = null;
                        // Both branches strip a leading minus and differ only in the label: 53.2
                        // shows under generation as "53.20W", and -0.5 shows under consumption as
                        // "0.500kW".
                        if (res >= 0) {
                            List<String> param5 = new ArrayList<>();
                            String tempStr1 = tempMam;
                            tempMam = (tempMam.startsWith("-") ? tempMam.replace("-", "") : tempStr1);
                            param5.add(tempMam);
                            nameParam = SolarApplication.getInstance().getString(R.string.power_generation);
                            nvl = new NamedStringList(nameParam, param5);
                            ammList.add(nvl);
                        } else {
                            List<String> param5 = new ArrayList<>();
                            String tempStr2 = tempMam;
                            tempMam = (tempMam.startsWith("-") ? tempMam.replace("-", "") : tempStr2);
                            param5.add(tempMam);
                            nameParam = SolarApplication.getInstance().getString(R.string.consumption_power);
                            nvl = new NamedStringList(nameParam, param5);
                            ammList.add(nvl);
                        }
                    } catch (Exception e) {
                        Logger2.debug(TAG, e.getMessage());
                    }
                }
            }
        }

        ammNoPower = (ammNoPower != null && ammNoPower.startsWith("-") ? ammNoPower.replace("-", "") : ammNoPower);
        Logger2.debug(TAG, "ammNoPower = " + ammNoPower);
        // Power factor is shown without its sign, and the stripped text replaces the field.
        ammPowerPoint = (ammPowerPoint != null && ammPowerPoint.startsWith("-") ? ammPowerPoint.replace("-", "") : ammPowerPoint);
        List<String> param7 = new ArrayList<>();
        param7.add(ammPowerPoint);
        String name7 = SolarApplication.getInstance().getString(R.string.dev_power_fator);
        nvl = new NamedStringList(name7, param7);
        ammList.add(nvl);
        List<String> param11 = new ArrayList<>();
        param11.add(ammHz);
        String name11 = SolarApplication.getInstance().getString(R.string.dev_ele_f);
        nvl = new NamedStringList(name11, param11);
        ammList.add(nvl);
        if (ammter_ele_p != null) {
            CrashHandler.writeData("ammter_ele_p = " + ammter_ele_p);
        }
        // The energy counters lose a leading minus here. Because the field is overwritten, a later
        // getAmmForU call sees the stripped value too.
        ammter_ele_p = (ammter_ele_p != null && ammter_ele_p.startsWith("-") ? ammter_ele_p.replace("-", "") : ammter_ele_p);
        List<String> param12 = new ArrayList<>();
        param12.add(ammter_ele_p);
        String name12 = SolarApplication.getInstance().getString(R.string.dev_p_ele);
        nvl = new NamedStringList(name12, param12);
        ammList.add(nvl);

        if (ammter_ele_q != null) {
            CrashHandler.writeData("ammter_ele_q =  " + ammter_ele_q);
        }
        ammter_ele_q = (ammter_ele_q != null && ammter_ele_q.startsWith("-") ? ammter_ele_q.replace("-", "") : ammter_ele_q);
        List<String> param13 = new ArrayList<>();
        param13.add(ammter_ele_q);
        String name13 = SolarApplication.getInstance().getString(R.string.dev_q_ele);
        nvl = new NamedStringList(name13, param13);
        ammList.add(nvl);
        return ammList;
    }

    /**
     * Shorter meter list with four rows: status, active power, forward energy and reverse energy.
     * ammter_power is listed as stored, sign included. The two energy fields lose a leading minus,
     * which is written back to them. Null values stay as null entries.
     */
    public List<NamedStringList> getAmmForU() {
        List<NamedStringList> ammList = new ArrayList<>();
        NamedStringList nvl = null;

        List<String> param = new ArrayList<>();
        param.add(ammStatus);
        String name2 = SolarApplication.getInstance().getString(R.string.dev_amm_status);
        nvl = new NamedStringList(name2, param);
        ammList.add(nvl);

        List<String> param8 = new ArrayList<>();
        param8.add(ammter_power);
        String name8 = SolarApplication.getInstance().getString(R.string.dev_p_power);
        nvl = new NamedStringList(name8, param8);
        ammList.add(nvl);

        ammter_ele_p = (ammter_ele_p != null && ammter_ele_p.startsWith("-") ? ammter_ele_p.replace("-", "") : ammter_ele_p);
        List<String> param9 = new ArrayList<>();
        param9.add(ammter_ele_p);
        String name9 = SolarApplication.getInstance().getString(R.string.dev_p_ele);
        nvl = new NamedStringList(name9, param9);
        ammList.add(nvl);

        ammter_ele_q = (ammter_ele_q != null && ammter_ele_q.startsWith("-") ? ammter_ele_q.replace("-", "") : ammter_ele_q);
        List<String> param10 = new ArrayList<>();
        param10.add(ammter_ele_q);
        String name10 = SolarApplication.getInstance().getString(R.string.dev_q_ele);
        nvl = new NamedStringList(name10, param10);
        ammList.add(nvl);

        return ammList;
    }

    /**
     * Builds the eleven battery rows for the inverter-side screen in a fixed order. When batStatus
     * is null or equals the localized offline text, every row after the status shows "NA" and the
     * stored values are ignored. The comparison is against resource text, so batStatus must be
     * stored in that same localized form.
     */
    public List<NameValuePair> getBatForI() {
        List<NameValuePair> batList = new ArrayList<>();
        NameValuePair nv = null;

        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_status), batStatus == null ? "NA" : batStatus);
        batList.add(nv);
        if (batStatus == null || batStatus.equals(SolarApplication.getContext().getResources().getString(R.string.offline))) {
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_io_power), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_soc), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_soh), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_v), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_ele_mode), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_fault_code), "NA");
            batList.add(nv);

            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powerdischarge1), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powerdischarge2), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powercapacity1), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powercapacity2), "NA");
            batList.add(nv);
            return batList;
        }

        // The online path fills the same ten rows in the same order as the offline path, so row
        // positions match either way.
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_io_power), battery_power == null ? "NA" : battery_power);
        batList.add(nv);
        // SoC always has a value because battery_rate is a primitive; it reads "0.0%" if it was
        // never set.
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_soc), (handleSoc(battery_rate) + "%"));
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_soh), batSoh == null ? "NA" : batSoh);
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_v), batVol == null ? "NA" : batVol);
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_ele_mode), batInoutMode == null ? "NA" : batInoutMode);
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_fault_code), batErrorCode == null ? "NA" : batErrorCode);
        batList.add(nv);

        // powerdischarge1 and powerdischarge2 take devCurrentPower and devExpertPowerlv;
        // powercapacity1 and powercapacity2 take devImportPower and devExpertPower.
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powerdischarge1), devCurrentPower == null ? "NA" : devCurrentPower);
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powerdischarge2), devExpertPowerlv == null ? "NA" : devExpertPowerlv);
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powercapacity1), devImportPower == null ? "NA" : devImportPower);
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.powercapacity2), devExpertPower == null ? "NA" : devExpertPower);
        batList.add(nv);

        return batList;
    }

    /*SoC展示1位小数，小数点前为空时补0*/
    private String handleSoc(float value) {
        // The pattern "#.0" keeps one decimal and drops a zero integer part: 78f gives "78.0" and
        // 0.5f gives ".5". Rounding follows DecimalFormat's default half-even mode, so 12.25f
        // gives "12.2". Locales with a decimal comma would give "78,0", so the comma is turned
        // into a point.
        DecimalFormat df = new DecimalFormat("#.0");
        String res = df.format(value).replace(",", ".");
        // Restores the leading zero that "#.0" leaves out: ".5" becomes "0.5", and 0f, formatted
        // as ".0", becomes "0.0".
        if (res.startsWith(".")) {
            res = "0" + res;
        }
        return res;
    }

    /**
     * Three-row battery summary: status, charge/discharge power and SoC. It uses the same offline
     * rule as getBatForI but has only two "NA" rows after the status.
     */
    public List<NameValuePair> getBatForU() {
        List<NameValuePair> batList = new ArrayList<>();
        NameValuePair nv = null;

        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_status), batStatus == null ? "NA" : batStatus);
        batList.add(nv);
        if (batStatus == null || batStatus.equals(SolarApplication.getContext().getResources().getString(R.string.offline))) {
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_io_power), "NA");
            batList.add(nv);
            nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_soc), "NA");
            batList.add(nv);

            return batList;
        }
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_io_power), battery_power == null ? "NA" : battery_power);
        batList.add(nv);
        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.dev_cn_soc), (handleSoc(battery_rate) + "%"));
        batList.add(nv);

        return batList;
    }

    /**
     * Two rows for the backup unit. The first is the serial, which defaults to "NA". The second is
     * the running status text that StatusUtils gives for backupStatus, which stays -1 until
     * setBackupStatus is called.
     */
    public List<NameValuePair> getBackupInfos() {
        List<NameValuePair> backupList = new ArrayList<>();
        NameValuePair nv = null;
        nv = new NameValuePair("SN", backupSN);
        backupList.add(nv);

        nv = new NameValuePair(SolarApplication.getInstance().getString(R.string.running_status), StatusUtils.getInverterStatusText(backupStatus));
        backupList.add(nv);

        return backupList;
    }

    public String getInverterName() {
        return inverterName;
    }

    public void setInverterName(String inverterName) {
        this.inverterName = inverterName;
    }

    /**
     * Returns the stored text; the comma-to-point change in getInverterInfo applies only to the
     * displayed copy.
     */
    public String getAB_A() {
        return AB_A;
    }

    public void setAB_A(String AB_A) {
        this.AB_A = AB_A;
    }

    public String getAB_V() {
        return AB_V;
    }

    public void setAB_V(String AB_V) {
        this.AB_V = AB_V;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its entries show up in later
     * getInverterInfo calls.
     */
    public String[] getPvs_V() {
        return pvs_V;
    }

    /**
     * The array length decides how many PVn keys exist. Entries beyond the number of views are
     * never shown, and views beyond the length show "NA".
     */
    public void setPvs_V(String[] pvs_V) {
        this.pvs_V = pvs_V;
    }

    public String[] getPvs_A() {
        return pvs_A;
    }

    public void setPvs_A(String[] pvs_A) {
        this.pvs_A = pvs_A;
    }

    public String getAllPower() {
        return allPower;
    }

    public void setAllPower(String ps) {
        this.allPower = ps;
    }

    public float getBattery_rate() {
        return battery_rate;
    }

    public void setBattery_rate(float battery_rate) {
        this.battery_rate = battery_rate;
    }

    public String getTodayEle() {
        return todayEle;
    }

    public void setTodayEle(String todayEle) {
        this.todayEle = todayEle;
    }



    public String getPower_p() {
        return power_p;
    }

    /**
     * getInverterInfo lists this only if the text starts with a number and ends in kW or W; the
     * sign picks generation or consumption.
     */
    public void setPower_p(String power_p) {
        this.power_p = power_p;
    }

    public String getPower_q() {
        return power_q;
    }

    public void setPower_q(String power_q) {
        this.power_q = power_q;
    }


    public String getAmmter_ele_p() {
        return ammter_ele_p;
    }

    public void setAmmter_ele_p(String ammter_ele_p) {
        this.ammter_ele_p = ammter_ele_p;
    }

    public String getAmmter_ele_q() {
        return ammter_ele_q;
    }

    public void setAmmter_ele_q(String ammter_ele_q) {
        this.ammter_ele_q = ammter_ele_q;
    }

    /**
     * Defaults to "0.000kW", so getAmmForU and the single-phase path show a zero power row rather
     * than null before a reading is set.
     */
    public String getAmmter_power() {
        return ammter_power;
    }

    public void setAmmter_power(String ammter_power) {
        this.ammter_power = ammter_power;
    }

    public String getAmmter_type() {
        return ammter_type;
    }

    public void setAmmter_type(String ammter_type) {
        this.ammter_type = ammter_type;
    }

    public String getBattery_type() {
        return battery_type;
    }

    public void setBattery_type(String battery_type) {
        this.battery_type = battery_type;
    }

    public String getBattery_power() {
        return battery_power;
    }

    public void setBattery_power(String battery_power) {
        this.battery_power = battery_power;
    }

    public String getPowerPoint() {
        return powerPoint;
    }

    public void setPowerPoint(String powerPoint) {
        this.powerPoint = powerPoint;
    }

    public String getAllEle() {
        return allEle;
    }

    public void setAllEle(String allEle) {
        this.allEle = allEle;
    }

    public String getBat_work_mode() {
        return bat_work_mode;
    }

    public void setBat_work_mode(String bat_work_mode) {
        this.bat_work_mode = bat_work_mode;
    }

    public String getBatStatus() {
        return batStatus;
    }

    /**
     * Must hold the localized text, since both battery builders compare it against
     * R.string.offline to decide the offline case.
     */
    public void setBatStatus(String batStatus) {
        this.batStatus = batStatus;
    }

    public String getBatSoh() {
        return batSoh;
    }

    public void setBatSoh(String batSoh) {
        this.batSoh = batSoh;
    }

    public String getBatVol() {
        return batVol;
    }

    public void setBatVol(String batVol) {
        this.batVol = batVol;
    }

    public String getBatCount() {
        return batCount;
    }

    public void setBatCount(String batCount) {
        this.batCount = batCount;
    }

    public String getBatInoutMode() {
        return batInoutMode;
    }

    public void setBatInoutMode(String batInoutMode) {
        this.batInoutMode = batInoutMode;
    }

    public String getBatErrorCode() {
        return batErrorCode;
    }

    public void setBatErrorCode(String batErrorCode) {
        this.batErrorCode = batErrorCode;
    }

    public String getAmmStatus() {
        return ammStatus;
    }

    public void setAmmStatus(String ammStatus) {
        this.ammStatus = ammStatus;
    }

    /**
     * Defaults to "0.0V", so the single-phase voltage row has a value before any reading arrives.
     */
    public String getAmmVol() {
        return ammVol;
    }

    public void setAmmVol(String ammVol) {
        this.ammVol = ammVol;
    }

    /**
     * Defaults to "0.00A"; after getAmmForI runs on a single-phase meter it returns the value
     * without its minus sign.
     */
    public String getAmmA() {
        return ammA;
    }

    public void setAmmA(String ammA) {
        this.ammA = ammA;
    }

    /**
     * Once getAmmForI has run, returns the value without a leading minus sign.
     */
    public String getAmmNoPower() {
        return ammNoPower;
    }

    public void setAmmNoPower(String ammNoPower) {
        this.ammNoPower = ammNoPower;
    }

    public String getAmmPowerPoint() {
        return ammPowerPoint;
    }

    public void setAmmPowerPoint(String ammPowerPoint) {
        this.ammPowerPoint = ammPowerPoint;
    }

    public String getAmmHz() {
        return ammHz;
    }

    public void setAmmHz(String ammHz) {
        this.ammHz = ammHz;
    }

    public String getAmmAllPower() {
        return ammAllPower;
    }

    public void setAmmAllPower(String ammAllPower) {
        this.ammAllPower = ammAllPower;
    }

    public int getInverterStatusCode() {
        return mInverterStatusCode;
    }

    /**
     * Stores the raw code and resolves its display text once. With bit 0 of mNetYao clear,
     * SolarUtils supplies the text for every code. With it set, codes 512, 513 and 514 map to the
     * fh_gridoff_running, netbing_limit and netbing_downe resources, and all others fall back to
     * SolarUtils. E.g. netYao 3 has bit 0 set, so code 513 shows netbing_limit, while netYao 2
     * sends 513 to SolarUtils.
     */
    public void setInverterStatus(int inverterStatus) {
        this.mInverterStatusCode = inverterStatus;
        if ((getNetYao() & 1) == 0) {
            this.inverterStatus = SolarUtils.getInverterStatusText(SolarApplication.getInstance(),
                    this.mInverterStatusCode);
        }else{
            switch(getInverterStatusCode()){
                case 512:
                    this.inverterStatus = SolarApplication.getContext().getResources().getString(R.string.fh_gridoff_running);
                    break;
                case 513:
                    this.inverterStatus = SolarApplication.getContext().getResources().getString(R.string.netbing_limit);
                    break;
                case 514:
                    this.inverterStatus = SolarApplication.getContext().getResources().getString(R.string.netbing_downe);
                    break;
                default:
                    this.inverterStatus = SolarUtils.getInverterStatusText(SolarApplication.getInstance(),
                            this.mInverterStatusCode);
                    break;
            }
        }
    }

    /**
     * Null until setInverterStatus or createDemoData runs; getInverterInfo then shows "NA" for it.
     */
    public String getInverterStatus() {
        return inverterStatus;
    }
    public String getOnLinePowerLimit() {
        return onLinePowerLimit;
    }

    public void setOnLinePowerLimit(String onLinePowerLimit) {
        this.onLinePowerLimit = onLinePowerLimit;
    }

    /**
     * There is no getter here; the value reaches screens only through the frequency row of
     * getInverterInfo.
     */
    public void setGridsFrequency(String gridsFrequency) {
        this.gridsFrequency = gridsFrequency;
    }

    /**
     * Lists the core power, PV, meter and battery fields only; the phase, PID, dongle, backup and
     * status-code fields are left out.
     */
    @Override
    public String toString()
    {
        return "DeviceStatusInfo{" +
                "allPower='" + allPower + '\'' +
                ", todayEle='" + todayEle + '\'' +
                ", power_p='" + power_p + '\'' +
                ", power_q='" + power_q + '\'' +
                ", ammter_ele_p='" + ammter_ele_p + '\'' +
                ", ammter_ele_q='" + ammter_ele_q + '\'' +
                ", ammter_power='" + ammter_power + '\'' +
                ", ammter_type='" + ammter_type + '\'' +
                ", battery_type='" + battery_type + '\'' +
                ", battery_power='" + battery_power + '\'' +
                ", battery_rate=" + battery_rate +
                ", pvs_V=" + Arrays.toString(pvs_V) +
                ", pvs_A=" + Arrays.toString(pvs_A) +
                ", AB_A='" + AB_A + '\'' +
                ", AB_V='" + AB_V + '\'' +
                ", inverterName='" + inverterName + '\'' +
                ", powerPoint='" + powerPoint + '\'' +
                ", allEle='" + allEle + '\'' +
                ", bat_work_mode='" + bat_work_mode + '\'' +
                ", batStatus='" + batStatus + '\'' +
                ", batSoh='" + batSoh + '\'' +
                ", batVol='" + batVol + '\'' +
                ", batCount='" + batCount + '\'' +
                ", batInoutMode='" + batInoutMode + '\'' +
                ", batErrorCode='" + batErrorCode + '\'' +
                ", ammStatus='" + ammStatus + '\'' +
                ", ammVol='" + ammVol + '\'' +
                ", ammA='" + ammA + '\'' +
                ", ammNoPower='" + ammNoPower + '\'' +
                ", ammPowerPoint='" + ammPowerPoint + '\'' +
                ", ammHz='" + ammHz + '\'' +
                ", ammAllPower='" + ammAllPower + '\'' +
                ", gridsFrequency='" + gridsFrequency + '\'' +
                '}';
    }
    public String getCnDischargeValue() {
        return cnDischargeValue;
    }

    public void setCnDischargeValue(String cnDischargeValue) {
        this.cnDischargeValue = cnDischargeValue;
    }

    public String getAPhaseV() {
        return APhaseV;
    }

    public void setAPhaseV(String APhaseV) {
        this.APhaseV = APhaseV;
    }

    public String getBPhaseV() {
        return BPhaseV;
    }

    public void setBPhaseV(String BPhaseV) {
        this.BPhaseV = BPhaseV;
    }

    public String getCPhaseV() {
        return CPhaseV;
    }

    public void setCPhaseV(String CPhaseV) {
        this.CPhaseV = CPhaseV;
    }


    public String getAPhaseA() {
        return APhaseA;
    }

    public void setAPhaseA(String APhaseA) {
        this.APhaseA = APhaseA;
    }

    public String getBPhaseA() {
        return BPhaseA;
    }

    public void setBPhaseA(String BPhaseA) {
        this.BPhaseA = BPhaseA;
    }

    public String getCPhaseA() {
        return CPhaseA;
    }

    public void setCPhaseA(String CPhaseA) {
        this.CPhaseA = CPhaseA;
    }

    public String getInputType() {
        return inputType;
    }

    /**
     * Only the exact text "0" makes getInverterInfo show phase voltages; anything else shows line
     * voltages.
     */
    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getABPhaseV() {
        return ABPhaseV;
    }

    public void setABPhaseV(String ABPhaseV) {
        this.ABPhaseV = ABPhaseV;
    }

    public String getBCPhaseV() {
        return BCPhaseV;
    }

    public void setBCPhaseV(String BCPhaseV) {
        this.BCPhaseV = BCPhaseV;
    }

    public String getCAPhaseV() {
        return CAPhaseV;
    }

    public void setCAPhaseV(String CAPhaseV) {
        this.CAPhaseV = CAPhaseV;
    }

    /**
     * The efficiency, temperature, start-time and close-time values have setters only and appear
     * as getInverterInfo rows, "NA" when unset.
     */
    public void setInverterEfficiency(String inverterEfficiency){
        this.inverterEfficiency = inverterEfficiency;
    }

    public void setInverterTemperature(String inverterTemperature){
        this.inverterTemperature = inverterTemperature;
    }

    public void setInverterStartTime(String inverterStartTime){
        this.inverterStartTime = inverterStartTime;
    }

    public void setInverterCloseTime(String inverterCloseTime){
        this.inverterCloseTime = inverterCloseTime;
    }

    /**
     * Declared late in the class but read earlier by getInverterInfo for the rated power row;
     * declaration order does not matter for instance fields.
     */
    private String inverterStandardPower;
    public void setInverterStandardPower(String inverterStandardPower){
        this.inverterStandardPower = inverterStandardPower;
    }

    private String machineName;
    public String getMachineName() {
        return machineName;
    }
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /**
     * This flag and plcStatus, ammeterMode and batteryMode are plain ints that start at 0 and are
     * stored and returned unchanged; no method in this class reads them.
     */
    private int optEnable = 0;
    public void setOptEnable(int opt) {
        this.optEnable = opt;
    }
    public int getOptEnable() {
        return this.optEnable;
    }

    private int plcStatus = 0;
    public void setPlcStatus(int status) {
        this.plcStatus = status;
    }
    public int getPlcStatus() {
        return this.plcStatus;
    }

    /**
     * Starts true, unlike the other boolean flags here, which start false.
     */
    private boolean isBackgroundSearch = true;
    public void setIsBackgroundSearch(boolean isBackgroundSearch) { this.isBackgroundSearch = isBackgroundSearch; }
    public boolean getIsBackgroundSearch() { return this.isBackgroundSearch; }

    /**
     * Starts empty rather than null, so callers get a string even before it is set.
     */
    private String controlModeStr = "";
    public void setControlModeStr(String controlModeStr) { this.controlModeStr = controlModeStr; }
    public String getControlModeStr() { return this.controlModeStr; }


    private int ammeterMode = 0;
    public void setAmmterMode(int mode) {
        this.ammeterMode = mode;
    }
    public int getAmmterMode() {
        return ammeterMode;
    }

    private int batteryMode = 0;
    public void setBatteryMode(int mode) {
        this.batteryMode = mode;
    }
    public int getBatteryMode() {
        return this.batteryMode;
    }

    private boolean backupOnline = false;
    public void setBackupOnline(boolean status) {
        this.backupOnline = status;
    }
    public boolean getBackupOnline() {
        return this.backupOnline;
    }

    /**
     * Stays -1 until set; getBackupInfos passes it straight to StatusUtils.getInverterStatusText.
     */
    private int backupStatus = -1;
    public void setBackupStatus(int status) {
        this.backupStatus = status;
    }
    public int getBackupStatus() {
        return backupStatus;
    }

    /**
     * Defaults to "NA", so the SN row has a value before a serial is set; setting null puts null
     * into that row.
     */
    private String backupSN = "NA";
    public void setBackupSN(String backupSN) {
        this.backupSN = backupSN;
    }
    public String getBackupSN() {
        return backupSN;
    }

    private boolean backupOffgridEnable = false;
    public void setBackupOffEnable(boolean status) {
        this.backupOffgridEnable = status;
    }
    public boolean getBackupOffEnable() {
        return backupOffgridEnable;
    }

    private boolean plcOnline = false;
    public void setPlcOnline(boolean status) {
        this.plcOnline = status;
    }
    public boolean getPlcOnline() {
        return this.plcOnline;
    }

    /**
     * Package-private, so code in the same package can read it directly; it starts at "0.000kW",
     * like ammter_power.
     */
    String family_power = "0.000kW";
    public String getFamily_power() {
        return family_power;
    }

    public void setFamily_power(String family_power) {
        this.family_power = family_power;
    }
}
