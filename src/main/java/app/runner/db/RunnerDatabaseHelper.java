/*
 * Lazily created singleton SQLiteOpenHelper for the file active_runner.sqlite at schema version 6.
 * A new database gets its five tables from createTables. Any version change drops and recreates
 * all five, so every stored row is lost.
 */
package app.runner.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunnerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * This field is set on the first getInstance call, with no synchronization, and that call
     * needs the application instance to be available.
     */
    private static RunnerDatabaseHelper instance;

    public static RunnerDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new RunnerDatabaseHelper(RunnerAndroidApplication.getInstance());
        }
        return instance;
    }

    private RunnerDatabaseHelper(Application application) {
        // Changing this version number makes onUpgrade wipe every table.
        super(application.getApplicationContext(), "active_runner.sqlite", null, 6);
        application.getApplicationContext();
    }

    private void createTables(SQLiteDatabase database) {
        // Each ON CONFLICT REPLACE constraint makes an insert with an existing key replace the old
        // row. Here the key leaves out user_id.
        database.execSQL(" CREATE TABLE 'workout_cloud_data' ( 'user_id' VARCHAR NOT NULL , 'training_plan_index' INTEGER NOT NULL , 'workout_index' INTEGER NOT NULL , 'iteration_index' INTEGER NOT NULL , 'modified_date' DATETIME, 'synchronized' INTEGER NOT NULL DEFAULT 0, UNIQUE('training_plan_index', 'workout_index', 'iteration_index') ON CONFLICT REPLACE )");
        database.execSQL("CREATE TABLE 'friend_request' ('owner_id' INTEGER NOT NULL, 'friend_id' INTEGER NOT NULL, 'read' BOOL NOT NULL  DEFAULT 0, UNIQUE('owner_id', 'friend_id') ON CONFLICT REPLACE)");
        database.execSQL("CREATE TABLE 'workout' ('friend_id' INTEGER NOT NULL ,'training_plan_index' INTEGER NOT NULL ,'workout_index' INTEGER NOT NULL ,'iteration_index' INTEGER NOT NULL ,'completion_date' DATETIME NOT NULL ,'elapsed_time' INTEGER NOT NULL ,'distance' DOUBLE NOT NULL ,'walk_distance' DOUBLE,'jog_distance' DOUBLE,'avg_pace' DOUBLE NOT NULL ,'avg_walk_pace' DOUBLE,'avg_jog_pace' DOUBLE,'feeling' INTEGER,'message' VARCHAR,'workout_guid' VARCHAR,'gps_data' BLOB,UNIQUE('friend_id', 'training_plan_index', 'workout_index', 'iteration_index') ON CONFLICT REPLACE)");
        // This table has no unique constraint, so duplicate owner rows are allowed.
        database.execSQL("CREATE TABLE 'high_five_comment_notification' ('owner_id' INTEGER NOT NULL, 'read' BOOL NOT NULL  DEFAULT 0)");
        database.execSQL("CREATE TABLE 'high_five_comment_total' ('guid' VARCHAR NOT NULL, 'high_five_total' INTEGER NOT NULL DEFAULT 0, 'comment_total' INTEGER NOT NULL DEFAULT 0, UNIQUE('guid') ON CONFLICT REPLACE)");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.i("RunnerDatabaseHelper", "Create database");
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i("RunnerDatabaseHelper", "Upgrade database from " + oldVersion + " to " + newVersion);
        // No migration step exists; the upgrade is a full drop and rebuild.
        recreateTables(database);
    }

    /**
     * All drops and creates share one transaction, so a failure rolls back to the old tables. The
     * method is public and can be called outside an upgrade.
     */
    public void recreateTables(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            database.execSQL("drop table if exists workout_cloud_data");
            database.execSQL("drop table if exists friend_request");
            database.execSQL("drop table if exists workout");
            database.execSQL("drop table if exists high_five_comment_notification");
            database.execSQL("drop table if exists high_five_comment_total");
            createTables(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
