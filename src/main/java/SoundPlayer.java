/*
 * Plays one sound at a time from byte arrays cached per id in a shared table. Static fields hold
 * the single active Player and the id and mode it was started with. loadSoundBank fills a slot
 * from a resource, playSound stops the current player and builds a MIDI or AMR one from the slot's
 * bytes, and stopSound or releaseSound tear it down. A mode-1 request cannot interrupt a running
 * mode-0 sound, and a sound already playing is not restarted.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer extends SoundBase {
    public static int playingId = -1;
    public static int playingMode = -1;

    public static Player player = null;
    /**
     * Indexed by sound id, so valid ids run from 0 to 20; a null slot means nothing is loaded for
     * that id.
     */
    public static byte[][] soundData = new byte[21][];

    SoundPlayer() {
    }

    SoundPlayer(SoundInfo info, int sx, int sy) {
        super(info, sx, sy);
    }

    /**
     * Negative ids are ignored; the resource is opened before reading, and the bytes read for
     * soundId go into the slot of the same number.
     */
    static void loadSoundBank(String fileName, int soundId) throws Exception {
        if (soundId < 0) {
            return;
        }

        ResourceLoader.openResource(fileName);
        byte[] raw = ResourceLoader.readResource(soundId);
        storeSoundData(raw, soundId);
        System.gc();
    }

    private static void storeSoundData(byte[] data, int soundId) throws Exception {
        soundData[soundId] = data;
    }

    /**
     * Closes the active player even when it belongs to another id, so whatever is playing stops
     * too.
     */
    public static final void releaseSound(int soundId) {
        soundData[soundId] = null;
        playingId = -1;
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }

        System.gc();
    }

    static void playSound(int mode, int id) {
        // Modes 0 and 1 are dropped when sound is disabled; any other mode ignores that setting.
        if (id < 0 || mode == 0 && !SoundSettings.isSoundEnabled()) {
            return;
        }

        if (id < 0 || mode == 1 && !SoundSettings.isSoundEnabled()) {
            return;
        }

        if (ResourceLoader.soundSuppressed) {
            return;
        }

        // While a sound plays, a mode-1 request yields to a mode-0 sound and the same id is not
        // restarted: playing id 3, then playSound(0, 3), returns here.
        if (player != null && player.getState() == Player.STARTED) {
            if (mode == 1 && playingMode == 0 || playingId == id) {
                return;
            }
        }

        // A successful stop resets playingId to -1, so the id checks below pass.
        stopSound(playingId);

        try {
            if (SoundPlayer.soundData[id] != null && SoundPlayer.playingId != id) {
                // Standard MIDI files start with the "MThd" header; everything else is treated as AMR.
                if (SoundPlayer.soundData[id][0] == 77 && SoundPlayer.soundData[id][1] == 84
                        && SoundPlayer.soundData[id][2] == 104 && SoundPlayer.soundData[id][3] == 100) {
                    player = Manager.createPlayer(new ByteArrayInputStream(SoundPlayer.soundData[id]), "audio/midi");
                } else {
                    player = Manager.createPlayer(new ByteArrayInputStream(SoundPlayer.soundData[id]), "audio/amr");
                }
            }

            if (player != null && SoundPlayer.playingId != id) {
                player.realize();
                player.prefetch();
                player.start();
                playingId = id;
                playingMode = mode;
            }
        } catch (Exception ex) {
            // Any failure while creating or starting, including a slot shorter than four bytes,
            // discards the player.
            SoundPlayer.stopSound(playingId);
            player = null;
        }
    }

    /**
     * The id only filters out negatives; the answer reflects whichever sound the shared player
     * holds.
     */
    protected static boolean isPlaying(int id) {
        if (id < 0 || player == null) {
            return false;
        }

        if (player.getState() == Player.STARTED) {
            return true;
        }

        return false;
    }

    static void stopSound(int id) {
        if (id < 0 || player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            System.gc();
            playingId = -1;
        } catch (Exception ex) {
            return;
        }
    }

    static void stopAll() {
        // Any non-negative id works, as stopSound uses it only to skip negatives; playingId is
        // reset again in case stopping threw.
        SoundPlayer.stopSound(0);
        playingId = -1;
    }
}
