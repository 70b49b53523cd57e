/*
 * Lists every media-store item flagged as music, sorted by title key, so the user can add single
 * songs to the playlist passed in the launching intent or play one in a dialog. onCreate builds a
 * PlaylistSongs helper for the adds. A row tap or the play menu item fills a static bundle with
 * one song id, and onPrepareDialog passes that bundle to the player dialog. A recoverable security
 * exception during an add records the song id and starts a consent prompt with request code 100.
 * onActivityResult repeats the add when the result is OK.
 */
package com.pelvivio.aps.runner.ui.view.player;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.widget.SongPlayerDialog;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

import java.lang.ref.WeakReference;

import app.media.AlbumArtLoader;
import app.media.PlaylistSongs;

public class TabSongsActivity extends ListActivity
{
	private TransparentActionBar actionBar;
	private Cursor cursor;
	private SongsAdapter adapter;
	/**
	 * Static, shared by all instances; holds a one-element id array for the song last chosen for
	 * play.
	 */
	private static Bundle pendingSongsBundle;
	private PlaylistSongs playlistHelper;
	/**
	 * Song id to retry after consent; set by a context-menu pick and also inside addToPlaylist's
	 * consent path.
	 */
	private long pendingItemId;

	/**
	 * addSong's boolean result picks the toast, and a missing helper counts as failure. On Android
	 * 10 or later, only a recoverable exception leads to the prompt; others are rethrown. Below
	 * Android 10 the exception is dropped.
	 */
	public void addToPlaylist(long songId)
	{
		try
		{
			if(this.playlistHelper != null && this.playlistHelper.addSong(songId))
				Toast.makeText(this, R.string.toast_playlist_song_added,Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, R.string.toast_playlist_songs_add_error,Toast.LENGTH_SHORT).show();
		}
		catch(SecurityException e)
		{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			{
				if(e instanceof android.app.RecoverableSecurityException)
				{
					android.app.RecoverableSecurityException rse =
							(android.app.RecoverableSecurityException) e;

					// Recording the id here means the retry targets this song even when the add
					// came from the row button, which does not set pendingItemId itself.
					pendingItemId = songId;
					IntentSender sender = rse.getUserAction().getActionIntent().getIntentSender();
					try
					{
						// 100 is the request code onActivityResult checks before retrying.
						startIntentSenderForResult(sender, 100, //TODO: 100 human readable constant
								null, 0, 0, 0, null);
					}
					catch(IntentSender.SendIntentException e1)
					{
						Log.e(TabSongsActivity.class.getSimpleName(), "caught: SendIntentException");
					}
				}
				else
					throw new RuntimeException(e.getMessage(), e);
			}
			//else Can't do anything else here.
		}
	}

	protected void playSong(long songId)
	{
		// Wraps the one id in an array because the dialog's setup takes an array of song ids. The
		// bundle is replaced before showDialog(1) so a reused dialog plays this song.
		pendingSongsBundle = new Bundle();
		pendingSongsBundle.putLongArray("songs", new long[]{songId});
		try
		{
			showDialog(1);
		}
		catch(Exception ignored) {}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The retry runs only when access was granted, for the song whose add asked for it.
		if(requestCode==100 && resultCode==RESULT_OK)
		{
			if(pendingItemId > 0)
				this.addToPlaylist(pendingItemId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Stored before acting, so a consent retry from this menu targets the chosen song.
		pendingItemId = info.id;
		switch (item.getItemId())
		{
		case 1:
			this.playSong(info.id);
			break;
		case 2:
			this.addToPlaylist(info.id);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_songs_layout);

        // Without extras the activity finishes at once, so no query or adapter is created.
        if(this.getIntent().getExtras() != null)
		{
            long playlistId = this.getIntent().getExtras().getLong("EXTRA_PLAYLIST_ID", -2L);
            String playlistName = this.getIntent().getExtras().getString("EXTRA_PLAYLIST_NAME");
            this.playlistHelper = new PlaylistSongs(this, playlistId, ((playlistName != null) ? playlistName : ""), false);
		}
		else
		{
            playlistHelper = null;
            Toast.makeText(this, R.string.toast_playlist_info_missing, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
		}

        // The result is -2 from here on; nothing else in this class sets it.
        this.setResult(-2);

        this.actionBar = this.findViewById(R.id.actionBar);
        this.actionBar.setTitle(this.getResources().getString(R.string.playlist_add_songs,this.playlistHelper.getName()), true);
        this.actionBar.refresh();

        String[] columns = new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID };
        // The IS_MUSIC=1 filter keeps only items the media store flags as music. ALBUM_ID is
        // fetched to find each song's art.
        this.cursor = this.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE_KEY);
        this.startManagingCursor(this.cursor);
        this.adapter = this.new SongsAdapter(this, this.cursor, true);
        
        ListView listView = this.getListView();
		listView.setAdapter(this.adapter);
		// The empty view appears when no music rows match.
		listView.setEmptyView(this.findViewById(R.id.linearLayouytEmptyPlaylist));
		listView.setOnItemClickListener(this.adapter);
		listView.setOnCreateContextMenuListener(this);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		menu.add(0, 1, 0, R.string.context_menu_play);
		menu.add(0, 2, 0, R.string.context_menu_add);
		// The header shows the row's displayed title text.
		menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.textViewTitle)).getText());
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	switch(id)
    	{
    	case 1: //Now playing
    		return new SongPlayerDialog(this);
    	}
    	return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the helper and closes the cursor if it is still open.
        super.onDestroy();
        if(this.playlistHelper != null)
        	this.playlistHelper.close();
        if(this.cursor != null && !this.cursor.isClosed())
        	this.cursor.close();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	switch(id)
    	{
    	case 1: //Now playing
    		// Each showDialog(1) passes the stored one-song array to setup, with a final argument
    		// of 0. With no bundle, the superclass prepares the dialog.
    		if(pendingSongsBundle != null && dialog instanceof SongPlayerDialog)
    		{
    			long[] selection = pendingSongsBundle.getLongArray("songs");
    			((SongPlayerDialog)dialog).setup(this.getString(R.string.dialog_playing), this.playlistHelper, selection, 0);
    			return;
    		}
    		break;
    	}
    	super.onPrepareDialog(id, dialog);
    }

    /**
     * Binds song rows. The row tag holds a weak reference to the art task, and the sleeve tag
     * holds the song id.
     */
    private class SongsAdapter extends CursorAdapter implements AdapterView.OnItemClickListener
    {
		public SongsAdapter(Context context, Cursor c, boolean autoRequery)
		{
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Cancel any album art load still running for this recycled row
			if(view != null && view.getTag() != null && view.getTag() instanceof WeakReference)
			{
				@SuppressWarnings("unchecked")
				WeakReference<AlbumArtLoader.AlbumArtTask> wr = (WeakReference<AlbumArtLoader.AlbumArtTask>)view.getTag();
				AsyncTask<?,?,?> task = (wr != null) ? wr.get() : null;
				if(task!=null)
					task.cancel(true);

				// Cleared so that only the new task set below is referenced from this row.
				view.setTag(null);
			}

			final long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			TextView titleView = view.findViewById(R.id.textViewTitle);
			TextView artistView = view.findViewById(R.id.textViewArtist);
			ImageView sleeveView = view.findViewById(R.id.imageViewSleeve);

			// Titles are shown as stored, with no unknown-value substitution; only the artist is
			// replaced.
			titleView.setText(title);

			if("<unknown>".equals(artist))
				artistView.setText(R.string.unknown_artist);
			else
				artistView.setText(artist);

			// Unlike albums, art is requested for every song with no art-path check, using the
			// song's album id for the URI and the song id as the last argument.
			sleeveView.setTag(songId);
			view.setTag(new WeakReference<AlbumArtLoader.AlbumArtTask>(
					AlbumArtLoader.loadAlbumArt(context, AlbumArtLoader.albumArtUri(albumId),
							sleeveView, songId)));

			ImageView add = view.findViewById(R.id.imageViewAddSong);
			// The listener captures this row's song id; pendingItemId is set later in
			// addToPlaylist only if consent is needed.
			add.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					addToPlaylist(songId);
				}});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
        	// Only inflates the row layout; data is filled in bindView.
        	return getLayoutInflater().inflate(R.layout.songs_item_layout, parent, false);
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
		{
			// The id passed in is the song's _ID, which playSong wraps in a one-element array.
			playSong(id);
		}
    }
}
