/*
 * Manages the app locale and localized text. setLanguage applies a language code to an activity's
 * resources and saves it, applyLanguage reapplies the saved code, and getSavedLanguage reads it
 * back, all through the "language" key of the "language_set" preferences. getPrivacyText picks a
 * raw privacy text by language and by SolarApplication.isAarVersion and reads it with
 * readRawResource. setHintSize restyles an EditText hint.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.widget.EditText;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * init local language info <br/>
 */
public class LanguageUtil {
    /**
     * Read once when the class loads, so a later change of the device locale does not change this
     * fallback for the rest of the process.
     */
    public static final String systemLanguage = Locale.getDefault().getLanguage();

    public static void setLanguage(Activity ctx, String language) {

        Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // language must be non-null. Only "en", "zh" and "ja" get their own locale; anything else,
        // such as "fr", displays English, but the original "fr" is still the value saved below.
        if (language.equals("en")) {
            config.locale = Locale.ENGLISH;
        } else if (language.equals("zh")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("ja")) {
            config.locale = Locale.JAPANESE;
        } else {
            config.locale = Locale.ENGLISH;
        }

        resources.updateConfiguration(config, dm);

        // commit writes synchronously, so a getSavedLanguage call right after this sees the new
        // value.
        ctx.getSharedPreferences("language_set", ctx.MODE_PRIVATE).edit().putString("language", language).commit();
    }

    public static String getSavedLanguage(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("language_set", ctx.MODE_PRIVATE);
        return sharedPreferences.getString("language", systemLanguage);
    }

    public static void applyLanguage(Activity context) {
        if (context == null) {
            return;
        }
        // A null context is ignored; otherwise the stored code, or the system language if none is
        // stored, goes back through setLanguage, which also writes it again.
        SharedPreferences sharedPreferences = context.getSharedPreferences("language_set", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language", systemLanguage);
        setLanguage(context, language);
    }

    /*
     * 设置EditText的提示文字大小, 以dp为单位
     */
    public static void setHintSize(int size, EditText edit) {
        // Returns without change for a null field, a size of zero or less, or a missing or empty
        // hint.
        if (edit == null || size <= 0) {
            return;
        }
        CharSequence hint = edit.getHint();
        if (hint == null) {
            return;
        }
        String hintStr = hint.toString();
        if (hintStr == null || "".equals(hintStr)) {
            return;
        }
        SpannableString ss = new SpannableString(hintStr);
        // The true flag makes size a dip value, and the span covers the whole hint from 0 to its
        // length.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(size, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        edit.setHint(new SpannedString(ss));
    }

    /**
     * 根据arr版本获取隐私声明的内容
     *
     * @param context 上下文
     * @return 隐私声明的内容
     */
    public static String getPrivacyText(Context context) {
        Logger2.error("LanguageUtil", "SolarApplication.isAarVersion = "
                + SolarApplication.isAarVersion);
        // Both branches map the same language codes, and only the resource set differs; any code
        // not listed, such as "es", falls to the English text.
        if (SolarApplication.isAarVersion) {
            String languageType = SolarUtils.getLanguage();
            int id;
            switch (languageType) {
                case "de":// 德语
                    id = R.raw.privacy_de_solar;
                    break;
                case "fr": // 法语
                    id = R.raw.privacy_fr_solar;
                    break;
                case "ja":// 日语
                    id = R.raw.privacy_ja_solar;
                    break;
                case "it":// 意大利语
                    id = R.raw.privacy_it_solar;
                    break;
                case "pt":// 葡萄牙语
                    id = R.raw.privacy_po_solar;
                    break;
                case "nl":// 荷兰语
                    id = R.raw.privacy_du_solar;
                    break;
                case "zh":// 中文
                    id = R.raw.privacy_zh_solar;
                    break;
                case "en":// 英语
                default:
                    id = R.raw.privacy_en_solar;
                    break;
            }
            return readRawResource(id, context);
        } else {
            String languageType = SolarUtils.getLanguage();
            int id;
            switch (languageType) {
                case "de":// 德语
                    id = R.raw.privacy_de;
                    break;
                case "fr": // 法语
                    id = R.raw.privacy_fr;
                    break;
                case "ja":// 日语
                    id = R.raw.privacy_ja;
                    break;
                case "it":// 意大利语
                    id = R.raw.privacy_it;
                    break;
                case "pt":// 葡萄牙语
                    id = R.raw.privacy_po;
                    break;
                case "nl":// 荷兰语
                    id = R.raw.privacy_du;
                    break;
                case "zh":// 中文
                    id = R.raw.privacy_zh;
                    break;
                case "en":// 英语
                default:
                    id = R.raw.privacy_en;
                    break;
            }
            return readRawResource(id, context);
        }
    }

    /**
     * 读取raw
     *
     * @param resourceId raw资源id
     * @param context 上下文
     * @return 资源文本，读取失败时为空串
     */
    private static String readRawResource(int resourceId, Context context) {
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;

        try {
            // Decodes as UTF-8. readLine strips line terminators and they are not added back, so a
            // file holding "a" and "b" on two lines yields "ab".
            inputReader = new InputStreamReader(context.getResources().openRawResource(resourceId), Charset.forName("UTF-8"));
            bufReader = new BufferedReader(inputReader);

            String line = "";
            StringBuilder text = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                text.append(line);
            }
            inputReader.close();
            return text.toString();
        } catch (Exception e) {
            // Any failure, including an unknown resource id, is logged, and the method falls
            // through to return an empty string after the streams are closed.
            Logger2.error("getRaw", "Read error", e);
        } finally {
            if (null != inputReader) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    Logger2.error("getRaw", "stream close err");
                }
            }
            if (null != bufReader) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    Logger2.error("getRaw", "stream close err");
                }
            }
        }
        return "";
    }
}
