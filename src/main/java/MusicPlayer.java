import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping MIDI player built from a resource. Playback errors, such as a
 * machine with no sound device, are printed and never reach the caller.
 */
public final class MusicPlayer {
    private Player player;
    /** Config.setMusicVolume sets its level; null when the device has no volume control. */
    VolumeControl volume;

    public MusicPlayer(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            volume = (VolumeControl) player.getControl("VolumeControl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Music at level 0 stays silent. */
    public final void play() {
        if (player == null || Config.musicVolume == 0) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
