/*
 * Lists the device's music tracks by title so the user can add them to the playlist named in the
 * launching intent, or play one. Without intent extras it shows a toast and finishes. Row taps go
 * to SongAdapter, and a long press offers play (item 1) or add (item 2). Play stores the song id
 * in a static bundle and shows dialog 1, which onPrepareDialog fills from that bundle. The
 * playlist helper is closed in onDestroy.
 */
package com.pelvivio.aps.runner.activities;

import android.app.Dialog;
import android.app.ListActivity;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.views.PlayingDialog;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import u.Playlist;

public class TabSongsActivity extends ListActivity {
    
	private Cursor songCursor;
	private SongAdapter songAdapter;
    private Playlist playlistHelper;

    private TransparentActionBar actionBar;

    /**
     * Static, so it is shared by all instances and overwritten by each playSong call.
     */
    private static Bundle pendingSongArgs = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_songs_layout);

        if (getIntent().getExtras() != null) {
	        // Falls back to -2 when the extras hold no playlist id.
	        long playlistID = getIntent().getExtras().getLong("EXTRA_PLAYLIST_ID", -2);
	        String playlistName = getIntent().getExtras().getString("EXTRA_PLAYLIST_NAME");
	        // A missing name becomes an empty string, so the title format below always gets text.
	        playlistHelper = new Playlist(this, playlistID, (playlistName == null) ? "" : playlistName, false);
        } else {
        	playlistHelper = null;
        	Toast.makeText(this, R.string.toast_playlist_info_missing, Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        
        setResult(-2);
        actionBar = (TransparentActionBar) findViewById(R.id.actionBar);
        actionBar.setTitle(getResources().getString(R.string.playlist_add_songs, playlistHelper.getName()), true);
        actionBar.hideRightButton();
        
        String[] columns = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.AlbumColumns.ALBUM_ID};
        // Limits the query to rows the media store flags as music.
        String selection = "is_music=1";

        songCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, MediaStore.Audio.Media.TITLE_KEY);
        startManagingCursor(songCursor);
        songAdapter = new SongAdapter(this, this, songCursor, true);
        ListView listView = getListView(); 
        listView.setAdapter(songAdapter);
        listView.setEmptyView(findViewById(R.id.linearLayouytEmptyPlaylist));
        listView.setOnItemClickListener(songAdapter);
        listView.setOnCreateContextMenuListener(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (playlistHelper != null)
			playlistHelper.close();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// targetView is the long-pressed row; its title becomes the menu header.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	menu.add(0, 1, 0, R.string.context_menu_play);
    	menu.add(0, 2, 0, R.string.context_menu_add);
    	TextView title = (TextView)info.targetView.findViewById(R.id.textViewTitle);
    	menu.setHeaderTitle(title.getText());
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Reports every item as handled, including unknown ids.
    	boolean result = true;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case 1:
        	playSong(menuInfo.id);
        	break;
        case 2:
        	addSongToPlaylist(menuInfo.id);
        	break;
        default:
        	break;
        }

        return result;
    }
    
    public void addSongToPlaylist(long songID) {
		// The error toast shows both when the helper is null and when addSong returns false.
		if (playlistHelper != null && playlistHelper.addSong(songID)) {
			Toast.makeText(this, R.string.toast_playlist_song_added, Toast.LENGTH_SHORT).show();
		} else {	
			Toast.makeText(this, R.string.toast_playlist_songs_add_error, Toast.LENGTH_SHORT).show();
		}
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	if (id == 1)
    		return new PlayingDialog(this);
    	else
    		return super.onCreateDialog(id);
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time dialog 1 is shown, so the song array from the latest playSong is used and
        // playback starts at index 0.
        if (id == 1 && pendingSongArgs != null && dialog instanceof PlayingDialog) {
        	long[] songs = pendingSongArgs.getLongArray("songs");
        	((PlayingDialog)dialog).prepare(getString(R.string.dialog_playing), playlistHelper, songs, 0);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }
    
	protected void playSong(long songID) {
    	pendingSongArgs = new Bundle();
    	long[] songs = new long[]{songID};
		pendingSongArgs.putLongArray("songs", songs);
		
		// Any exception from showDialog is dropped, so play then has no visible effect.
		try
		{
			showDialog(1);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	
}
