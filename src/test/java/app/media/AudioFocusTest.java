/*
 * Checks audio focus handling through Robolectric's shadow AudioManager, which records focus
 * requests and abandons instead of acting on them. AudioFocusHelper's requests and releases are
 * read back from the shadow's last request and last abandoned listener. The focus listener that
 * RunnerBackgroundService registers is called by hand, and the intent it starts is fed back into
 * the service. VolumeFader is stepped by advancing the main looper's clock, since its volume
 * changes wait on that clock.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.pelvivio.aps.runner.service.RunnerBackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio focus: voice cues and music share one focus, a focus change reaches the run service, and
 * the music ducks by fading its volume.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {

    private Application app;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test reads this shadow to inspect the calls made to the system, not real focus
        // state.
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void voiceCuesAndMusicHoldOneFocusUntilBothLetGo() {
        AudioFocusHelper focus = new AudioFocusHelper(app);
        // voice cues (1) let other players duck, music (2) takes the focus for itself
        assertTrue(focus.requestFocus(1));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        // The second request becomes the last recorded one, so its hint and stream are what the
        // shadow now reports.
        assertTrue(focus.requestFocus(2));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);

        // Releasing the voice cues while the music still holds the focus abandons nothing, so the
        // shadow has no abandoned listener yet.
        assertTrue(focus.releaseFocus(1));
        assertNull(audio.getLastAbandonedAudioFocusListener());
        // Only the release by the last holder abandons the focus, and the listener it abandons is
        // the helper itself.
        assertTrue(focus.releaseFocus(2));
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
        // A release for an owner that never requested focus returns false.
        assertFalse(focus.releaseFocus(3));
    }

    @Test
    public void losingTheFocusPausesTheRunMusicAndRegainingItResumes() {
        // Grants the storage permission and installs one song, so "all songs" has a track for the
        // service's player to start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeMediaStore.install().addSong("Alpha", "Ann", 1, "First", 10, 1, true);
        ServiceController<RunnerBackgroundService> service = Robolectric.buildService(RunnerBackgroundService.class).create();
        List<Integer> player = new ArrayList<>();
        // The handler runs on the main looper, so replies arrive only when that looper is idled;
        // it keeps only the playing and paused states.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            // 131075 playing, 131076 paused
            if (msg.arg1 == 131075 || msg.arg1 == 131076) {
                player.add(msg.arg1);
            }
            return true;
        }));
        // as the run screen starts the music: player on, "all songs"
        service.withIntent(new Intent(app, RunnerBackgroundService.class).putExtra("EXTRA_MESSENGER", client)
                .putExtra("EXTRA_PLAYER_COMMAND", 102)).startCommand(0, 1);
        service.withIntent(new Intent(app, RunnerBackgroundService.class).putExtra("EXTRA_PLAYER_COMMAND", 5)
                .putExtra("EXTRA_PLAYER_LONG_PARAM", -1L)).startCommand(0, 2);
        // Idling delivers the queued work so the player starts; after that the shadow holds the
        // service's focus request and its listener can be taken from it.
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager.OnAudioFocusChangeListener focusListener = audio.getLastAudioFocusRequest().listener;
        // Drops the start-up reports so only the reaction to the focus changes is checked.
        player.clear();

        // the system takes the focus (a call), then gives it back
        shadowOf(app).clearStartedServices();
        // The listener does not touch the player itself: it starts the service with the change in
        // AUDIO_FOCUS_CHANGED. Robolectric only records startService calls, so the test takes that
        // intent and passes it back to the service.
        for (int change : new int[] {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN}) {
            focusListener.onAudioFocusChange(change);
            Intent toService = shadowOf(app).getNextStartedService();
            assertEquals(change, toService.getIntExtra("AUDIO_FOCUS_CHANGED", 0));
            service.withIntent(toService).startCommand(0, 3);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A loss followed by a gain gives exactly one paused report and then one playing report.
        assertEquals("[131076, 131075]", player.toString());
        service.destroy();
    }

    @Test
    public void duckingFadesTheMusicToATenthAndBack() {
        MediaPlayer music = new MediaPlayer();
        // The fader changes the player's volume only in steps posted to the main looper, so
        // nothing happens until the clock is advanced.
        VolumeFader fader = new VolumeFader(music);
        // 500 ms ramps in 20 ms steps; the level runs 1.0 -> 0.8 and back, heard as 10^(5 level) / 10^5
        fader.fadeOut();
        // 600 ms is past the 500 ms ramp, so the level has reached 0.8, which gives 10^(5 * 0.8) /
        // 10^5 = 10^-1 = 0.1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0.1f, shadowOf(music).getLeftVolume(), 1e-4f);
        fader.fadeIn();
        // at 260 ms the level is 0.8 + 0.2 * 260 / 500 = 0.904, heard as 10^-0.48
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(260));
        // 10^-0.48 is about 0.3311, so the fade-in has not yet reached full volume.
        assertEquals(0.3311f, shadowOf(music).getRightVolume(), 1e-4f);
        // 260 + 340 = 600 ms is past the ramp again, so the level is back at 1.0, heard as 10^0 =
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(340));
        assertEquals(1f, shadowOf(music).getLeftVolume(), 1e-4f);
    }
}
