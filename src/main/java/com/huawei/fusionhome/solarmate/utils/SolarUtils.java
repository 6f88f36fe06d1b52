package com.huawei.fusionhome.solarmate.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.common.SubnetHelper;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.util.common.FormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Shared static helpers: display units, session state (demo, access and dongle type), IPv4 text,
 * inverter status text, device and local time, files and broadcasts.
 *
 * Device times are wall-clock times of the device encoded as if they were UTC; toDeviceTimeMillis
 * and toLocalMillis convert between them and the phone's epoch time.
 */
public class SolarUtils {
    private static final String TAG = "SolarUtils";

    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            "^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$");

    /**
     * Device status register values (in this order) and their texts inverter_status_0 to _29.
     */
    private static final int[] INVERTER_STATUS_CODES = {0x0000, 0x0001, 0x0002, 0x0003, 0x0100,
            0x0200, 0x0201, 0x0202, 0x0300, 0x0301, 0x0302, 0x0303, 0x0304, 0x0305, 0x0306, 0x0307,
            0x0308, 0x0401, 0x0402, 0x0403, 0x0404, 0x0405, 0x0500, 0x0501, 0x0600, 0x0700, 0x0800,
            0x0900, 0x0A00, 0xA000};

    private static final int[] INVERTER_STATUS_TEXTS = {R.string.inverter_status_0,
            R.string.inverter_status_1, R.string.inverter_status_2, R.string.inverter_status_3,
            R.string.inverter_status_4, R.string.inverter_status_5, R.string.inverter_status_6,
            R.string.inverter_status_7, R.string.inverter_status_8, R.string.inverter_status_9,
            R.string.inverter_status_10, R.string.inverter_status_11, R.string.inverter_status_12,
            R.string.inverter_status_13, R.string.inverter_status_14, R.string.inverter_status_15,
            R.string.inverter_status_16, R.string.inverter_status_17, R.string.inverter_status_18,
            R.string.inverter_status_19, R.string.inverter_status_20, R.string.inverter_status_21,
            R.string.inverter_status_22, R.string.inverter_status_23, R.string.inverter_status_24,
            R.string.inverter_status_25, R.string.inverter_status_26, R.string.inverter_status_27,
            R.string.inverter_status_28, R.string.inverter_status_29};

    private static final Map<Integer, Integer> STATUS_NAME_MAP = new HashMap<>();

    private static int accessType;
    private static int dongleType;

    // ---------------------------------------------------------------- display

    public static int dpToPixels(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPixels(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- logging

    /**
     * One log line for a register read or write: the item name, the value and the outcome.
     */
    public static void logReadWrite(String tag, boolean isRead, String name, String value, boolean success) {
        Logger2.info(tag, (isRead ? "read " : "write ") + name + " = " + value + (success ? " ok" : " failed"));
    }

    public static void logReadInverterInfo(String tag, boolean isRead, String name, String value, boolean success) {
        logReadWrite(tag, isRead, name, value, success);
    }

    // ---------------------------------------------------------------- session state

    /**
     * True when raw/config_demo's loginType, stored by the Wi-Fi list under "shared_login", is
     * "demo".
     */
    public static boolean isDemoUser() {
        return "demo".equals(PreferencesUtils.getInstance().getString("shared_login"));
    }

    /**
     * Full logging flag: raw/config_demo's logComplete, stored under "log_comolete"; it is off
     * while a challenge exchange runs.
     */
    public static boolean isLogComplete() {
        return "true".equals(PreferencesUtils.getInstance().getString("log_comolete"));
    }

    public static int getAccessType() {
        return accessType;
    }

    /**
     * Access type of the device being connected, from its discovery reply.
     */
    public static void setAccessType(int type) {
        accessType = type;
    }

    /**
     * Access types 2 and 3 reach the inverter through a dongle; frames then go to unit id 100.
     */
    public static boolean isAccessTypeSpecial() {
        return accessType == 2 || accessType == 3;
    }

    public static int getDongleType() {
        return dongleType;
    }

    public static void saveDongleType(int type) {
        dongleType = type;
    }

    /**
     * True for the heartbeat frame (function 0x06 on register 0xC34F), which is kept out of the
     * frame log.
     */
    public static boolean isFrameMatch(byte[] data) {
        return data != null && data.length >= 10 && data[7] == 0x06 && data[8] == (byte) 0xC3 && data[9] == 0x4F;
    }

    public static boolean isDebounceElapsed() {
        return !CommonUtils.isDoubleClick();
    }

    public static String getLanguage() {
        return SolarApplication.getContext().getResources().getConfiguration().locale.getLanguage();
    }

    // ---------------------------------------------------------------- IPv4 and subnets

    public static byte[] ipToBytes(String ip) {
        return com.huawei.util.common.ByteUtils.ipToBytes(ip);
    }

    public static boolean isIpAddress(String text) {
        return text != null && IP_PATTERN.matcher(text).matches();
    }

    /**
     * Dotted text of a 32-bit value, high byte first (the reverse of WifiInfo's order).
     */
    public static String intToIpReversed(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * Same as intToIpReversed.
     */
    public static String parseMonth(int ip) {
        return intToIpReversed(ip);
    }

    /**
     * The phone's Wi-Fi IPv4 address as dotted text.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return FormatUtils.ipToString(wifiManager.getConnectionInfo().getIpAddress());
    }

    /**
     * Host name or IPv4 text made of letters, digits, '-' and dots.
     */
    public static boolean isValidDomain(String text) {
        return text != null && DOMAIN_PATTERN.matcher(text).matches();
    }

    /**
     * Splits register bytes into 16-bit unsigned words, big-endian.
     */
    public static List<Integer> bytesToShortList(byte[] bytes) {
        List<Integer> words = new ArrayList<>();
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            words.add(((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF));
        }
        return words;
    }

    /**
     * True when the device's grid standard mask (register 30219 on) has the bit of this grid code.
     */
    public static boolean parseYear(int gridCode) {
        return isBitSet(SubnetHelper.getInstance().getGridSubnet(), gridCode);
    }

    /**
     * True when bit index is set in the other subnet mask (register 30300 on).
     */
    public static boolean isFlagSet(int index) {
        return isBitSet(SubnetHelper.getInstance().getOtherSubnet(), index);
    }

    private static boolean isBitSet(List<Integer> words, int index) {
        if (words == null || index < 0 || index / 16 >= words.size()) {
            return false;
        }
        return ((words.get(index / 16) >> (index % 16)) & 1) == 1;
    }

    // ---------------------------------------------------------------- passwords

    /**
     * At least two kinds of character among lower case, upper case, digits and others.
     */
    public static boolean isStrongPassword(String pwd) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (char c : pwd.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else {
                other = true;
            }
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return kinds >= 2;
    }

    /**
     * The passwords differ in at least two positions; extra length counts as differing.
     */
    public static boolean isSufficientlyDifferent(String oldPwd, String newPwd) {
        int max = Math.max(oldPwd.length(), newPwd.length());
        int diff = 0;
        for (int i = 0; i < max; i++) {
            if (i >= oldPwd.length() || i >= newPwd.length() || oldPwd.charAt(i) != newPwd.charAt(i)) {
                diff++;
            }
        }
        return diff >= 2;
    }

    /**
     * Shows the change-default-password dialog unless the user turned the reminder off
     * ("CHANGE_PWD").
     */
    public static void promptPasswordChangeIfNeeded(Context context) {
        if (PreferencesUtils.getInstance().getBoolean("CHANGE_PWD")) {
            DialogUtil.showChangePasswordDialog(context);
        }
    }

    // ---------------------------------------------------------------- status texts

    public static void initNameMap() {
        synchronized (STATUS_NAME_MAP) {
            for (int i = 0; i < INVERTER_STATUS_CODES.length; i++) {
                STATUS_NAME_MAP.put(INVERTER_STATUS_CODES[i], INVERTER_STATUS_TEXTS[i]);
            }
        }
    }

    /**
     * Text of a device status register value; "" for a value with no text.
     */
    public static String getInverterStatusText(Context context, int status) {
        Integer resId;
        synchronized (STATUS_NAME_MAP) {
            if (STATUS_NAME_MAP.isEmpty()) {
                initNameMap();
            }
            resId = STATUS_NAME_MAP.get(status);
        }
        return resId == null ? "" : context.getString(resId);
    }

    /**
     * Running statuses: on-grid (0x0200 to 0x0202) and grid scheduling (0x0401 to 0x0403).
     */
    public static boolean isSpecialStatus(int status) {
        return (status >= 0x0200 && status <= 0x0202) || (status >= 0x0401 && status <= 0x0403);
    }

    /**
     * Puts the shared status text back to its start value "null".
     */
    public static void resetInverterStatus() {
        DeviceConfig.setStatusText("null");
    }

    /**
     * PID running mode "0" to "3"; null for any other value.
     */
    public static String getPidRunningModeText(Context context, String mode) {
        int[] texts = {R.string.pid_running_mode0, R.string.pid_running_mode1, R.string.pid_running_mode2,
                R.string.pid_running_mode3};
        int index = indexOf(mode, texts.length);
        return index < 0 ? null : context.getString(texts[index]);
    }

    /**
     * PID output direction "0" to "2"; null for any other value.
     */
    public static String getPvStatusText(Context context, String direction) {
        int[] texts = {R.string.pid_direction_0, R.string.pid_direction_1, R.string.pid_direction_2};
        int index = indexOf(direction, texts.length);
        return index < 0 ? null : context.getString(texts[index]);
    }

    private static int indexOf(String number, int count) {
        try {
            int value = Integer.parseInt(number);
            return value >= 0 && value < count ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 4G module status without a signal to show: no SIM card (0), registration failed (1), PIN
     * (257) or PUK (258) needed, otherwise not connected.
     */
    public static void show4GStatus(TextView textView, ImageView imageView, int status) {
        int text;
        switch (status) {
            case 0:
                text = R.string.fh_no_sim_card;
                break;
            case 1:
                text = R.string.g4_register_fail;
                break;
            case 257:
                text = R.string.fh_connect_dongle_no_pin_tip;
                break;
            case 258:
                text = R.string.fh_connect_dongle_no_puk_tip;
                break;
            default:
                text = R.string.g4_not_connect;
                break;
        }
        textView.setText(text);
        imageView.setImageResource(ImageUtils.getSignalStrengthIcon(0, true));
    }

    /**
     * Connected 4G module: the network standard as text and the signal level (0 to 5) as icon; a
     * failed strength read (-1) shows the empty icon.
     */
    public static void show4GSignal(TextView textView, ImageView imageView, int status, int strength, String standard) {
        Logger2.info(TAG, "4G status " + status + ", strength " + strength + ", standard " + standard);
        textView.setText(standard);
        imageView.setImageResource(ImageUtils.getSignalStrengthIcon(strength, true));
    }

    /**
     * Grid code label: the region name in the app language.
     */
    public static String getStationLabel(StationInfo station) {
        switch (getLanguage()) {
            case "zh":
                return station.getOwner();
            case "ja":
                return station.getPhone();
            case "it":
                return station.getZipCode();
            case "pt":
                return station.getTimeZone();
            case "nl":
                return station.getCity();
            case "de":
                return station.getRegion();
            case "fr":
                return station.getStreet();
            default:
                return station.getContact();
        }
    }

    /**
     * Battery model from the three-digit prefix of a DC/DC version: "007" gives "7H", "010"
     * gives "10H"; a non-numeric prefix gives "".
     */
    public static String getModelCode(String prefix) {
        try {
            return Integer.parseInt(prefix.trim()) + "H";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- numbers

    /**
     * value / scale with as many decimals as scale has zeros, '.' as separator.
     */
    public static String formatScaled(double value, int scale) {
        return DeviceConfig.formatDouble(value / scale, scale);
    }

    public static String formatWithGain(double value, int gain) {
        return formatScaled(value, gain);
    }

    public static String formatDecimal(BigDecimal value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    public static String replaceCommaWithDot(String text) {
        return text == null ? null : text.replace(',', '.');
    }

    public static int countDigits(int number) {
        return String.valueOf(number).length();
    }

    /**
     * 0 gives "A", 1 gives "B" and so on.
     */
    public static String indexToLetter(int index) {
        return String.valueOf((char) ('A' + index));
    }

    /**
     * Checks value against the "[min,max]" part of range: 0 inside, 1 not a number, 2 outside.
     */
    public static int checkRangeValue(Context context, String value, String range) {
        double input;
        try {
            input = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 1;
        }
        String bounds = range.substring(range.lastIndexOf('[') + 1, range.lastIndexOf(']'));
        String[] parts = bounds.split(",");
        double min = Double.parseDouble(parts[0].trim());
        double max = Double.parseDouble(parts[1].trim());
        return input < min || input > max ? 2 : 0;
    }

    /**
     * True when every register result has status 1; the addresses of the others go to errors.
     */
    public static boolean checkResultsAllOk(AbstractMap<Integer, RegisterResult> results, List<Integer> errors) {
        if (results == null || results.isEmpty()) {
            return false;
        }
        for (Map.Entry<Integer, RegisterResult> entry : results.entrySet()) {
            if (entry.getValue() == null || entry.getValue().getStatus() != 1) {
                errors.add(entry.getKey());
            }
        }
        return errors.isEmpty();
    }

    // ---------------------------------------------------------------- dates

    /**
     * Date pattern of the app language: yyyy-MM-dd for Chinese and Japanese, else dd-MMM-yyyy.
     */
    public static String getDateFormatPattern() {
        String language = getLanguage();
        return "zh".equals(language) || "ja".equals(language) ? "yyyy-MM-dd" : "dd-MMM-yyyy";
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat(getDateFormatPattern(), Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat(getDateFormatPattern() + " HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Formats a device time, whose wall clock is encoded as UTC.
     */
    public static String formatDateTimeGmt(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(getDateFormatPattern() + " HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    public static String formatDateTimeWithSeconds(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(millis));
    }

    /**
     * Parses text written by formatDateTimeWithSeconds; the current time when it does not parse.
     */
    public static long parseDateTime(String text) {
        return parseWithFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH), text);
    }

    /**
     * For file names, e.g. 20240131235959.
     */
    public static String formatCompactDateTime(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(millis));
    }

    /**
     * The current time when the text does not parse.
     */
    public static long parseWithFormat(SimpleDateFormat format, String text) {
        try {
            return format.parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            Logger2.warn(TAG, "parse date failed: " + text);
            return System.currentTimeMillis();
        }
    }

    /**
     * Device time to the phone time with the same wall clock.
     */
    public static long toLocalMillis(long deviceMillis) {
        return FormatUtils.toLocalMillis(deviceMillis);
    }

    /**
     * Phone time to device time: the local wall clock encoded as UTC.
     */
    public static long toDeviceTimeMillis(long localMillis) {
        return localMillis + TimeZone.getDefault().getOffset(localMillis);
    }

    /**
     * Phone epoch seconds to device seconds.
     */
    public static long toLocalSeconds(long localSeconds) {
        return toDeviceTimeMillis(localSeconds * 1000L) / 1000L;
    }

    /**
     * The instant read through the local calendar: UTC epoch milliseconds.
     */
    public static long toLocalCalendarMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getTimeInMillis();
    }

    public static long getDayStartMillisLocal(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getDayEndMillisLocal(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Start of the local day of millis, as device time.
     */
    public static long getDayStartMillis(long millis) {
        return toDeviceTimeMillis(getDayStartMillisLocal(millis));
    }

    public static long getDayEndMillis(long millis) {
        return toDeviceTimeMillis(getDayEndMillisLocal(millis));
    }

    /**
     * Device seconds of getDayStartMillis.
     */
    public static int getDayStartEpoch(long millis) {
        return (int) (getDayStartMillis(millis) / 1000L);
    }

    public static int getDayEndEpoch(long millis) {
        return (int) (getDayEndMillis(millis) / 1000L);
    }

    public static int getMonthStartEpochOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayStartMillisLocal(millis));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return (int) (toDeviceTimeMillis(calendar.getTimeInMillis()) / 1000L);
    }

    public static int getMonthEndEpochOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayEndMillisLocal(millis));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return (int) (toDeviceTimeMillis(calendar.getTimeInMillis()) / 1000L);
    }

    public static int getYearStartEpochOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayStartMillisLocal(millis));
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return (int) (toDeviceTimeMillis(calendar.getTimeInMillis()) / 1000L);
    }

    public static int getYearEndEpochOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDayEndMillisLocal(millis));
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
        return (int) (toDeviceTimeMillis(calendar.getTimeInMillis()) / 1000L);
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Hour of a device time in seconds.
     */
    public static int getHourOfEpoch(long deviceSeconds) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(deviceSeconds * 1000L);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinuteOfEpoch(long deviceSeconds) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(deviceSeconds * 1000L);
        return calendar.get(Calendar.MINUTE);
    }

    // ---------------------------------------------------------------- files

    /**
     * Copies an asset to targetPath, creating its folder; false when the copy fails.
     */
    public static boolean copyAsset(Context context, String assetName, String targetPath) {
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Logger2.warn(TAG, "copy asset " + assetName + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the file or folder with everything in it; true when nothing is left at path.
     */
    public static boolean deleteRecursively(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Paths of the files in dir whose name ends with "." + extension, also in sub folders when
     * recursive is set.
     */
    public static List<String> listFiles(String dir, String extension, boolean recursive) {
        List<String> result = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    result.addAll(listFiles(file.getPath(), extension, true));
                }
            } else if (file.getName().toLowerCase(Locale.ENGLISH).endsWith("." + extension.toLowerCase(Locale.ENGLISH))) {
                result.add(file.getPath());
            }
        }
        return result;
    }

    /**
     * File system path of a picked file; null when the uri does not lead to one.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    return "primary".equalsIgnoreCase(parts[0]) && parts.length > 1
                            ? Environment.getExternalStorageDirectory() + File.separator + parts[1] : null;
                case "com.android.providers.downloads.documents":
                    if ("raw".equals(parts[0]) && parts.length > 1) {
                        return parts[1];
                    }
                    try {
                        return queryDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(parts[parts.length - 1])), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    return parts.length > 1 ? queryDataColumn(context, MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]}) : null;
                default:
                    return null;
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] args) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            Logger2.warn(TAG, "query file path failed: " + e.getMessage());
        }
        return null;
    }

    // ---------------------------------------------------------------- system

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Tells the screens listening for "connect_fail_msg_action" that the device link failed.
     */
    public static void sendConnectFailBroadcast(Context context) {
        context.sendBroadcast(new Intent("connect_fail_msg_action"), DeviceConfig.getBroadcastPermission());
    }

    /**
     * Stops and starts the service again, e.g. to repeat reads after a failed subnet read.
     */
    public static void restartService(Context context, Intent intent) {
        context.stopService(intent);
        context.startService(intent);
    }

    /**
     * Asks whether to quit; quitting closes every open screen.
     */
    public static AlertDialogBuilder buildQuitDialog(Context context) {
        return new AlertDialogBuilder(context).build()
                .setTitle(context.getString(R.string.quit_title))
                .setMessage(context.getString(R.string.sure_quit))
                .setPositiveButton(context.getString(R.string.quit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityManager.getActivityManager().popAllActivity();
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), true, null);
    }
}
