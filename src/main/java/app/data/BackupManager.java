/*
 * Backs up the app's route and workout files, plus a JSON snapshot of the default shared
 * preferences, into a timestamped zip in a hidden folder on external storage, and restores such a
 * zip. exportData copies the matching files from the private files directory into the archive. It
 * then has exportPreferences write a separate JSON file and adds that file under the fixed entry
 * name "preferences.json". importFromArchive treats that entry name specially and replays its
 * values into the preferences editor. It extracts every other entry into the files directory.
 * Import first checks that the archive opens as a zip, and only then deletes the existing route
 * and workout files. IO and JSON errors are logged and returned as false or null.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvivio.aps.c25k.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupManager {
    
    /**
     * Passes an empty filename so that the given archive is the file read. Returns true only if
     * the archive opened as a zip and every entry was handled without an IO or JSON error.
     */
    public static boolean importData(Context context, File archive) {
        return importFromArchive(context, "", archive);
    }
    
    /**
     * Export names are short name + "_" + yyyy-MM-dd_HHmmss + ".zip". Those stamps sort as strings
     * in time order, so reverse order puts the newest backup at index 0. File.list returns null
     * when the folder is missing or unreadable, and that null is passed through to the caller.
     */
    public static String[] listBackups(Context context) {
        final String appName = context.getString(R.string.app_name);
        final String appShortName = context.getString(R.string.app_short_name);
        // Same path as getBackupDirectory. The leading dot hides the folder from normal listings.
        final String directoryName = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "." + appName + File.separator;        
        File directory = new File(directoryName);
        
        String[] backups = directory.list(new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String filename) {
                boolean result = filename.startsWith(appShortName) && filename.endsWith(".zip");
                return result;
            }
        });
        
        if (backups != null) {
            Arrays.sort(backups, Collections.<String> reverseOrder());
        }
        
        return backups;
    }

    /**
     * The returned path ends in a separator, so callers can append a file name directly.
     */
    public static String getBackupDirectory(Context context) {
        final String appName = context.getString(R.string.app_name);
        final String directoryName = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "." + appName + File.separator;        
        return directoryName;
    }
    
    /**
     * Returns the absolute path of the new zip, or null if external storage is not mounted or
     * writing fails.
     */
    public static String exportData(Context context) {        
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        
        final String appName = context.getString(R.string.app_name);
        final String appShortName = context.getString(R.string.app_short_name);
        final String directoryName = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "." + appName + File.separator;
        
        // Locale.US keeps the stamp in ASCII digits whatever the device locale is. That keeps file
        // names and their sort order consistent.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);
        String dateStamp = sdf.format(new Date());
        String filenamePrefix = appShortName + "_" + dateStamp;
                
        String filenameExport = filenamePrefix + ".zip";
        
        File directory = new File(directoryName);
        // The result of mkdirs is ignored. If the folder cannot be created, the FileOutputStream
        // below fails with an IOException and the method returns null.
        directory.mkdirs();
        String filenameExportPath = directoryName + filenameExport;

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(filenameExportPath);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            
            // route and workout files
            File sourceDirectory = new File(context.getFilesDir().getAbsolutePath());
            Log.i("DataExporter", "Archiving " + sourceDirectory.getAbsolutePath() + " to " + filenameExportPath);

            // Same filter that import uses to delete files. What gets exported is exactly the set
            // that a restore clears first.
            FilenameFilter fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (filename.startsWith("route_") && filename.endsWith(".dat"))
                        || (filename.startsWith("workout_") && filename.endsWith(".json"));
                }
            };
            
            File[] listFiles = sourceDirectory.listFiles(fileFilter);
            for (File file : listFiles) {
            	System.out.println("Adding file: " + file.getName());
                FileInputStream fileInputStream = new FileInputStream(file);
                // Entries use bare file names with no folder part, so import writes them straight
                // into the files directory.
                ZipEntry entry = new ZipEntry(file.getName());
                zipOutputStream.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read reports end of file.
                while ((read = fileInputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, read);
                }
                
                // Each entry is closed before the next putNextEntry so its data and sizes are
                // finished in the archive.
                closeQuietly(fileInputStream);
                closeZipEntry(zipOutputStream);
            }

            // preferences
            String filenameJsonPath = exportPreferences(context);
            FileInputStream fileInputStream = null;
            if (filenameJsonPath != null) {                
                fileInputStream = new FileInputStream(filenameJsonPath);
                // The fixed name is what importFromArchive matches to recognise the preferences.
                ZipEntry entry = new ZipEntry("preferences.json");
                zipOutputStream.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = fileInputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, read);
                }
                closeQuietly(fileInputStream);
                closeZipEntry(zipOutputStream);
            }
            
            // the zip stream must be finished before its underlying file is closed
            zipOutputStream.close();
            // The zip close above already closed this stream; closeQuietly allows the second
            // close.
            closeQuietly(fileOutputStream);

            Log.i("DataExporter", "Archiving complete");
            return filenameExportPath;
        }
        catch (IOException e) {
            Log.e("DataExporter", "Archiving failed", e);
            return null;
        }
    }
    
    /**
     * If archive is null, filename is resolved inside the backup folder instead.
     */
    private static boolean importFromArchive(Context context, String filename, File archive) {
        final String directoryName = getBackupDirectory(context);
        
        String filenamePath = directoryName + File.separator + filename;
        String filesDirectory = context.getFilesDir().getAbsolutePath();
        
        // Validation runs before any deletion, so a corrupt or missing archive leaves the current
        // data untouched.
        if (!isReadableArchive(archive == null ? new File(filenamePath) : archive)) {
            return false;
        }
        
        // remove old route and workout files, if they exist
        File fileFilesDirectory = new File(filesDirectory);
        
        if (fileFilesDirectory.exists()) {
            FilenameFilter filenameFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return (filename.startsWith("route_") && filename.endsWith(".dat"))
                            || (filename.startsWith("workout_") && filename.endsWith(".json"));
                }
            };
            // Only route_*.dat and workout_*.json files are removed. Other files in the directory
            // remain and may be overwritten by entries with the same name.
            File[] listFiles = fileFilesDirectory.listFiles(filenameFilter);
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles) {
                    file.delete();
                }
            }
        }

        FileInputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            byte[] buffer;
            int byteCount;
            if (archive == null) {
                inputStream = new FileInputStream(filenamePath);
            }
            else {
                inputStream = new FileInputStream(archive);
            }
            // ZipInputStream reads entries in order. After each getNextEntry, read returns only
            // that entry's bytes and then -1.
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }

                // the preferences are stored as a JSON entry in the zip file
                if ("preferences.json".equalsIgnoreCase(entry.getName())) {
                    ByteArrayOutputStream outJson = new ByteArrayOutputStream();
                    buffer = new byte[1024];
                    while ((byteCount = zipInputStream.read(buffer)) != -1) {
                        outJson.write(buffer, 0, byteCount);
                    }
                    // Decoded as UTF-8, which matches Android's default charset used by getBytes
                    // in exportPreferences.
                    JSONObject jsonPrefs = new JSONObject(outJson.toString("UTF-8"));
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    
                    // The JSON parser returns Integer for whole numbers that fit in an int, Long
                    // for larger ones, and Double for decimals. Any other type, such as a Double
                    // or an array, is only logged and skipped.
                    Iterator<String> i = jsonPrefs.keys();
                    while (i.hasNext()) {
                        String key = i.next();
                        Object o = jsonPrefs.get(key);
                        if (o instanceof Boolean) {
                            boolean value = (Boolean) o;
                            Log.i("DataExporter", "Found boolean " + key + ": " + value);
                            editor.putBoolean(key, value);
                        }
                        else if (o instanceof Long) {
                            long value = (Long) o;
                            Log.i("DataExporter", "Found long " + key + ": " + value);
                            editor.putLong(key, value);
                        }
                        else if (o instanceof Integer) {
                            int value = (Integer) o;
                            // settings_playlist is stored as a long. A small value, for example
                            // 42L, is read back as Integer 42, so it is widened to keep putLong's
                            // type in the preferences.
                            if (key.equals("settings_playlist")) {
                                long lValue = (long) value;
                                Log.i("DataExporter", "Found long " + key + ": " + lValue);
                                editor.putLong(key, lValue);
                            }
                            else {
                                Log.i("DataExporter", "Found int " + key + ": " + value);
                                editor.putInt(key, value);
                            }
                        }
                        else if (o instanceof String) {
                            String value = (String) o;
                            Log.i("DataExporter", "Found string " + key + ": " + value);
                            editor.putString(key, value);
                        }
                        else {
                            Log.w("DataExporter", "Unhandled JSON value type " + key + ": " + o);
                        }
                    }
                    // commit writes synchronously. Keys absent from the JSON keep their current
                    // values, because the editor is never cleared.
                    editor.commit();
                    outJson.close();
                    // Skips the file extraction below.
                    continue;
                }

                String outFilename = filesDirectory + File.separator + entry.getName();
                String canonicalFilesDirectory = fileFilesDirectory.getCanonicalPath();
                String canonicalOutFilename = new File(outFilename).getCanonicalPath();
                // Canonical paths resolve "..", so an entry such as "../shared_prefs/x.xml" falls
                // outside and is skipped. The added separator also stops a sibling folder such as
                // "files2" from passing the prefix test.
                if (!canonicalOutFilename.startsWith(canonicalFilesDirectory + File.separator)) {
                    Log.w("DataExporter", "Skipping entry outside of files directory: " + entry.getName());
                    continue;
                }
                Log.i("DataExporter", "Importing " + entry.getName() + " to " + outFilename);
                // Overwrites any existing file with the same name.
                OutputStream outputStream = new FileOutputStream(outFilename);
                buffer = new byte[1024];
                while ((byteCount = zipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }
                outputStream.flush();
                outputStream.close();
            }
            // Reached only after every entry has been processed.
            return true;
        }
        catch (JSONException e) {
            Log.e("DataExporter", "Import failed", e);
            return false;
        }
        catch (IOException e) {
            Log.e("DataExporter", "Import failed", e);
            return false;
        }
        finally {
			// Closing the zip stream also closes the wrapped streams; the second close on
			// inputStream is tolerated.
			closeQuietly(zipInputStream);
			closeQuietly(inputStream);
        }
    }
    
    /**
     * Opening a ZipFile reads the archive's central directory, so this fails for a missing file or
     * one that is not a valid zip. The handle is closed right away.
     */
    private static boolean isReadableArchive(File file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            return true;
        }
        catch (IOException e) {
            Log.e("DataExporter", "Import failed", e);
            return false;
        }
        finally {
            closeQuietly(zipFile);
        }
    }
    
    /**
     * Serialises every value in the default preferences into a JSON file in the backup folder and
     * returns its path, or null on error. Its timestamp is taken separately from the zip's, so the
     * two can differ by a second.
     */
    private static String exportPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject preferencesJson = new JSONObject(preferences.getAll());
        FileOutputStream out = null;

        String directoryName = getBackupDirectory(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US);
        String dateStamp = sdf.format(new Date());
        String suffixAndExtension = "." + dateStamp + ".json";
        
        String filenamePreferencesPath = directoryName + "pref" + suffixAndExtension;

        File directory = new File(directoryName);
        directory.mkdirs();

        try {
            out = new FileOutputStream(filenamePreferencesPath);
            // Pretty-printed with four-space indentation and encoded in the platform default
            // charset.
            out.write(preferencesJson.toString(4).getBytes());
        }
        catch (FileNotFoundException ex) {
            Log.e("DataExporter", "Error while writing JSON data", ex);
            return null;
        }
        catch (IOException ex) {
            Log.e("DataExporter", "Error while writing JSON data", ex);
            return null;
        }
        catch (JSONException ex) {
            Log.e("DataExporter", "Error while writing JSON data", ex);
            return null;
        } finally {
			closeQuietly(out);
        }
        
        return filenamePreferencesPath;
    }
    
    /**
     * Accepts null. Close errors are logged rather than thrown, so cleanup cannot replace the
     * method's result or exception.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (IOException e) {
            Log.e("DataExporter", "SafeCloseException", e);
        }
    }
    
    /**
     * Finishes the current entry. Errors are logged, and the next putNextEntry still proceeds.
     */
    private static void closeZipEntry(ZipOutputStream zipOutputStream) {
        try {            
            if (zipOutputStream != null) {
                zipOutputStream.closeEntry();
            }
        }
        catch (IOException e) {
            Log.e("DataExporter", "SafeCloseZipStreamException", e);
        }
    }
}
