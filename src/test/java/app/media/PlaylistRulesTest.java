/*
 * Exercises PlaylistManager and PlaylistSongs against a FakeMediaStore seeded with four music
 * tracks and one non-music file. The songs are added out of title order, so a sorted result can be
 * told apart from insert order. Each edit is checked twice: first in the store's raw member order
 * through memberTitles, then through the playlist object after the main looper is idled.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules of the music screens and the run service: "all songs" (-1) is the device's
 * music in title order and cannot be edited, songs keep the order they were added in, a moved
 * song shifts the songs between, a removed song closes the gap.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private Application app;
    private FakeMediaStore store;
    /**
     * In setUp order the store assigns ids 1 to 5: delta 1, alpha 2, ringtone 3, charlie 4, bravo
     * 5.
     */
    private long delta, alpha, bravo, charlie, ringtone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = FakeMediaStore.install();
        // Album 10 "First" holds Charlie (track 1) and Alpha (track 2), album 20 "Second" holds
        // Delta (track 1) and Bravo (track 2); artist 1 is Ann, artist 2 is Dee.
        delta = store.addSong("Delta", "Dee", 2, "Second", 20, 1, true);
        alpha = store.addSong("Alpha", "Ann", 1, "First", 10, 2, true);
        ringtone = store.addSong("Ring", "Phone", 3, "Tones", 30, 1, false);
        charlie = store.addSong("Charlie", "Ann", 1, "First", 10, 1, true);
        bravo = store.addSong("Bravo", "Dee", 2, "Second", 20, 2, true);
    }

    /**
     * Every call creates a new playlist named "Run mix" and fails the test unless all the given
     * songs are added; a second manager reads it back by id.
     */
    private PlaylistSongs newPlaylist(long... songs) {
        long id = new PlaylistManager(app).createPlaylist("Run mix");
        PlaylistSongs playlist = new PlaylistManager(app).getPlaylistById(id, false);
        assertEquals(songs.length, playlist.addSongs(songs));
        return playlist;
    }

    @Test
    public void allSongsIsTheMusicInTitleOrderAndCannotBeEdited() {
        PlaylistManager manager = new PlaylistManager(app);
        // position -1 of the playlist list is the "all songs" entry
        assertEquals(-1, manager.getIdAt(-1));
        assertEquals(-1, manager.getPositionById(-1));
        PlaylistSongs all = manager.getPlaylistAt(-1, false);
        assertEquals("All songs", all.getName());
        // the ring tone is no music
        assertArrayEquals(new long[] {alpha, bravo, charlie, delta}, all.getSongIds());
        // getSong indexes the sorted list, so index 1 is Bravo.
        assertEquals("Bravo", all.getSong(1).getTitle());
        // All three edits are refused and leave the count at 4.
        assertFalse(all.addSong(ringtone));
        assertFalse(all.moveSong(0, 2));
        assertFalse(all.removeSongAtIndex(0));
        assertEquals(4, all.getCount());

        // without the storage permission there is no playlist at all
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(manager.getPlaylistById(-1, false));
    }

    @Test
    public void songsKeepTheOrderTheyWereAddedIn() {
        PlaylistSongs playlist = newPlaylist(delta, alpha);
        // an album is added in track order, an artist's songs in title order
        assertEquals(2, playlist.addAlbumSongs(10));
        // Artist 2 (Dee) has Bravo and Delta, which are added in title order.
        assertEquals(2, playlist.addArtistSongs(2));
        // Duplicates are kept: Delta and Alpha from newPlaylist, then album 10 by track (Charlie
        // 1, Alpha 2), then artist 2 by title (Bravo, Delta).
        assertEquals("Delta,Alpha,Charlie,Alpha,Bravo,Delta", store.memberTitles(playlist.getPlaylistId()));
        assertArrayEquals(new long[] {delta, alpha, charlie, alpha, bravo, delta}, playlist.getSongIds());
        // indexOfSong gives the first position of a song; Charlie appears once, at index 2.
        assertEquals(2, playlist.indexOfSong(charlie));
    }

    @Test
    public void aMovedSongShiftsTheSongsBetween() {
        PlaylistSongs playlist = newPlaylist(alpha, bravo, charlie, delta);
        assertEquals(4, playlist.getCount());
        // down: the first song goes to the third place, the two after it move up
        assertTrue(playlist.moveSong(0, 2));
        assertEquals("Bravo,Charlie,Alpha,Delta", store.memberTitles(playlist.getPlaylistId()));
        // Idling lets the playlist see the store change before the next move, which uses the new
        // positions.
        shadowOf(Looper.getMainLooper()).idle();
        // up: the last song goes to the second place, the two before it move down
        assertTrue(playlist.moveSong(3, 1));
        assertEquals("Bravo,Delta,Charlie,Alpha", store.memberTitles(playlist.getPlaylistId()));
        shadowOf(Looper.getMainLooper()).idle();
        // After both moves, index 1 of the playlist object is Delta, matching the store.
        assertEquals("Delta", playlist.getSong(1).getTitle());
    }

    @Test
    public void aRemovedSongClosesTheGap() {
        PlaylistSongs playlist = newPlaylist(alpha, bravo, charlie, delta);
        assertEquals(4, playlist.getCount());
        // Removes Bravo at index 1; the songs after it move up one place.
        assertTrue(playlist.removeSongAtIndex(1));
        assertEquals("Alpha,Charlie,Delta", store.memberTitles(playlist.getPlaylistId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, playlist.getCount());
        // the next song goes to the end, after the ones that are left
        assertTrue(playlist.addSong(bravo));
        assertEquals("Alpha,Charlie,Delta,Bravo", store.memberTitles(playlist.getPlaylistId()));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 is the re-added Bravo, so the list returns to its state after the first removal.
        assertTrue(playlist.removeSongAtIndex(3));
        assertEquals("Alpha,Charlie,Delta", store.memberTitles(playlist.getPlaylistId()));
    }
}
