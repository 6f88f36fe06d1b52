/*
 * Holds one device parameter's descriptive metadata together with its raw value bytes, and
 * converts between those big-endian bytes and display strings using a numeric data type code and a
 * scale factor. setFromString parses text, multiplies it by the scale and writes fixed-width bytes
 * into data; toString reads those bytes back, divides by the scale and formats them. Option lists
 * map names to numeric values for enumerated parameters, and checkAnyRange tests text against a
 * limit expression of bracketed intervals. Most other members are plain accessors.
 */
package com.huawei.property;

import com.huawei.diagnose.signal.NumberFormatter;
import com.huawei.util.common.ByteUtils;
import com.huawei.util.common.FormatUtils;
import com.huawei.util.log.Logger2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ParameterItem {
    private String label;
    private int propertyId;
    private int sequence;
    private int byteLength;
    private boolean writable;
    private int dataType;
    /**
     * Raw value in big-endian order; setFromString writes 2 bytes for the 16-bit types, 4 for
     * types 5, 7 and 9, and byteLength bytes for text type 14, while null means no value, which
     * toString shows as an empty string.
     */
    private byte[] data;
    private String description;
    private String defaultValue;
    private String unitName;
    private String format;
    /**
     * Divisor applied when reading and multiplier applied when writing; 0 and 1 both leave numbers
     * unscaled.
     */
    private int scale;
    private int offset;
    private String hint;
    private int resultCode;
    private int access;
    private String value;
    /**
     * Each entry is a name=value pair wrapped in one leading and one trailing character, which the
     * option parsers strip before splitting on '='.
     */
    private String[] options;
    private String range;
    /**
     * One or more intervals such as [0,100) joined by the letter U, read by checkAnyRange.
     */
    private String limitExpr;
    private int flags;
    private int spare;
    private int position;
    private String note;
    private String remark;
    private String comment;
    private int flag;
    private int step;
    private int repeatCount;

    public ParameterItem() {
    }

    public ParameterItem(int propertyId, int byteLength, int scale) {
        this.propertyId = propertyId;
        this.byteLength = byteLength;
        this.scale = scale;
    }

    /**
     * Copies every field one by one; the data and options arrays are shared with the origin, so
     * changing an element through one item shows in the other, while the numeric and string
     * encoders assign a fresh data array and so detach it.
     */
    public ParameterItem(ParameterItem origin) {
        access   = origin.access;
        offset   = origin.offset;
        propertyId = origin.propertyId;
        sequence = origin.sequence;
        byteLength = origin.byteLength;
        scale = origin.scale;
        flags = origin.flags;
        resultCode = origin.resultCode;

        writable = origin.writable;
        dataType = origin.dataType;
        label = origin.label;

        description = origin.description;
        defaultValue = origin.defaultValue;
        unitName  = origin.unitName;
        value = origin.value;
        hint = origin.hint;
        format = origin.format;
        options = origin.options;
        range = origin.range;
        limitExpr = origin.limitExpr;
        spare = origin.spare;
        position = origin.position;
        note = origin.note;
        remark = origin.remark;

        data = origin.data;

        comment = origin.comment;
        flag = origin.flag;
        step = origin.step;
        repeatCount = origin.repeatCount;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(int id) {
        this.propertyId = id;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getByteLength() {
        return byteLength;
    }

    public void setByteLength(int len) {
        this.byteLength = len;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int type) {
        this.dataType = type;
    }

    /**
     * Never returns null: a missing hint reads as an empty string, matching setHint, which stores
     * "" for null.
     */
    public String getHint() {
        if (hint == null) {
            return "";
        } else {
            return hint;
        }
    }

    public void setHint(String hint) {
        this.hint = "";
        if (hint != null) {
            this.hint = hint;
        }
    }

    /**
     * A missing label reads as an empty string rather than null.
     */
    public String getLabel() {
        if (label == null) {
            return "";
        } else {
            return label;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String descri) {
        this.description = descri;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String v) {
        this.defaultValue = v;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String u) {
        this.unitName = u;
    }

    public void setFormat(String f) {
        this.format = f;
    }

    public class OptionItem {
        String value;
        String name;

        public OptionItem(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * For an entry "{Low=0}" the wrapper is stripped to "Low=0", giving name "Low" and value "0";
     * an entry with no '=' keeps its whole inner text as the name with an empty value. Options
     * must be set first, since the loop reads this.options directly.
     */
    public List<OptionItem> parseOptions() {
        List<OptionItem> options = new ArrayList<>();
        int i = 0;

        for (i = 0; i < this.options.length; i ++) {
            String content = this.options[i].substring(1, this.options[i].length() - 1);
            String[] items = content.split("=");
            OptionItem item;
            if (items.length < 2) {
                item = new OptionItem("", content);
            } else {
                item = new OptionItem(items[1], items[0]);
            }
            options.add(item);
        }
        return options;
    }

    /**
     * Returns only the name part of each entry, in the same order as parseOptions; an entry
     * without '=' yields its whole inner text.
     */
    public List<String> listOptionKeys() {
        List<String> options = new ArrayList<>();
        int i = 0;
        for (i = 0; i < this.options.length; i ++) {
            String content = this.options[i].substring(1, this.options[i].length() - 1);
            String[] items = content.split("=");
            options.add(items[0]);
        }
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String r) {
        this.range = r;
    }

    public String getLimitExpr() {
        return limitExpr;
    }

    public void setLimitExpr(String x) {
        this.limitExpr = "";
        if (x != null) {
            this.limitExpr = x;
        }
    }

    public void setComment(String c) {
        this.comment = c;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int f) {
        this.flag = f;
    }

    public void setStep(int s) {
        this.step = s;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int c) {
        this.repeatCount = c;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Reads the first two bytes as an unsigned big-endian value from 0 to 65535; bytes FF FE give
     * 65534.
     */
    public int readUint16() {
        int i = ((data[0] & 0xff) << 8);
        i |= data[1] & 0xff;
        return i;
    }

    /**
     * Reads the same two bytes as readUint16 but keeps them signed through the short type, so FF
     * FE gives -2.
     */
    public short readInt16() {
        short i = (short)((data[0] & 0xff) << 8);
        i |= (short)(data[1] & 0xff);
        return i;
    }

    /**
     * Assembles the first four bytes big-endian into a signed int; a null array reads as 0.
     */
    public int readInt32() {
        if (data == null) {
            return 0;
        }
        int i = 0;
        i = ((data[0] & 0xff) << 8);
        i |= data[1] & 0xff;
        i = (i << 8);
        i |= data[2] & 0xff;
        i = (i << 8);
        i |= data[3] & 0xff;
        return i;
    }

    /**
     * Reads the same bytes as readInt32 but accumulates them in a long, so a set top bit stays
     * positive: FF FF FF FF gives 4294967295 rather than -1.
     */
    public long readUint32() {
        if (data == null) {
            return 0;
        }
        long x = 0;
        x = ((data[0] & 0xff) << 8);
        x |= data[1] & 0xff;
        x = (x << 8);
        x |= data[2] & 0xff;
        x = (x << 8);
        x |= data[3] & 0xff;
        return x;
    }

    /**
     * Reinterprets the four big-endian bytes as IEEE 754 single-precision bits, with no scaling.
     */
    public float readFloat() {
        int i = 0;
        i = ((data[0] & 0xff) << 8);
        i |= data[1] & 0xff;
        i = (i << 8);
        i |= data[2] & 0xff;
        i = (i << 8);
        i |= data[3] & 0xff;

        return Float.intBitsToFloat(i);
    }

    /**
     * The factor that encoding and range checks multiply by. Like scaledToString, a scale of 0 or
     * 1 means unscaled.
     */
    private int encodingScale() {
        return scale > 1 ? scale : 1;
    }

    /**
     * Parses the text, multiplies it by the scale, truncates toward zero and writes the low 16
     * bits big-endian; with scale 10, "12.34" becomes 123, stored as 00 7B. Non-numeric text
     * throws NumberFormatException to the caller.
     */
    private void encodeScaledInt16(String v) {
        int i = (int)(Float.parseFloat(v)*encodingScale());
        data = new byte[2];
        data[0] = (byte)((i >> 8) & 0xff);
        data[1] = (byte)(i & 0xff);
    }

    /**
     * Parses as double and writes all four bytes; with scale 100, "-1.5" becomes -150, stored as
     * FF FF FF 6A.
     */
    private void encodeScaledInt32(String v) {
        int i = (int)(Double.parseDouble(v)*encodingScale());
        data = new byte[4];
        data[0] = (byte)((i >> 24) & 0xff);
        data[1] = (byte)((i >> 16) & 0xff);
        data[2] = (byte)((i >> 8) & 0xff);
        data[3] = (byte)(i & 0xff);
    }

    /**
     * Casts to long, so inputs up to 4294967295 keep their unsigned bit pattern in the four bytes
     * written.
     */
    private void encodeScaledUint32(String v) {
        long x = (long)(Double.parseDouble(v)*encodingScale());
        data = new byte[4];
        data[0] = (byte)((x >> 24) & 0xff);
        data[1] = (byte)((x >> 16) & 0xff);
        data[2] = (byte)((x >> 8) & 0xff);
        data[3] = (byte)(x & 0xff);
    }

    /**
     * Copies the UTF-8 bytes into a fresh zero-filled buffer of byteLength bytes, cutting longer
     * text and leaving trailing zeros after shorter text; with byteLength 4, "AB" gives 41 42 00
     * 00.
     */
    private void encodeString(String v) throws UnsupportedEncodingException {
        this.data = new byte[this.byteLength];
        byte[] values = v.getBytes("UTF-8");
        int count = values.length >= byteLength ? byteLength : values.length;
        for (int i = 0; i < count; i ++) {
            this.data[i] = values[i];
        }
    }

    /**
     * On an encoding failure, data is reset to byteLength zero bytes and code 199424 is returned
     * instead of throwing; 0 means success.
     */
    private int trySetString(String v) {
        try {
            encodeString(v);
        } catch (Exception e) {
            this.data = new byte[this.byteLength];
            Logger2.debug("", "set fail." + propertyId + ":" + v);
            return 199424;
        }
        return 0;
    }

    /**
     * Goes through the decimal string so that the same type-based scaling applies: with scale 10
     * and a 16-bit type, 5 is stored as 50.
     */
    public int setIntValue(int v) {
        return setFromString(String.valueOf(v));
    }

    /**
     * Chooses the encoder by dataType and returns 0 on success, 199426 for null text, 199425 for a
     * type with no encoder, or the string encoder's error code; numeric parse failures are not
     * caught here.
     */
    public int setFromString(String content) {
        if (content == null) {
            return 199426;
        }
        switch (dataType) {
            case 3:
            case 4:
            case 6:
            case 19:
                encodeScaledInt16(content);
                break;
            case 5:
            case 7:
                encodeScaledInt32(content);
                break;
            case 9:
                encodeScaledUint32(content);
                break;
            case 13:
                data = ByteUtils.ipToBytes(content);
                break;
            case 14:
                int ec = trySetString(content);
                if (ec != 0) {
                    return ec;
                }
                break;
            default: {
                Logger2.debug("", propertyId + ".error type: " + dataType);
                return 199425;
            }
        }
        return 0;
    }

    /**
     * Turns a raw integer string into its display value: with scale 10, "1234" becomes "123.4";
     * with scale 0 or 1 the integer comes back unchanged.
     */
    private String scaledToString(String content) {
        if (scale > 1) {
            return "" + (Double.parseDouble(content) / scale);
        } else {
            return "" + Long.parseLong(content);
        }
    }

    /**
     * Finds the option name whose value equals the current value, both parsed as int. A scaled
     * display value such as "12.5" fails Integer.parseInt, is logged and stops the loop, so an
     * empty string means either no match or a parse error.
     */
    public String getOptionKey() {
        try {
            for (int i = 0; i < options.length; i++) {
                String content = options[i].substring(1, options[i].length() - 1);
                String[] items = content.split("=");
                if (items.length >= 2 && Integer.parseInt(items[1]) == Integer.parseInt(this.toString())) {
                    return items[0];
                }
            }
        } catch (Exception e) {
            Logger2.debug("", e.getMessage() + ":" +  propertyId + "." + this.toString() );
        }
        return "";
    }

    /**
     * Text values are trimmed of surrounding whitespace, and any conversion failure yields an
     * empty string rather than an exception.
     */
    private String decodeString() {
        try {
            String content = FormatUtils.bytesToString(data);
            return content.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tests one endpoint in encoded integer units: "[" needs value >= x, "(" value > x, ")" value
     * < x and "]" value <= x, and any other bracket passes. A failure is logged with the whole
     * limit expression.
     */
    private boolean checkBound(String bracket, int x, int value) {
        boolean status = true;
        if (bracket.equals("[")) {
            if (value < x) {
                status = false;
            }
        } else if (bracket.equals("(")) {
            if (value <= x) {
                status = false;
            }
        } else if (bracket.equals(")")) {
            if (value >= x) {
                status = false;
            }
        } else if (bracket.equals("]")) {
            if (value > x) {
                status = false;
            }
        }

        if (!status) {
            Logger2.debug("", "limit check does not pass." + bracket + " "
                    + propertyId + " " + this.limitExpr + " " + value);
        }
        return status;
    }

    /**
     * Scales both the candidate and the bound by the same factor and truncates each to int, so the
     * comparison happens in raw stored units; with scale 10, "12.34" and bound "12.3" both become
     * 123. Types other than 3, 4, 5 and 7 are not checked and pass, while unparsable numbers fail.
     */
    private boolean checkRangeValue(String bracket, String bound, String value) {
        int s = 0;
        int x = 0;
        try {
            bound = bound.trim();
            switch (dataType) {
                case 3:
                case 4:
                    s = (int)(Float.parseFloat(value) * encodingScale());
                    x = (int)(Float.parseFloat(bound) * encodingScale());
                    break;
                case 5:
                case 7:
                    s = (int)(Double.parseDouble(value) * encodingScale());
                    x = (int)(Double.parseDouble(bound) * encodingScale());
                    break;
                default:
                    Logger2.info("", "not support check range." + propertyId );
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
        return checkBound(bracket, x, s);
    }

    /**
     * Splits one interval such as "(0,50]" into its outer characters and its comma-separated
     * bounds, then checks the lower bound before the upper. If parsing throws, for example for an
     * empty string or a range with no comma, the exception is logged and the status reached so
     * far, which starts as true, is returned.
     */
    private boolean checkLimit(String x, String value) {
        String lowBracket = "";
        String highBracket = "";
        boolean status = true;
        try {
            lowBracket = x.substring(0, 1);
            highBracket = x.substring(x.length() - 1);
            x = x.substring(1, x.length() - 1);

            String[] items = x.split(",");
            status = checkRangeValue(lowBracket, items[0], value);
            if (!status) {
                return status;
            }

            status = checkRangeValue(highBracket, items[1], value);
        } catch (Exception e) {
            Logger2.debug("", e.getMessage());
        }
        return status;
    }

    /**
     * Accepts the value if any U-separated interval accepts it: with limit "[0,10]U[20,30]", "25"
     * fails the first interval and passes the second. An empty limit splits into one empty string,
     * which checkLimit passes; setLimitExpr stores "" for null.
     */
    public boolean checkAnyRange(String value) {
        boolean status = false;
        String[] ranges = limitExpr.split("U");
        for (int i = 0; i < ranges.length; i ++) {
            status = checkLimit(ranges[i], value);
            if (status) {
                return status;
            }
        }
        return status;
    }

    /**
     * Decodes data by type: 16-bit and 32-bit integers are divided by the scale and passed to
     * NumberFormatter, type 8 as an unscaled float, type 9 as an unsigned count multiplied by 1000
     * before formatTime, type 13 through bytesToIp and type 14 as trimmed text. Null data or an
     * unknown type gives an empty string. getOptionKey parses this output.
     */
    @Override
    public String toString() {
        if (data == null) {
            return "";
        }
        switch (dataType) {
            case 3:
                return NumberFormatter.formatNumber(scaledToString(String.valueOf(readUint16())), scale);
            case 5:
            case 7: {
                return NumberFormatter.formatNumber(scaledToString(String.valueOf(readInt32())), scale);
            }
            case 4:
            case 6:
            case 19:
                return NumberFormatter.formatNumber(scaledToString(String.valueOf(readInt16())), scale);
            case 8:
                return String.valueOf(readFloat());
            case 9:
                return FormatUtils.formatTime(Long.valueOf( Long.parseLong(
                        String.valueOf(readUint32()))) * 1000 );
            case 13:
                return ByteUtils.bytesToIp(data);
            case 14:
                return decodeString();
            default: {
                Logger2.debug("", "error type: " + dataType);
                break;
            }
        }
        return "";
    }
}
