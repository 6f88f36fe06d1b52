/*
 * Helpers for choosing firmware upgrade packages by device model. findSun2000Packages collects
 * candidate zip names from a directory tree, and filterByRegex narrows them with a hardware
 * pattern. The remaining methods read DeviceConfig series checks to produce type labels, model and
 * grid codes, and the yes/no answers that decide which packages apply and which files are allowed.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * description:远程升级版本工具类，按机器型号区分升级包。
 * <p>
 */

public class MachineRecognitionUtils {
    /**
     * 查询文件中所有的.zip格式的文件
     *
     * @param file          当前文件路径
     * @param regularExList 存放结果的集合
     * @return regularExList
     */
    public static HashSet<String> findSun2000Packages(File file, HashSet<String> regularExList) {
        // listFiles gives null when file is not a directory or cannot be read, and the set is then
        // returned unchanged; recursion walks every subdirectory into the same set.
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                if (f.isDirectory()) {
                    findSun2000Packages(f, regularExList);
                } else {
                    // The whole name must match. "SUN2000L1.zip" is added, but "SUN2000L1-V1.zip"
                    // is not, because '-' is not a word character and only one character may sit
                    // between the word run and "zip". Only names, not paths, are stored, so equal
                    // names in two folders count once.
                    String regex = "^SUN2000\\w*.zip";
                    Matcher matcher = Pattern.compile(regex).matcher(f.getName());
                    if (matcher.matches() == true) {
                        regularExList.add(f.getName());
                    }
                }
            }
        }
        return regularExList;
    }

    /**
     * 判断目录是否存在，如果不存在就会创建
     *
     * @param dir 文件夹
     */
    public static boolean ensureDirectory(String dir) {
        File file = new File(dir);
        // Returns false only when the directory is missing and mkdirs, which also creates parent
        // directories, fails.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * parseIntOrZero
     *
     * @param intString value
     * @return 解析结果，失败时为0
     */
    public static int parseIntOrZero(String intString) {
        int result = 0;
        // Null, empty, non-numeric or out-of-range text gives 0, as with "12a" or "99999999999",
        // while "-5" gives -5.
        if (intString != null && !"".equals(intString)) {
            try {
                result = Integer.parseInt(intString);
            } catch (NumberFormatException e) {
                Logger2.debug("MachineRecognitionUtils", "parseInt NumberFormatException");
            }
        }
        return result;
    }

    // 逆变器类型
    public static String getInvertType() {
        String invertType = "";

        // The checks run in this order and the first match wins, so a device in several series
        // gets the earlier label; with no match the result is an empty string.
        if (DeviceConfig.isInCnSeries("")) {
            // 中国逆变器
            invertType = "China_Invert";
        } else if (DeviceConfig.getModelCode() == 342) {
            // 日本标准型逆变器
            invertType = "Japan_StandardInvert";
        } else if (DeviceConfig.isInMSeries("")) {
            // 3相小机器
            invertType = "SmallThree_Invert";
        } else if (DeviceConfig.isInJpSeries("")) {
            // 日本逆变器
            invertType = "Japan_Invert";
        } else if (DeviceConfig.isInUsSeries("")) {
            // 美国逆变器
            invertType = "USA_Invert";
        } else if (DeviceConfig.isInL0Series("") || DeviceConfig.isStandardModel("")) {
            // 欧洲逆变器
            invertType = "Europe_Invert";
        }

        return invertType;
    }

    /**
     * 对版本文件名进行正则化处理
     *
     * @param invertList  版本文件名列表
     * @param hardWareExp 正则表达式
     * @param updateList  存放匹配结果的列表
     * @return updateList
     */
    public static ArrayList<String> filterByRegex(ArrayList<String> invertList, String hardWareExp,
                                           ArrayList<String> updateList) {
        for (int i = 0; i < invertList.size(); i++) {
            String packageName = invertList.get(i);
            // matches() needs the whole name to fit hardWareExp. Matches are appended, in
            // invertList order, to the caller's list, which is then returned. A malformed pattern
            // makes Pattern.compile throw PatternSyntaxException when the list is non-empty.
            Matcher matcher = Pattern.compile(hardWareExp).matcher(packageName);
            if (matcher.matches() == true) {
                updateList.add(invertList.get(i));
            }
        }
        Logger2.info("MachineRecognitionUtils", "ruleExp :" + hardWareExp);
        Logger2.info("MachineRecognitionUtils", "regularExpression upgradeList :" + updateList.toString());
        return updateList;
    }

    // 优化器类型
    public static String getOptimizerType() {
        String optimizerType = "";
        // Standard models are checked before the US series, and any other device gets an empty
        // string.
        if (DeviceConfig.isStandardModel("")) {
            // 欧洲优化器
            optimizerType = "Europe_Optimizer";
        } else if (DeviceConfig.isInUsSeries("")) {
            // 美国优化器
            optimizerType = "USA_Optimizer";
        }
        return optimizerType;
    }

    /**
     * 解析spc号
     *
     * @param cpc 版本号
     * @return spc号，无法解析时为0
     */
    public static int parseSpcVersion(String cpc) {
        int spcVersion = 0;
        try {
            if (cpc != null && !cpc.equals("") && cpc.indexOf("SPC") != -1) {
                // Takes the text after the first "SPC" and up to any next one, so
                // "V100R001C00SPC120" gives 120; "SPC12B" fails to parse and leaves 0.
                spcVersion = Integer.parseInt(cpc.split("SPC")[1]);
            }
            Logger2.info("MachineRecognitionUtils", "spcVersion" + spcVersion);
        } catch (NumberFormatException e) {
            Logger2.debug("MachineRecognitionUtils", "parseInt NumberFormatException");
        }
        return spcVersion;
    }

    /**
     * 是否是非日本机器
     *
     * @return
     */
    public static boolean isNonL1L2N() {
        // Returns the negation of isL1L2N; isNonL1L2NDevice returns the same value.
        boolean isNonL1L2NDevice = true;
        if (DeviceConfig.isInJpSeries("")) {
            isNonL1L2NDevice = false;
        }
        return  isNonL1L2NDevice;
    }

    /**
     * 是否是日本机器
     *
     * @return
     */
    public static boolean isL1L2N() {
        boolean isNonL1L2NDevice = false;
        if(DeviceConfig.isInJpSeries("")) {
            isNonL1L2NDevice = true;
        }
        return isNonL1L2NDevice;
    }

    /**
     * 是否是欧洲机器
     *
     * @return
     */
    public static boolean isEurope() {
        boolean isEurope = false;
        if (DeviceConfig.isStandardModel("")) {
            isEurope = true;
        }
        return  isEurope;
    }

    /**
     * 是否是非日本机器
     *
     * @return
     */
    public static boolean isNonL1L2NDevice() {
        boolean isNonL1L2NDevice = true;
        if (DeviceConfig.isInJpSeries("")) {
            isNonL1L2NDevice = false;
        }
        return  isNonL1L2NDevice;
    }

    /**
     * 是否是美国机器
     *
     * @return
     */
    public static boolean isUsa() {
        boolean isUsa = false;
        if(DeviceConfig.isInUsSeries("")){
            isUsa = true;
        }
        return isUsa;
    }

    /**
     * 是否是3相小机器
     *
     * @return
     */
    public static boolean isSmallThree() {
        boolean isUsa = false;
        if(DeviceConfig.isInMSeries("")){
            isUsa = true;
        }
        return isUsa;
    }

    public static boolean isAarSupported() {
        // True when the app flag is set or the device is in the L0 or M series.
        return SolarApplication.isAarVersion
                || DeviceConfig.isInL0Series("")
                || DeviceConfig.isInMSeries("");
    }

    /**
     * 是否是SmallThree
     *
     * @return
     */
    public static boolean isSmallThreeStrict() {
        boolean isSmallThree = false;
        if(DeviceConfig.isInMSeries("")){
            isSmallThree = true;
        }
        return isSmallThree;
    }

    public static boolean isAllowedFile(File file)
    {
        if (file == null) {
            return false;
        }
        // Only .zip names are filtered. M-series devices reject names starting "SUN2000MA", and
        // all others reject names starting "SUN2000L", so "SUN2000L1.zip" is refused outside the M
        // series, while any non-zip file passes.
        if (DeviceConfig.isInMSeries("")) {
            if (file.getName()
                    .endsWith(".zip")) {
                if (file.getName()
                        .startsWith("SUN2000MA")) {
                    return false;
                }
            }
        } else {
            if (file.getName()
                    .endsWith(".zip")) {
                if (file.getName()
                        .startsWith("SUN2000L")) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String getModelCode() {
        // Returns one of two fixed strings, chosen by whether the device is in the M series.
        return  DeviceConfig.isInMSeries("") ? "27250" : "16101";
    }

    public static int getPowerGridType() {
        // The M series wins over the Japan check, and every other device falls to PhaseType.LN.
        if (DeviceConfig.isInMSeries("")) {
            return PhaseType.SANSI.code;
        } else if (isL1L2N()) {
            return PhaseType.L1L2N.code;
        } else {
            return PhaseType.LN.code;
        }
    }
}
