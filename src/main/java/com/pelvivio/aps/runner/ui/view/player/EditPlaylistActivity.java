/*
 * Builds a three-tab screen for adding content to one playlist, where each tab runs its own child
 * activity. onCreate reads the playlist id and name from the launching intent. It then builds one
 * intent per tab that forwards the same two extras, so every child activity works on the same
 * playlist. createTab turns each intent into a tab spec with a custom inflated indicator, and the
 * specs are then added to the tab host.
 */
package com.pelvivio.aps.runner.ui.view.player;

import android.app.TabActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.flurry.android.FlurryAgent;

public class EditPlaylistActivity extends TabActivity {
	
	/**
	 * Set to -2 when the intent has no extras or no id extra; the value is passed unchanged to all
	 * three tabs.
	 */
	private long playlistId;
	private String playlistName;
	
	/**
	 * Inflates the indicator from the tab host's own context so the label and icon come from the
	 * item layout instead of the default indicator; the tag names the tab inside the host.
	 */
	private TabHost.TabSpec createTab(Intent tabIntent, String tag, String label, int icon) {
		
		View tabIndicator = LayoutInflater.from(
				getTabHost().getContext()).inflate(R.layout.view_tab_item_no_bubble, null);
		((TextView) tabIndicator.findViewById(R.id.tab_text)).setText(label);
		((ImageView) tabIndicator.findViewById(R.id.tab_icon)).setImageResource(icon);
		return  getTabHost().newTabSpec(tag).setIndicator(tabIndicator).setContent(tabIntent);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_playlist_layout);
        
        // Without extras it cannot tell which playlist to edit, so it shows a toast and requests
        // finish; finish does not return, so the tabs below are still built with id -2 and an
        // empty name.
        if(getIntent().getExtras() != null) {
        	this.playlistId = getIntent().getExtras().getLong("EXTRA_PLAYLIST_ID", -2);
        	this.playlistName = getIntent().getExtras().getString("EXTRA_PLAYLIST_NAME");
        	
        }else {
        	
        	this.playlistId = -2;
        	this.playlistName = "";
        	Toast.makeText(this, R.string.toast_playlist_info_missing, Toast.LENGTH_SHORT).show();
        	
        	//finish!
        	this.finish();
        	
        }
        
        getResources();
        
        TabHost tabHost = getTabHost();
        
        // Tab for Artists
        Intent artistsIntent = new Intent(this, TabArtistsActivity.class)
        			.putExtra("EXTRA_PLAYLIST_ID", playlistId)
        			.putExtra("EXTRA_PLAYLIST_NAME", playlistName);
        TabHost.TabSpec artistsTab = createTab(artistsIntent, "tabArtists", this.getString(R.string.tab_label_artists),R.drawable.selector_ic_tab_artists); 
        
        // Tab for Songs
        Intent songsIntent = new Intent(this,TabSongsActivity.class)
        			.putExtra("EXTRA_PLAYLIST_ID", playlistId)
        			.putExtra("EXTRA_PLAYLIST_NAME", playlistName);
        TabHost.TabSpec songsTab = createTab(songsIntent,"tabSongs", this.getString(R.string.tab_label_songs),R.drawable.selector_ic_tab_songs); 
        
        // Tab for Albums
        Intent albumsIntent = new Intent(this, TabAlbumsActivity.class)
        			.putExtra("EXTRA_PLAYLIST_ID", playlistId)
        			.putExtra("EXTRA_PLAYLIST_NAME", playlistName);
        TabHost.TabSpec albumsTab = createTab(albumsIntent,"tabAlbums", this.getString(R.string.tab_label_albums),R.drawable.selector_ic_tab_albums);
        
        // The order of addTab calls, not the order the specs were built in, sets the tab order:
        // albums, songs, then artists.
        tabHost.addTab(albumsTab);
        tabHost.addTab(songsTab);        
        tabHost.addTab(artistsTab);
        
        // While this screen is in front, the hardware volume keys change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Logs one analytics event each time the screen is created.
        FlurryAgent.logEvent("MUSIC_PLAYLIST_EDIT");
	}
	
}
