/*
 * Static export and import entry points for locally stored workout data. Zip backup and restore
 * are delegated to BackupManager, while the SQLite copy and the KML and GPX route exports are
 * written here. Route exports first collect the sessions of the two loaded plans that have stored
 * points, then stream each route's points as XML. Each write goes to a new time-stamped file from
 * createExportFile, and streams are closed in finally blocks through closeQuietly. Failures are
 * logged and reported as a null path, so callers only need to null-check the result.
 */
package dataexport;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.location.TrackPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.data.BackupManager;
import app.data.RouteData;
import app.data.TrainingPlan;
import app.data.Workout;
import app.data.WorkoutSession;
import app.runner.db.RunnerDatabaseHelper;

/**
 * Exports of the local data for the settings screen: the workout backup zip, a copy of the
 * database, and the recorded routes as KML or GPX. Every export is written to the backup
 * directory on external storage and returns the written file's path, or null when it failed.
 */
public class ExportHelper {

    private static final String TAG = "ExportHelper";

    /**
     * Only static members, so no instances are made.
     */
    private ExportHelper() {
    }

    /**
     * Writes the workout and route files and the preferences to a backup zip.
     */
    public static String exportWorkoutData(Context context) {
        // Returns whatever path or null BackupManager gives; nothing is checked here.
        return BackupManager.exportData(context);
    }

    /**
     * Restores the workout and route files and the preferences from the given backup zip.
     *
     * @return true when the archive was read
     */
    public static boolean importZip(Context context, String path) {
        return BackupManager.importData(context, new File(path));
    }

    /**
     * Copies the local SQLite database.
     */
    public static String exportSql(Context context) {
        // The file is found by the database helper's name, so it follows any rename of the
        // database.
        File database = context.getDatabasePath(RunnerDatabaseHelper.getInstance().getDatabaseName());
        // Checked before the export file is made, so a missing database leaves no empty file
        // behind.
        if (!database.exists()) {
            return null;
        }
        File target = createExportFile(context, "sqlite");
        if (target == null) {
            return null;
        }
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(database);
            output = new FileOutputStream(target);
            // Copies in 4096-byte chunks; for a file stream, read returns -1 at the end, which
            // ends the loop.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            // The path is returned from inside try, but finally still closes both streams first.
            return target.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Database export failed", e);
            return null;
        } finally {
            // Either stream may still be null if opening failed; closeQuietly skips nulls.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Writes each recorded route as a KML placemark with one line string.
     */
    public static String exportKml(Context context) {
        // With no recorded routes the list is empty and the file still gets a valid, empty
        // Document.
        List<WorkoutSession> sessions = findSessionsWithRoutes(context);
        File target = createExportFile(context, "kml");
        if (target == null) {
            return null;
        }
        Writer writer = null;
        try {
            // Written as UTF-8 to match the XML declaration on the next line.
            writer = new OutputStreamWriter(new FileOutputStream(target), "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
            for (WorkoutSession session : sessions) {
                // The route name is escaped because it is placed inside element text.
                writer.write("<Placemark>\n<name>" + escape(getRouteName(session)) + "</name>\n");
                writer.write("<LineString>\n<coordinates>\n");
                // Each point becomes "lon,lat,0" with altitude fixed at 0; latitude 51.5 and
                // longitude -0.12 give "-0.12,51.5,0".
                for (TrackPoint point : loadPoints(context, session.getTrack())) {
                    // KML writes longitude before latitude.
                    writer.write(point.getPosition().longitude + "," + point.getPosition().latitude + ",0\n");
                }
                writer.write("</coordinates>\n</LineString>\n</Placemark>\n");
            }
            writer.write("</Document>\n</kml>\n");
            return target.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "KML export failed", e);
            return null;
        } finally {
            // Closing flushes the writer's buffered text; a failure here is only logged and does
            // not change the returned path.
            closeQuietly(writer);
        }
    }

    /**
     * Writes each recorded route as a GPX track with its point times.
     */
    public static String exportGpx(Context context) {
        List<WorkoutSession> sessions = findSessionsWithRoutes(context);
        File target = createExportFile(context, "gpx");
        if (target == null) {
            return null;
        }
        // UTC with whole seconds only, so the milliseconds of a point's time are dropped; one
        // formatter serves every point of this call.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(target), "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // The package name goes into the creator attribute, escaped because it sits in double
            // quotes.
            writer.write("<gpx version=\"1.1\" creator=\"" + escape(context.getPackageName())
                    + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
            for (WorkoutSession session : sessions) {
                writer.write("<trk>\n<name>" + escape(getRouteName(session)) + "</name>\n<trkseg>\n");
                for (TrackPoint point : loadPoints(context, session.getTrack())) {
                    // Point times are epoch milliseconds turned into a Date, then into the UTC
                    // text above.
                    writer.write("<trkpt lat=\"" + point.getPosition().latitude + "\" lon=\""
                            + point.getPosition().longitude + "\"><time>"
                            + timeFormat.format(new Date(point.getTime())) + "</time></trkpt>\n");
                }
                writer.write("</trkseg>\n</trk>\n");
            }
            writer.write("</gpx>\n");
            return target.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "GPX export failed", e);
            return null;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * The sessions of the loaded training and free-run plans that have a recorded route.
     */
    private static List<WorkoutSession> findSessionsWithRoutes(Context context) {
        List<WorkoutSession> result = new ArrayList<>();
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        // Only these two plans are searched, and either may be null when it is not loaded.
        TrainingPlan[] plans = {app.getDefaultTrainingPlan(), app.getFreeRunPlan()};
        for (TrainingPlan plan : plans) {
            if (plan == null) {
                continue;
            }
            // getWeek returns a Workout, which is null-checked together with its session list.
            for (int week = 0; week < plan.getWeekCount(); week++) {
                Workout workout = plan.getWeek(week);
                if (workout == null || workout.getSessions() == null) {
                    continue;
                }
                for (WorkoutSession session : workout.getSessions()) {
                    RouteData track = session.getTrack();
                    // The hasPoints check keeps routes with no stored points out of both exports.
                    if (track != null && track.hasPoints(context)) {
                        result.add(session);
                    }
                }
            }
        }
        return result;
    }

    /**
     * All stored points of the route, unfiltered by accuracy or speed.
     */
    private static List<TrackPoint> loadPoints(Context context, RouteData track) {
        return track.loadPoints(context, Float.MAX_VALUE, 0.0f);
    }

    private static String getRouteName(WorkoutSession session) {
        // Never sees a null track, because only sessions from findSessionsWithRoutes reach it.
        return session.getTrack().getFileName();
    }

    /**
     * A new file in the backup directory named after the app and the current time; null when
     * external storage is not mounted.
     */
    private static File createExportFile(Context context, String extension) {
        // Without mounted external storage every export returns null before anything is opened.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File directory = new File(BackupManager.getBackupDirectory(context));
        // The mkdirs result is ignored; if the directory cannot be made, opening the file throws
        // an IOException and the export returns null.
        directory.mkdirs();
        // Same name pattern as the backups, so exports sort by time.
        String dateStamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date());
        // Names have one-second precision, so two exports of the same kind in the same second
        // share a name, and the second overwrites the first.
        return new File(directory, context.getString(com.pelvivio.aps.c25k.R.string.app_short_name)
                + "_" + dateStamp + "." + extension);
    }

    private static String escape(String text) {
        // Ampersand is replaced first so the entities added after it are not escaped again; "A<B"
        // becomes "A&lt;B", whereas replacing & last would give "A&amp;lt;B".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A failed close is logged and swallowed, so it never replaces the result already being
     * returned.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "Close failed", e);
            }
        }
    }
}
