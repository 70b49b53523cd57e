/*
 * Holds one audio track's id, file-path Uri, title, artist and album id, read from the external
 * MediaStore audio table. getSongById loads a track by id and returns null when the row is
 * missing, is not marked as music, or a column cannot be read.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class Song {
    private long albumId;
    private String artist;
    private long id;
    private String title;
    private Uri uri;

    public Song(long id, Uri uri, String title, String album, long albumId, String artist, long time) {
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.albumId = albumId;
        this.artist = artist;
    }

    /**
     * Queries the row URI for the id with the filter is_music=1, so an id that belongs to a
     * non-music file gives null. The _data column, the file path, is parsed into the Uri. Column
     * or cursor errors are logged and give null, and the finally block closes the cursor on every
     * path.
     */
    public static Song getSongById(Context context, long id) {
        Song song;
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        String[] projection = {"_id", "_data", "title", "album", "album_id", "artist"};
        Cursor cursor = context.getContentResolver().query(uri, projection, "is_music=1", null, "title COLLATE UNICODE");
        try {
            if (cursor == null || !cursor.moveToPosition(0)) {
                song = null;
            } else {
                song = new Song(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("_data"))), cursor.getString(cursor.getColumnIndexOrThrow("title")), cursor.getString(cursor.getColumnIndexOrThrow("album")), cursor.getLong(cursor.getColumnIndexOrThrow("album_id")), cursor.getString(cursor.getColumnIndexOrThrow("artist")), 0);
            }
            return song;
        } catch (CursorIndexOutOfBoundsException e) {
            Log.e("Song", "getSongAtIndex failed", e);
            song = null;
        } catch (IllegalArgumentException e2) {
            Log.e("Song", "getSongAtIndex failed", e2);
            song = null;
        } catch (IllegalStateException e3) {
            Log.e("Song", "getSongAtIndex failed", e3);
            song = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return song;
    }

    public String getArtist() {
        return this.artist;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public Uri getUri() {
        return this.uri;
    }

    public long getAlbumId() {
        return this.albumId;
    }
}
