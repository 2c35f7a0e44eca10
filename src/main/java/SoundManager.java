import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Sound through the host's MMAPI: one player for each sound file /s&lt;id&gt;.wav that ships, ids 0 up
 * to GameCanvas.musicSound, the looped music. A sound that fails to play is skipped.
 */
public final class SoundManager {
    static Player[] players;

    static void init(GameCanvas canvas) {
        // One slot for each id from 0 to musicSound; an id with no file stays null, and play, stop
        // and pause skip it.
        Player[] created = new Player[GameCanvas.musicSound + 1];
        for (int id = 0; id < created.length; id++) {
            try {
                InputStream in = canvas.getClass().getResourceAsStream(new StringBuffer().append("/s").append(id).append(".wav").toString());
                if (in != null) {
                    created[id] = Manager.createPlayer(in, "audio/x-wav");
                    if (id == GameCanvas.musicSound) {
                        // -1 loops the music until it is stopped.
                        created[id].setLoopCount(-1);
                    }
                    // Prefetching now takes the resource loading out of the first play.
                    created[id].prefetch();
                }
            } catch (Exception e) {
                created[id] = null;
            }
        }
        // Set only after the loop, so players is null or full length, never half built.
        players = created;
    }

    static void play(int id) {
        try {
            Player player = players[id];
            if (player != null) {
                // Stop and rewind first, so a sound still playing starts over from its beginning.
                player.stop();
                player.setMediaTime(0L);
                player.start();
            }
        } catch (Exception e) {}
    }

    static void stopAll() {
        if (players != null) {
            for (int id = 0; id < players.length; id++) {
                try {
                    if (players[id] != null) {
                        players[id].stop();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Pauses the music; stop keeps its position, so resume goes on from there.
     */
    static void pause() {
        try {
            if (players != null && players[GameCanvas.musicSound] != null) {
                players[GameCanvas.musicSound].stop();
            }
        } catch (Exception e) {}
    }

    /**
     * Unlike the others, a failure here is thrown on to the caller.
     */
    static void resume() throws MediaException {
        if (players != null && players[GameCanvas.musicSound] != null) {
            players[GameCanvas.musicSound].start();
        }
    }
}
