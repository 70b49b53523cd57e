/*
 * Setters a music player bar exposes so a controller can push playback state into it.
 */
package playback;

/**
 * A music player bar as its playback controller sees it.
 */
public interface PlayerView {

    /**
     * Whether music playback is switched on (the music setting).
     */
    void setPlaybackActive(boolean active);

    /**
     * Whether the music is paused (or stopped) rather than playing.
     */
    void setPaused(boolean paused);

    /**
     * ServicePlaybackController shows the bar only when music is on and the storage permission is
     * held.
     */
    void setPlayerVisible(boolean visible);

    /**
     * @param artworkUri the album art of the song playing, or null for none
     */
    void setArtwork(String artworkUri);

    /**
     * @param title             the song playing, or null when none plays
     * @param playbackAvailable whether music can be played at all (setting on and storage
     *                          permission held)
     */
    void setTitle(String title, boolean playbackAvailable);
}
