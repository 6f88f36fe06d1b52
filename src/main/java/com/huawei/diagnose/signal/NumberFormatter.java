/*
 * Formats a numeric string with a fixed number of decimals chosen by a scale factor. TableType is
 * also used by SignalDao to choose between the BaseSig and SetSig tables.
 */
package com.huawei.diagnose.signal;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * 数值转换公用类
 */
public class NumberFormatter
{
    /**
     * Sig表枚举类型
     */
    public enum TableType
    {
        /**
         * 基本信息表
         */
        BASE_SIG_TABLE,
        /**
         * 参数表
         */
        SET_SIG_TABLE
    }

    /**
     * 采样精度参数转换为对字符串
     * @param sigs 源字符串
     * @param nFlag 采样精度
     * @return 转换后的字符串
     */
    public static String formatNumber(String sigs, int nFlag)
    {
        Double temp;
        String sPrecision = "###0.00";
        // The scale factor sets the decimal places: 1 gives 0, 10 gives 1, 100 gives 2, 1000 gives
        // 3, 10000 gives 4 and 10000000 gives 7; any other value falls back to 2.
        switch (nFlag)
        {
            case 1:
                sPrecision = "###0";
                break;
            case 10:
                sPrecision = "###0.0";
                break;
            case 100:
                sPrecision = "###0.00";
                break;
            case 1000:
                sPrecision = "###0.000";
                break;
            case 10000:
                sPrecision = "###0.0000";
                break;
            case 10000000:
                sPrecision = "###0.0000000";
                break;
            default:
                sPrecision = "###0.00";
                break;
        }

        try
        {
            temp = Double.parseDouble(sigs);
        }
        catch (Exception e)
        {
            // Null or unparseable input is formatted as zero, e.g. ("abc", 10) gives "0.0".
            temp = (double)0;
        }

        DecimalFormat df = new DecimalFormat(sPrecision);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Forces '.' as the separator, so the output uses it even under locales whose own
        // separator is a comma.
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);

        // DecimalFormat rounds half-even and these patterns have no grouping, so ("12.5", 1) gives
        // "12" and ("1234.567", 100) gives "1234.57".
        return df.format(temp);
    }
}
