/*
 * Drives the music screens end to end against a fake media store seeded with four songs, and
 * checks both the stored playlists and what the run service reports. Each screen is built from the
 * intent the previous screen started, or from a tab's content intent, instead of being launched by
 * navigation. When a test starts the run service, a Messenger handler collects every track-change
 * title into tracks, so assertions on playing order read that list. The send and idle helpers
 * drain the main looper after each step, so replies and posted updates arrive before the next
 * assertion. tearDown destroys the service only when a test started it.
 */
package com.pelvivio.aps.runner.ui.view.player;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.service.RunnerBackgroundService;
import com.pelvivio.aps.runner.views.TouchInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.FakeMediaStore;
import app.media.PlaylistManager;

/**
 * The music screens as the run screen opens them: the playlist list (new, select, delete, "all
 * songs"), a playlist's songs (list, reorder, remove) and the tabs that add the device's music,
 * and the run service that plays the chosen playlist. Each screen is drawn to
 * target/screens/music-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowManagedDialogActivity.class)
public class PlaylistScreensTest {

    /**
     * The handler compares this value with each message's arg1 and ignores every other message
     * type.
     */
    private static final int MESSAGE_TYPE_PLAYER_TRACKCHANGED = 131079;

    private Application app;
    private FakeMediaStore store;
    /**
     * Ids returned by addSong for three of the four seeded songs; Delta's id is not kept because
     * no test refers to it directly.
     */
    private long alpha, bravo, charlie;
    /**
     * Stays null unless startRunService ran, which is why tearDown checks it before destroying.
     */
    private ServiceController<RunnerBackgroundService> service;
    /**
     * Titles in the order the service reported them, each written as position/count and title,
     * e.g. "1/2 Charlie".
     */
    private final List<String> tracks = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions and a mounted external state are set before any screen or store
        // exists, since every screen here reads the device's music.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The sixth addSong argument orders songs within an album: in "Second", Bravo has 1 and
        // Delta 2, so the albums tab adds Bravo before Delta.
        store = FakeMediaStore.install();
        alpha = store.addSong("Alpha", "Ann", 1, "First", 10, 2, true);
        bravo = store.addSong("Bravo", "Dee", 2, "Second", 20, 1, true);
        charlie = store.addSong("Charlie", "Ann", 1, "First", 10, 1, true);
        store.addSong("Delta", "Dee", 2, "Second", 20, 2, true);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The run service as the run screen holds it, with the track titles it reports collected. */
    private void startRunService() {
        // Only created here; every start command, the first one included, goes through send.
        service = Robolectric.buildService(RunnerBackgroundService.class).create();
        // The handler runs on the main looper, so replies are delivered when idle() drains it.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.arg1 == MESSAGE_TYPE_PLAYER_TRACKCHANGED) {
                tracks.add(msg.getData().getString("BUNDLE_KEY_STRING_PARAMETER"));
            }
            return true;
        }));
        // The first command carries only the client messenger, which later track-change messages
        // are sent to.
        send(new Intent(app, RunnerBackgroundService.class).putExtra("EXTRA_MESSENGER", client));
    }

    private void send(Intent intent) {
        // Every command uses flags 0 and start id 1, and idle() follows so its replies are
        // delivered.
        service.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // Runs only the work that is due now; delayed messages such as the end of a song need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // Passing no recycled view builds a fresh row from the adapter's current data, so it
        // reflects changes made since the list was drawn.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowTitle(ListView list, int position, int titleId) {
        return ((TextView) row(list, position).findViewById(titleId)).getText().toString();
    }

    private Intent nextStarted(Activity activity, Class<?> expected) {
        // Consumes the started intent; if no activity was started, next is null and the comparison
        // below throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private long selectedPlaylist() {
        // The -2 default tells "never stored" apart from the -1 written after the selected
        // playlist is deleted.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("settings_playlist", -2);
    }

    @Test
    public void aPlaylistMadeFromTwoSongsIsListedAndPlayedInThatOrder() throws Exception {
        // The service is running before the screens open, so it can report the first track once a
        // playlist is chosen.
        startRunService();
        // the run screen opens the playlists with the one chosen so far
        Intent open = new Intent(app, PlaylistManagerActivity.class).putExtra("EXTRA_PLAYLIST_ID", -2L);
        // -2 is the same value selectedPlaylist returns when nothing has been stored.
        PlaylistManagerActivity manager = Robolectric.buildActivity(PlaylistManagerActivity.class, open).setup().get();
        ListView playlists = manager.getListView();
        // With no playlists yet there are only two rows: "new playlist" at 0 and "All songs" at 1.
        assertEquals(2, playlists.getAdapter().getCount());
        assertEquals("All songs", rowTitle(playlists, 1, R.id.textViewText1));
        // Counts all four seeded songs.
        assertEquals("4 songs", ((TextView) row(playlists, 1).findViewById(R.id.textViewText2)).getText().toString());
        screenshot(manager, "music-playlists");

        // "new playlist" asks for a name, makes the playlist, selects it and opens it
        playlists.performItemClick(row(playlists, 0), 0, 0);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextPlaylistName)).setText("Run mix");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The name dialog's OK leads to the details screen for the playlist just made, and the new
        // id is read from that intent.
        Intent details = nextStarted(manager, PlayListDetailsActivity.class);
        long runMix = details.getLongExtra("EXTRA_PLAYLIST_ID", -2);
        assertEquals("Run mix", details.getStringExtra("EXTRA_PLAYLIST_NAME"));
        assertEquals(runMix, selectedPlaylist());

        PlayListDetailsActivity songs = Robolectric.buildActivity(PlayListDetailsActivity.class, details).setup().get();
        assertEquals(0, songs.getListView().getAdapter().getCount());
        screenshot(songs, "music-playlist-empty");
        songs.findViewById(R.id.buttonAddContent).performClick();
        Intent edit = nextStarted(songs, EditPlaylistActivity.class);
        assertEquals(runMix, edit.getLongExtra("EXTRA_PLAYLIST_ID", -2));

        // the songs tab lists the device's music by title; Charlie is added, then Alpha
        EditPlaylistActivity tabs = Robolectric.buildActivity(EditPlaylistActivity.class, edit).setup().get();
        TabHost tabHost = tabs.getTabHost();
        // A tab's content intent is used to build its activity directly, since the tab host does
        // not start it here.
        Intent songsTab = shadowOf(shadowOf(tabHost).getSpecByTag("tabSongs")).getContentAsIntent();
        TabSongsActivity library = Robolectric.buildActivity(TabSongsActivity.class, songsTab).setup().get();
        ListView music = library.getListView();
        // Rows are sorted by title, Alpha 0, Bravo 1, Charlie 2, Delta 3, so Charlie is clicked
        // first and Alpha second.
        assertEquals("Charlie", rowTitle(music, 2, R.id.textViewTitle));
        row(music, 2).findViewById(R.id.imageViewAddSong).performClick();
        assertEquals("Alpha", rowTitle(music, 0, R.id.textViewTitle));
        row(music, 0).findViewById(R.id.imageViewAddSong).performClick();
        screenshot(library, "music-add-songs");

        // back on the playlist: the two songs in the order they were added
        idle();
        ListView list = songs.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Charlie", rowTitle(list, 0, R.id.textViewTitle));
        assertEquals("Alpha", rowTitle(list, 1, R.id.textViewTitle));

        // the run screen has turned the player on and hands the newly chosen playlist to the
        // service (WorkoutActivity.onSharedPreferenceChanged: command 5 with the stored id)
        send(player(102));
        // The id passed is the one the name dialog stored, so it equals runMix.
        send(player(5).putExtra("EXTRA_PLAYER_LONG_PARAM", selectedPlaylist()));
        // Only the first song is reported once the playlist is handed over; the accept step then
        // starts the player.
        assertEquals(Arrays.asList("1/2 Charlie"), tracks);
        // accept on the playlists screen starts the player and goes back to the run
        shadowOf(app).clearStartedServices();
        // The accept button is found as the last visible ImageView inside the action bar.
        lastIcon(manager.findViewById(R.id.actionBar)).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(1, start.getIntExtra("EXTRA_PLAYER_COMMAND", 0));
        assertTrue(manager.isFinishing());
        // Forwarding the captured intent to the running service makes it start playing.
        send(start);
        // when the first song ends the second one plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(Arrays.asList("1/2 Charlie", "2/2 Alpha"), tracks);
    }

    @Test
    public void theAlbumsAndArtistsTabsAddWholeAlbumsAndArtists() throws Exception {
        // The playlist is made through PlaylistManager so the editor can be opened without going
        // through the playlists screen.
        long runMix = new PlaylistManager(app).createPlaylist("Run mix");
        // as the playlist screen opens it
        Intent edit = new Intent(app, EditPlaylistActivity.class).putExtra("EXTRA_PLAYLIST_ID", runMix)
                .putExtra("EXTRA_PLAYLIST_NAME", "Run mix");
        EditPlaylistActivity tabs = Robolectric.buildActivity(EditPlaylistActivity.class, edit).setup().get();
        // (Robolectric's TabHost records the tabs without drawing them, so no picture of this one)
        TabHost tabHost = tabs.getTabHost();
        assertEquals("tabAlbums", tabHost.getCurrentTabTag());

        Intent albumsTab = shadowOf(shadowOf(tabHost).getSpecByTag("tabAlbums")).getContentAsIntent();
        TabAlbumsActivity albums = Robolectric.buildActivity(TabAlbumsActivity.class, albumsTab).setup().get();
        ListView albumList = albums.getListView();
        // Albums are listed by name, "First" at 0 and "Second" at 1.
        assertEquals("Second", rowTitle(albumList, 1, R.id.textViewTitle));
        // an album comes in track order
        row(albumList, 1).findViewById(R.id.imageViewAddSong).performClick();
        assertEquals("2 songs added", ShadowToast.getTextOfLatestToast());
        screenshot(albums, "music-add-albums");

        Intent artistsTab = shadowOf(shadowOf(tabHost).getSpecByTag("tabArtists")).getContentAsIntent();
        TabArtistsActivity artists = Robolectric.buildActivity(TabArtistsActivity.class, artistsTab).setup().get();
        ListView artistList = artists.getListView();
        // Ann has two songs, Alpha and Charlie, so the details text reads "2 songs".
        assertEquals("Ann", rowTitle(artistList, 0, R.id.textViewArtist));
        assertEquals("2 songs", rowTitle(artistList, 0, R.id.textViewDetails));
        // an artist's songs come in title order
        row(artistList, 0).findViewById(R.id.imageViewAddSong).performClick();
        screenshot(artists, "music-add-artists");

        // Album "Second" in track order (Bravo, Delta), then Ann's songs in title order (Alpha,
        // Charlie).
        assertEquals("Bravo,Delta,Alpha,Charlie", store.memberTitles(runMix));
    }

    @Test
    public void aSongMovedOrRemovedOnThePlaylistScreenReachesTheService() throws Exception {
        long runMix = new PlaylistManager(app).createPlaylist("Run mix");
        // The songs are added in array order, so Alpha is first and the service reports "1/3
        // Alpha".
        new PlaylistManager(app).getPlaylistById(runMix, false).addSongs(new long[] {alpha, bravo, charlie});
        startRunService();
        send(player(102));
        send(player(5).putExtra("EXTRA_PLAYER_LONG_PARAM", runMix));
        assertEquals(Arrays.asList("1/3 Alpha"), tracks);

        // as the playlists screen opens it
        Intent details = new Intent(app, PlayListDetailsActivity.class).putExtra("EXTRA_PLAYLIST_ID", runMix)
                .putExtra("EXTRA_PLAYLIST_NAME", "Run mix");
        PlayListDetailsActivity songs = Robolectric.buildActivity(PlayListDetailsActivity.class, details).setup().get();
        ListView list = songs.getListView();
        assertEquals(3, list.getAdapter().getCount());
        // a tap plays the song in the "now playing" dialog
        list.performItemClick(row(list, 1), 1, bravo);
        Dialog nowPlaying = ShadowDialog.getLatestDialog();
        // Bravo's title and a visible "Pause" label show that the dialog is playing Bravo.
        assertTrue(texts(nowPlaying.getWindow().getDecorView()).containsAll(Arrays.asList("Bravo", "Pause")));
        screenshot(songs, "music-playlist");
        screenshot(nowPlaying.getWindow().getDecorView(), "music-now-playing");
        nowPlaying.dismiss();

        // Alpha dragged from the top to the bottom: the service keeps playing it, now as the third song
        shadowOf(app).clearStartedServices();
        // The drop listener is read from the private dropListener field because no drag gesture is
        // simulated.
        Field drop = TouchInterceptor.class.getDeclaredField("dropListener");
        drop.setAccessible(true);
        ((TouchInterceptor.DropListener) drop.get(list)).drop(0, 2);
        idle();
        assertEquals("Bravo", rowTitle(list, 0, R.id.textViewTitle));
        assertEquals("Alpha", rowTitle(list, 2, R.id.textViewTitle));
        // The reorder starts a service command, which is forwarded to the running service so it
        // updates the current song's position.
        send(shadowOf(app).getNextStartedService());
        assertEquals("3/3 Alpha", tracks.get(tracks.size() - 1));

        // edit mode shows a remove button on each song; Bravo is removed
        lastIcon(songs.findViewById(R.id.actionBar)).performClick();
        View first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageViewDeleteSong).getVisibility());
        screenshot(songs, "music-playlist-edit");
        first.findViewById(R.id.imageViewDeleteSong).performClick();
        idle();
        // Bravo was at row 0 after the move, so Charlie and Alpha remain, in that order.
        assertEquals("Charlie,Alpha", store.memberTitles(runMix));
        assertEquals(2, list.getAdapter().getCount());
        send(shadowOf(app).getNextStartedService());
        // Alpha is still the song playing, now 2 of 2.
        assertEquals("2/2 Alpha", tracks.get(tracks.size() - 1));
    }

    @Test
    public void deletingTheSelectedPlaylistSelectsAllSongs() throws Exception {
        PlaylistManager playlists = new PlaylistManager(app);
        long runMix = playlists.createPlaylist("Run mix");
        long hills = playlists.createPlaylist("Hills");
        // Run mix is stored as the selection before the screen opens, so its row starts out
        // marked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("settings_playlist", runMix).commit();
        Intent open = new Intent(app, PlaylistManagerActivity.class).putExtra("EXTRA_PLAYLIST_ID", runMix);
        PlaylistManagerActivity manager = Robolectric.buildActivity(PlaylistManagerActivity.class, open).setup().get();
        ListView list = manager.getListView();
        // new, all songs, then the playlists by name
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Hills", rowTitle(list, 2, R.id.textViewText1));
        // A visible icon marks the selected row, here Run mix at 3.
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.imageViewIcon).getVisibility());

        // a tap selects Hills
        list.performItemClick(row(list, 2), 2, hills);
        assertEquals(hills, selectedPlaylist());
        assertEquals(View.INVISIBLE, row(list, 3).findViewById(R.id.imageViewIcon).getVisibility());
        screenshot(manager, "music-playlists-selected");

        // its menu's delete, confirmed
        View hillsRow = row(list, 2);
        // No context menu is actually opened, so the anonymous menu item supplies the Hills row as
        // its menu info.
        manager.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 4) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(hillsRow, 2, hills);
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the selected playlist stores -1, and the "All songs" row at 1 takes the marker.
        assertEquals(-1, selectedPlaylist());
        assertEquals(3, list.getAdapter().getCount());
        // With Hills gone, Run mix moves up to row 2.
        assertEquals("Run mix", rowTitle(list, 2, R.id.textViewText1));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imageViewIcon).getVisibility());
    }

    /**
     * Every player command goes to the run service with its number in EXTRA_PLAYER_COMMAND.
     */
    private Intent player(int command) {
        return new Intent(app, RunnerBackgroundService.class).putExtra("EXTRA_PLAYER_COMMAND", command);
    }

    /** The texts shown under a view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only visible TextViews count, and children are visited depth first in child order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The right-most icon of a title bar. */
    private static View lastIcon(View view) {
        View found = null;
        // Later matches overwrite earlier ones, so the result is the last visible ImageView in
        // depth-first child order, or null if there is none.
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View icon = lastIcon(group.getChildAt(i));
                if (icon != null) {
                    found = icon;
                }
            }
        }
        return found;
    }

}
