/*
 * Covers SoundPlayer three ways: menu music through the running MIDlet and its options screen, the
 * preemption rule called on its statics, and MIDI loading from the BGM pak through a stream that
 * reads in short pieces. The last two set statics themselves and read back what SoundPlayer
 * stored.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The menus play their music at the chosen sound level, and level 0 is silent. */
public class SoundTest {
    @Test
    public void menuMusicPlaysAgainAfterItsTuneHasEndedAndStopsWhenSwitchedOff() {
        Phone.toMainMenu(true);
        assertEquals(1, GameCanvas.soundLevel);
        Phone.waitFor("the menu music", () -> SoundPlayer.currentTrack == 0 && SoundPlayer.isCurrentTrackPlaying());
        // The tune must end first, so that raising the level to 2 below shows the menu music
        // starting again.
        Phone.waitFor("the end of the tune", () -> !SoundPlayer.isCurrentTrackPlaying());
        Phone.press("down");
        Phone.press("down");
        Phone.press("down");
        Phone.press("fire");
        Phone.waitFor("options", () -> GameCanvas.currentMode == 22);
        Phone.press("down");
        Phone.press("right");
        assertEquals(2, GameCanvas.soundLevel);
        Phone.waitFor("the menu music again", () -> SoundPlayer.currentTrack == 0 && SoundPlayer.isCurrentTrackPlaying());
        Phone.press("left");
        Phone.press("left");
        assertEquals(0, GameCanvas.soundLevel);
        Phone.sleep(500);
        assertEquals(-1, SoundPlayer.currentTrack);
        assertFalse(SoundPlayer.isCurrentTrackPlaying());
    }

    @Test
    public void aRequestReplacesOnlyATrackOfNoHigherPriority() {
        // Four empty player slots mean nothing plays: track 3 may preempt, while track -1 never
        // may.
        SoundPlayer.players = new javax.microedition.media.Player[4];
        assertTrue("nothing plays", SoundPlayer.canPreempt(3, 0));
        assertFalse("no track", SoundPlayer.canPreempt(-1, 0));
        SoundPlayer.currentTrack = 3;
        SoundPlayer.pending = false;
        // Track 3 is current but its slot holds no player, so a request for track 0 at priority 1
        // is expected to be left pending.
        SoundPlayer.requestTrack(0, 1);
        assertTrue("a click that has ended holds the menu track back no more", SoundPlayer.pending);
        assertEquals(0, SoundPlayer.requestedTrack);
    }

    @Test
    public void tunesReadInShortPiecesAreReadWhole() throws IOException {
        GameCanvas.openResource(SoundPlayer.BGM_PAK_FILE);
        // A resource stream, such as one from a compressed archive, may return fewer bytes than asked for.
        GameCanvas.inputStream = new FilterInputStream(GameCanvas.inputStream) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Every bulk read is capped at 50 bytes, so loadMidi must keep reading until it
                // holds an entry's whole size.
                return super.read(b, off, Math.min(len, 50));
            }
        };
        SoundPlayer.loadMidi(5);
        SoundPlayer.loadMidi(6);
        GameCanvas.closeStream();
        byte[] pak = new byte[GameCanvas.dataBase + GameCanvas.entryOffsets[GameCanvas.entryOffsets.length - 1]];
        new DataInputStream(GameCanvas.class.getResourceAsStream(SoundPlayer.BGM_PAK_FILE)).readFully(pak);
        for (int track = 5; track <= 6; track++) {
            // Each track starts at dataBase plus its entry offset and spans its entry size in the
            // reference bytes filled by readFully.
            int start = GameCanvas.dataBase + GameCanvas.entryOffsets[track];
            assertArrayEquals(Arrays.copyOfRange(pak, start, start + GameCanvas.entrySizes[track]), SoundPlayer.midiData[track]);
        }
    }
}
