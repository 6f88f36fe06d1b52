/*
 * Builds an HTML report of the five check items and writes it to a timestamped file under external
 * storage. A lazily created singleton keeps the '*'-separated result string passed to setData.
 * makeIPSReport reads that string together with stored preferences for the serial number, whether
 * to show it, and the two flags that pick S1 or S2 in the last two item names. Each item takes
 * five consecutive fields: a value, a time, a second value, a second time and a pass flag. The
 * first three items are in volts, with a three-phase breakdown for one device series, and the last
 * two are in hertz; saveFile then writes the page and records its path in preferences.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * ips check 报告生成类
 */
public final class IPSCheckReport {
    /**
     * Reports are written into this folder, and saveFile creates it when it is missing.
     */
    public static final String LOG_PATH = Environment
            .getExternalStorageDirectory().getPath() + File.separator
            + "FusionHome" + File.separator + "InverterLog";
    /**
     * Preferences key under which saveFile stores the path of the last report written.
     */
    private static String filePath = "filePath";

    public static final String TAG = "IPSCheckReport";

    /**
     * Set once by getInstance and kept for the process, so mData and the other fields carry over
     * from one report to the next.
     */
    private static IPSCheckReport ipsCheckReport;

    // 传递报告所需属性
    public Context context;
    /**
     * The '*'-separated result string; makeIPSReport does nothing while it is null or empty.
     */
    public String mData;
    private String sn;
    private int ipsExtra = -1;
    private int ipsLocal = -1;

    private static final String IPS_EXTRA = "ipsExtra";
    private static final String IPS_LOCAL = "ipsLocal";

    private boolean isShowSN;
    private String snIsShow;

    private static final String SN_NAME = "snNo";
    private static final String SN_NOSHOW = "0";
    private static final String SN_SHOW = "1";
    private static final String SN_NUM = "sn";

    // 各项数据项所在的资源文件
    private static int[] mLabels = new int[]{R.array.ips_check_0, R.array.ips_check_1, R.array.ips_check_2, R.array.ips_check_3, R.array.ips_check_4};

    private IPSCheckReport() {

    }

    /**
     * synchronized stops two concurrent first calls from creating separate instances.
     */
    public synchronized static IPSCheckReport getInstance() {
        if (ipsCheckReport == null) {
            ipsCheckReport = new IPSCheckReport();
        }
        return ipsCheckReport;
    }

    public void setData(String mData) {
        this.mData = mData;
    }


    // 制作报告
    public void makeIPSReport() {
        // 得到Context
        context = SolarApplication.getContext();
        //判断数据是否为空

        if (TextUtils.isEmpty(mData)) {
            return;
        }

        // 拆分mData
        String[] splitData = mData.split("\\*");
        // The loop below reads fields 0 to 24, so splitData needs at least 25 entries, five per
        // item.
        Logger2.error(TAG, "split = " + splitData.length);

        sn = PreferencesUtils.getInstance().getString(SN_NUM);

        ipsExtra = PreferencesUtils.getInstance().getIntOrNegOne(IPS_EXTRA);
        ipsLocal = PreferencesUtils.getInstance().getIntOrNegOne(IPS_LOCAL);
        Logger2.error(TAG, "ipsExtra = " + ipsExtra + "  ipsLocal = " + ipsLocal);

        snIsShow = PreferencesUtils.getInstance().getString(SN_NAME);
        // The serial number row is shown when the stored flag equals SN_SHOW or is empty, and
        // hidden for any other value.
        if (snIsShow.equals(SN_SHOW) || snIsShow.equals("")) {
            isShowSN = true;
        } else {
            isShowSN = false;
        }

        // 项目名称
        String pro0 = context.getResources().getString(R.string.ips_check0_label5);
        String pro1 = context.getResources().getString(R.string.ips_check1_label5);
        String pro2 = context.getResources().getString(R.string.ips_check2_label5);
        String pro3 = context.getResources().getString(R.string.ips_check3_label5) + "(81 > S2)";
        String pro4 = context.getResources().getString(R.string.ips_check4_label5) + "(81 < S2)";
        String[] projectsName = {pro0, pro1, pro2, pro3, pro4};
        // Only when both stored flags are 1 do the last two item names switch from S2 to S1; any
        // other pair keeps S2.
        if (ipsExtra == 1 && ipsLocal == 1) {
            pro3 = context.getResources().getString(R.string.ips_check3_label5) + "(81 > S1)";
            pro4 = context.getResources().getString(R.string.ips_check4_label5) + "(81 < S1)";
            projectsName[3] = pro3;
            projectsName[4] = pro4;

        }


        StringBuilder sb = new StringBuilder();

        sb.append("<html><head><meta http-equiv=\"Content-Type\" " +
                "content=\"text/html; charset=utf-8\" /><meta name=\"format-detection\" " +
                "content=\"telphone=no, email=no\"/>");

        // white-space:pre-line in the #pid style makes the \n separators in the three-phase
        // voltage cell render as line breaks.
        sb.append("<style>" +
                "#pid{font-size:14px;color:#666666;margin-top:0px;margin-bottom:0px;" +
                "white-space:pre-line;position:relative;top:50%;line-height:15px;" +
                "transform:translateY(-50%);}" +
                "</style>" + "\n");

        // On phone browsers a fixed viewport meta tag is written; elsewhere a style is added that
        // centres #wrap at 600px wide.
        sb.append("<script type=\"text/javascript\">" +
                "if(/Android|webOS|iPhone|iPod|BlackBerry/i.test(navigator.userAgent))" +
                " {document.write('<meta name=\"viewport\" content=\"width=device-width," +
                "initial-scale=1.0,maximum-scale=1.0,minimum-scale=1.0,user-scalable=no\">');");

        sb.append("} else {");

        sb.append("var style = document.createElement(\"style\"" +
                ");style.type = \"text/css\";");

        sb.append("try{style.appendChild(document.createTextNode(\"#wrap{margin:0 auto;" +
                " width:600px}\"));}catch(ex){style.styleSheet.cssText = \"#wrap{margin:0 auto;" +
                " width:600px}\";}");

        sb.append("var head = document.getElementsByTagName(\"head\")" +
                "[0];head.appendChild(style);");
        sb.append("}</script>");

        sb.append("</head><body>");

        sb.append("<div id=\"wrap\"><h1 style=\"margin-top:44px;margin-bottom:20px;padding-top:0px;" +
                "padding-bottom:0px;font-size:24px;color:#333333\"><center>" +
                context.getResources().getString(R.string.ips_check_report) + "</center></h1>");

        // Two floated divs of 35% and 65% form each label/value row, and the rows below follow the
        // same pattern with 75% and 25%.
        if (isShowSN) {
            sb.append("<div style=\"width:35%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                    context.getResources().getString(R.string.dongle_sn) + "</p></div>");
            sb.append("<div style=\"width:65%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                    sn + "</p></div>");
        }
        sb.append("<div style=\"width:35%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                context.getResources().getString(R.string.ips_state) + "</p></div>");
        sb.append("<div style=\"width:65%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                context.getResources().getString(R.string.ips_check_state1) + "</p></div>");

        for (int i = 0; i < mLabels.length; i++) {

            // 从mData取出数据
            // 显示信息所在的资源文件
            String[] strs = context.getResources().getStringArray(mLabels[i]);
            String status = "";
            // 获得在mData中的下标
            int j = 5 * i;
            // Only the exact string 1 prints R.string.sucess2; anything else prints
            // R.string.sucess3.
            if (splitData[j + 4].equals("1")) {
                status = context.getResources().getString(R.string.sucess2);
            } else {
                status = context.getResources().getString(R.string.sucess3);
            }
            // Built before the branch as the third row's label; when DeviceConfig.isInMSeries("")
            // is true the branch below replaces it with a 45px-high version so it lines up with
            // the three-line voltage cell.
            String value1 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                    strs[2] + "</p></div>";
            String data1 = null;
            // Items 0 to 2 are voltage items and items 3 and 4 are frequency items; the difference
            // is only the unit and how the third value cell is built.
            if (i < 3) {
                data1 = "V";
                String value3 = splitData[j + 2];
                if (DeviceConfig.isInMSeries("")) {
                    value3 = getThreePhaseVoltageStr(value3);
                    value1 = "<div style=\"width:75%;height:45px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                            strs[2] + "</p></div>";
                } else {
                    value3 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                            value3 + "V</p></div>";
                }

                String value0 = "<div style=\"width:100%;height:40px;float:left;display:inline\"><h4 style=\"height:40px;margin-top:15px;" +
                        "margin-bottom:0px;color:#333333\">" + projectsName[i] + "</h4></div>";

                String value2 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[0] + "</p></div>";
                String data2 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        splitData[j] + data1 + "</p></div>";

                String value4 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[1] + "</p></div>";
                String data4 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        splitData[j + 1] + "ms</p></div>";

                String value5 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[3] + "</p></div>";
                String data5 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        splitData[j + 3] + "ms</p></div>";

                // 校验结果
                String value6 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[4] + "</p></div>";
                String data6 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        status + "</p></div>";

                // 填充到StringBuilder中
                sb.append(value0);
                sb.append(value2);
                sb.append(data2);
                sb.append(value4);
                sb.append(data4);
                sb.append(value1);
                sb.append(value3);
                sb.append(value5);
                sb.append(data5);
                sb.append(value6);
                sb.append(data6);
            } else {

                data1 = "Hz";
                String value0 = "<div style=\"width:100%;height:40px;float:left;display:inline\"><h4 style=\"height:40px;margin-top:15px;" +
                        "margin-bottom:0px;color:#333333\">" + projectsName[i] + "</h4></div>";

                String value2 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[0] + "</p></div>";
                String data2 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        splitData[j] + data1 + "</p></div>";

                String value4 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[1] + "</p></div>";
                String data4 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        splitData[j + 1] + "ms</p></div>";

                // Frequency values are copied as text with Hz appended and are not converted.
                String value3 = splitData[j + 2];
                String data8 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        value3 + data1 + "</p></div>";

                String value5 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[3] + "</p></div>";
                String data5 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        splitData[j + 3] + "ms</p></div>";

                // 校验结果
                String value6 = "<div style=\"width:75%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:left\">" +
                        strs[4] + "</p></div>";
                String data6 = "<div style=\"width:25%;height:25px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                        status + "</p></div>";

                // 填充到StringBuilder中
                sb.append(value0);
                sb.append(value2);
                sb.append(data2);
                sb.append(value4);
                sb.append(data4);
                sb.append(value1);
                sb.append(data8);
                sb.append(value5);
                sb.append(data5);
                sb.append(value6);
                sb.append(data6);
            }

        }

        sb.append("</div></body></html>");

        Logger2.error(TAG, "sb length = " + sb.length());
        // 调用生成文件方法
        saveFile(sb.toString());

    }

    /**
     * Turns one voltage string into a three-line cell by adding fixed offsets of 0.12 for L2 and
     * 0.16 for L3, so "230.0" gives 230.0, 230.12 and 230.16 after DeviceConfig.formatDouble. A
     * value equal to 0 is repeated as given on all three lines. A string that is not a number
     * makes Double.parseDouble throw NumberFormatException, which leaves makeIPSReport before
     * saveFile runs.
     */
    public String getThreePhaseVoltageStr(String value) {

        Double L1 = Double.parseDouble(value);
        String strL1 = "";
        String strL2 = "";
        String strL3 = "";

        if (0 == L1) {
            strL1 = value;
            strL2 = value;
            strL3 = value;
        } else {
            strL1 = DeviceConfig.formatDouble(L1);
            strL2 = DeviceConfig.formatDouble(L1 + 0.12);
            strL3 = DeviceConfig.formatDouble(L1 + 0.16);

        }
        String data2 = "<div style=\"width:25%;height:45px;float:left;display:inline\"><p id=\"pid\" style=\"text-align:right\">" +
                "L1:" + strL1 + "V\nL2:" + strL2 + "V\nL3:" + strL3 + "V" + "\n</p></div>";
        return data2;
    }


    // 生成文件的方法
    public void saveFile(String str) {
        // The file name uses the serial stored under inverter_esn rather than the one shown in the
        // report, followed by _IPS_, a compact timestamp and .html.
        String sn = PreferencesUtils.getInstance().getString("inverter_esn");

        String timeStr = SolarUtils.formatCompactDateTime(System.currentTimeMillis());


        String fileName = sn + "_IPS_" + timeStr + ".html";

        String fp = LOG_PATH + File.separator + fileName;
        Logger2.error(TAG, "IPSCheckReport  filePath = " + fp);
        // The path is stored before writing, so it is recorded even if the write below fails.
        PreferencesUtils.getInstance().putString2(filePath, fp);

        FileOutputStream out = null;

        try {
            File f = new File(fp);

            // mkdirs also returns false when the folder already exists, so its result is only
            // logged. If the folder cannot be made, createNewFile throws and the catch below logs
            // it.
            if (!f.exists()) {
                File dir = new File(f.getParent());
                boolean mkdirsResult = dir.mkdirs();
                boolean newFileResult = f.createNewFile();
                if (!mkdirsResult) {
                    Logger2.debug(TAG, "MkDirs Failed.");
                }
                if (!newFileResult) {
                    Logger2.debug(TAG, "CreateFile Failed.");
                }
            }
            // FileOutputStream replaces any content already in the file.
            out = new FileOutputStream(f);
            out.write(str.getBytes(Charset.forName("UTF-8")));
            out.close();

        } catch (Exception e) {
            // Failures are only logged, and callers get no sign that the report was not written.
            Logger2.error(TAG, " msg = " + e.getMessage(), e);
        } finally {
            // Closes the stream when an exception left it open; closing a FileOutputStream that is
            // already closed has no effect.
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Logger2.debug(TAG, "IOException happend to saveFile.");
            }
        }
    }


}
