/*
 * Maps the current device series, as reported by DeviceConfig, to drawable and string resource
 * IDs. These cover inverter pictures, router icons, connection diagrams, signal-strength bars and
 * button or dialog texts. Many icon methods test the M series or the Jp342 model first, then the
 * US series, and otherwise fall back to a default resource, so a device that matches several
 * checks gets the first matching branch. Three static maps, filled once when the class loads, hold
 * the 4G strength icons keyed by level 0 to 5. getSignalStrengthIcon chooses one of these maps or
 * a Wi-Fi threshold ladder. Nothing in the class changes the maps after loading.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;

import java.util.HashMap;

/**
 * 根据设备类型获取它对应的图片资源
 *
 */
public class ImageUtils {
    /* M系列和342机型用于存储4G信号强度对应的图标 */
    private static HashMap<Integer, Integer> xsxStrengthIcons = new HashMap<>();

    /* 用于存储信号强度对应的图标 */
    private static HashMap<Integer, Integer> strengthIcons = new HashMap<>();
    /* 美规产品用于存储信号强度对应的图标 */

    private static HashMap<Integer, Integer> usStrengthIcons = new HashMap<>();

    static {
        // Each map is keyed by levels 0 to 5 only, so a lookup of any other level returns null.
        // The 4G branches of getSignalStrengthIcon turn that null into the level-0 icon of the
        // same family.
        xsxStrengthIcons.clear();
        xsxStrengthIcons.put(0, R.drawable.xsx_g4_strength0);
        xsxStrengthIcons.put(1, R.drawable.xsx_g4_strength1);
        xsxStrengthIcons.put(2, R.drawable.xsx_g4_strength2);
        xsxStrengthIcons.put(3, R.drawable.xsx_g4_strength3);
        xsxStrengthIcons.put(4, R.drawable.xsx_g4_strength4);
        xsxStrengthIcons.put(5, R.drawable.xsx_g4_strength5);

        strengthIcons.clear();
        strengthIcons.put(0, R.drawable.g4_strength0);
        strengthIcons.put(1, R.drawable.g4_strength1);
        strengthIcons.put(2, R.drawable.g4_strength2);
        strengthIcons.put(3, R.drawable.g4_strength3);
        strengthIcons.put(4, R.drawable.g4_strength4);
        strengthIcons.put(5, R.drawable.g4_strength5);

        // Only the US 4G branch of getSignalStrengthIcon reads this map.
        usStrengthIcons.clear();
        usStrengthIcons.put(0, R.drawable.us_g4_strength0);
        usStrengthIcons.put(1, R.drawable.us_g4_strength1);
        usStrengthIcons.put(2, R.drawable.us_g4_strength2);
        usStrengthIcons.put(3, R.drawable.us_g4_strength3);
        usStrengthIcons.put(4, R.drawable.us_g4_strength4);
        usStrengthIcons.put(5, R.drawable.us_g4_strength5);
    }

    /**
     * 获取设备列表的图片
     */
    public static int getDeviceIcon() {
        // M series and Jp342 share one picture. Because that test runs before the US test, a
        // device flagged as both M and US gets the M picture.
        if (DeviceConfig.isInMSeries("") || DeviceConfig.isJp342Model("")) {
            return R.drawable.tp_sbxx_inverter;
        } else if (DeviceConfig.isInUsSeries("")) {
            return R.drawable.tp_sbxx_inverter_us;
        } else {
            return R.drawable.newshebeixinxi;
        }
    }

    /**
     * 获取首页分割线上部逆变器的图片
     */
    public static int getInverterIcon() {
        if (DeviceConfig.isInMSeries("") || DeviceConfig.isJp342Model("")) {
            return R.drawable.inverter_three_phase_new;
        } else if (DeviceConfig.isInUsSeries("")) {
            return R.drawable.onekey_forth_inverter_us;
        } else {
            return R.drawable.inverter_new;
        }
    }

    /**
     * 获取首页分割线下部逆变器的图片
     */
    public static int getSecondInverterIcon() {
        if (DeviceConfig.isInMSeries("") || DeviceConfig.isJp342Model("")) {
            // M and Jp342 get the same three-phase drawable as getInverterIcon. Only the US and
            // default branches differ between the upper and lower inverter pictures.
            return R.drawable.inverter_three_phase_new;
        } else if (DeviceConfig.isInUsSeries("")) {
            return R.drawable.onekey_second_inverter_us;
        } else {
            return R.drawable.inverter;
        }
    }

    /**
     * 获取逆变器无线的ICON
     */
    public static int getInverterWifiIcon() {
        if (DeviceConfig.isInMSeries("") || DeviceConfig.isJp342Model("")) {
            return R.drawable.inverter_wifi_three_phase_new;
        } else if (DeviceConfig.isInUsSeries("")) {
            return R.drawable.inverter_wifi_us;
        } else {
            return R.drawable.inverter_wifi;
        }
    }

    /**
     * 获取路由icon
     */
    public static int getRouteIcon() {
        int icon;
        // The dongle-type tests come first. An M-series device with dongle type 4 or 5 gets the
        // _tp dongle picture, and an L0 device with type 4 or 5 gets the plain dongle picture. For
        // example, an M-series device with dongle type 3 skips both and gets route_wifi_tp from
        // the next branch. getDongleType is called anew for each comparison.
        if (DeviceConfig.isInMSeries("") && (SolarUtils.getDongleType() == 4 || SolarUtils.getDongleType() == 5)) {
            icon = R.drawable.route_fe_dongle_tp;
        } else if (DeviceConfig.isInL0Series("") && (SolarUtils.getDongleType() == 4 || SolarUtils.getDongleType() == 5)) {
            icon = R.drawable.route_fe_dongle;
        } else if (DeviceConfig.isInMSeries("") || DeviceConfig.isJp342Model("")) {
            icon = R.drawable.route_wifi_tp;
        } else if (DeviceConfig.isInUsSeries("")) {
            icon = R.drawable.route_wifi_us;
        } else {
            icon = R.drawable.route_wifi;
        }
        return icon;
    }

    /**
     * 获取连接图片
     */
    public static int getConnectionDiagramIcon() {
        if (DeviceConfig.isInMSeries("") || DeviceConfig.isJp342Model("")) {
            return R.drawable.inverter_three_phase_connect_management_system_image;
        } else if (DeviceConfig.isInUsSeries("")) {
            return R.drawable.inverter_us_connect_management_system_image;
        } else {
            return R.drawable.inverter_connect_management_system_image;
        }
    }

    /**
     * 获取储能模式连接图片
     */
    public static int getEnergyStorageDiagramIcon() {
        // Only US versus everything else is distinguished here, so M and Jp342 devices get the
        // default diagram.
        if (DeviceConfig.isInUsSeries("")) {
            return R.drawable.energy_storage_connection_diagram_us;
        } else {
            return R.drawable.energy_storage_connection_diagram;
        }
    }

    /**
     * 获取inverter的图标
     */
    public static int getDevStatusIcon() {
        if (DeviceConfig.isInMSeries("") || DeviceConfig.isJp342Model("")) {
            return R.drawable.tp_inverter;
        } else if (DeviceConfig.isInUsSeries("")) {
            return R.drawable.dev_status_inverter_us;
        } else {
            return R.drawable.dev_status_inverter;
        }
    }

    /**
     * 获取 dongle 连接引导 第3步的图片
     */
    public static int getConnectStep3Icon() {
        // This tests isMSeriesChecked instead of isInMSeries, and Jp342 and US devices fall to the
        // default step-3 picture.
        if (DeviceConfig.isMSeriesChecked()) {
            return R.drawable.fe_connect_step3_tp;
        } else {
            return R.drawable.fe_connect_step3;
        }
    }

    /**
     * 获取信号强度图标
     */
    public static int getSignalStrengthIcon(int strength, boolean isShow4G) {
        Logger2.info("ImageUtils", "strength:" + strength + ";isShow4G:" + isShow4G);

        // Each flag pairs a device family with 4G or Wi-Fi display. The branches below run in a
        // fixed order: M/Jp342 4G, US 4G, M/Jp342 Wi-Fi, US Wi-Fi, generic 4G, then generic Wi-Fi.
        // A device matching several families therefore takes the first one. M membership here
        // comes from isMSeriesChecked.
        boolean isXsxTP = DeviceConfig.isMSeriesChecked() && !isShow4G;
        boolean isXsxTPG4 = DeviceConfig.isMSeriesChecked() && isShow4G;
        boolean isXsxUS = DeviceConfig.isInUsSeries("") && !isShow4G;
        boolean isXsxUSG4 = DeviceConfig.isInUsSeries("") && isShow4G;
        boolean isXsxJP342 = DeviceConfig.isJp342Model("") && !isShow4G;
        boolean isXsxJP3G4 = DeviceConfig.isJp342Model("") && isShow4G;
        if (isXsxTPG4 || isXsxJP3G4) {
            // In 4G mode strength is a level key from 0 to 5. Any other value, such as 7 or -60,
            // yields the level-0 icon. The Integer from the map is unboxed to the int return
            // value.
            if (xsxStrengthIcons.get(strength) != null) {
                Logger2.info("ImageUtils", "strength" + strength);
                return xsxStrengthIcons.get(strength);
            } else {
                return R.drawable.xsx_g4_strength0;
            }
        }
        if (isXsxUSG4) {
            if (usStrengthIcons.get(strength) != null) {
                Logger2.info("ImageUtils", "strength" + strength);
                return usStrengthIcons.get(strength);
            } else {
                return R.drawable.us_g4_strength0;
            }
        }

        if (isXsxTP || isXsxJP342) {
            // 32767 and 32766 both map to the zero-bar icon before any range test.
            if ((strength == 32767) || (strength == 32766)) {
                return R.drawable.xsx_wifi_strength0;
            }
            // The tests run top-down and share their boundary values. -80 and -70 both give
            // strength2, because the second test matches first. -68 and -67 give strength3, and
            // -66 gives strength4.
            if (strength < -80) {
                return R.drawable.xsx_wifi_strength1;
            }
            if (strength >= -80 && strength <= -70) {
                return R.drawable.xsx_wifi_strength2;
            }
            if (strength >= -70 && strength <= -67) {
                return R.drawable.xsx_wifi_strength3;
            }
            if (strength >= -67) {
                return R.drawable.xsx_wifi_strength4;
            }
            return R.drawable.xsx_wifi_strength0;
        }

        if (isXsxUS) {
            // Same ladder and boundaries as the M/Jp342 Wi-Fi branch, using the US drawables.
            if ((strength == 32767) || (strength == 32766)) {
                return R.drawable.us_wifi_strength0;
            }
            if (strength < -80) {
                return R.drawable.us_wifi_strength1;
            }
            if (strength >= -80 && strength <= -70) {
                return R.drawable.us_wifi_strength2;
            }
            if (strength >= -70 && strength <= -67) {
                return R.drawable.us_wifi_strength3;
            }
            if (strength >= -67) {
                return R.drawable.us_wifi_strength4;
            }
            return R.drawable.us_wifi_strength0;
        }
        // Generic 4G applies when none of the M, Jp342 or US families matched.
        if (isShow4G) {
            if (strengthIcons.get(strength) != null) {
                Logger2.info("ImageUtils", "strength" + strength);
                return strengthIcons.get(strength);
            } else {
                return R.drawable.g4_strength0;

            }
        }
        // Generic Wi-Fi ladder with the same boundaries as the family-specific ones.
        if ((strength == 32767) || (strength == 32766)) {
            return R.drawable.wifi_strength0;
        }
        if (strength < -80) {
            return R.drawable.wifi_strength1;
        }
        if (strength >= -80 && strength <= -70) {
            return R.drawable.wifi_strength2;
        }
        if (strength >= -70 && strength <= -67) {
            return R.drawable.wifi_strength3;
        }
        if (strength >= -67) {
            return R.drawable.wifi_strength4;
        }
        return R.drawable.wifi_strength0;

    }

    /**
     * 获取搜索失败或成功icon
     */
    public static int getSearchStatusIcon(String message) {
        // message is compared with localized strings fetched from the application context on each
        // call. The searching text gives the loading icon, and the physical-location or
        // search-complete text gives the success tip. Anything else, including null or an empty
        // string, gives f_fail_step.
        if (!TextUtils.isEmpty(message) && message.equals(SolarApplication.getContext().getString(R.string.fh_opt_serarch_ing_status))) {
            return R.drawable.fh_loading_icon;
        } else if (!TextUtils.isEmpty(message) && (message.equals(SolarApplication.getContext().getString(R.string.physical_location_layout)) || (message.equals(SolarApplication.getContext().getString(R.string.fh_search_complete))))) {
            return R.drawable.dongle_search_success_tip;
        } else {
            return R.drawable.f_fail_step;
        }
    }

    /**
     * 获取延迟升级提示的字符串ID
     */
    public static int getDelayUpgradeStringId() {
        if (DeviceConfig.isInUsSeries("")) {
            return R.string.fh_delay_update;
        } else {
            return R.string.delay_upgrade_success;
        }
    }

    /**
     * MA产品名称
     */
    public static String getProductModelName() {
        // Only the M series returns "SUN2000MA"; every other series, US included, returns
        // "SUN2000L".
        if (DeviceConfig.isInMSeries("")) {
            return "SUN2000MA";
        } else {
            return "SUN2000L";
        }
    }

    /**
     * 按钮文字
     */
    public static String getQuickAccessPushText(Context context) {
        // M series uses the no_sbox wording; all other series use the standard text.
        if (DeviceConfig.isInMSeries("")) {
            return context.getString(R.string.push_quick_accesse_button_no_sbox);
        }
        return context.getString(R.string.push_quick_accesse_button);
    }

    /**
     * 按钮文字
     */
    public static String getQuickAccessUnpushText(Context context) {
        // Same M-series split as getQuickAccessPushText, for the un-push button.
        if (DeviceConfig.isInMSeries("")) {
            return context.getString(R.string.quick_accesse_button_un_push_no_sbox);
        }
        return context.getString(R.string.quick_accesse_button_un_push);
    }

    /**
     * MA PLC升级
     */
    public static String getUpgradeButtonText(Context context) {
        // US or M series shows the PLC upgrade text; other series show the safety box upgrade
        // text.
        if (DeviceConfig.isInUsSeries("") || (DeviceConfig.isInMSeries(""))) {
            return context.getString(R.string.plc_upgrade);
        }
        return context.getString(R.string.safety_box_upgrade);
    }

    /**
     * 获取打开 bote 的对话框文字
     */
    public static String getBoteDialogText(Context context) {
        // L0 series gets the china_change dialog text; others get the standard text.
        if (DeviceConfig.isInL0Series("")) {
            return context.getResources().getString(R.string.dialog_open_bote_china_change);

        }
        return context.getResources().getString(R.string.dialog_open_bote);

    }

    /**
     * true returns f_fail_step and false returns dongle_search_success_tip.
     */
    public static int getFailIcon(boolean isEast) {
        return isEast ? R.drawable.f_fail_step : R.drawable.dongle_search_success_tip;
    }

    public static int getDownloadIcon(boolean isEast) {
        // true returns dongle_search_success_tip and false returns download_failed_icon.
        return isEast ? R.drawable.dongle_search_success_tip : R.drawable.download_failed_icon;
    }



}
