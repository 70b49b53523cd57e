/*
 * Lists the artists in the external media store, sorted by artist key, with their track counts, so
 * the user can add all of an artist's songs to the playlist passed in the launching intent, or
 * play them. onCreate builds the PlaylistSongs helper and the list. The context menu and each
 * row's add button call addToPlaylist, while a row tap or the play item calls playArtist.
 * playArtist fills a static bundle that onPrepareDialog hands to the player dialog. A consent
 * prompt raised during an add returns through onActivityResult with request code 100, and the add
 * is then repeated for pendingItemId.
 */
package com.pelvivio.aps.runner.ui.view.player;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.AudioManager;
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

import app.media.PlaylistSongs;

public class TabArtistsActivity extends ListActivity
{
	private TransparentActionBar actionBar;
	private Cursor cursor;
	private ArtistsAdapter adapter;
	/**
	 * Static bundle shared across instances, holding the ids of the artist last chosen for play.
	 */
	private static Bundle pendingSongsBundle;
	private PlaylistSongs playlistHelper;
	/**
	 * Artist id of the latest menu pick or add press; 0 means there is nothing to retry.
	 */
	private long pendingItemId;

	/**
	 * The count of songs added picks the toast: 0 or no helper gives the error text, 1 the single
	 * text, and e.g. 12 the plural text formatted with 12. Only a RecoverableSecurityException on
	 * Android 10 or later leads to the consent prompt. Other security exceptions there are
	 * rethrown, and below Android 10 they are dropped.
	 */
	public void addToPlaylist(long artistId)
	{
		try
		{
			int iTracks = (this.playlistHelper != null) ? this.playlistHelper.addArtistSongs(artistId) : 0;

			if(iTracks==0)
				Toast.makeText(this, R.string.toast_playlist_songs_add_error,Toast.LENGTH_SHORT).show();
			else if(iTracks==1)
				Toast.makeText(this, R.string.toast_playlist_song_added,Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, getString(R.string.toast_playlist_songs_added,iTracks),Toast.LENGTH_SHORT).show();
		}
		catch(SecurityException e)
		{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			{
				if(e instanceof android.app.RecoverableSecurityException)
				{
					android.app.RecoverableSecurityException rse =
							(android.app.RecoverableSecurityException) e;

					IntentSender sender = rse.getUserAction().getActionIntent().getIntentSender();
					try
					{
						// Must stay equal to the 100 checked in onActivityResult.
						startIntentSenderForResult(sender, 100, //TODO: 100 human readable constant
								null, 0, 0, 0, null);
					}
					catch(IntentSender.SendIntentException e1)
					{
						Log.e(TabArtistsActivity.class.getSimpleName(), "caught: SendIntentException");
					}
				}
				else
					throw new RuntimeException(e.getMessage(), e);
			}
			//else Can't do anything else here.
		}
	}

	/**
	 * Does nothing when the helper returns null ids. Otherwise the bundle is replaced before
	 * showDialog(1) so the prepared dialog sees this artist's songs.
	 */
	protected void playArtist(long artistId)
	{
		long[] artistSongs = this.playlistHelper.getArtistSongIds(artistId);
		if(artistSongs != null)
		{
			pendingSongsBundle = new Bundle();
			pendingSongsBundle.putLongArray("songs", artistSongs);
			try
			{
				showDialog(1);
			}
			catch(Exception ignored) {}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Retried only when access was granted; pendingItemId is set from the context menu and
		// the add button.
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
		// Saved first so that, if adding triggers the consent prompt, the retry uses this artist.
		pendingItemId = info.id;
		switch (item.getItemId())
		{
		case 1:
			this.playArtist(info.id);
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

        setContentView(R.layout.tab_artists_layout);

        // No extras means no target playlist, so the activity finishes early and skips the rest of
        // setup.
        if(this.getIntent().getExtras() != null)
		{
            long playlistId = this.getIntent().getExtras().getLong("EXTRA_PLAYLIST_ID", -2L);
            String playlistName = this.getIntent().getExtras().getString("EXTRA_PLAYLIST_NAME");
            this.playlistHelper = new PlaylistSongs(this, playlistId, ((playlistName != null) ? playlistName : ""), false);
		}
		else
		{
            this.playlistHelper = null;
            Toast.makeText(this, R.string.toast_playlist_info_missing, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
		}

        // The result stays -2 unless something else sets it; nothing in this class does.
        this.setResult(-2);

        this.actionBar = this.findViewById(R.id.actionBar);
        this.actionBar.setTitle(this.getResources().getString(R.string.playlist_add_artists,this.playlistHelper.getName()), true);
        this.actionBar.refresh();
        String[] columns = new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
        // All artist rows, with _ID required by CursorAdapter and NUMBER_OF_TRACKS used for each
        // row's detail line.
        this.cursor = this.managedQuery(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Artists.ARTIST_KEY);
        this.startManagingCursor(this.cursor);
        this.adapter = this.new ArtistsAdapter(this, this.cursor, true);

        ListView listView = this.getListView();
		listView.setAdapter(this.adapter);
		listView.setEmptyView(this.findViewById(R.id.linearLayouytEmptyPlaylist));
		// A row tap goes to the adapter's onItemClick, which plays that artist.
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
		// The header reuses the row's artist text, including the unknown-artist substitution.
		menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.textViewArtist)).getText());
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	switch(id)
    	{
    	// Dialog 1 is the only dialog this activity creates itself.
    	case 1: //Now playing
    		return new SongPlayerDialog(this);
    	}
    	return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the playlist helper once the activity is gone.
        super.onDestroy();
        if(this.playlistHelper != null)
        	this.playlistHelper.close();
    }

    /**
     * Passes the stored ids to the player dialog on each showing, starting with a final argument
     * of 0; without a bundle, the superclass prepares the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	switch(id)
    	{
    	case 1: //Now playing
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
     * Binds artist rows to the artist name, a track-count line and an add button; these rows have
     * no album art.
     */
    private class ArtistsAdapter extends CursorAdapter implements AdapterView.OnItemClickListener
    {
		public ArtistsAdapter(Context context, Cursor c, boolean autoRequery)
		{
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
			final long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
			int tracks = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
			TextView artistView = view.findViewById(R.id.textViewArtist);
			TextView tracksView = view.findViewById(R.id.textViewDetails);

			// The literal "<unknown>" is shown as the localized unknown-artist text.
			if("<unknown>".equals(artist))
				artistView.setText(R.string.unknown_artist);
			else
				artistView.setText(artist);

			// 0 and 1 use fixed strings; e.g. 7 formats the plural string with 7.
			if(tracks==0)
				tracksView.setText(R.string.artist_no_song);
			else if(tracks==1)
				tracksView.setText(R.string.artist_one_song);
			else
				tracksView.setText(getString(R.string.artist_songs,tracks));

			ImageView add = view.findViewById(R.id.imageViewAddSong);
			// Rebound listeners capture the current row's id and record it in pendingItemId for a
			// possible consent retry.
			add.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					pendingItemId = artistId;
					addToPlaylist(artistId);
				}});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
        	return getLayoutInflater().inflate(R.layout.artists_item_layout, parent, false);
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
		{
			// The id passed in is the row's artist _ID.
			playArtist(id);
		}
    }
}
