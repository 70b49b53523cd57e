/*
 * Lists the albums in the device's external media store, sorted by album key, so the user can add
 * all of an album's songs to the playlist named in the launching intent, or play them in a dialog.
 * A PlaylistSongs helper built in onCreate does both the adding and the song-id lookup. A row's
 * add button and the context menu's add item both go through addToPlaylist. A row tap and the play
 * item go through playAlbum, which stores the ids in a static bundle that onPrepareDialog reads
 * when dialog 1 is shown. When an add needs user consent on Android 10 or later, the system prompt
 * is started with request code 100, and onActivityResult repeats the add for pendingItemId.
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

import app.media.AlbumArtLoader;
import app.media.PlaylistSongs;

import java.lang.ref.WeakReference;

public class TabAlbumsActivity extends ListActivity
{
	private TransparentActionBar actionBar;
	/**
	 * Album rows from the media store; onDestroy closes it if it is still open.
	 */
	private Cursor cursor;
	private AlbumsAdapter adapter;
	/**
	 * Static, so it is shared by every instance of this activity; holds the song ids of the last
	 * album chosen for play until the dialog is prepared.
	 */
	private static Bundle pendingSongsBundle;
	private PlaylistSongs playlistHelper;
	/**
	 * Album id of the latest context-menu pick or add-button press; the default 0 means no retry,
	 * since the retry needs a value above 0.
	 */
	private long pendingItemId;

	/**
	 * Shows a toast chosen by the count returned: 0 (also when playlistHelper is null) gives the
	 * error text, 1 the single-song text, and e.g. 5 formats the plural text with 5. On Android 10
	 * or later, a recoverable security exception starts its consent prompt; any other security
	 * exception is rethrown wrapped in a RuntimeException. Below Android 10 the exception ends the
	 * call with no toast.
	 */
	public void addToPlaylist(long albumId)
	{
		try
		{
			int iTracks = (this.playlistHelper != null) ? this.playlistHelper.addAlbumSongs(albumId) : 0;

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
						// Request code 100 must match the check in onActivityResult, or the add is
						// never repeated after consent.
						startIntentSenderForResult(sender, 100, //TODO: 100 human readable constant
								null, 0, 0, 0, null);
					}
					catch(IntentSender.SendIntentException e1)
					{
						Log.e(TabAlbumsActivity.class.getSimpleName(), "caught: SendIntentException");
					}
				}
				else
					throw new RuntimeException(e.getMessage(), e);
			}
			//else Can't do anything else here.
		}
	}

	/**
	 * A null id array shows nothing. Otherwise the static bundle is replaced before showDialog(1),
	 * because onPrepareDialog reads it on every showing, so a reused dialog still gets the new
	 * songs. Exceptions from showDialog are swallowed.
	 */
	protected void playAlbum(long albumId)
	{
		long[] albumSongs = this.playlistHelper.getAlbumSongIds(albumId);
		if(albumSongs != null)
		{
			pendingSongsBundle = new Bundle();
			pendingSongsBundle.putLongArray("songs", albumSongs);
			try
			{
				showDialog(1);
			}
			catch(Exception ignored) {}
		}
	}

	/**
	 * Retries the last add after the user granted access in the prompt; a refusal does not retry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode==100 && resultCode==RESULT_OK)
		{
			// pendingItemId is set by a context menu pick or by a row's add button before the add
			// runs.
			if(pendingItemId > 0)
				this.addToPlaylist(pendingItemId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Stored before either action runs, so a consent retry targets this album even if the pick
		// was play.
		pendingItemId = info.id;
		// Item ids 1 and 2 are the ones added in onCreateContextMenu.
		switch (item.getItemId())
		{
		case 1:
			this.playAlbum(info.id);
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

        setContentView(R.layout.tab_albums_layout);

        // Without extras there is no playlist to add to, so the activity shows a toast and
        // finishes before any view or query is set up.
        if(this.getIntent().getExtras() != null)
		{
            // A missing id falls back to -2; a null name becomes "" so the title can still be
            // formatted.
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

        // The result is set to -2 before anything else happens, and nothing else in this class
        // changes it.
        this.setResult(-2);

        this.actionBar = this.findViewById(R.id.actionBar);
        this.actionBar.setTitle(this.getResources().getString(R.string.playlist_add_albums, this.playlistHelper.getName()), true);
        this.actionBar.refresh();
        String[] columns = new String[]{ MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART };
        // No selection, so every album row is returned. The _ID column is required because
        // CursorAdapter looks up rows by a column named _id.
        this.cursor = this.managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
        this.startManagingCursor(this.cursor);
        // Auto-requery lets the list refresh when the album content changes.
        this.adapter = this.new AlbumsAdapter(this, this.cursor, true);

        ListView listView = this.getListView();
		listView.setAdapter(this.adapter);
		// The empty layout is shown when the cursor has no rows.
		listView.setEmptyView(this.findViewById(R.id.linearLayouytEmptyPlaylist));
		// The adapter is also the click listener, so a row tap plays that album.
		listView.setOnItemClickListener(this.adapter);
		listView.setOnCreateContextMenuListener(this);

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		menu.add(0, 1, 0, R.string.context_menu_play);
		menu.add(0, 2, 0, R.string.context_menu_add);
		// The header uses the row's displayed title, so the localized unknown-album text appears
		// here too.
		menu.setHeaderTitle(((TextView)info.targetView.findViewById(R.id.textViewTitle)).getText());
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	switch(id)
    	{
    	// 1 is the only dialog id created here; any other id is passed to the superclass.
    	case 1: //Now playing
    		return new SongPlayerDialog(this);
    	}
    	return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(this.playlistHelper != null)
        	this.playlistHelper.close();
        if(this.cursor != null && !this.cursor.isClosed())
        	this.cursor.close();
    }

    /**
     * Runs on every showDialog(1) and hands the bundle's song ids to setup with a final argument
     * of 0. With no bundle yet, the superclass handles it.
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
     * Binds album rows. The row view's tag holds a weak reference to its pending art task, and the
     * sleeve image's tag holds the album id.
     */
    private class AlbumsAdapter extends CursorAdapter implements AdapterView.OnItemClickListener
    {

		public AlbumsAdapter(Context context, Cursor c, boolean autoRequery)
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

				// The tag is cleared so a row whose new album has no art path does not keep the
				// old task reference.
				view.setTag(null);
			}

			final long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
			String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
			String albumArtPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
			TextView titleView = view.findViewById(R.id.textViewTitle);
			TextView artistView = view.findViewById(R.id.textViewArtist);
			ImageView sleeveView = view.findViewById(R.id.imageViewSleeve);

			// The literal "<unknown>" value is replaced by the localized unknown-album string.
			if("<unknown>".equals(album))
				titleView.setText(R.string.unknown_album);
			else
				titleView.setText(album);

			if("<unknown>".equals(artist))
				artistView.setText(R.string.unknown_artist);
			else
				artistView.setText(artist);

			sleeveView.setTag(albumId);
			// A null or empty art path shows the default art at once. Otherwise the art loads from
			// the album's art URI, and the task is kept in a weak reference so a later rebind can
			// cancel it.
			if(albumArtPath != null && !"".equals(albumArtPath))
				view.setTag(new WeakReference<AlbumArtLoader.AlbumArtTask>(
						AlbumArtLoader.loadAlbumArt(context, AlbumArtLoader.albumArtUri(albumId),
								sleeveView, albumId)));
			else
				sleeveView.setImageBitmap(AlbumArtLoader.defaultAlbumArt(context));

			ImageView add = view.findViewById(R.id.imageViewAddSong);
			// A new listener is set on every bind so it captures this row's album id. It also sets
			// pendingItemId so a consent retry adds this album.
			add.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					pendingItemId = albumId;
					addToPlaylist(albumId);
				}});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
        	// Only inflates the layout; all row data is filled in bindView, so recycled rows reuse
        	// the layout unchanged.
        	return getLayoutInflater().inflate(R.layout.albums_item_layout, parent, false);
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
		{
			// The id passed in is the row's _ID value, which is the album id.
			playAlbum(id);
		}
    }
}
