/*
 * Gives the app two kinds of SQLite storage: a helper-managed database holding imported
 * configurations, and a reference database file copied from a raw resource into the app data
 * directory. The reference file holds grid codes, cities, alarms, signal points and inverter
 * types. Imported configurations are written by insertImportInfo and read back by getImportInfos
 * through the SQLiteOpenHelper connection. Every reference lookup goes through openAppDatabase,
 * which copies the resource if the file is missing, runs its query, and closes the connection
 * before returning. resetDatabase and resetDbForApp overwrite the copied files from the bundled
 * resources, and the constructor and onUpgrade call resetDatabase so the reference file is
 * recopied.
 */
package com.huawei.fusionhome.solarmate.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.util.log.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.AlarmInfo;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.entity.InverterType;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps no instance state beyond what SQLiteOpenHelper holds; the two file paths are static, so
 * every helper instance reads and resets the same reference files.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built when the class loads, so SolarApplication.getContext() must already return a context
     * by then; this is the copy of R.raw.appdatabase used by openAppDatabase and resetDatabase.
     */
    public static final String databasesForAppPath = SolarApplication.getContext().getApplicationInfo().dataDir
            + File.separator + "databasesForApp.db";
    /**
     * Destination of the R.raw.appdb copy made by resetDbForApp; no other method here opens it.
     */
    public static final String dbForAppPath = SolarApplication.getContext().getApplicationInfo().dataDir
            + File.separator + "dbForApp.db";

    public AppDatabaseHelper(Context context, String name) {
        // Version 12 is the schema version; SQLiteOpenHelper opens lazily, so onCreate or
        // onUpgrade runs at the first getWritableDatabase call, not in this constructor.
        super(context, name, null, 12);
        // When the application flag is set, the reference file is recopied on every construction,
        // replacing any existing copy.
        if (SolarApplication.mRemoveDB) {
            resetDatabase();
        }
        Logger2.info("AppDatabaseHelper", "remove db :" + SolarApplication.mRemoveDB);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements use IF NOT EXISTS, so onUpgrade can call onCreate again without failing
        // on existing tables and without dropping their rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS modelMappingTable(modelId int,modelLabel text,modelAddr int,modelLength int)");
        // insertImportInfo writes fourteen of these columns; id comes from AUTOINCREMENT, and the
        // remaining columns stay NULL on rows it adds.
        db.execSQL("create table if not exists importInfos(id integer primary key "
                +
                "autoincrement,import_item_name text,bw_name text,"
                +
                "bw_power_v int,bw_power_hz int,bw_time text,bw_summer_time int,"
                +
                "bw_time_zone int,bw_protect_point int,"
                +
                "bw_longitude int,bw_latitude int,bw_addr text,"
                +
                "bw_self_name text,bw_self_ssl int,"
                +
                "bw_self_psw text,bw_route_name text,bw_route_ssl int,"
                +
                "bw_route_psw text,bw_manager_ip text,"
                +
                "bw_manager_port int,bw_manager_code int,"
                +
                "bw_manager_file text,bw_output_mode text,"
                +
                "bw_ispass_meter boolean,bw_metermodel text,"
                +
                "bw_metercomaddress text,bw_wiring_position int,"
                +
                "bw_ispass_battery boolean,"
                +
                "bw_batterytype_position int,bw_batterycomaddress text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The two ints are concatenated as text after the string, so an upgrade from 11 to 12 logs
        // "1112".
        Logger2.info("AppDatabaseHelper", "version number :" + oldVersion + newVersion);
        // SQLiteOpenHelper sends downgrades to onDowngrade, so this check holds on every framework
        // call to onUpgrade.
        if (oldVersion < newVersion) {
            Logger2.info("AppDatabaseHelper", "Start deleting old tables, Install new table\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
            // resetDatabase replaces the reference file, not this helper's own database; existing
            // import tables keep their rows, and onCreate only adds a table that is still missing.
            resetDatabase();
            onCreate(db);
        }
    }

    /**
     * Removes every importInfos row; the AUTOINCREMENT counter is not reset, so ids of later rows
     * keep rising.
     */
    public void deleteImportInfos() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("importInfos", null, null);
        // Closes the helper's cached connection; the next getWritableDatabase call opens it again.
        db.close();
    }

    /**
     * Adds one imported configuration row, with the columns getImportInfos reads back.
     */
    public void insertImportInfo(ImportConfig config) {
        // Keys are the column names from onCreate.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("import_item_name", config.getName());
        values.put("bw_name", config.getGridName());
        values.put("bw_power_v", config.getVoltage());
        values.put("bw_power_hz", config.getFrequency());
        // Stored as decimal text; getImportInfos parses it back with Long.parseLong, so 1500 is
        // stored as "1500" and read back as 1500.
        values.put("bw_time", String.valueOf(config.getTime()));
        values.put("bw_self_name", config.getSelfWifiSsid());
        values.put("bw_self_ssl", config.getSelfWifiSsl());
        values.put("bw_self_psw", config.getSelfWifiPsw());
        values.put("bw_route_name", config.getRouterWifiSsid());
        values.put("bw_route_ssl", config.getRouterWifiSsl());
        values.put("bw_route_psw", config.getRouterWifiPsw());
        values.put("bw_manager_ip", config.getIp());
        values.put("bw_manager_port", config.getPort());
        values.put("bw_output_mode", config.getInputType());
        SQLiteDatabase db = getWritableDatabase();
        // The row id returned by insert is not used; getImportInfos reads it back from the id
        // column.
        db.insert("importInfos", null, values);
        db.close();
    }

    public List<ImportConfig> getImportInfos() {
        List<ImportConfig> importConfigs = new ArrayList<>();
        // Uses the helper's connection, not openAppDatabase, because importInfos is created in the
        // helper-managed database.
        SQLiteDatabase db = getWritableDatabase();
        // All columns, no filter and no ORDER BY, so rows come back in no specified order.
        Cursor cursor = db.query("importInfos", null, null, null, null, null, null);
        //遍历游标
        while (cursor.moveToNext()) {
            ImportConfig importConfig = new ImportConfig();
            importConfig.setMid(cursor.getInt(cursor.getColumnIndex("id")));
            importConfig.setName(cursor.getString(cursor.getColumnIndex("import_item_name")));
            importConfig.setGridName(cursor.getString(cursor.getColumnIndex("bw_name")));
            importConfig.setVoltage(cursor.getInt(cursor
                    .getColumnIndex("bw_power_v")));
            importConfig.setFrequency(cursor.getInt(cursor
                    .getColumnIndex("bw_power_hz")));
            String string = cursor.getString(cursor.getColumnIndex("bw_time"));
            long value;
            // Long.parseLong also throws NumberFormatException for null, so a NULL or non-numeric
            // bw_time such as "abc" becomes 0 instead of ending the loop.
            try {
                value = Long.parseLong(string);
            } catch (NumberFormatException ioe) {
                value = 0;
                Logger2.logException("AppDatabaseHelper", "NumberFormatException error", ioe);
            }
            importConfig.setTime(value);
            // Reads the remaining columns, except bw_output_mode, which is set on the next line.
            fillImportInfo(importConfig, cursor);
            importConfig.setInputType(cursor.getString(cursor.getColumnIndex(
                    "bw_output_mode")));
            importConfigs.add(importConfig);
        }
        cursor.close();
        db.close();
        // An empty table gives an empty list, never null.
        return importConfigs;
    }

    /**
     * Several columns feed setters with unrelated names, e.g. bw_metermodel goes to setSn and
     * bw_metercomaddress to setModel; any change to the mapping must keep both sides in step.
     */
    private void fillImportInfo(ImportConfig importConfig, Cursor cursor) {
        importConfig.setSummerTime(cursor.getInt(cursor
                .getColumnIndex("bw_summer_time")));
        importConfig.setZone(cursor.getInt(cursor
                .getColumnIndex("bw_time_zone")));
        importConfig.setProtect(cursor.getInt(cursor
                .getColumnIndex("bw_protect_point")));
        importConfig.setLongitude(cursor.getInt(cursor
                .getColumnIndex("bw_longitude")));
        importConfig.setLatitude(cursor.getInt(cursor
                .getColumnIndex("bw_latitude")));
        importConfig.setAddress(cursor.getString(cursor
                .getColumnIndex("bw_addr")));
        importConfig.setSelfWifiSsid(cursor.getString(cursor
                .getColumnIndex("bw_self_name")));
        importConfig.setSelfWifiSsl(cursor.getInt(cursor
                .getColumnIndex("bw_self_ssl")));
        importConfig.setSelfWifiPsw(cursor.getString(cursor
                .getColumnIndex("bw_self_psw")));
        importConfig.setRouterWifiSsid(cursor.getString(cursor
                .getColumnIndex("bw_route_name")));
        importConfig.setRouterWifiSsl(cursor.getInt(cursor
                .getColumnIndex("bw_route_ssl")));
        importConfig.setRouterWifiPsw(cursor.getString(cursor
                .getColumnIndex("bw_route_psw")));
        importConfig.setIp(cursor.getString(cursor
                .getColumnIndex("bw_manager_ip")));
        importConfig.setPort(cursor.getInt(cursor
                .getColumnIndex("bw_manager_port")));
        importConfig.setCode(cursor.getInt(cursor
                .getColumnIndex("bw_manager_code")));
        importConfig.setFile(cursor.getString(cursor
                .getColumnIndex("bw_manager_file")));


        // Boolean.parseBoolean gives true only for the text "true" in any letter case; a stored
        // "1" or NULL yields false, and the same holds for bw_ispass_battery below.
        importConfig.setEnabled(Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndex("bw_ispass_meter"))));
        importConfig.setSn(cursor.getString(cursor
                .getColumnIndex("bw_metermodel")));
        importConfig.setModel(cursor.getString(cursor
                .getColumnIndex("bw_metercomaddress")));
        importConfig.setIndex(cursor.getInt(cursor
                .getColumnIndex("bw_wiring_position")));

        importConfig.setAuto(Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndex("bw_ispass_battery"))));
        importConfig.setMode(cursor.getInt(cursor
                .getColumnIndex("bw_batterytype_position")));
        importConfig.setPassword(cursor.getString(cursor
                .getColumnIndex("bw_batterycomaddress")));
    }

    /**
     * Reads every grid code row from the reference file; each StationInfo gets the columns from
     * fillPowerGridCode plus an owner chosen by language.
     */
    public List<StationInfo> getPowerGridCodes() {
        List<StationInfo> grids = new ArrayList<>();
        SQLiteDatabase db = openAppDatabase();
        Cursor cursor = db.query("power_grid_code", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            StationInfo info = new StationInfo();
            fillPowerGridCode(info, cursor);
            // Replaces the geo_pos owner set in fillPowerGridCode: only the "zh" language, in any
            // case, keeps it; any other language uses geo_pos_en.
            if ("zh".equalsIgnoreCase(SolarUtils.getLanguage())) {
                info.setOwner(cursor.getString(cursor.getColumnIndex("geo_pos")));
            } else {
                info.setOwner(cursor.getString(cursor.getColumnIndex("geo_pos_en")));
            }
            // Country is always the geo_pos_en text, whatever the language.
            info.setCountry(cursor.getString(cursor.getColumnIndex("geo_pos_en")));
            grids.add(info);
        }
        cursor.close();
        db.close();
        return grids;
    }

    /**
     * Returns null when no row has this no; with several matches only the first is used.
     */
    public StationInfo getPowerGridCode(int no) {
        StationInfo info = null;
        SQLiteDatabase db = openAppDatabase();
        Cursor cursor = db.query("power_grid_code", null, "no = ?",
                new String[]{no + ""}, null, null, null);
        if (cursor.moveToNext()) {
            info = new StationInfo();
            fillPowerGridCode(info, cursor);
            // Unlike getPowerGridCodes, the owner stays geo_pos whatever the language.
            info.setOwner(cursor.getString(cursor.getColumnIndex("geo_pos")));
        }
        cursor.close();
        db.close();
        return info;
    }

    /**
     * Shared by getPowerGridCodes and getPowerGridCode; getPowerGridCodeByName copies only the
     * first seven of these columns itself.
     */
    private void fillPowerGridCode(StationInfo info, Cursor cursor) {
        info.setType(cursor.getInt(cursor.getColumnIndex("no")));
        info.setName(cursor.getString(cursor.getColumnIndex("name")));
        info.setAddress(cursor.getString(cursor.getColumnIndex("describe")));
        info.setOwner(cursor.getString(cursor.getColumnIndex("geo_pos")));
        info.setDescription(cursor.getString(cursor.getColumnIndex("connect_mode")));
        info.setCount(cursor.getInt(cursor.getColumnIndex("vol_level")));
        info.setLevel(cursor.getInt(cursor.getColumnIndex("fre_level")));

        // Each limit column becomes a boolean through isOne, so any stored value other than 1
        // reads as false.
        info.setActive(isOne(cursor.getInt(cursor.getColumnIndex("ten_min_upper_vol"))));
        info.setShared(isOne(cursor.getInt(cursor.getColumnIndex("one_upper_vol"))));
        info.setVisible(isOne(cursor.getInt(cursor.getColumnIndex("two_upper_vol"))));
        info.setEditable(isOne(cursor.getInt(cursor.getColumnIndex("three_upper_vol"))));
        info.setDeleted(isOne(cursor.getInt(cursor.getColumnIndex("four_upper_vol"))));
        info.setArchived(isOne(cursor.getInt(cursor.getColumnIndex("one_lower_vol"))));
        info.setStarred(isOne(cursor.getInt(cursor.getColumnIndex("two_lower_vol"))));
        info.setLocked(isOne(cursor.getInt(cursor.getColumnIndex("three_lower_vol"))));
        info.setHidden(isOne(cursor.getInt(cursor.getColumnIndex("four_lower_vol"))));
        info.setSynced(isOne(cursor.getInt(cursor.getColumnIndex("one_upper_fre"))));
        info.setExported(isOne(cursor.getInt(cursor.getColumnIndex("two_upper_fre"))));
        info.setImported(isOne(cursor.getInt(cursor.getColumnIndex("one_lower_fre"))));
        info.setOnline(isOne(cursor.getInt(cursor.getColumnIndex("two_lower_fre"))));
        // The per-language geo_pos columns fill fields whose names don't match them; callers must
        // read them back by this mapping.
        info.setPhone(cursor.getString(cursor.getColumnIndex("geo_pos_ja")));
        info.setContact(cursor.getString(cursor.getColumnIndex("geo_pos_en")));
        info.setZipCode(cursor.getString(cursor.getColumnIndex("geo_pos_it")));
        info.setTimeZone(cursor.getString(cursor.getColumnIndex("geo_pos_pt")));
        info.setCity(cursor.getString(cursor.getColumnIndex("geo_pos_nl")));
        info.setRegion(cursor.getString(cursor.getColumnIndex("geo_pos_de")));
        info.setStreet(cursor.getString(cursor.getColumnIndex("geo_pos_fr")));
    }

    /**
     * Example: 1 gives true; 0, 2 and -1 give false.
     */
    private boolean isOne(int value) {
        return value == 1;
    }

    /**
     * Matches the name exactly through a bound parameter; returns null when absent, and a found
     * row leaves every flag and language field at the StationInfo defaults.
     */
    public StationInfo getPowerGridCodeByName(String name) {
        StationInfo info = null;
        SQLiteDatabase db = openAppDatabase();
        Cursor cursor = db.query("power_grid_code", null, "name = ?",
                new String[]{name}, null, null, null);
        if (cursor.moveToNext()) {
            info = new StationInfo();
            info.setType(cursor.getInt(cursor.getColumnIndex("no")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setAddress(cursor.getString(cursor.getColumnIndex("describe")));
            info.setOwner(cursor.getString(cursor.getColumnIndex("geo_pos")));
            info.setDescription(cursor.getString(cursor.getColumnIndex("connect_mode")));
            info.setCount(cursor.getInt(cursor.getColumnIndex("vol_level")));
            info.setLevel(cursor.getInt(cursor.getColumnIndex("fre_level")));
        }
        cursor.close();
        db.close();
        return info;
    }

    /**
     * Picks the single world row closest to the point by squared difference in degrees; no square
     * root is taken because only the ordering matters.
     */
    public StationInfo getNearestCity(double lat, double lon) {
        StationInfo info = null;
        SQLiteDatabase db = openAppDatabase();
        // Each ? takes one argument in order, so lat and lon are each bound twice. Example: for
        // lat 10, lon 20, a row at 11, 22 scores 1 + 4 = 5 and is chosen over a row at 13, 20
        // scoring 9.
        Cursor cursor = db.rawQuery("select *, ((lat - (?))*(lat - (?)) + (lon - (?))*(lon - (?))) as dis from world ORDER by dis LIMIT 1 offset 0",
                new String[]{String.valueOf(lat), String.valueOf(lat), String.valueOf(lon), String.valueOf(lon)});
        if (cursor.moveToNext()) {
            info = new StationInfo();
            info.setSiteName(cursor.getString(cursor.getColumnIndex("city")));
            info.setCountry(cursor.getString(cursor.getColumnIndex("cnty")));
            // Latitude and longitude of the matched row go into setCapacity and setPeakPower;
            // callers read them back from there.
            info.setCapacity(cursor.getDouble(cursor.getColumnIndex("lat")));
            info.setPeakPower(cursor.getDouble(cursor.getColumnIndex("lon")));
            info.setRemark(cursor.getString(cursor.getColumnIndex("prov")));
        }
        cursor.close();
        db.close();
        return info;
    }

    /**
     * Returns null when no row matches or the query throws; a failed query is logged, not
     * rethrown.
     */
    public AlarmInfo getAlarmInfo(int no, int childId) {
        AlarmInfo info = null;
        SQLiteDatabase db = openAppDatabase();

        // Only these columns are fetched, so each localized table must have all of them, or the
        // query throws and the method returns null.
        final String[] columns = {"alarm_id", "alarm_name", "alarm_level", "fault_reason", "repaire_sugg", "three_sugg"
                , "alarm_child_id", "repair_suggestion", "unite_flag"};
        final String selection = "alarm_id = ? and alarm_child_id=?";
        final String[] selectionArgs = {String.valueOf(no), String.valueOf(childId)};
        Logger2.info("AppDatabaseHelper", "selection:" + selection);
        Logger2.info("AppDatabaseHelper", "selectionArgs:" + selectionArgs[0] + ":" + selectionArgs[1]);
        // The English table is the default for any language not listed below.
        String tableName = "alarm_en";
        String language = SolarUtils.getLanguage();
        // Locale.US.getLanguage() is "en", so that branch picks the same table as the default.
        if (language.equals(Locale.CHINESE.getLanguage())) {
            tableName = "alarm";
        } else if (language.equals(Locale.JAPANESE.getLanguage())) {
            tableName = "alarm_jp";
        } else if (language.equals(Locale.US.getLanguage())) {
            tableName = "alarm_en";
        } else if (language.equals(Locale.ITALIAN.getLanguage())) {
            tableName = "alarm_it";
        } else if (language.toUpperCase().equals("PT")) {
            tableName = "alarm_pt";
        } else if (language.equals(Locale.GERMAN.getLanguage())) {
            tableName = "alarm_de";
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            tableName = "alarm_fr";
        } else if (language.toUpperCase().equals("NL")) {
            tableName = "alarm_nl";
        }
        Logger2.info("AppDatabaseHelper", "using language :" + language);
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null, null);
            // When several rows match, each one overwrites info, so the last row is returned.
            while (cursor.moveToNext()) {
                info = new AlarmInfo(no, cursor.getString(cursor.getColumnIndex("alarm_name")),
                        cursor.getString(cursor.getColumnIndex("alarm_level")),
                        cursor.getString(cursor.getColumnIndex("fault_reason")),
                        cursor.getString(cursor.getColumnIndex("repaire_sugg")),
                        cursor.getString(cursor.getColumnIndex("three_sugg")),
                        childId, cursor.getString(cursor.getColumnIndex("repair_suggestion")), cursor.getInt(cursor
                        .getColumnIndex("unite_flag")));

            }
        } catch (Exception e) {
            Logger2.logException("AppDatabaseHelper", "历史告警查询失败", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closed in finally so the connection is released even when the query fails.
            db.close();
        }
        return info;
    }

    /**
     * Returns one entry per input name, in order: null for a null name, a filled point when found,
     * and an empty SignalPoint when not found. Example: {"a", null, "x"} with only "a" in the
     * table gives [filled, null, empty].
     */
    public List<SignalPoint> getSignalPoints(String[] names) {
        // A null or empty array returns null, not an empty list.
        if ((names == null) || (names.length == 0)) {
            return null;
        }
        List<SignalPoint> points = new ArrayList<>();
        // One connection serves every lookup and is closed after the loop; each cursor is closed
        // in its own iteration.
        SQLiteDatabase db = openAppDatabase();
        for (String name : names) {
            if (name == null) {
                points.add(null);
            } else {
                SignalPoint point = new SignalPoint();
                Cursor cursor = db.query("signal_point", null, "signal_name = ?",
                        new String[]{name}, null, null, null, null);
                if (cursor.moveToNext()) {
                    // Columns map to setters by position, not by meaning: regis_addr goes to
                    // setMinValue, regis_num to setMaxValue, unit to setLabel and show_type to
                    // setUnit.
                    point.setPointIndex(cursor.getInt(cursor.getColumnIndex("_id")));
                    point.setName(cursor.getString(cursor.getColumnIndex("signal_name")));
                    point.setGroup(cursor.getString(cursor.getColumnIndex("range")));
                    point.setType(cursor.getInt(cursor.getColumnIndex("gain")));
                    point.setMinValue(cursor.getInt(cursor.getColumnIndex("regis_addr")));
                    point.setMaxValue(cursor.getInt(cursor.getColumnIndex("regis_num")));
                    point.setLabel(cursor.getString(cursor.getColumnIndex("unit")));
                    point.setCode(cursor.getString(cursor.getColumnIndex("data_type")));
                    point.setUnit(cursor.getString(cursor.getColumnIndex("show_type")));
                }
                cursor.close();
                points.add(point);
            }
        }
        db.close();
        return points;
    }

    /**
     * Returns null if no inverter_type row has this no; otherwise fills from the first match.
     */
    public InverterType getInverterType(int no) {
        InverterType type = null;
        SQLiteDatabase db = openAppDatabase();
        Cursor cursor = db.query("inverter_type", null, "no = ?",
                new String[]{String.valueOf(no)}, null, null, null);
        if (cursor.moveToNext()) {
            type = new InverterType();
            type.setNo(cursor.getInt(cursor.getColumnIndex("no")));
            type.setType(cursor.getString(cursor.getColumnIndex("inv_type")));
            type.setVersion(cursor.getString(cursor.getColumnIndex("inv_version")));
            type.setInputPower(cursor.getString(cursor.getColumnIndex("input_power")));
            type.setOutPower(cursor.getString(cursor.getColumnIndex("output_power")));
            type.setRatedPower(cursor.getString(cursor.getColumnIndex("rated_power")));
            type.setMaxInput(cursor.getString(cursor.getColumnIndex("max_input")));
            type.setPvNum(cursor.getInt(cursor.getColumnIndex("pv_num")));
            type.setMpptNum(cursor.getInt(cursor.getColumnIndex("mppt_num")));
        }
        cursor.close();
        db.close();
        return type;
    }

    /**
     * Static, so it needs no helper instance; it returns the path whether or not the copy
     * succeeded.
     */
    public static String resetDbForApp() {
        File file = new File(dbForAppPath);
        // If the delete fails and the file remains, the exists check below skips copying, and the
        // old file is kept.
        boolean delete = file.delete();
        Logger2.info("AppDatabaseHelper", "filedelete:" + delete);
        if (!new File(dbForAppPath).exists()) {
            FileOutputStream out = null;
            InputStream in = null;
            try {
                out = new FileOutputStream(dbForAppPath);
                in = SolarApplication.getContext().getResources().openRawResource(R.raw.appdb);
                // Copies in 1 KB chunks and writes only the bytes read: a 2500-byte resource is
                // written as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException ioException) {
                // Copy errors are logged at debug level only and do not stop the path from being
                // returned.
                Logger2.debug("AppDatabaseHelper", "IOException");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Logger2.debug("AppDatabaseHelper", "IOException");
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger2.debug("AppDatabaseHelper", "IOException");
                    }
                }
            }
        }
        return dbForAppPath;
    }

    /**
     * Callers own the returned connection and must close it; every lookup here closes it after its
     * query.
     */
    public SQLiteDatabase openAppDatabase() {
        // An existing copy is opened as it is, so a changed resource is only picked up after
        // resetDatabase.
        if ((new File(databasesForAppPath)).exists()) {
            return SQLiteDatabase.openOrCreateDatabase(databasesForAppPath, null);
        }
        FileOutputStream out = null;
        InputStream in = null;
        try {
            // Copying happens only on first use, when no file exists yet.
            out = new FileOutputStream(databasesForAppPath);
            in = SolarApplication.getContext().getResources().openRawResource(R.raw.appdatabase);
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException ioException) {
            Logger2.logException("AppDatabaseHelper", "IOException", ioException);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger2.debug("AppDatabaseHelper", "out Exception");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger2.debug("AppDatabaseHelper", "in Exception");
                }
            }
        }
        // Runs even if the copy failed; openOrCreateDatabase creates an empty database when no
        // file is there.
        return SQLiteDatabase.openOrCreateDatabase(databasesForAppPath, null);
    }

    /**
     * Unlike openAppDatabase, always recopies the resource, replacing any existing file.
     */
    private void resetDatabase() {
        File file = new File(databasesForAppPath);
        if (file.exists()) {
            boolean delete = file.delete();
            // A failed delete is only logged; FileOutputStream below truncates and overwrites the
            // file anyway.
            if (!delete) {
                Logger2.debug("AppDatabaseHelper", "数据库删除失败");
            }
        }
        FileOutputStream out = null;
        InputStream in = null;
        try {
            out = new FileOutputStream(databasesForAppPath);
            in = SolarApplication.getContext().getResources().openRawResource(R.raw.appdatabase);
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException ioException) {
            Logger2.logException("AppDatabaseHelper", "IOException", ioException);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger2.logException("AppDatabaseHelper", "Exception", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger2.logException("AppDatabaseHelper", "Exception", e);
                }
            }
        }
    }
}
