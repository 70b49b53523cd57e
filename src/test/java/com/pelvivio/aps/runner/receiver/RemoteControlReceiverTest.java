/*
 * Drives RemoteControlReceiver with MEDIA_BUTTON intents carrying KeyEvents and checks which
 * player command it starts RunnerBackgroundService with. command() takes that started intent and
 * delivers it to a service controller, so the player's replies reach the Messenger registered in
 * startPlaying and land in the player list. setUp installs a media store with two songs, giving
 * "all songs" something to play and skip. Button tests call startPlaying first, since without a
 * running service the receiver starts nothing.
 */
package com.pelvivio.aps.runner.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.KeyEvent;

import com.pelvivio.aps.runner.service.RunnerBackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.media.FakeMediaStore;

/**
 * Headset and media buttons: the MEDIA_BUTTON broadcasts the receiver gets become player commands
 * to the run service.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {

    /**
     * The reply codes the service sends in msg.arg1; only these three are recorded.
     */
    private static final int MESSAGE_TYPE_PLAYER_PLAYING = 131075;
    private static final int MESSAGE_TYPE_PLAYER_PAUSED = 131076;
    private static final int MESSAGE_TYPE_PLAYER_TRACKCHANGED = 131079;

    /** Event times only grow: the receiver drops an event that is not newer than the last one. */
    private static long eventTime = 1_000_000L;

    private Application app;
    private ServiceController<RunnerBackgroundService> service;
    /**
     * Player replies in arrival order: "playing", "paused" or a track string such as "2/2 Bravo".
     */
    private final List<String> player = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two songs, so that skipping from the first lands on Bravo, the second.
        FakeMediaStore store = FakeMediaStore.install();
        store.addSong("Alpha", "Ann", 1, "First", 10, 1, true);
        store.addSong("Bravo", "Ann", 1, "First", 10, 2, true);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The run service playing "all songs", as the run screen starts it. */
    private void startPlaying() {
        // Only create() runs here; every command reaches the service through send.
        service = Robolectric.buildService(RunnerBackgroundService.class).create();
        // The Handler runs on the main looper, so replies are recorded only when send idles that
        // looper.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.arg1 == MESSAGE_TYPE_PLAYER_PLAYING) {
                player.add("playing");
            } else if (msg.arg1 == MESSAGE_TYPE_PLAYER_PAUSED) {
                player.add("paused");
            } else if (msg.arg1 == MESSAGE_TYPE_PLAYER_TRACKCHANGED && msg.getData().getString("BUNDLE_KEY_STRING_PARAMETER") != null) {
                player.add(msg.getData().getString("BUNDLE_KEY_STRING_PARAMETER"));
            }
            return true;
        }));
        // The Messenger goes with the first command, so replies to the second one already reach
        // the list.
        send(new Intent(app, RunnerBackgroundService.class).putExtra("EXTRA_MESSENGER", client)
                .putExtra("EXTRA_PLAYER_COMMAND", 102));
        send(new Intent(app, RunnerBackgroundService.class).putExtra("EXTRA_PLAYER_COMMAND", 5)
                .putExtra("EXTRA_PLAYER_LONG_PARAM", -1L));
        // Start-up replies and start records are cleared, so each test sees only what its buttons
        // cause.
        player.clear();
        shadowOf(app).clearStartedServices();
    }

    private void send(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        // Idling after each command delivers the service's replies before the test asserts on
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void button(int action, int keyCode, int repeat) {
        eventTime += 10;
        // Each event's down time is 10 ms before its event time, and each event is 10 ms newer
        // than the previous one.
        KeyEvent event = new KeyEvent(eventTime - 10, eventTime, action, keyCode, repeat);
        // A new receiver handles every event, so whatever it remembers between events lives beyond
        // a single instance; the stale-event check depends on that.
        new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
    }

    /**
     * One press is a down event followed by an up event with no repeats.
     */
    private void press(int keyCode) {
        button(KeyEvent.ACTION_DOWN, keyCode, 0);
        button(KeyEvent.ACTION_UP, keyCode, 0);
    }

    /** The player command the receiver handed to the run service, or null. */
    private Integer command() {
        // Returns null when the receiver started nothing. Otherwise the intent must target the run
        // service, is handed to it so the player reacts, and its command extra is returned (0 if
        // absent).
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        assertEquals(RunnerBackgroundService.class.getName(), intent.getComponent().getClassName());
        send(intent);
        return intent.getIntExtra("EXTRA_PLAYER_COMMAND", 0);
    }

    @Test
    public void thePlayPauseButtonPausesTheMusicAndResumesIt() {
        startPlaying();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The play/pause key and the headset hook both give command 10: the first pauses, the
        // second resumes, hence "[paused, playing]".
        assertEquals(Integer.valueOf(10), command());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(Integer.valueOf(10), command());
        assertEquals("[paused, playing]", player.toString());
    }

    @Test
    public void holdingTheHeadsetButtonSkipsToTheNextSongOnce() {
        startPlaying();
        // Thirteen down events with repeat counts 0..12 stand for the button held down.
        for (int repeat = 0; repeat <= 12; repeat++) {
            button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, repeat);
        }
        // The hold yields a single command 4, which moves the player to the second song and keeps
        // it playing.
        assertEquals(Integer.valueOf(4), command());
        // letting go after the hold is no press
        button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0);
        assertNull(command());
        assertEquals("[2/2 Bravo, playing]", player.toString());

        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(Integer.valueOf(3), command());
        // an event no newer than the last one handled is dropped
        KeyEvent stale = new KeyEvent(0, eventTime - 5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, stale));
        assertNull(command());
    }

    @Test
    public void buttonsDoNotStartTheServiceWhenNoRunIsOn() {
        // No service was started in this test, so there is no active instance.
        assertFalse(RunnerBackgroundService.hasActiveInstances());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertNull(command());
    }
}
