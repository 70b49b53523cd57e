/*
 * Plays raw audio resources through one MediaPlayer and releases that player when playback
 * completes or stops; the next play call creates a new one. A queue of resource ids is played by
 * chaining: each completion starts the next id on the same player, and the player is released
 * after the last one. The volume, on a 0–100 scale, is squared into the player's gain. The
 * listener hears of each new player and of every stop.
 */
package app.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

public class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer player;
    /**
     * Set when setting up a resource begins and cleared on completion, on stop, or when start
     * fails. isPlaying reports this flag, not the MediaPlayer's own state.
     */
    private volatile boolean prepared;
    private PlaybackListener listener;
    /**
     * A value of 0 skips playback entirely in playResourceQueue. It starts at 100.
     */
    private int volume;

    public interface PlaybackListener {
        void onPlaybackStopped();

        void onPlayerInit();
    }

    public VoicePlayer() {
        initPlayer();
        this.volume = 100;
    }

    /**
     * Does nothing while a player exists. The listener is told before the new player is created.
     */
    private void initPlayer() {
        if (this.player == null) {
            this.prepared = false;
            if (this.listener != null) {
                this.listener.onPlayerInit();
            }
            this.player = new MediaPlayer();
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.player.setOnPreparedListener(this);
            this.player.setOnCompletionListener(this);
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isPlaying() {
        return this.prepared && this.player != null;
    }

    public void stop() {
        if (this.player != null) {
            stopAndRelease();
        }
    }

    /**
     * Releasing here means the next play call has to build a fresh player through initPlayer.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.listener != null) {
            this.listener.onPlaybackStopped();
        }
        this.player.release();
        this.player = null;
        this.prepared = false;
    }

    /**
     * Starts playback once the player reports it is prepared. If start fails, prepared is cleared
     * and the listener is told playback stopped.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
        } catch (IllegalStateException e) {
            this.prepared = false;
            if (this.listener != null) {
                this.listener.onPlaybackStopped();
            }
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is notified even when no player exists, and prepared is cleared in either case.
     */
    public void stopAndRelease() {
        if (this.listener != null) {
            this.listener.onPlaybackStopped();
        }
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    public void playResource(Context context, int resourceId) {
        playResourceQueue(context, resourceId, null);
    }

    /**
     * The queue is consumed with poll, so the caller's list is emptied as playback goes on. A
     * missing resource is logged and reported to Crashlytics, and nothing plays.
     */
    public void playResourceQueue(final Context context, int resourceId, final LinkedList<Integer> queue) {
        if (this.volume > 0 && context != null) {
            if (this.player == null) {
                initPlayer();
            }
            String txt = "playFromResource " + resourceId;
            AssetFileDescriptor assetFile = null;
            try {
                assetFile = context.getResources().openRawResourceFd(resourceId);
            } catch (Resources.NotFoundException e) {
                Log.e("TrainerVoice", txt, e);
                com.crashlytics.android.Crashlytics.logException(e);
            }
            if (assetFile != null) {
                try {
                    // Set before reset, so isPlaying already reports true while the data source is
                    // loading.
                    this.prepared = true;
                    this.player.reset();
                    this.player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                    assetFile.close();
                    // Squaring makes the gain curve steeper. Volume 50 gives 2500 / 10000 = 0.25,
                    // and volume 100 gives 1.0.
                    float vol = (float) (this.volume * this.volume);
                    vol /= 10000.0f;
                    this.player.setVolume(vol, vol);
                    this.player.prepare();
                    // With nothing queued, completion goes to onCompletion, which releases the
                    // player.
                    if (queue == null || queue.size() == 0) {
                        this.player.setOnCompletionListener(this);
                    } else {
                        // Play the queued resources one after another
                        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (queue.peek() != null) {
                                    VoicePlayer.this.playResourceQueue(context, ((Integer) queue.poll()).intValue(), queue);
                                } else {
                                    VoicePlayer.this.onCompletion(mp);
                                }
                            }
                        });
                    }
                } catch (IllegalArgumentException e2) {
                    Log.e("TrainerVoice", "playFromResource failed", e2);
                } catch (IllegalStateException e3) {
                    Log.e("TrainerVoice", "playFromResource failed", e3);
                } catch (IOException e4) {
                    Log.e("TrainerVoice", "playFromResource failed", e4);
                } catch (NullPointerException e5) {
                    Log.e("TrainerVoice", "playFromResource failed", e5);
                }
            }
        }
    }
}
