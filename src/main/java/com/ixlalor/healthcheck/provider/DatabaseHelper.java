/*
 * Creates and migrates the SQLite database that holds health-check runs. It has one table of check
 * events keyed by check_id, and one table of per-item results that point back to an event through
 * their own check_id column. SQLiteOpenHelper calls onCreate when no database exists, onUpgrade
 * when the stored version is lower than the constructor's, and onDowngrade when it is higher.
 * Upgrades add columns in version steps, while very old databases and any downgrade are rebuilt
 * and lose their rows.
 */
package com.ixlalor.healthcheck.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlalor.healthcheck.util.ColorLog;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "HealthCheck_" + DatabaseHelper.class.getSimpleName();

    private static final String DB_NAME = "healthcheck.db";
    private static final int DATABASE_VERSION_4 = 4;
    private static final int DATABASE_VERSION_5 = 5;
    private static final int DATABASE_VERSION_6 = 6;
    private static final int DATABASE_VERSION_7 = 7;
    private static final int DATABASE_VERSION_8 = 8;


    public static final String HEALTH_CHECK_EVENT_TABLE = "check_event_table";

    /**
     * Event rows carry the type, time, total duration, state and marked category flag and keys.
     * The create statement already includes every column that the later upgrade steps add.
     */
    private static final String HEALTH_CHECK_TABLE_CREATION_SQL = "create table if not exists "
            + HEALTH_CHECK_EVENT_TABLE
            + " (check_id INTEGER PRIMARY KEY, check_type TEXT, check_time LONG, check_total_duration LONG, check_state INTEGER, mark_cat_flag INTEGER, mark_cat_keys TEXT);";

    public static final String HEALTH_CHECK_DATA_TABLE = "check_data_table";

    /**
     * Per-item result rows: check_id and category_key are NOT NULL, so inserts without them fail.
     * No foreign key is declared, so deleting an event leaves its item rows in place.
     */
    private static final String HEALTH_CHECK_DATA_TABLE_CREATION_SQL = "create table if not exists "
            + HEALTH_CHECK_DATA_TABLE
            + " (_id INTEGER PRIMARY KEY, check_id INTEGER NOT NULL, item_key TEXT, item_name TEXT, item_name_id TEXT, item_class TEXT, category_key TEXT NOT NULL, category_name TEXT, item_type INTEGER, result_type INTEGER, result_label TEXT, "
            + "result_label_id TEXT, result_suggest TEXT, result_suggest_id TEXT, result_upload_value TEXT, result_repair_name TEXT, result_uploaded_check_results TEXT, is_repaired INTEGER, check_duration LONG, repair_duration LONG);";

    /**
     * SQLiteOpenHelper compares the version passed here with the version stored in the file to
     * pick the create, upgrade or downgrade callback.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION_7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ColorLog.i(TAG, "DatabaseHelper onCreate() !");
        // A failing statement is logged and swallowed, so opening still succeeds and a missing
        // table only shows up on later queries.
        try {
            db.execSQL(HEALTH_CHECK_DATA_TABLE_CREATION_SQL);
            db.execSQL(HEALTH_CHECK_TABLE_CREATION_SQL);
        } catch (SQLException e) {
            ColorLog.e(TAG, "DatabaseHelper onCreate() failed" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ColorLog.v(TAG, "upgrade from version " + oldVersion + " to version "
                + newVersion);
        // The steps are separate ifs with no else, so they add up. For example, an old version of
        // 5 runs the steps for below 6, below 7 and below 8, in that order.
        if (oldVersion < DATABASE_VERSION_4) {

            db.execSQL("DROP TABLE IF EXISTS " + HEALTH_CHECK_DATA_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + HEALTH_CHECK_EVENT_TABLE);
            onCreate(db);
            // The recreated tables already have every column
            return;
        }

        if (oldVersion < DATABASE_VERSION_5) {

            db.execSQL("ALTER TABLE " + HEALTH_CHECK_EVENT_TABLE
                    + " ADD COLUMN mark_cat_flag INTEGER");
            db.execSQL("ALTER TABLE " + HEALTH_CHECK_EVENT_TABLE
                    + " ADD COLUMN mark_cat_keys TEXT");
        }

        if (oldVersion < DATABASE_VERSION_6) {

            db.execSQL("ALTER TABLE " + HEALTH_CHECK_DATA_TABLE
                    + " ADD COLUMN item_name_id TEXT");
            db.execSQL("ALTER TABLE " + HEALTH_CHECK_DATA_TABLE
                    + " ADD COLUMN result_label_id TEXT");
            db.execSQL("ALTER TABLE " + HEALTH_CHECK_DATA_TABLE
                    + " ADD COLUMN result_suggest_id TEXT");
        }

        if (oldVersion < DATABASE_VERSION_7) {

            db.execSQL("ALTER TABLE " + HEALTH_CHECK_DATA_TABLE
                    + " ADD COLUMN result_repair_name TEXT");
        }

        if (oldVersion < DATABASE_VERSION_8) {
            db.execSQL("ALTER TABLE " + HEALTH_CHECK_EVENT_TABLE
                    + " ADD COLUMN check_type TEXT");
            db.execSQL("ALTER TABLE " + HEALTH_CHECK_DATA_TABLE
                    + " ADD COLUMN result_uploaded_check_results TEXT");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ColorLog.v(TAG, "downgrade from version " + oldVersion + " to version "
                + newVersion);

        // Any downgrade deletes both tables with all their rows and then recreates the schema from
        // the create statements.
        db.execSQL("DROP TABLE IF EXISTS " + HEALTH_CHECK_DATA_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + HEALTH_CHECK_EVENT_TABLE);
        onCreate(db);
    }
}
