/*
 * Wraps one AppDatabaseHelper, opened on "AppDatabase.db" with the application context, in a
 * lazily created singleton. Through it the code queries and saves import configurations, and reads
 * station and grid records, alarm info, signal points and inverter types. Most methods catch any
 * exception from the helper, log it through Logger2 and return null or nothing, so callers must
 * check for null. queryDeviceInfo, queryWorldById, queryWorldByName and queryStationById do not
 * catch, so helper exceptions reach the caller.
 */
package com.huawei.fusionhome.solarmate.database;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.AlarmInfo;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.entity.InverterType;
import com.huawei.fusionhome.solarmate.entity.SignalPoint;
import com.huawei.fusionhome.solarmate.entity.StationInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.List;

public class AppDatabaseImpl {

    private AppDatabaseHelper dbHelper;

    /**
     * INSTANCE is built the first time SingletonHolder is touched, and JVM class initialisation
     * makes that construction happen once even under concurrent calls.
     */
    public static AppDatabaseImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AppDatabaseImpl() {
        // SolarApplication must already hold a context when getInstance is first called, because
        // the helper is created here.
        dbHelper = new AppDatabaseHelper(SolarApplication.getContext(), "AppDatabase.db");
    }

    public void deleteAllImportInfo() {
        try {
            // A failed delete is only logged, so the caller cannot tell whether the rows are gone.
            dbHelper.deleteImportInfos();
        } catch (Exception e) {
            Logger2.error("AppDatabaseImpl", "deleteAllImportInfo Exception", e);
        }
    }

    public void saveImportInfo(ImportConfig config) {
        try {
            dbHelper.insertImportInfo(config);
        } catch (Exception e) {
            Logger2.error("AppDatabaseImpl", "saveImportInfo Exception", e);
        }
    }

    public List<ImportConfig> queryAllImportInfo() {
        try {
            return dbHelper.getImportInfos();
        } catch (Exception e) {
            Logger2.error("AppDatabaseImpl", "queryAllImportInfo Exception", e);
            // Returns null on failure rather than an empty list, so callers that iterate the
            // result must check for it first.
            return null;
        }
    }

    public StationInfo queryWorldByLatLng(double lat, double log) {
        try {
            // On any helper exception the caller gets null, the same result it would see for "no
            // match".
            return dbHelper.getNearestCity(lat, log);
        }  catch (Exception e) {
            Logger2.error("AppDatabaseImpl", "getWorldByLatLong Exception", e);
            return null;
        }
    }

    public List<StationInfo> queryAllWorlds() {
        try {
            return dbHelper.getPowerGridCodes();
        }  catch (Exception e) {
            Logger2.error("AppDatabaseImpl", "getWorldByLatLong Exception", e);
            return null;
        }
    }

    public AlarmInfo queryDeviceInfo(int deviceId, int alarmId) {
        // Any exception from the helper propagates, unlike the wrapped queries above.
        return dbHelper.getAlarmInfo(deviceId, alarmId);
    }

    public List<SignalPoint> queryItemsByNames(String[] strings) {

        try {
            return dbHelper.getSignalPoints(strings);
        }  catch (Exception e) {
            Logger2.error("AppDatabaseImpl", "getWorldByLatLong Exception", e);
            return null;
        }
    }

    public StationInfo queryWorldById(int powerGridId) {
        return dbHelper.getPowerGridCode(powerGridId);
    }

    public StationInfo queryWorldByName(String countryName) {
        return dbHelper.getPowerGridCodeByName(countryName);
    }

    public InverterType queryStationById(int stationId) {
        return dbHelper.getInverterType(stationId);
    }

    private static class SingletonHolder {
        public static final AppDatabaseImpl INSTANCE = new AppDatabaseImpl();
    }

}
