/*
 * Static helpers that read and write the runner database through the RunnerDatabaseHelper
 * singleton's writable connection. They cover per-session sync rows, high-five notification rows
 * and per-guid totals, along with bulk deletes and a raw query used by loaders.
 * loadWorkoutCloudData merges stored sync rows with the tracked sessions found in
 * TrainingPlanRegistry. Most methods catch SQLException, log it and return false, 0, null or an
 * empty list instead of throwing.
 */
package app.runner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.runner.eventbus.WorkoutCloudDataChangedEvent;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.data.TrainingPlan;
import app.data.TrainingPlanRegistry;
import app.data.Workout;
import app.data.WorkoutSession;

public class LocalDataCleaner {
    /**
     * The tag shared by every log call in this class.
     */
    private static final String LOG_TAG = "c";

    /**
     * Inserts a sync row stamped with the current time in milliseconds. Conflict mode 5 is
     * SQLiteDatabase.CONFLICT_REPLACE, and the table is unique on plan, workout and iteration
     * without user_id. So an existing row with the same triple is replaced even if it belongs to
     * another user. The change event is posted only on success, with its flag true only for
     * SYNCHRONIZED.
     */
    public static boolean insertWorkoutCloudData(String userId, int trainingPlanId, int workoutIndex, int iteration, WorkoutCloudData.Status status) {
        SQLiteDatabase database = RunnerDatabaseHelper.getInstance().getWritableDatabase();
        if (database == null) {
            Log.e(LOG_TAG, "Database cannot be null");
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("user_id", userId);
            contentValues.put("training_plan_index", trainingPlanId);
            contentValues.put("workout_index", workoutIndex);
            contentValues.put("iteration_index", iteration);
            contentValues.put("modified_date", new Date().getTime());
            contentValues.put("synchronized", status.getStatusIndex());
            long newRowId = database.insertWithOnConflict("workout_cloud_data", null, contentValues, 5);
            // insertWithOnConflict returns -1 when the insert fails.
            boolean inserted = newRowId > -1L;
            if (inserted) {
                WorkoutCloudDataChangedEvent.post(trainingPlanId, workoutIndex, iteration, status == WorkoutCloudData.Status.SYNCHRONIZED);
            } else {
                Log.w(LOG_TAG, "updateWorkoutCloudStatus insert failed");
            }
            return inserted;
        } catch (SQLException sqlException) {
            Log.e(LOG_TAG, "Error while inserting Friend into database", sqlException);
            return false;
        }
    }

    /**
     * A null or empty userId deletes every row for every user. Both branches run in one
     * transaction, and the finally block commits it before the return takes effect. The method
     * returns true unless a SQLException is raised.
     */
    public static boolean deleteWorkouts(String userId) {
        SQLiteDatabase database;
        try {
            final RunnerDatabaseHelper runnerDatabaseHelper = RunnerDatabaseHelper.getInstance();
            database = runnerDatabaseHelper.getWritableDatabase();
            database.beginTransaction();
            final boolean isEmpty = TextUtils.isEmpty(userId);
            try {
                if (isEmpty) {
                    database.delete("workout_cloud_data", null, null);
                } else {
                    database.delete("workout_cloud_data", "user_id = ?", new String[]{userId});
                }
                database.setTransactionSuccessful();
                return true;
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "deleteAllWorkouts failed", e);
            return false;
        }
    }

    /**
     * The statement is passed with no bind arguments, so it must be complete SQL. The caller owns
     * the returned cursor and must close it; the method returns null after a SQLException.
     */
    public static Cursor executeRawQuery(String sqlExpression) {
        Cursor cursor;
        final RunnerDatabaseHelper runnerDatabaseHelper = RunnerDatabaseHelper.getInstance();
        try {
            cursor = runnerDatabaseHelper.getWritableDatabase().rawQuery(sqlExpression, null);
            if (cursor != null) {
                return cursor;
            }
        } catch (SQLException sqlException) {
            Log.e(LOG_TAG, "sql error", sqlException);
        }
        return null;
    }

    /**
     * Counts unread rows by fetching them and calling getCount, and returns 0 if the query fails.
     */
    public static int countUnreadHighFiveNotifications(String userId) {
        int count = 0;
        final RunnerDatabaseHelper runnerDatabaseHelper = RunnerDatabaseHelper.getInstance();
        try {
            final SQLiteDatabase database = runnerDatabaseHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT w.* FROM high_five_comment_notification w WHERE owner_id = ? AND read = 0", new String[]{userId});
                if (cursor != null) {
                    count = cursor.getCount();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLException sqlException) {
            Log.e(LOG_TAG, "sql error", sqlException);
        }
        return count;
    }

    /**
     * Deletes all notification rows for the owner and returns true only if at least one row went.
     * A null userId is rejected before the database is touched.
     */
    public static boolean removeHighFiveCommentNotifications(String userId) {
        if (userId == null) {
            Log.e(LOG_TAG, "Param error");
            return false;
        }
        final SQLiteDatabase database = RunnerDatabaseHelper.getInstance().getWritableDatabase();
        if (database == null) {
            Log.e(LOG_TAG, "Database cannot be null");
            return false;
        }
        database.beginTransaction();
        try {
            final int delete = database.delete("high_five_comment_notification", "owner_id = ?", new String[]{userId});
            // The transaction is marked successful before the count is checked, so a delete of
            // zero rows still commits and returns false.
            database.setTransactionSuccessful();
            if (delete > 0) {
                return true;
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Error while removeHighFiveCommentNotification", e);
            return false;
        } finally {
            database.endTransaction();
        }
        return false;
    }

    /**
     * First loads the user's stored rows, then walks every plan, week and session in the registry.
     * Each session whose stats status equals 3 yields its matching stored row, or a new IDLE row
     * if none matches. Stored rows for other sessions are dropped. If the query fails, the stored
     * list stays empty, so every such session comes back IDLE. The result is sorted by
     * WorkoutCloudData's natural order.
     */
    public static List<WorkoutCloudData> loadWorkoutCloudData(Context context, String userId) {
        ArrayList<WorkoutCloudData> storedList = new ArrayList<WorkoutCloudData>();
        String query = "SELECT * FROM workout_cloud_data WHERE user_id = ?";
        final RunnerDatabaseHelper runnerDatabaseHelper = RunnerDatabaseHelper.getInstance();
        try {
            final SQLiteDatabase database = runnerDatabaseHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                // String.valueOf turns a null userId into the text "null", which is then bound as
                // the value.
                cursor = database.rawQuery(query, new String[]{String.valueOf(userId)});
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        storedList.add(new WorkoutCloudData(cursor));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLException sqlException) {
            Log.e(LOG_TAG, "sql error", sqlException);
        }
        ArrayList<WorkoutCloudData> resultList = new ArrayList<WorkoutCloudData>();
        final TrainingPlanRegistry trainingPlanRegistry = TrainingPlanRegistry.getInstance();
        for (int planIndex = 0; planIndex < trainingPlanRegistry.getPlanCount(); ++planIndex) {
            TrainingPlan trainingPlan = trainingPlanRegistry.getPlan(context, planIndex);
            for (int weekIndex = 0; weekIndex < trainingPlan.getWeekCount(); ++weekIndex) {
                Workout workout = trainingPlan.getWeek(weekIndex);
                for (WorkoutSession workoutSession : workout.getSessions()) {
                    boolean tracked = workoutSession.getStats().getStatus() == 3;
                    boolean found = false;
                    if (tracked) {
                        for (WorkoutCloudData workoutCloudData : storedList) {
                            // A match needs all three keys. For example, a stored row with plan 2,
                            // workout 5 and iteration 1 matches session index 1 in week number 5
                            // of the plan whose unique id is 2. The first match wins.
                            if (workoutCloudData.getTrainingPlanIndex() != trainingPlan.getUniqueId() || workoutCloudData.getWorkoutIndex() != workout.getWeekNumber() || workoutCloudData.getIteration() != workoutSession.getIndex()) {
                                continue;
                            }
                            resultList.add(workoutCloudData);
                            found = true;
                            break;
                        }
                    }
                    // Tracked sessions without a stored entry get a new idle entry
                    if (!tracked || found) {
                        continue;
                    }
                    WorkoutCloudData workoutCloudData = new WorkoutCloudData(userId, trainingPlan.getUniqueId(), workout.getWeekNumber(), workoutSession.getIndex(), WorkoutCloudData.Status.IDLE);
                    resultList.add(workoutCloudData);
                }
            }
        }
        Collections.sort(resultList);
        return resultList;
    }

    /**
     * The notification table has no unique key, so each successful call adds another row with read
     * defaulting to 0, which countUnreadHighFiveNotifications then counts.
     */
    public static boolean addHighFiveCommentNotification(String userId) {
        if (userId == null) {
            Log.e(LOG_TAG, "Param error");
            return false;
        }
        final SQLiteDatabase database = RunnerDatabaseHelper.getInstance().getWritableDatabase();
        if (database == null) {
            Log.e(LOG_TAG, "Database cannot be null");
            return false;
        }
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("owner_id", userId);
            final long insertWithOnConflict = database.insertWithOnConflict("high_five_comment_notification", null, contentValues, 5);
            final boolean inserted = insertWithOnConflict > -1L;
            if (inserted) {
                return inserted;
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Error while addHighFiveCommentNotification", e);
            return false;
        }
        return false;
    }

    /**
     * Upserts the totals for one guid: the table's UNIQUE guid constraint plus replace mode make a
     * second call overwrite the first call's totals.
     */
    public static boolean addPostHighFiveComment(String guid, final int highFiveTotal, final int commenTotal) {
        if (TextUtils.isEmpty(guid)) {
            Log.e(LOG_TAG, "Param error");
            return false;
        }
        final SQLiteDatabase writableDatabase = RunnerDatabaseHelper.getInstance().getWritableDatabase();
        if (writableDatabase == null) {
            Log.e(LOG_TAG, "Database cannot be null");
            return false;
        }
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("guid", guid);
            contentValues.put("high_five_total", highFiveTotal);
            contentValues.put("comment_total", commenTotal);
            final long insertWithOnConflict = writableDatabase.insertWithOnConflict("high_five_comment_total", null, contentValues, 5);
            boolean inserted;
            if (insertWithOnConflict > -1L) {
                inserted = true;
            } else {
                inserted = false;
            }
            if (inserted) {
                return inserted;
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Error while addPostHighFiveComment", e);
            return false;
        }
        return false;
    }

    /**
     * Clears the workout, friend_request and workout_cloud_data tables in one transaction; the two
     * high-five tables are left untouched.
     */
    public static boolean deleteAll() {
        try {
            final SQLiteDatabase writableDatabase = RunnerDatabaseHelper.getInstance().getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                writableDatabase.delete("workout", null, null);
                writableDatabase.delete("friend_request", null, null);
                writableDatabase.delete("workout_cloud_data", null, null);
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
            return true;
        } catch (SQLException e) {
            Log.e(LOG_TAG, "deleteAll failed", e);
            return false;
        }
    }
}
