/*
 * Serves the MediaStore authority in Robolectric from an in-memory SQLite database. install
 * registers the provider, onCreate builds the audio, playlists and members tables plus read-only
 * views, and addSong seeds audio rows and makes each file playable by ShadowMediaPlayer. Every
 * ContentProvider call first maps its URI through target to a table or view and an optional row
 * condition. where and args then merge that condition with the caller's selection, and writeTable
 * sends writes for the members view to its base table. Writes notify observers of the URI they
 * were given, and query cursors watch that same URI, so loaders reading a URI hear of changes to
 * it.
 */
package app.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Test stand-in for the device's MediaStore (authority "media"): an in-memory database of audio
 * files, playlists and playlist members, answering the URIs and columns the app's music code
 * reads (audio/media, audio/playlists[/id[/members]] on the "external" and "external_primary"
 * volumes, audio/albums, audio/artists) and telling observers of each change as the MediaStore
 * does. Every song it holds is known to Robolectric's MediaPlayer, so the app can play it.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Created in onCreate with a null path, so the data lives only in memory and is lost with the
     * provider.
     */
    private SQLiteDatabase db;

    /** Registers a new, empty store for the MediaStore authority. */
    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Column names follow the MediaStore columns the app reads; title_key holds the lowercased
        // title.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT,"
                + " album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER, is_music INTEGER, track INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        // members_view joins each member row to its audio row, so a playlist's members carry the
        // song's path, title, album and artist; a member whose audio row is missing drops out of
        // the join.
        db.execSQL("CREATE VIEW members_view AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                + " m.audio_id AS audio_id, m.play_order AS play_order, a._data AS _data, a.title AS title,"
                + " a.album AS album, a.album_id AS album_id, a.artist AS artist, a.is_music AS is_music"
                + " FROM members m JOIN audio a ON a._id = m.audio_id");
        // Albums and artists are built from music rows only, one row per album_id or artist_id, so
        // a song with is_music 0 adds none; album_art is always NULL and the key columns reuse the
        // plain names.
        db.execSQL("CREATE VIEW albums_view AS SELECT album_id AS _id, album, artist, NULL AS album_art,"
                + " album AS album_key FROM audio WHERE is_music = 1 GROUP BY album_id");
        // number_of_tracks counts music rows per artist, e.g. two songs with artist_id 1 give 2.
        db.execSQL("CREATE VIEW artists_view AS SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks,"
                + " artist AS artist_key FROM audio WHERE is_music = 1 GROUP BY artist_id");
        return true;
    }

    /** Adds an audio file and returns its id; its path is /sdcard/Music/<title>.mp3. */
    public long addSong(String title, String artist, long artistId, String album, long albumId, int track, boolean music) {
        ContentValues values = new ContentValues();
        String path = "/sdcard/Music/" + title + ".mp3";
        values.put("_data", path);
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("artist", artist);
        values.put("artist_id", artistId);
        values.put("track", track);
        values.put("is_music", music ? 1 : 0);
        // The id is SQLite's rowid; in a fresh store the first song gets 1, the next 2, and so on.
        long id = db.insert("audio", null, values);
        // the run service plays the file path, the song dialogs the content URI
        ShadowMediaPlayer.MediaInfo threeMinutes = new ShadowMediaPlayer.MediaInfo(180000, 0);
        // Both sources get a 180000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), threeMinutes);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)), threeMinutes);
        return id;
    }

    /** Titles of a playlist's members in play order, read straight from the store. */
    public String memberTitles(long playlistId) {
        // Titles are joined by commas with no spaces, e.g. "Alpha,Charlie,Delta"; an empty or
        // unknown playlist gives an empty string.
        StringBuilder titles = new StringBuilder();
        // Reads through the view, so the order is play_order as stored and members without an
        // audio row are left out.
        try (Cursor c = db.rawQuery("SELECT title FROM members_view WHERE playlist_id = ? ORDER BY play_order",
                new String[] {String.valueOf(playlistId)})) {
            while (c.moveToNext()) {
                titles.append(titles.length() == 0 ? "" : ",").append(c.getString(0));
            }
        }
        return titles.toString();
    }

    /** Where a URI points: a table or view, and the row condition its path sets. */
    private static final class Target {
        String table;
        String where;
        String arg;
        long playlistId = -1;
    }

    private static Target target(Uri uri) {
        // [volume, "audio", kind, id?, "members"?]
        List<String> path = uri.getPathSegments();
        Target t = new Target();
        String kind = path.size() > 2 ? path.get(2) : "";
        String id = path.size() > 3 ? path.get(3) : null;
        switch (kind) {
            case "media":
                t.table = "audio";
                break;
            case "playlists":
                if (path.size() > 4 && "members".equals(path.get(4))) {
                    t.table = "members_view";
                    // Long.parseLong throws when the id segment of a member URI is not a number.
                    t.playlistId = Long.parseLong(id);
                    t.where = "playlist_id = ?";
                    t.arg = id;
                    return t;
                }
                t.table = "playlists";
                break;
            case "albums":
                t.table = "albums_view";
                break;
            case "artists":
                t.table = "artists_view";
                break;
            // Any other kind, including "" from a URI with fewer than three segments, is rejected
            // with an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A trailing id narrows every other kind to that one row, e.g. audio/media/3 gives "_id =
        // ?" with 3.
        if (id != null) {
            t.where = "_id = ?";
            t.arg = id;
        }
        return t;
    }

    /**
     * The URI condition comes first and the caller's selection is wrapped in brackets, e.g. "_id =
     * ?" and "a = ? OR b = ?" give "_id = ? AND (a = ? OR b = ?)", so the OR cannot reach past the
     * id.
     */
    private static String where(Target t, String selection) {
        if (t.where == null) {
            return selection;
        }
        return (selection == null || selection.isEmpty()) ? t.where : t.where + " AND (" + selection + ")";
    }

    /**
     * The URI's value goes first, matching the placeholder order built by where; with no URI
     * condition the caller's array is returned unchanged, null included.
     */
    private static String[] args(Target t, String[] selectionArgs) {
        if (t.where == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = t.arg;
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }

    /** The base table a write to the URI goes to (members_view is read-only). */
    private static String writeTable(Target t) {
        return "members_view".equals(t.table) ? "members" : t.table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        // The device's SQLite knows the UNICODE collation; the test database does not.
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE UNICODE", "COLLATE NOCASE");
        // No grouping is applied; a null projection returns all columns.
        Cursor c = db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, order);
        // The cursor watches the exact URI it was queried with, so only a notifyChange on that URI
        // (or one under it) reaches it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        // Copies the values so that adding playlist_id does not change the caller's object.
        ContentValues row = new ContentValues(values);
        if ("members".equals(writeTable(t))) {
            // Member rows take their playlist from the URI, overriding any playlist_id the caller
            // sent.
            row.put("playlist_id", t.playlistId);
        }
        long id = db.insert(writeTable(t), null, row);
        // SQLiteDatabase.insert returns -1 on failure; that becomes a null URI and no
        // notification.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new id is appended to the URI written to, e.g. .../playlists/4/members gives
        // .../playlists/4/members/7.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // An update through a member URI changes the members table with the playlist_id condition
        // taken from the URI.
        int rows = db.update(writeTable(t), values, where(t, selection), args(t, selectionArgs));
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int rows = db.delete(writeTable(t), where(t, selection), args(t, selectionArgs));
        // When a playlists delete removes rows, the member rows for the URI's playlist id go too,
        // so members_view keeps nothing for it.
        if ("playlists".equals(t.table) && rows > 0) {
            db.delete("members", "playlist_id = ?", new String[] {t.arg});
        }
        // Observers are told only when a row actually changed.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }
}
