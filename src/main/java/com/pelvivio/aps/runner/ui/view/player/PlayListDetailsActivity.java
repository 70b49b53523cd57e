/*
 * Shows the songs of one playlist in a list that can be reordered by dragging, trimmed through the
 * list's remove gesture, the context menu or a per-row delete icon, and played from any row.
 * onCreate opens a PlaylistSongs for the intent's id and name and registers itself as its
 * listener. The adapter reads every row directly from that object, so each change it reports
 * redraws the list through onPlaylistChanged. A play request stores song ids and a position in the
 * static dialogArgs, and showDialog then hands them to a SongPlayerDialog through onPrepareDialog.
 * onDestroy detaches the listener and closes the playlist.
 */
package com.pelvivio.aps.runner.ui.view.player;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.service.RunnerBackgroundService;
import com.pelvivio.aps.runner.ui.widget.SongPlayerDialog;
import com.pelvivio.aps.runner.views.TouchInterceptor;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

import util.ServiceLauncher;

import java.lang.ref.WeakReference;

import app.media.AlbumArtLoader;
import app.media.PlaylistSongs;
import app.media.Song;

public class PlayListDetailsActivity extends ListActivity implements PlaylistSongs.PlaylistListener{
	
	private static final int CONTEXT_MENU_PLAY_SONG = 1;
	private static final int CONTEXT_MENU_REMOVE_SONG = 2;

	private static final int DLG_NOW_PLAYING = 1;

	private PlaylistSongs playlist;
	/**
	 * Static so the values survive from showPlayDialog until the framework calls onPrepareDialog;
	 * it holds the latest ids and position and is null until the first play request.
	 */
	private static Bundle dialogArgs;
	private TransparentActionBar actionBar;
	private PlaylistSongAdapter songAdapter;
	
	/**
	 * When true, every row shows its delete icon; the first action bar button toggles it and each
	 * resume resets it to false.
	 */
	private boolean editMode;
	
	
	/**
	 * Called by the TouchInterceptor list after a drag ends; it moves the song inside the
	 * playlist, then sends the player command to the background service.
	 */
	private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            playlist.moveSong(from, to);
            sendPlayerCommand();
        }
    };

    
    /**
     * Removes the song at the given row; unlike the drop handler and the delete icon, this path
     * sends no player command.
     */
    private TouchInterceptor.RemoveListener removeListener = new TouchInterceptor.RemoveListener() {
		@Override
		public void remove(int index) {
			playlist.removeSongAtIndex(index);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.playlist_details_layout);
        
        if(getIntent().getExtras() != null) {
        	
        	// Uses -2 as the id when the extra is missing.
        	long playlistId = getIntent().getExtras().getLong("EXTRA_PLAYLIST_ID", -2);
        	
        	String playlistName = getIntent().getExtras().getString("EXTRA_PLAYLIST_NAME");
        	// A missing name becomes an empty string, so null is never passed to PlaylistSongs.
        	if (null == playlistName){
        		playlistName = "";
        	}
        	
        	playlist = new PlaylistSongs(this, playlistId, playlistName,false);
        	playlist.setListener(this);
        	
        }else {
        	playlist = null;
        	Toast.makeText(this, R.string.toast_playlist_info_missing, Toast.LENGTH_SHORT).show();
        	//finish!
        	this.finish();
        }
        
        // No other code in this class changes the result code, so -2 is what the caller receives.
        this.setResult(-2);
        
        setupActionBar();
      
        
		ListView listView = this.getListView();
	    // The layout must declare the list as a TouchInterceptor, or this cast throws
	    // ClassCastException.
	    TouchInterceptor lv = (TouchInterceptor) listView;
	    lv.setDropListener(dropListener);
	    lv.setRemoveListener(removeListener);
	    
	    // Shown whenever getCount returns 0, which includes the case where there is no playlist.
	    listView.setEmptyView(findViewById(R.id.linearLayouytEmptyPlaylist));
	    
	    // Long-pressing a row builds its menu in onCreateContextMenu, and the choice is handled in
	    // onContextItemSelected.
	    listView.setOnCreateContextMenuListener(this);
	    
	    listView.setDivider(null);		    
	    songAdapter = new PlaylistSongAdapter(this);
	    // The adapter is also the click listener, so tapping a row opens the play dialog at that
	    // row's position.
	    listView.setOnItemClickListener(songAdapter);
	    
	    
		// Opens the edit screen for the same playlist; when it returns, onResume notifies the
		// adapter so added songs appear.
		Button addButton = findViewById(R.id.buttonAddContent);
		addButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
            public void onClick(View v) {
				
				Intent editPlaylistIntent = new Intent().setClass(PlayListDetailsActivity.this, EditPlaylistActivity.class);
				editPlaylistIntent.putExtra("EXTRA_PLAYLIST_ID", PlayListDetailsActivity.this.playlist.getPlaylistId());
				editPlaylistIntent.putExtra("EXTRA_PLAYLIST_NAME", PlayListDetailsActivity.this.playlist.getName());
				PlayListDetailsActivity.this.startActivityForResult(editPlaylistIntent, 0);
            }
        
        });
        
		listView.setAdapter(songAdapter);
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		// The menu comes from the ListView, which supplies AdapterContextMenuInfo; the header
		// reuses the pressed row's title text.
		AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) info;
		
		menu.add(Menu.NONE, CONTEXT_MENU_PLAY_SONG, 0, R.string.context_menu_play);
		menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_SONG, 0, R.string.context_menu_remove);
		menu.setHeaderTitle(((TextView) mInfo.targetView.findViewById(R.id.textViewTitle)).getText());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Unknown item ids fall through and still return true, which marks the selection as
		// handled.
		switch (item.getItemId()) {
			case CONTEXT_MENU_PLAY_SONG: {
				this.showPlayDialog(info.position);
				return true;
			}
			case CONTEXT_MENU_REMOVE_SONG: {
				if (playlist != null){
					// The toast appears only when removeSongAtIndex reports success; this path
					// sends no player command.
					if (this.playlist.removeSongAtIndex(info.position)) {
						Toast.makeText(this, R.string.toast_playlist_song_removed, Toast.LENGTH_SHORT).show();
					}
					
				}else{
					Toast.makeText(this, R.string.toast_playlist_song_remove_error, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_NOW_PLAYING){
			// Created once for this id and then reused; the songs are applied in onPrepareDialog
			// each time it is shown.
			final Dialog dlg = new SongPlayerDialog(this);
			Window window = dlg.getWindow();
			window.setBackgroundDrawableResource(R.color.list_label_bkg);
			return dlg;
		}else{
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (playlist != null){
			// The listener is cleared before close, so PlaylistSongs is not left pointing back at
			// a destroyed activity.
			playlist.setListener(null);
			playlist.close();
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Until a play request sets dialogArgs, preparation falls back to super; a missing
		// position defaults to 0.
		if (id == DLG_NOW_PLAYING && dialogArgs != null && dialog instanceof SongPlayerDialog){
			final long[] songIds = dialogArgs.getLongArray("songs");
			final int position = dialogArgs.getInt("position", 0);
			final SongPlayerDialog songDialog = (SongPlayerDialog) dialog;
			songDialog.setSongs(getString(R.string.dialog_playing),null,songIds,position);
		}else{
			super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume leaves edit mode, and the notify rebinds the rows so delete icons hide and
		// changes made in the edit screen appear.
		editMode = false;
		songAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Starts RunnerBackgroundService with player command 101 through ServiceLauncher; it is called
	 * after drag reorders and after deletes from the icon.
	 */
	private void sendPlayerCommand(){
		final Intent playerService = new Intent(this, RunnerBackgroundService.class);
		playerService.putExtra("EXTRA_PLAYER_COMMAND", 101);
		ServiceLauncher.start(playerService, this);
	}

	private void setupActionBar(){

		actionBar = this.findViewById(R.id.actionBar);
		actionBar.initialize();
		// Toggles edit mode; notifyDataSetChanged is needed because the icon visibility is only
		// set in getView.
		actionBar.setFirstAction(R.drawable.ic_content_discard, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editMode = !editMode;
				songAdapter.notifyDataSetChanged();
			}
		});
		
		// Does the same as the add-content button: it opens the edit screen for this playlist.
		actionBar.setSecondAction(R.drawable.ic_content_new_event_dark, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent editPlaylistIntent = new Intent().setClass(PlayListDetailsActivity.this, EditPlaylistActivity.class);
				editPlaylistIntent.putExtra("EXTRA_PLAYLIST_ID", PlayListDetailsActivity.this.playlist.getPlaylistId());
				editPlaylistIntent.putExtra("EXTRA_PLAYLIST_NAME", PlayListDetailsActivity.this.playlist.getName());
				PlayListDetailsActivity.this.startActivityForResult(editPlaylistIntent, 0);
			}
		});
		
		// playlist is null when the intent had no extras, so the title is left empty then.
		actionBar.setTitle(playlist != null ? playlist.getName() : "", true);
		
	}
	
	
	@Override
	public void onPlaylistChanged(PlaylistSongs inPlaylist) {
		//refresh the list and reload the playlist data
		songAdapter.notifyDataSetChanged();
		playlist.reload();
	}
	
	protected void showPlayDialog(int position) {
		// A null id array means nothing is shown; tapping the third row, for example, stores all
		// ids with position 2.
		long[] songIds = playlist.getSongIds();
		if (songIds != null) {
			dialogArgs = new Bundle();
			dialogArgs.putLongArray("songs", songIds);
			dialogArgs.putInt("position", position);
			// Any failure to show the dialog is swallowed, so the request simply has no effect.
			try {
				showDialog(DLG_NOW_PLAYING);
			} catch (Exception e) {
				// the dialog could not be shown; ignore
			}
		}
	}
	
	private class PlaylistSongAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private Context context;
		
		public PlaylistSongAdapter(Context context){
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// With no playlist the list has zero rows, which makes the empty view visible.
			if (playlist == null){
				return 0;
			}else{
				return playlist.getCount();
			}
		}

		@Override
		public Object getItem(int position) {
			return playlist.getSong(position);
		}

		@Override
		public long getItemId(int position) {
			return playlist.getSong(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			//lets figure out if we have the tag
			if (null != convertView){
				Object oTag = convertView.getTag();
				if (null != oTag){
					if (oTag instanceof WeakReference<?>){
						
						WeakReference<AlbumArtLoader.AlbumArtTask> taskRef = (WeakReference<AlbumArtLoader.AlbumArtTask>) oTag;
						if (null != taskRef){
							
							AlbumArtLoader.AlbumArtTask task = taskRef.get();
							if (null != task){
								
								task.cancel(true);
								
							}
							
						}
						
						convertView.setTag(null);
						
					}
				}
				
			}
			
			View view = null;

			if (null == convertView){
				final LayoutInflater inflater = LayoutInflater.from(this.context);
				view = inflater.inflate(R.layout.playlist_item_layout, parent, false);
			}else{
			 	view = convertView;
			}

			// getCount is 0 when playlist is null, so rows are only bound while a playlist exists.
			if (null != playlist) {
				
				final Song song = playlist.getSong(position);

				final TextView titleView = view.findViewById(R.id.textViewTitle);
				final TextView artistView = view.findViewById(R.id.textViewArtist);
				final ImageView sleeveView = view.findViewById(R.id.imageViewSleeve);

				titleView.setText(song.getTitle());

				// The literal "<unknown>" artist is replaced with the localized unknown-artist
				// text.
				if ("<unknown>".equals(song.getArtist())){
					artistView.setText(R.string.unknown_artist);
				}else{
					artistView.setText(song.getArtist());
				}

				//tag the sleeve with the row position it is loaded for
				sleeveView.setTag(Long.valueOf(position));
				
				//use a weak reference so we do not create memory leaks
				WeakReference<AlbumArtLoader.AlbumArtTask> taskRef = new WeakReference<AlbumArtLoader.AlbumArtTask>(
						AlbumArtLoader.loadAlbumArt(context, AlbumArtLoader.albumArtUri(song.getAlbumId()),sleeveView, Long.valueOf(position)));
				
				// Stored so the next getView that reuses this row can cancel the load.
				view.setTag(taskRef);
				
				
				ImageView removeView = view.findViewById(R.id.imageViewDeleteSong);
				// Each binding installs a fresh listener that captures this position; after a
				// successful removal it sends the player command, then shows a toast.
				removeView.setOnClickListener(new View.OnClickListener() {
		        	
					@Override
		            public void onClick(View v) {
						if (playlist != null){
							if (playlist.removeSongAtIndex(position)) {
								sendPlayerCommand();
								Toast.makeText(context, R.string.toast_playlist_song_removed, Toast.LENGTH_SHORT).show();
							}
							
						}else{
							Toast.makeText(context, R.string.toast_playlist_song_remove_error, Toast.LENGTH_SHORT).show();
						}
		            }
				
				});
				// The icon is visible only in edit mode, and rows pick up a change of mode only
				// when they are rebound.
				removeView.setVisibility( editMode ? View.VISIBLE : View.GONE );
				
				
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			showPlayDialog(position);
		}

	}
	
	

}
