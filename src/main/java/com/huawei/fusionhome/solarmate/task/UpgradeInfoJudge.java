/*
 * Decides whether inverter and optimizer firmware upgrades should be offered or forced, by
 * comparing a device's current SPC version number with the newest package name that matches a
 * file-name rule. Each check reloads the shared static version-info map from VersionUpgradeChecker
 * and reads the entry for the recognised device type: a comma-separated blacklist, a file-name
 * regex and, for inverters, a must-upgrade threshold. It then filters the candidate package names
 * by the regex, sorts them and treats the last name as the newest. Results go into instance flags
 * and are returned, while the filtered list, the rule and the chosen package name are kept in
 * static fields for other code. handleOptUpgrade reads the optimizer rule stored by
 * loadUpgradeRule rather than the map, so loadUpgradeRule has to run first.
 */
package com.huawei.fusionhome.solarmate.task;

import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.UpgradeVersionInfo;
import com.huawei.fusionhome.solarmate.utils.VersionUpgradeChecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This class for judge upgrade info..
 *
 */
public class UpgradeInfoJudge {

    /**
     * this var with inverter upgrade list
     */
    public static ArrayList<String> inverterUpgradeList = new ArrayList<String>();
    /**
     * this var with optimizer upgrade list
     */
    public static ArrayList<String> optUpgradeList = new ArrayList<String>();
    /**
     * this var with optimizer need to upgrade flag
     */
    public boolean needOptVersionUpgrade = false;
    /**
     * this var with inverter need to force upgrade flag
     */
    public boolean needInvForceVersionUpgrade = false;
    /**
     * this var with inverter need to upgrade flag
     */
    public boolean needInvVersionUpgrade = false;
    /**
     * this var with the map of upgrade info
     */
    public static HashMap<String, UpgradeVersionInfo> versionInfoMap;
    /**
     * Package id of the newest optimizer package, cut by handleOptUpgrade from a fixed character
     * range of its file name; it stays empty until that method reaches a non-empty version.
     */
    private static String optimizerPackageId = "";
    /**
     * Per-instance working list of inverter package names; each inverter check clears it, replaces
     * it with the filter result and sorts it, so its last element is taken as the newest package.
     */
    private ArrayList<String> inverterPackages = new ArrayList<String>();
    /**
     * Newest inverter package name with everything from "_package" onward removed, set by both
     * inverter checks once a version is given.
     */
    private static String inverterPackage = "";
    /**
     * File-name regex last used to filter inverter packages, stored by both inverter checks.
     */
    public static String inverterRule = "";
    /**
     * File-name regex for optimizer packages; loadUpgradeRule fills it and handleOptUpgrade
     * filters with whatever value it holds when it runs.
     */
    public static String optRule = "";
    /**
     * Static working list shared by all instances, cleared at the start of each optimizer check
     * and then used as the filter target.
     */
    private static ArrayList<String> optWorkList = new ArrayList<String>();

    /**
     * get the upgrade package..
     *
     * @return the upgrade package
     */
    public static String getOptimizerPackageId() {
        return optimizerPackageId;
    }

    /**
     * set upgrade package..
     *
     * @param optimizerPackageId id of the upgrade package
     */
    public static void setOptimizerPackageId(String optimizerPackageId) {
        UpgradeInfoJudge.optimizerPackageId = optimizerPackageId;
    }

    /**
     * get the package id of inverter
     *
     * @return id of the package
     */
    public static String getInverterPackage() {
        return inverterPackage;
    }

    /**
     * set id of the package..
     *
     * @param inverterPackage id of the inverter package
     */
    public static void setInverterPackage(String inverterPackage) {
        UpgradeInfoJudge.inverterPackage = inverterPackage;
    }


    /**
     * set parameter for inverter upgrade..
     *
     * @param inverterUpgradeList the parameter for inverter upgrade
     */
    public static void setInverterUpgradeList(
            ArrayList<String> inverterUpgradeList) {
        // Stores the reference as given, so later changes to the passed list are visible through
        // this static field.
        UpgradeInfoJudge.inverterUpgradeList = inverterUpgradeList;
    }

    /**
     * set parameter for optimizer upgrade..
     *
     * @param optUpgradeList the parameter of optimizer need to upgrade
     */
    public static void setOptUpgradeList(ArrayList<String> optUpgradeList) {
        UpgradeInfoJudge.optUpgradeList = optUpgradeList;
    }

    /**
     * get the rule of inverter upgrade..
     *
     * @return the rule of inverter upgrade
     */
    public static String getInverterRule() {
        return inverterRule;
    }

    /**
     * set the rule of inverter upgrade..
     *
     * @param inverterRule the rule of inverter upgrade
     */
    public static void setInverterRule(String inverterRule) {
        UpgradeInfoJudge.inverterRule = inverterRule;
    }

    /**
     * get the rule of optimizer..
     *
     * @return the rule of optimizer
     */
    public static String getOptRule() {
        return optRule;
    }

    /**
     * set the rule of optimizer..
     *
     * @param optRule the rule of optimizer
     */
    public static void setOptRule(String optRule) {
        UpgradeInfoJudge.optRule = optRule;
    }

    /**
     * set the map of upgrade info
     *
     * @param versionInfoMap the map of upgrade info
     */
    public static void setVersionInfoMap(HashMap<String, UpgradeVersionInfo> versionInfoMap) {
        // Each check calls this with a fresh result from VersionUpgradeChecker, which replaces the
        // map for every reader of this static field.
        UpgradeInfoJudge.versionInfoMap = versionInfoMap;
    }

    /**
     * the entrance of judge upgrade info..
     * @return the result of the upgrade judge..
     */
    public boolean handleInverterUpgrade(String inverterVersion, ArrayList<String> inverterUpgradeList)
    {
        // Decides only the optional prompt: mustUpgrade is read but only logged here, and
        // checkInverterForceUpgrade makes the forced decision from the same inputs. Any exception
        // is logged and the method returns needInvVersionUpgrade as it stands, which still holds
        // the previous call's value if the failure came before the reset below.
        try {
            String blackListStr = "", rangeStart = "", rangeEnd = "", mustUpgrade = "";
            String rule = "";
            // Reloading on every call lets a new upgrade list from VersionUpgradeChecker take
            // effect without any other setup.
            UpgradeInfoJudge.setVersionInfoMap(VersionUpgradeChecker.getUpgradeList());
            Logger2.info("UpgradeInfoJudge", "PARSER_INVERTER_INFO :" + versionInfoMap.size());
            Logger2.info("UpgradeInfoJudge", "SN number :" + DeviceConfig.getAccountName());
            Logger2.info("UpgradeInfoJudge", "current machineID :" + DeviceConfig.getModelCode());
            Logger2.info("UpgradeInfoJudge", "handleInverterUpgrade PARSER_INVERTER_INFO :"
                    + versionInfoMap.size() + "; upgradePackageList.size()" + inverterUpgradeList.size());

            // The entry for the recognised inverter type supplies the blacklist, the rule and the
            // threshold; if the type string is empty, a default file-name pattern is used as the
            // rule.
            if (versionInfoMap.size() > 0 && versionInfoMap != null) {
                blackListStr = versionInfoMap.get(MachineRecognitionUtils.getInvertType())
                        .getBlackList();
                if (!TextUtils.isEmpty(MachineRecognitionUtils.getInvertType())) {
                    rule = versionInfoMap.get(MachineRecognitionUtils.getInvertType()).getRule();
                } else {
                    rule = "^SUN2000(L|MA)\\w*.zip$";
                }
                mustUpgrade = versionInfoMap.get(MachineRecognitionUtils.getInvertType())
                        .getMustUpgrade();
            }
            Logger2.debug("UpgradeInfoJudge", "parseInvertInfo start :" + rangeStart
                    + "; parseInvertInfo end :" + rangeEnd + "; parseInvertInfo blackListStr :" + blackListStr
                    + "; parseInvertInfo rule :" + rule + "; parseInvertInfo mustUpgrade :"
                    + mustUpgrade);

            // Cleared so that it carries no names from an earlier call when passed as the filter
            // target.
            inverterPackages.clear();
            inverterPackages = MachineRecognitionUtils.filterByRegex(inverterUpgradeList, rule,
                    inverterPackages);
            // Sorting with StringComparator is what lets the code below take the last element as
            // the newest package.
            Collections.sort(inverterPackages, new UpgradeInfoJudge.StringComparator());
            setInverterUpgradeList(inverterPackages);
            setInverterRule(rule);

            // An empty version returns false at once and leaves both flags untouched, although the
            // filtered list and the rule have already been stored.
            if (!TextUtils.isEmpty(inverterVersion)) {

                int currentInverterVerisonNumber = 0;
                int lastestSPCNumber = 0;
                // Example: a newest name containing "SPC123_package" splits at "SPC" into a second
                // part starting "123", whose first three characters parse to 123. With no matching
                // package, get(-1) throws and the catch below handles it.
                String[] inverterPackageId = inverterPackages.get(inverterPackages.size() - 1)
                        .split("SPC");
                lastestSPCNumber = parseVersionNumber(inverterPackageId[1].substring(0, 3));
                // For that same name, the text before "_package" becomes the stored inverter
                // package name.
                setInverterPackage(
                        inverterPackages.get(inverterPackages.size() - 1).split("_package")[0]);
                Logger2.info("UpgradeInfoJudge", "lastestSPCNumber :" + lastestSPCNumber);

                // Entries are later compared as strings with the decimal form of each version
                // number, so "105" matches version 105.
                ArrayList<String> blackList = splitBlackList(blackListStr); //字符串中的黑名单
                Logger2.info("UpgradeInfoJudge", "blackList :" + blackList.toString());
                Logger2.info("UpgradeInfoJudge",
                        "mustUpgradeVersionNum :" + MachineRecognitionUtils.parseIntOrZero(mustUpgrade));

                currentInverterVerisonNumber = MachineRecognitionUtils.parseSpcVersion(inverterVersion);
                Logger2.info("UpgradeInfoJudge", "currentInverterVersion :" + currentInverterVerisonNumber);
                Logger2.info("UpgradeInfoJudge", "ifInBlackList(currentInverterVersion ,blackList)" + isInBlackList(currentInverterVerisonNumber + "", blackList)
                        + " : ifInBlackList(lastestSPCNumber,blackList) :" + isInBlackList(lastestSPCNumber + "", blackList));
                // Reset so that a call which takes none of the branches below reports no upgrade
                // rather than an earlier result.
                this.needInvVersionUpgrade = false;
                this.needInvForceVersionUpgrade = false;
                // 过滤 单相内控
                // 指定SN的逆变器不升级
                if ((inverterVersion.indexOf("T") == -1 && !(MachineRecognitionUtils.isSmallThreeStrict() && inverterVersion.indexOf("V100R001C10") != -1))&&
                        (!DeviceConfig.getAccountName().equals("210107380110HB000176")&&!DeviceConfig.getAccountName().equals("210107380110J1000986"))) {
                    // 如果当前逆变器  在 黑 名单 列表中  最高版本 也 在 黑名单列表中  不升级
                    if (isInBlackList(currentInverterVerisonNumber + "", blackList) && isInBlackList(lastestSPCNumber + "", blackList)) {
                        // Reached only when the version has no "T", is not a V100R001C10 version
                        // on a device that isSmallThreeStrict accepts, and the account name is
                        // neither of the two listed. If both the current and the newest version
                        // are blacklisted, no upgrade is offered.
                        Logger2.info("UpgradeInfoJudge", "No need to upgrade");
                        this.needInvVersionUpgrade = false;
                        this.needInvForceVersionUpgrade = false;
                    }
                    else if (!isInBlackList(currentInverterVerisonNumber + "", blackList) && !isInBlackList(lastestSPCNumber + "", blackList) && currentInverterVerisonNumber < lastestSPCNumber) {
                        // 如果 当前逆变器的版本号 小于 最新逆变器
                        Logger2.info("UpgradeInfoJudge", "Prompt to upgrade");
                        // Example: blacklist "103,107", current 105, newest 110; neither is listed
                        // and 105 < 110, so the prompt is set. A listed current version with an
                        // unlisted newest one falls through with both flags false, because
                        // checkInverterForceUpgrade handles that case.
                        this.needInvVersionUpgrade = true;
                        this.needInvForceVersionUpgrade = false;
                    }

                } else {
                    // Excluded versions and account names always end with both flags false.
                    needInvVersionUpgrade = false;
                    this.needInvForceVersionUpgrade = false;
                }

                Logger2.info("UpgradeInfoJudge", "needInvForceVersionUpgrade :" + needInvForceVersionUpgrade + " + needInvVersionUpgrade :" + this.needInvVersionUpgrade);

            } else {
                return false;
            }
        } catch (Exception e) {
            Logger2.error("UpgradeInfoJudge", "handleInverterUpgrade Exception", e);
        }
        // Returns only the prompt flag; needInvForceVersionUpgrade is always false after a
        // successful pass through this method.
        return this.needInvVersionUpgrade;
    }


    /**
     * Repeats the loading, filtering, exclusions and blacklist reading of handleInverterUpgrade,
     * but sets and returns needInvForceVersionUpgrade. RuntimeException and other exceptions are
     * logged separately, and both leave the return value as it stood.
     */
    public boolean checkInverterForceUpgrade(String inverterVersion, ArrayList<String> inverterUpgradeList)
    {
        try {
            String blackListStr = "", rangeStart = "", rangeEnd = "", mustUpgrade = "";
            String rule = "";
            UpgradeInfoJudge.setVersionInfoMap(VersionUpgradeChecker.getUpgradeList());
            Logger2.info("UpgradeInfoJudge", "parseInvertInfo :" + versionInfoMap.size());
            Logger2.info("UpgradeInfoJudge", "SN number :" + DeviceConfig.getAccountName());
            Logger2.info("UpgradeInfoJudge", "current machineID :" + DeviceConfig.getModelCode());
            if (versionInfoMap.size() > 0 && versionInfoMap != null) {
                blackListStr = versionInfoMap.get(MachineRecognitionUtils.getInvertType())
                        .getBlackList();
                if (!TextUtils.isEmpty(MachineRecognitionUtils.getInvertType())) {
                    rule = versionInfoMap.get(MachineRecognitionUtils.getInvertType()).getRule();
                } else {
                    rule = "^SUN2000(L|MA)\\w*.zip$";
                }
                mustUpgrade = versionInfoMap.get(MachineRecognitionUtils.getInvertType())
                        .getMustUpgrade();
            }
            Logger2.info("UpgradeInfoJudge", "parseInvertInfo start :" + rangeStart
                    + "; parseInvertInfo end :" + rangeEnd + "; parseInvertInfo blackListStr :" + blackListStr
                    + "; parseInvertInfo rule :" + rule + "; parseInvertInfo mustUpgrade :"
                    + mustUpgrade);
            inverterPackages.clear();
            inverterPackages = MachineRecognitionUtils.filterByRegex(inverterUpgradeList, rule,
                    inverterPackages);
            Collections.sort(inverterPackages, new UpgradeInfoJudge.StringComparator());
            setInverterUpgradeList(inverterPackages);
            setInverterRule(rule);

            if (!TextUtils.isEmpty(inverterVersion)) {
                int currentInverterVerisonNumber = 0;
                int lastestSPCNumber = 0;
                int mustUpgradeVersionNum = 0;
                String[] inverterPackageId = inverterPackages.get(inverterPackages.size() - 1)
                        .split("SPC");
                lastestSPCNumber = parseVersionNumber(inverterPackageId[1].substring(0, 3));
                setInverterPackage(
                        inverterPackages.get(inverterPackages.size() - 1).split("_package")[0]);
                Logger2.debug("UpgradeInfoJudge", "lastestSPCNumber :" + lastestSPCNumber);

                ArrayList<String> blackList = splitBlackList(blackListStr);
                Logger2.info("UpgradeInfoJudge", "blackList :" + blackList.toString());
                // The threshold comes from parseIntOrZero, and the comparison below uses it as a
                // version number.
                mustUpgradeVersionNum = MachineRecognitionUtils.parseIntOrZero(mustUpgrade);
                Logger2.info("UpgradeInfoJudge", "mustUpgradeVersionNum :" + mustUpgradeVersionNum);
                currentInverterVerisonNumber = MachineRecognitionUtils.parseSpcVersion(inverterVersion);
                Logger2.info("UpgradeInfoJudge", "currentInverterVersion :" + currentInverterVerisonNumber);
                Logger2.info("UpgradeInfoJudge", "ifInBlackList(currentInverterVersion ,blackList)" + isInBlackList(currentInverterVerisonNumber + "", blackList)
                        + " : ifInBlackList(lastestSPCNumber,blackList) :" + isInBlackList(lastestSPCNumber + "", blackList));
                this.needInvVersionUpgrade = false;
                this.needInvForceVersionUpgrade = false;
                // 过滤 单相内控
                if ((inverterVersion.indexOf("T") == -1 && !(MachineRecognitionUtils.isSmallThreeStrict() && inverterVersion.indexOf("V100R001C10") != -1))&&
                        (!DeviceConfig.getAccountName().equals("210107380110HB000176")&&!DeviceConfig.getAccountName().equals("210107380110J1000986"))) {
                    // 如果当前逆变器  在 黑 名单 列表中  最高版本 也 在 黑名单列表中  不升级
                    if (isInBlackList(currentInverterVerisonNumber + "", blackList) && isInBlackList(lastestSPCNumber + "", blackList)) {
                        // A blacklisted current and a blacklisted newest version block any
                        // upgrade, even when the threshold is higher than the current version,
                        // because this branch is tested first.
                        Logger2.info("UpgradeInfoJudge", "No need to upgrade");
                        this.needInvVersionUpgrade = false;
                        this.needInvForceVersionUpgrade = false;
                    } else if (isInBlackList(currentInverterVerisonNumber + "", blackList) && !isInBlackList(lastestSPCNumber + "", blackList) && currentInverterVerisonNumber < lastestSPCNumber
                            || mustUpgradeVersionNum > currentInverterVerisonNumber) {
                        // 如果当前逆变器  在黑名单列表中  或 mustupgrade 大于当前逆变器版本  强制升级
                        Logger2.info("UpgradeInfoJudge", "Force to upgrade");
                        // Since && binds tighter than ||, the upgrade is forced when the current
                        // version is listed, the newest is not and current < newest, or whenever
                        // the threshold exceeds the current version. Example: mustUpgrade "108",
                        // current 105, neither listed; 108 > 105, so the upgrade is forced.
                        this.needInvForceVersionUpgrade = true;
                        this.needInvVersionUpgrade = false;
                    }
                } else {
                    needInvVersionUpgrade = false;
                    this.needInvForceVersionUpgrade = false;
                }

                Logger2.info("UpgradeInfoJudge", "needInvForceVersionUpgrade :" + needInvForceVersionUpgrade + " + needInvVersionUpgrade :" + this.needInvVersionUpgrade);
            } else {
                return false;
            }
        } catch (RuntimeException e) {
            Logger2.error("UpgradeInfoJudge", "RuntimeException", e);
        } catch (Exception e) {
            Logger2.error("UpgradeInfoJudge", "handleInverterUpgrade Exception", e);
        }
        // Returns only the force flag; needInvVersionUpgrade ends false on every path that gets
        // past the reset.
        return needInvForceVersionUpgrade;
    }


    /**
     * the entrance of judge optimizer upgrade
     *
     * @param optimizerVersion the current version of the optimizer
     * @return the result of the judge result
     */
    public boolean handleOptUpgrade(String optimizerVersion, ArrayList<String> optList)
    {
        // A single flag covers both the blacklist-driven and the ordinary optimizer upgrade.
        // Exceptions are logged, and the flag is returned as it stood.
        try {
            String blackListStr = "", rangeStart = "", rangeEnd = "";
            String rule = "";
            // The rule is taken from the stored optRule and not from the map, so it reflects the
            // last call to loadUpgradeRule or setOptRule.
            rule = getOptRule();

            UpgradeInfoJudge.setVersionInfoMap(VersionUpgradeChecker.getUpgradeList());
            if (versionInfoMap.size() > 0 && versionInfoMap != null) {
                // If the optimizer type has no entry, blackListStr stays empty and later becomes
                // the one-element list [""], which no version number matches.
                UpgradeVersionInfo optInfo = versionInfoMap.get(MachineRecognitionUtils.getOptimizerType());
                if (optInfo != null) {
                    blackListStr = optInfo.getBlackList();
                }
            }
            Logger2.info("UpgradeInfoJudge", "blackListStr :" + blackListStr);

            Logger2.info("UpgradeInfoJudge", "rangeStart :" + parseVersionNumber(rangeStart) + "rangeEnd :" + parseVersionNumber(rangeEnd) + "upgradePackageList.size() :" + optList.size());
            // Cleared so that names from an earlier call, possibly made by another instance, do
            // not reach this filter.
            optWorkList.clear();
            ArrayList<String> list = MachineRecognitionUtils.filterByRegex(optList,rule,optWorkList);
            setOptUpgradeList(list);
            setOptRule(rule);

            if (!TextUtils.isEmpty(optimizerVersion)) {
                // Only optWorkList is sorted, and only when a version is given; the steps below
                // read the newest name from it.
                Collections.sort(optWorkList, new UpgradeInfoJudge.StringComparator());
                String[] packageNameGrove = optWorkList.get(optWorkList.size() - 1).split("SPC");
                int lastestOptSPCNumber = 0;
                // Same parsing as for inverters: the three characters after the first "SPC" give
                // the number, for example "SPC105" gives 105.
                lastestOptSPCNumber = parseVersionNumber(packageNameGrove[1].substring(0, 3));

                Logger2.info("UpgradeInfoJudge", "handleOptUpgrade lastestOptSPCNumber :" + lastestOptSPCNumber);

                // Characters at indexes 8 through 24, seventeen in all, of the newest name become
                // the package id; a name shorter than 25 characters throws, and that exception is
                // caught below.
                setOptimizerPackageId(optWorkList.get(optWorkList.size() - 1).substring(8, 25));

                int currentOptVerisonNumber = 0;
                currentOptVerisonNumber = MachineRecognitionUtils.parseSpcVersion(optimizerVersion);
                Logger2.info("UpgradeInfoJudge", "currentOptVerisonNumber : " + currentOptVerisonNumber);
                // Reset so that a version which matches no branch reports no upgrade.
                this.needOptVersionUpgrade = false;

                ArrayList<String> blackList = splitBlackList(blackListStr);
                Logger2.info("UpgradeInfoJudge", "blackList :" + blackList.toString());
                // 如果当前优化器  在 黑 名单 列表中  最高版本 也 在 黑名单列表中  不升级
                if (isInBlackList(currentOptVerisonNumber + "", blackList) && isInBlackList(lastestOptSPCNumber + "", blackList)) {
                    // Taken together, the branches give an upgrade whenever the newest version is
                    // not blacklisted and the current one is lower, whether or not the current one
                    // is listed. Example: blacklist "100", current 100, newest 105 gives true
                    // through the second branch.
                    this.needOptVersionUpgrade = false;
                } else if (isInBlackList(currentOptVerisonNumber + "", blackList) && !isInBlackList(lastestOptSPCNumber + "", blackList) && currentOptVerisonNumber < lastestOptSPCNumber) {
                    // 如果当前优化器  在黑名单列表中  强制升级
                    this.needOptVersionUpgrade = true;
                } else if (!isInBlackList(currentOptVerisonNumber + "", blackList) && !isInBlackList(lastestOptSPCNumber + "", blackList) && currentOptVerisonNumber < lastestOptSPCNumber) {
                    // 当前优化器没在黑名单中 且  最高版本优化器 不在黑名单列表中
                    // 如果 最新优化器的版本号 大于 当前优化器的版本号
                    this.needOptVersionUpgrade = true;
                }
                Logger2.info("UpgradeInfoJudge", "handleOptUpgrade needOptVersionUpgrade :" + this.needOptVersionUpgrade);
            } else {
                return false;
            }
        } catch (RuntimeException e) {
            Logger2.error("UpgradeInfoJudge", "RuntimeException", e);
        } catch (Exception e) {
            Logger2.error("UpgradeInfoJudge", "handleOptUpgrade Exception", e);
        }
        return this.needOptVersionUpgrade;
    }

    /**
     * split the blacklist package
     *
     * @param blackListStr the information of the blacklist
     * @return the result of the blacklist
     */
    private static ArrayList<String> splitBlackList(String blackListStr) {
        // Example: "103,107" gives ["103", "107"], and a string without a comma becomes a single
        // entry. Entries are not trimmed, so "103, 107" yields " 107", which does not match 107.
        String[] blackListGrove;
        ArrayList<String> blackList = new ArrayList<String>();
        // blackListStr must not be null, because indexOf is called on it directly; callers start
        // it as "" and replace it only from a map entry.
        if (blackListStr.indexOf(",") != -1) {
            blackListGrove = blackListStr.split(",");
            for (int i = 0; i < blackListGrove.length; i++) {
                blackList.add(blackListGrove[i]);
            }
        } else {
            blackList.add(blackListStr);
        }
        return blackList;
    }

    /**
     * determine whether the version is in the blacklist
     *
     * @param str the version to look up
     * @param bstr the information of the blacklist
     * @return the result of if the version in blacklist
     */
    private static boolean isInBlackList(String str, ArrayList<String> bstr) {
        boolean isInBlackList=false;
        // ArrayList.indexOf uses equals, so only an exact string match counts.
        if (bstr.indexOf(str) != -1)
        {
        	isInBlackList=true;
        }
        return isInBlackList;
    }

    /**
     * Null or empty input gives 0, and anything else goes to Integer.parseInt. For example "123"
     * gives 123 and "007" gives 7, while "12a" throws NumberFormatException, which the callers'
     * catch blocks log.
     */
    private static int parseVersionNumber(String versionString) {
        int versionNumber = 0;
        if (versionString != null && !"".equals(versionString)) {
            versionNumber = Integer.parseInt(versionString);
        }
        return versionNumber;
    }
    /**
     * 加载优化器升级规则
     */
    public static void loadUpgradeRule()
    {
        // With a non-empty optimizer type and a map entry for it, the entry's rule is stored; a
        // non-empty type without an entry leaves the earlier rule unchanged, and an empty type
        // stores the default pattern.
        UpgradeInfoJudge.setVersionInfoMap(VersionUpgradeChecker.getUpgradeList());
        if(!TextUtils.isEmpty(MachineRecognitionUtils.getOptimizerType()))
        {
            if(versionInfoMap.get(MachineRecognitionUtils.getOptimizerType())!=null)
            {
                setOptRule(versionInfoMap.get(MachineRecognitionUtils.getOptimizerType()).getRule());
                Logger2.info("UpgradeInfoJudge","CurrentRule :"+getOptRule());
            }
        }
        else
        {
            setOptRule("^SUN2000P\\w*.zip$");
        }
    }

    /**
     * Casts both arguments to String and uses String.compareTo, so names are ordered character by
     * character and a non-String element would throw ClassCastException. "SPC99" sorts after
     * "SPC100" because '9' > '1', so the last name is the highest version only when the version
     * digits have the same width.
     */
    private static class StringComparator implements Serializable,Comparator<Object> {
        @Override
        public int compare(Object str1, Object str2) {
            return compareStrings((String) str1, (String) str2);
        }

        public int compareStrings(String str1, String str2) {
            return str1.compareTo(str2);
        }
    }
}
