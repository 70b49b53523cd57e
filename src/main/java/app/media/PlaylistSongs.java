/*
 * Presents the songs of one MediaStore playlist, or of the whole music library when the id is -1,
 * as a lazily loaded cursor read by position. Membership and play order are edited through the
 * playlist members content URI. Every reader calls loadCursor first, which queries once and
 * registers a content observer; close unregisters it and drops the cursor. reload and setShuffle
 * run close then loadCursor to get a fresh query. moveSong, updatePlayOrder and removeSongAtIndex
 * use the cursor as already loaded, so a reader must have run before them. When the provider
 * reports a change, the observer requeries and notifies the listener.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;

/**
 * Songs of a MediaStore playlist. A playlist id of -1 stands for the whole
 * music library; -1 and -2 cannot be edited.
 */
public class PlaylistSongs {
	private static final String TAG = "e";
	
    private Context context;
    /**
     * Set as soon as a load is attempted, even if the query then fails, so a failed load isn't
     * retried until close clears it.
     */
    private boolean loaded;
    private long playlistId;
    /**
     * Null before loading, after close, and when the query threw or returned nothing.
     */
    private Cursor cursor;
    private String name;
    private boolean shuffle;
    /**
     * Scratch rows for one bulk-insert chunk, shared by all instances; filled by writePlayOrder
     * and dropped at the end of addSongs.
     */
    private static ContentValues[] pendingValues;
    private PlaylistListener listener;
    /**
     * Created on the constructing thread, so observer callbacks are delivered on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private PlaylistObserver observer;

    public interface PlaylistListener {
        void onPlaylistChanged(PlaylistSongs sender);
    }

    public PlaylistSongs(Context context, long playlistId, String n, boolean shuffled) {
        this.context = context;
        name = n;
        this.playlistId = playlistId;
        cursor = null;
        shuffle = shuffled;

        loaded = false;

        observer = new PlaylistObserver(handler);
    }

    private void loadCursor() {
        if (loaded == false) {
            String sort = null;

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection;

            loaded = true;

            ContentResolver contentResolver = context.getContentResolver();

            // Library rows carry the song id in _id. Playlist member rows have their own _id and
            // keep the song id in audio_id, which is why every reader branches on the playlist id.
            if (playlistId == -1L) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                projection = new String[] {
                    "_id",
                    "_data",
                    "title",
                    "album",
                    "album_id",
                    "artist",
                };

                // RANDOM() gives a new order on every query, so the shuffled order changes each
                // time the cursor is reloaded.
                if (shuffle == false)
                    sort = "title COLLATE UNICODE";
                else
                    sort = "RANDOM()";
            } else {

                // Android Q and later name the primary external volume through the constant; older
                // releases use the plain volume name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, playlistId);
                } else {
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                }

                projection = new String[] {
                    "_id",
                    "audio_id",
                    "_data",
                    "title",
                    "album",
                    "album_id",
                    "play_order",
                    "artist",
                };
                if (shuffle == false)
                    sort = "play_order";
                else
                    sort = "RANDOM()";
            }

            // A disk I/O failure shows a toast and leaves cursor null, so readers then see an
            // empty playlist.
            try {
                cursor = contentResolver.query(uri,
                        projection,
                        "is_music != 0",
                        null,
                        sort);
            } catch (SQLiteDiskIOException e) {
                Toast.makeText(context, R.string.playlist_load_playlist_error, Toast.LENGTH_SHORT).show();
            }

            // Registered even when the query failed, so close can always unregister it; the true
            // flag also reports changes under descendant URIs.
            contentResolver.registerContentObserver(uri, true, observer);
        }
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        loadCursor();
        // Zero both for an empty playlist and when loading failed.
        return cursor == null ? 0 : cursor.getCount();
    }
    
    /**
     * Collects song ids in the cursor's current sort order and leaves the cursor past the last
     * row. Returns null, never an empty array, when the cursor is missing or empty or a column
     * lookup fails.
     */
    public long[] getSongIds() {
    	loadCursor();
        
    	if (cursor != null && cursor.moveToPosition(0)) {
        	try {
                if (playlistId == -1L) {
                    long [] r = new long[cursor.getCount()];
                    int i = 0;

                    do {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        r[i++] = id;
                    } while (cursor.moveToNext());

                    return r;
                } else {
                    long [] r = new long[cursor.getCount()];
                    int i = 0;

                    do {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("audio_id"));
                        r[i++] = id;
                    } while (cursor.moveToNext());

                    return r;
                }
        	} catch (CursorIndexOutOfBoundsException e) {
        		Log.e(TAG, "getSongAtIndex failed", e);
        	} catch (java.lang.IllegalArgumentException e) {
        		Log.e(TAG, "getSongAtIndex failed", e);
        	} catch (java.lang.IllegalStateException e) {
        		Log.e(TAG, "getSongAtIndex failed", e);
        	}
    	}
    	return null;
    }

    /**
     * Forces a fresh query, which also picks a new random order when shuffling.
     */
    public void reload() {
        close();
        loadCursor();
    }

    public void setListener(PlaylistListener newListener) {
        listener = newListener;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public boolean addSong(long id) {
        // True only when exactly one row was inserted. For the ids -1 and -2 addSongs inserts
        // nothing, so the result is false.
        return addSongs(new long[] {id}) == 1;
    }

    public void close() {
        // Guarded so close does nothing when called twice or before any load.
        if (loaded) {
            loaded = false;
            context.getContentResolver().unregisterContentObserver(observer);

            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    public int addArtistSongs(long artistId) {
    	// getArtistSongIds returns null for -1 and -2, which addSongs treats as nothing to add.
    	return addSongs(getArtistSongIds(artistId));
	}
    
    /**
     * Linear scan in the cursor's order, so the result is a position usable with getSong, not a
     * play_order. Returns -2 when the song isn't present, the cursor is empty or missing, or a
     * column lookup fails.
     */
    public int indexOfSong(long songId) {
        loadCursor();

        if (cursor != null && cursor.moveToFirst()) {
    		int idx = 0;
        	
            try {
                if (playlistId == -1L) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                        if (songId == id)
                        	return idx;
                        
                        idx ++;
                    } while (cursor.moveToNext());
                } else {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("audio_id"));

                        if (songId == id)
                        	return idx;
                        
                        idx ++;
                    } while (cursor.moveToNext());
                }
        	} catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, "getSongAtIndex failed", e);
        	} catch (IllegalArgumentException e) {
                Log.e(TAG, "getSongAtIndex failed", e);
        	} catch (java.lang.IllegalStateException e) {
                Log.e(TAG, "getSongAtIndex failed", e);
        	}
        	
        	Log.e(TAG, "Cannot find song index");
        }

        return -2;
    }
    
    /**
     * Writes play_order = to for the member row at cursor position from, addressing it by that
     * row's _id so the write doesn't depend on the row's current play_order. Positions refer to
     * the cursor as it was loaded, before any writes of the current move, so the cursor must
     * already exist.
     */
    private boolean updatePlayOrder(int from, int to) {
    	ContentResolver res = context.getContentResolver();
    	
        int idCol = cursor.getColumnIndex("_id");

        if (cursor.moveToPosition(from)) {
            long id = cursor.getLong(idCol);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, playlistId);
            } else {
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            }

            ContentValues values = new ContentValues(1);
            values.put("play_order", to);
            int rowsUpdated = res.update(uri, values, "_id = ?", new String[] { String.valueOf(id) });
            if (rowsUpdated > 0) {
            	return true;
            }
        }
        
        Log.e(TAG, "song at index " + from + ": failed updating played_order to " + to);
        
        return false;
    }
    
    /**
     * Returns the ids of the album's music tracks sorted by track number. Returns null for -1 and
     * -2 or when the query yields no cursor.
     */
    public long [] getAlbumSongIds(long albumId) {
    	long [] result = null;
    	
    	if (playlistId == -1L || playlistId == -2L) {
			return null;
		}

    	String [] cols = new String [] {
    			"_id"
    	};
    	String where = "album_id=" + albumId + " AND is_music=1";
    	
    	Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, "track");
    	if (cursor == null) return null;
    	
    	try {
    		int N = cursor.getCount();
    		int actualIdx = 0;
			result = new long[N];
			
			cursor.moveToFirst();
			
			
			int audioId; 
			
    		// The projection holds only _id, so the audio_id lookup throws and the id is read from
    		// _id.
    		try {
    			audioId = cursor.getColumnIndexOrThrow("audio_id");
    		} catch (IllegalArgumentException e) {
    			audioId = cursor.getColumnIndexOrThrow("_id");
    		}
    		
			// Copies exactly getCount() values, one per row, moving forward after each read.
			while (actualIdx < N) {
				result[actualIdx] = cursor.getLong(audioId);
				cursor.moveToNext();
				
				actualIdx ++;
			}
    	} finally {
    		// This local cursor shadows the field and is closed here; the playlist cursor is
    		// untouched.
    		cursor.close();
    	}
    	
    	return result;
	}
    
    /**
     * Returns null for a position outside the cursor or a failed column lookup. The last Song
     * argument is the index for the library and the row's play_order for a playlist.
     */
    public Song getSong(int index) {
        loadCursor();

        if (cursor != null && cursor.moveToPosition(index)) {
        	try {
	                if (playlistId == -1L) {
	                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	                    String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
	                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
	                    String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
	                    long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
	                    String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));

	                    return new Song(id, Uri.parse(path), title, album, albumId, artist, index);
	                } else {
	                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("audio_id"));
	                    String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
	                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
	                    String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
	                    long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
	                    long order = cursor.getLong(cursor.getColumnIndexOrThrow("play_order"));
	                    String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));

	                    return new Song(id, Uri.parse(path), title, album, albumId, artist, order);
	                }
        	} catch (CursorIndexOutOfBoundsException e) {
        		Log.e(TAG, "getSongAtIndex failed", e);
        	} catch (java.lang.IllegalArgumentException e) {
        		Log.e(TAG, "getSongAtIndex failed", e);
        	} catch (java.lang.IllegalStateException e) {
        		Log.e(TAG, "getSongAtIndex failed", e);
        	}
        }

        return null;
    }


    /**
     * Works like getAlbumSongIds but filters by artist_id and sorts by title_key.
     */
    public long [] getArtistSongIds(long id) {
    	if (playlistId == -1L ||
    		playlistId == -2L) {
			return null;
		}

    	String [] cols = new String [] { "_id" };
    	String where = "artist_id=" + id + " AND is_music=1";

    	Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where, null, "title_key");

    	if (cursor == null) return null;

    	try {
    		int N = cursor.getCount();
    		int actualIdx = 0;
			long[] result = new long[N];

			cursor.moveToFirst();
			int audioId;

    		try {
    			audioId = cursor.getColumnIndexOrThrow("audio_id");
    		} catch (IllegalArgumentException e) {
    			audioId = cursor.getColumnIndexOrThrow("_id");
    		}

			while (actualIdx < N) {
				result[actualIdx] = cursor.getLong(audioId);
				cursor.moveToNext();

				actualIdx ++;
			}
			return result;
    	} finally {
    		cursor.close();
    	}
	}


    /**
     * Removes a song by moving it to the last position and then deleting the member whose
     * play_order is count - 1, so it relies on play_order running from 0 to count - 1 in cursor
     * order. Example: with five songs, removing index 1 calls moveSong(1, 4). That gives the row
     * play_order 4 and shifts positions 2 to 4 to orders 1 to 3; the delete then removes
     * play_order 4.
     */
    public boolean removeSongAtIndex(int index) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, playlistId);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }

        try {
            // move the song to the end, then delete the last play order
            if (moveSong(index, cursor.getCount() - 1)) {
                int rowsDeleted = context.getContentResolver().delete(uri,
                        "play_order = ?",
                        new String[] { Integer.toString(cursor.getCount() - 1) });

                if (rowsDeleted > 0) {
                    return true;
                }
            }
        } catch (NoSuchMethodError e) {
            Log.e("PlayListDetailsActivity", "moveItem not supported");
        }

        Log.e("PlayListDetailsActivity", "removeSongAtIndex(" + index + ") failed");

        return false;
    }


    /**
     * A new sort order needs a new query, hence the close and reload.
     */
    public void setShuffle(boolean shuffled) {
        shuffle = shuffled;
        close();
        loadCursor();
    }

    public int addAlbumSongs(long albumId) {
        return addSongs(getAlbumSongIds(albumId));
    }

    /**
     * Fills pendingValues with one chunk: value rows starting at offset in ids, clipped to what is
     * left. Each row's play_order is offsetPlayOrder + offset + i, continuing after the existing
     * members. Example: a 3-song playlist given 2500 ids gets chunks of 1000, 1000 and 500 with
     * orders 3 to 1002, 1003 to 2002 and 2003 to 2502. The array is reallocated only when the
     * chunk length changes, as for the last 500.
     */
    private void writePlayOrder(long[] ids, int offset, int value, int offsetPlayOrder) {

        if (offset + value > ids.length)
            value = ids.length - offset;

        if (pendingValues == null || pendingValues.length != value)
            pendingValues = new ContentValues[value];

        for (int i = 0; i < value; i ++) {
            if (pendingValues[i] == null) pendingValues[i] = new ContentValues();
            pendingValues[i].put("play_order", offsetPlayOrder + offset + i);
            pendingValues[i].put("audio_id", ids[offset + i]);
        }
    }

    /**
     * Appends ids after the playlist's current members in chunks and returns the total rows the
     * provider reports inserted. Returns 0 for -1, -2, null or empty input.
     */
    public int addSongs(long[] ids) {
    int inserted = 0;

        if (playlistId == -1L ||
            playlistId == -2L)
            return inserted;

        if (ids == null || ids.length == 0) {
            return inserted;
        }

	long POST_LIMIT = 1000;
        final int idsLen = ids.length;
        ContentResolver res = context.getContentResolver();

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, playlistId);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }

        int playOrderOffset = 0;

        Cursor cursor = res.query(uri, null, null, null, null);

        // The existing member count becomes the first new play_order, which assumes orders run
        // from 0 to count - 1.
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getCount() > 0)
                playOrderOffset = cursor.getCount();
            cursor.close();
        }

        // insert in chunks of POST_LIMIT rows
        for (int offset = 0; offset < idsLen; offset += POST_LIMIT) {
            // Each bulkInsert reads pendingValues as just filled, so the fill and the insert must
            // stay paired in this order.
            writePlayOrder(ids, offset, (int) POST_LIMIT, playOrderOffset);
            inserted += res.bulkInsert(uri, pendingValues);
        }

        // release the array
        pendingValues = null;

        return inserted;
    }

    /**
     * Moves the song at position from to position to by rewriting play_order, which assumes orders
     * equal cursor positions. Example with orders 0 to 4: moveSong(1, 3) gives the row at position
     * 1 the order held at position 3, then positions 2 and 3 get orders 1 and 2. Returns true for
     * from == to without writing, and false for -1 and -2.
     */
    @SuppressLint("NewApi")
    public boolean moveSong(int from, int to) {
    	if (playlistId == -1L ||
       		playlistId == -2L) {
			return false;
		}

    	if (from == to) {
    		return true;
    	}

    	int playOrderCol = cursor.getColumnIndex("play_order");

    	// Holds the outcome of the last update made.
    	boolean result;
    	if (from < to) {
    		// if movement is down to up, then move every song up by 1
    		cursor.moveToPosition(to);
    		result = updatePlayOrder(from, cursor.getInt(playOrderCol));
    		int current = from + 1;

        	while (current <= to) {
        		result = updatePlayOrder(current, current - 1);
        		current ++;
        	}
    	} else {
    		cursor.moveToPosition(to);
    		result = updatePlayOrder(from, cursor.getInt(playOrderCol));
    		int current = from - 1;

    		while (current >= to) {
    			result = updatePlayOrder(current, current + 1);
    			current --;
    		}
    	}

        return result;
    }


    /**
     * An inner class so it can reach the outer cursor and listener; it runs on the handler's
     * thread.
     */
    protected class PlaylistObserver extends ContentObserver {
        public PlaylistObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Refreshes the rows in place, so the listener sees the new contents when it reads
            // back through this object.
            if (cursor != null)
                cursor.requery();

            if (listener != null) {
                listener.onPlaylistChanged(PlaylistSongs.this);
            }
        }
    }

}
