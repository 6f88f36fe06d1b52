/*
 * Keeps a static map from integer ids to database file names and opens databases by id through
 * SQLiteDatabase.openOrCreateDatabase, not through a helper instance. registerDatabase must run
 * for an id before openDatabase can use it; otherwise openDatabase logs and returns null.
 */
package com.huawei.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.util.log.Logger2;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * 数据库名称: key是数据库id值,value是数据库名字
     */
    private static Map<Integer, String> databaseNames;

    protected DatabaseHelper() {
        super(null, null, 0, null);
    }

    public static int registerDatabase(int id, String name) {
        if (databaseNames == null) {
            databaseNames = new HashMap<>();
        }
        // A duplicate id replaces the earlier name; the return value is 0 in every case.
        databaseNames.put(id, name);
        return 0;
    }

    public static SQLiteDatabase openDatabase(Context context, int db) {
        if (databaseNames == null) {
            Logger2.debug("", "not reg db base info");
            return null;
        }

        String dbName = databaseNames.get(db);
        if (dbName == null) {
            Logger2.debug("", "db name is null :" + db);
            return null;
        }
        return SQLiteDatabase.openOrCreateDatabase(dbName, null);
    }

    public static void closeDatabase(SQLiteDatabase db) {
        // Null handles and handles already closed are skipped, so a second call on the same handle
        // does nothing.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
