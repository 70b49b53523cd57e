/*
 * Lists the device's audio playlists from MediaStore, sorted by name, and maps between list
 * positions, playlist ids and PlaylistSongs objects. The first lookup opens one shared cursor and
 * registers an observer; on each content change the observer requeries that cursor and notifies
 * the listener, so positions follow the current table. Id -1 stands for the all-songs playlist and
 * -2 for "not found" or a failed lookup, and both pass through unchanged between methods. close()
 * unregisters the observer and closes the cursor, and the next lookup opens them again. Create,
 * rename and delete write straight to the content resolver.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import app.content.PermissionHelper;

import com.pelvivio.aps.c25k.R;

public class PlaylistManager {
    /**
     * Runs on the handler made in the constructor, so the requery and listener call happen on the
     * thread that built the manager.
     */
    protected class PlaylistObserver extends ContentObserver {
        public PlaylistObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChanged) {
            // The cursor is null before the first lookup, after close(), or when the query
            // returned nothing.
            if (PlaylistManager.this.cursor != null) {
                PlaylistManager.this.cursor.requery();
            }
            if (PlaylistManager.this.listener != null) {
                PlaylistManager.this.listener.onPlaylistsChanged(PlaylistManager.this);
            }
        }
    }

    private Context context;
    private Cursor cursor;
    private Handler handler;
    private PlaylistListener listener;
    private PlaylistObserver observer;
    /**
     * Guards both the query and the observer registration, so they happen once per open/close
     * cycle. It stays true even when the query returned null, so a failed load is not retried
     * until close().
     */
    private boolean observing;

    public interface PlaylistListener {
        void onPlaylistsChanged(PlaylistManager playlistManager);
    }

    public PlaylistManager(Context context) {
        this.handler = new Handler();
        this.context = context;
        this.cursor = null;
        this.observing = false;
        this.observer = new PlaylistObserver(this.handler);
    }

    /**
     * observing is set before the query. That stops the getPlaylistCount call at the end from
     * re-entering this method and running the query again.
     */
    private void loadCursor() {
        if (!this.observing) {
            this.observing = true;
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            String[] projection = {"_id", "name"};
            ContentResolver resolver = this.context.getContentResolver();
            this.cursor = resolver.query(uri, projection, null, null, "name COLLATE UNICODE");
            resolver.registerContentObserver(uri, true, this.observer);
            Log.i("PlaylistManager", "Number of playlists=" + getPlaylistCount());
        }
    }

    public void setListener(PlaylistListener listener) {
        this.listener = listener;
    }

    public int getPlaylistCount() {
        loadCursor();
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    public void close() {
        if (this.observing) {
            this.observing = false;
            this.context.getContentResolver().unregisterContentObserver(this.observer);
            if (this.cursor != null) {
                this.cursor.close();
                this.cursor = null;
            }
        }
    }

    /**
     * Runs its own exact-match query and does not use the shared cursor. Returns the first
     * matching row's id, or -2 when no row matches or the query returns null.
     */
    public long getIdByName(String name) {
        long id = -2;
        Cursor nameCursor = this.context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, "name=?", new String[]{name}, "name");
        if (nameCursor != null) {
            try {
                nameCursor.moveToFirst();
                if (!nameCursor.isAfterLast()) {
                    id = nameCursor.getLong(0);
                }
            } catch (Throwable th) {
                if (nameCursor != null) {
                    nameCursor.close();
                }
                throw th;
            }
        }
        if (nameCursor != null) {
            nameCursor.close();
        }
        return id;
    }

    /**
     * Moves the shared cursor. A position past the end, for example 3 when only 2 playlists exist,
     * makes moveToPosition fail and returns -2. A missing or unreadable _id column also returns
     * -2.
     */
    public long getIdAt(int position) {
        if (position == -1) {
            return -1;
        }
        loadCursor();
        if (this.cursor == null || !this.cursor.moveToPosition(position)) {
            Log.e("PlaylistManager", "Cannot find playlist at index " + position);
            return -2;
        }
        try {
            return this.cursor.getLong(this.cursor.getColumnIndexOrThrow("_id"));
        } catch (CursorIndexOutOfBoundsException e) {
            return -2;
        } catch (IllegalArgumentException e2) {
            return -2;
        } catch (IllegalStateException e3) {
            return -2;
        }
    }

    /**
     * Scans the shared cursor row by row, so the cost grows with the number of playlists. The
     * cursor is left on the match or past the end.
     */
    public int getPositionById(long id) {
        if (id == -1) {
            return -1;
        }
        if (id == -2) {
            return -2;
        }
        loadCursor();
        if (this.cursor != null && this.cursor.moveToFirst()) {
            do {
                if (id == this.cursor.getLong(this.cursor.getColumnIndexOrThrow("_id"))) {
                    return this.cursor.getPosition();
                }
            } while (this.cursor.moveToNext());
        }
        return -2;
    }

    /**
     * The storage permission check comes first, so even the all-songs playlist gives null without
     * it.
     */
    public PlaylistSongs getPlaylistById(long id, boolean shuffle) {
        PlaylistSongs playlist;
        if (!PermissionHelper.hasStoragePermission(this.context)) {
            return null;
        }
        if (id == -2) {
            return null;
        }
        if (id == -1) {
            // The all-songs playlist has no MediaStore row; its display name comes from a string
            // resource.
            return new PlaylistSongs(this.context, id, this.context.getString(R.string.playlist_all), shuffle);
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
        if (uri == null) {
            return null;
        }
        // Queries the single row addressed by the id URI only to read the playlist's name. A
        // missing row gives null.
        Cursor playlistCursor = this.context.getContentResolver().query(uri, new String[]{"_id", "name"}, null, null, null);
        if (playlistCursor != null) {
            try {
                playlistCursor.moveToFirst();
                if (!playlistCursor.isAfterLast()) {
                    playlist = new PlaylistSongs(this.context, id, playlistCursor.getString(playlistCursor.getColumnIndexOrThrow("name")), shuffle);
                    return playlist;
                }
            } finally {
                if (playlistCursor != null) {
                    playlistCursor.close();
                }
            }
        }
        playlist = null;
        return playlist;
    }

    /**
     * Resolves the id at this position through the shared cursor, then hands it to
     * getPlaylistById, which queries the name again.
     */
    public PlaylistSongs getPlaylistAt(int position, boolean shuffle) {
        if (position == -1) {
            return getPlaylistById(-1, shuffle);
        }
        loadCursor();
        if (this.cursor == null) {
            return null;
        }
        if (!this.cursor.moveToPosition(position)) {
            Log.e("PlaylistManager", "Cannot find playlist at index " + position);
            return null;
        }
        try {
            long id = this.cursor.getLong(this.cursor.getColumnIndexOrThrow("_id"));
            this.cursor.getString(this.cursor.getColumnIndexOrThrow("name"));
            return getPlaylistById(id, shuffle);
        } catch (CursorIndexOutOfBoundsException e) {
            return null;
        } catch (IllegalArgumentException e2) {
            return null;
        } catch (IllegalStateException e3) {
            return null;
        }
    }

    /**
     * The new playlist's id is the last segment of the URI returned by insert. It is -2 when
     * insert returns null.
     */
    public long createPlaylist(String name) {
        ContentValues values = new ContentValues(1);
        values.put("name", name);
        Uri uri = this.context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            return ContentUris.parseId(uri);
        }
        return -2;
    }

    /**
     * Returns true when at least one row was updated; an unknown id gives false.
     */
    public boolean renamePlaylist(long id, String name) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
        ContentValues values = new ContentValues(1);
        values.put("name", name);
        return this.context.getContentResolver().update(uri, values, null, null) > 0;
    }

    /**
     * Returns true when at least one row was removed.
     */
    public boolean deletePlaylist(long id) {
        return this.context.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id), null, null) > 0;
    }
}
