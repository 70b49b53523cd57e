/*
 * Opens a three-tab editor for one playlist, with album, song and artist tabs, each hosting its
 * own activity launched with the same playlist id and name. The id and name come from the launch
 * extras. With no extras at all, the id is -2 and the name is empty, a toast reports the missing
 * information and finish is requested. Each tab indicator is a custom view built by createTab.
 */
package com.pelvivio.aps.runner.activities;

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

    private String playlistName;
    private long playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_playlist_layout);

        if (getIntent().getExtras() != null) {
            // When extras exist but lack the id, the same -2 default is used, and a missing name
            // comes back as null.
            playlistId = getIntent().getExtras().getLong("EXTRA_PLAYLIST_ID", -2L);
            playlistName = getIntent().getExtras().getString("EXTRA_PLAYLIST_NAME");
        }
        else {
            playlistId = -2L;
            playlistName = "";
            Toast.makeText(this, R.string.toast_playlist_info_missing, Toast.LENGTH_SHORT).show();
            finish();
        }

        getResources();
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;

        Intent albumsIntent = new Intent(this, TabAlbumsActivity.class)
            .putExtra("EXTRA_PLAYLIST_ID", playlistId)
            .putExtra("EXTRA_PLAYLIST_NAME", playlistName);
        spec = createTab(albumsIntent, "tabAlbums", getString(R.string.tab_label_albums), R.drawable.selector_ic_tab_albums);
        tabHost.addTab(spec);

        Intent songsIntent = new Intent(this, TabSongsActivity.class)
            .putExtra("EXTRA_PLAYLIST_ID", playlistId)
            .putExtra("EXTRA_PLAYLIST_NAME", playlistName);
        spec = createTab(songsIntent, "tabSongs", getString(R.string.tab_label_songs), R.drawable.selector_ic_tab_songs);
        tabHost.addTab(spec);
        
        Intent artistsIntent = new Intent(this, TabArtistsActivity.class)
        .putExtra("EXTRA_PLAYLIST_ID", playlistId)
        .putExtra("EXTRA_PLAYLIST_NAME", playlistName);
        spec = createTab(artistsIntent, "tabArtists", getString(R.string.tab_label_artists), R.drawable.selector_ic_tab_artists);
        tabHost.addTab(spec);
        
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        FlurryAgent.logEvent("MUSIC_PLAYLIST_EDIT");
    }

    /**
     * Inflates the no-bubble tab layout, fills in its text and icon, and pairs it with the tab's
     * activity intent under the given tag.
     */
    private TabHost.TabSpec createTab(Intent tabIntent, String tabId, String tabLabel, int iconResId) {
        View view = LayoutInflater.from(getTabHost().getContext()).inflate(R.layout.view_tab_item_no_bubble, null);
        ((TextView) view.findViewById(R.id.tab_text)).setText(tabLabel);
        ((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(iconResId);
        return getTabHost().newTabSpec(tabId).setIndicator(view).setContent(tabIntent);
    }

}
