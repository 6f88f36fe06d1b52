/*
 * Loads signal definitions from a per-set SQLite database into ParameterItem lists, either by
 * group for the current user or by a list of signal ids from the BaseSig or SetSig table. Each
 * public query opens the database for the set id, reads the rows through readBaseSigs or
 * readSetSigs, and closes the cursor and the database in finally. Both readers share
 * fillSigFields, which resolves names and enum labels through lookupResName on the same open
 * database, so all reading ends before the database is closed. Each item's offset records the set
 * id it came from.
 */
package com.huawei.diagnose.signal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.huawei.util.log.Logger2;
import com.huawei.app.config.AppConfig;
import com.huawei.app.database.DatabaseHelper;
import com.huawei.property.ParameterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 信号数据库操作类
 */
public class SignalDao
{
    private Context context;

    /**
     * 默认构造方法
     * @param context
     */
    public SignalDao(final Context context)
    {
        this.context = context;
    }

    /**
     * 查询指定分组信号
     * @param setId 数据库标识
     * @param groupId 分组Id
     * @return 信号列表
     */
    public List<ParameterItem> querySigsByGroup(int setId, int groupId)
    {
        // Rows are filtered by their Priv column matching the current user name from AppConfig, so
        // rows with other Priv values are not returned.
        final String security = AppConfig.getUserName();
        String selection = "select * from SetSig where GroupId = ? AND Priv = ?";
        SQLiteDatabase db = DatabaseHelper.openDatabase(context, setId);
        if (db == null)
        {
            // Null rather than an empty list means the database could not be opened, and callers
            // must check for it.
            return null;
        }
        Cursor cursor = null;
        try
        {
                String[] args = {"" + groupId, security};
                cursor = db.rawQuery(selection, args);
                if (null == cursor)
                {
                    DatabaseHelper.closeDatabase(db);
                    Logger2.debug("", "db query content null.");
                    return null;
                }
                // The list is fully built before finally closes the cursor and the database.
                return readSetSigs(db, cursor, setId);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
            DatabaseHelper.closeDatabase(db);
        }
    }

    /**
     * 查询信号DefinitionId所有集合
     * @param setId 数据库标识
     * @param signalIds DefinitionId 集合
     * @param type 表类型
     * @return signal id信号集合
     */
    public List<ParameterItem> querySigsByIds(int setId, List<Integer> signalIds, NumberFormatter.TableType type)
    {
        SQLiteDatabase db = DatabaseHelper.openDatabase(context, setId);
        if (db == null)
        {
            return null;
        }
        // 构造条件语句
        String selection = "";
        // One placeholder per id: for ids [5, 9] the args become {"5", "9"} and the loop appends "
        // or SigId = ?" once, giving "select * from SetSig where SigId = ? or SigId = ?" for
        // SET_SIG_TABLE.
        String[] args = new String[signalIds.size()];
        for (int i = 0; i < signalIds.size(); i++)
        {
            if (i >= 1)
            {
                selection = selection + " or SigId = ?";
            }
            args[i] = "" + String.valueOf(signalIds.get(i));
        }

        // Any type other than BASE_SIG_TABLE, including null, selects SetSig.
        String table = NumberFormatter.TableType.BASE_SIG_TABLE == type ? "BaseSig" : "SetSig";
        String origSel = "select * from ";
        selection = origSel + table + " where SigId = ?" + selection;
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(selection, args);
            if (null == cursor)
            {
                DatabaseHelper.closeDatabase(db);
                return null;
            }
            // The same type also picks the reader, so BaseSig rows are never read with the
            // SetSig-only columns.
            return (NumberFormatter.TableType.BASE_SIG_TABLE == type)
                    ? readBaseSigs(db, cursor, setId)
                    : readSetSigs(db, cursor, setId);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
            DatabaseHelper.closeDatabase(db);
        }
    }

    // 填充信号公共字段
    private void fillSigFields(final SQLiteDatabase db, Cursor cursor, ParameterItem sig)
    {
        sig.setSequence(cursor.getInt(cursor.getColumnIndex("ReadWrite")));
        sig.setPropertyId(cursor.getInt(cursor.getColumnIndex("SigId")));

        // Access must already be set by the caller: 0 looks names up in GroupRes by GroupId, any
        // other value in SigRes by SigId, both keyed by the SigId read above.
        String table = sig.getAccess() == 0 ? "GroupRes" : "SigRes";
        String column = sig.getAccess() == 0 ? "GroupId" : "SigId";
        // The label uses the configured language column (NameEn if none), while the description
        // always reads NameEn.
        sig.setLabel(lookupResName(db, table, column, sig.getPropertyId()));
        sig.setDescription(lookupResName(db, table, column, sig.getPropertyId(), "NameEn"));
        // 重新设置DataLength
        sig.setByteLength(cursor.getInt(cursor.getColumnIndex("DataLength")));
        // 设置采样精度
        sig.setScale(cursor.getInt(cursor.getColumnIndex("DataGain")));

        // DataType 在 65536~67000 之间的特殊类型按 0 处理
        int iDataType = cursor.getInt(cursor.getColumnIndex("DataType"));
        if((iDataType >= 65536) && iDataType <= 67000) {
            iDataType = 0;
        }
        sig.setDataType(iDataType);

        sig.setHint(cursor.getString(cursor.getColumnIndex("Unit")));
        String enumStr = cursor.getString(cursor.getColumnIndex("Enum"));
        // Enum ids inside the Enum text are resolved through EnumRes on the same open database.
        fillEnumItems(db, sig, enumStr);
        sig.setLimitExpr(cursor.getString(cursor.getColumnIndex("Range")));
    }

    private List<ParameterItem> readBaseSigs(final SQLiteDatabase db, Cursor cursor, int offset)
    {
        List<ParameterItem> sigs = new ArrayList<ParameterItem>();

        while (cursor.moveToNext())
        {
            ParameterItem sig = new ParameterItem();

            // A fixed access of 1 makes fillSigFields always take base signal names from SigRes.
            sig.setAccess(1);

            fillSigFields(db, cursor, sig);
            sig.setOffset(offset);
            sigs.add(sig);
        }

        return sigs;
    }

    /**
     * Set rows take access from DisplayType before fillSigFields, which depends on it, then add
     * the SetSig-only columns such as Tip, Priv, GroupId and SetExp.
     */
    private List<ParameterItem> readSetSigs(final SQLiteDatabase db, Cursor cursor, int offset)
    {
        List<ParameterItem> sigs = new ArrayList<ParameterItem>();

        while (cursor.moveToNext())
        {
            ParameterItem sig = new ParameterItem();

            // 类型
            sig.setAccess(cursor.getInt(cursor.getColumnIndex("DisplayType")));

            fillSigFields(db, cursor, sig);

            // 默认值
            sig.setDefaultValue(cursor.getString(cursor.getColumnIndex("FLevelDisplayExp")));
            sig.setUnitName(cursor.getString(cursor.getColumnIndex("SLevelDisplayExp")));

            // Tip holds a TipRes id, which is turned into text in the configured language column.
            sig.setFormat(lookupResName(db, "TipRes",
                    "TipId", cursor.getInt(cursor.getColumnIndex("Tip"))));
            sig.setRange(cursor.getString(cursor.getColumnIndex("EnumExp")));
            sig.setComment(cursor.getString(cursor.getColumnIndex("Priv")));
            sig.setFlag(cursor.getInt(cursor.getColumnIndex("GroupId")));
            sig.setStep(cursor.getInt(cursor.getColumnIndex("IsRefresh")));
            sig.setValue(cursor.getString(cursor.getColumnIndex("SetExp")));
            // If reading Sensitive throws, the repeat count falls back to 0 and the row is still
            // added.
            try
            {
                // 设置重复次数
                sig.setRepeatCount(cursor.getInt(cursor.getColumnIndex("Sensitive")));
            }
            catch (Exception e)
            {
                // 取不到值时默认为0
                sig.setRepeatCount(0);
            }

            sig.setOffset(offset);

            sigs.add(sig);
        }

        return sigs;
    }

    private boolean isNullOrEmpty(String item)
    {
        return item == null || item.isEmpty();
    }
    private boolean isBracketed(final String item)
    {
        // Callers check for null or empty first; "[" and "[]" fail here, while "[a]", length 3,
        // can pass.
        int length = item.length();
        // 两个括号也不行
        if (length <= 2)
        {
            return false;
        }

        return ('[' == item.charAt(0)) && (']' == item.charAt(length - 1));
    }

    private void fillEnumItems(final SQLiteDatabase db, ParameterItem sig, String items)
    {
        if (isNullOrEmpty(items))
        {
            return;
        }

        // 枚举要进行格式解析 如[3=无]/[6=left]
        String[] temItems = items.split("/");
        // enumItems matches temItems index for index, so skipped pieces (empty or not bracketed)
        // stay null in the options array.
        String[] enumItems = new String[temItems.length];
        for (int i = 0; i < temItems.length; i++)
        {
            if (isNullOrEmpty(temItems[i]))
            {
                continue;
            }
            if (!isBracketed(temItems[i]))
            {
                Logger2.debug("", "enum format error." + sig.getPropertyId());
                continue;
            }

            // Brackets are stripped before splitting: "[3=无]" becomes "3=无", split into "3" and
            // "无".
            String item = temItems[i].substring(1, temItems[i].length() - 1);
            String[] content = item.split("=");
            if (content.length < 2)
            {
                Logger2.debug("", "enum item num error.");
                // A piece without '=', such as "[abc]", is kept as written; for "[a=b=c]" only the
                // first two parts are used.
                enumItems[i] = "[" + item + "]";
                continue;
            }

            if (isNullOrEmpty(content[0]))
            {
                // "[=x]" has an empty key and is rebuilt unchanged as "[=x]".
                content[0] = "";
            }
            else
            {
                int id = Integer.parseInt(content[0]);
                // The numeric key is replaced by its EnumRes name, so "[3=无]" becomes "[<name of
                // EnumId 3>=无]"; an id with no row gives "[=无]".
                content[0] = lookupResName(db, "EnumRes", "EnumId", id);
            }

            enumItems[i] = "[" + content[0] + "=" + content[1] + "]";
        }
        sig.setOptions(enumItems);
    }

    private String lookupResName(final SQLiteDatabase db, String table, String column, int id)
    {
        return lookupResName(db, table, column, id, null);
    }

    /**
     * Returns the given column of the first matching row, or "" when no row matches or when any
     * exception is thrown while querying or reading, which is logged.
     */
    private String lookupResName(final SQLiteDatabase db, String table, String column, int id, String localColumn)
    {
        String name = "";
        Cursor cursor = null;
        try
        {
            String localisedName = localColumn;
            if (null == localisedName)
            {
                // 未指定列时使用配置的语言列，默认NameEn
                String first = AppConfig.getFirstValue();
                // Only used when no column is given: the configured first value if not empty,
                // otherwise NameEn.
                localisedName = !TextUtils.isEmpty(first) ? first : "NameEn";
            }

            String selection = "select * from " + table + " where " + column + " = ?";
            String[] args = {"" + id};
            cursor = db.rawQuery(selection, args);
            if (null != cursor)
            {
                while (cursor.moveToNext())
                {
                    name = cursor.getString(cursor.getColumnIndex(localisedName)).toString();
                    // Only the first row is used, even if several rows share the id.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger2.debug("", "get res. " + e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return name;
    }
}
