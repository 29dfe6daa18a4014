import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound player.
 *
 * Runs its own playback thread.
 */
public final class SoundPlayer implements Runnable {
    /** The Constant bgm pak file. */
    public final static String BGM_PAK_FILE = "/BGM.pak";

    /** The MIDI data of each track. */
    public static byte[][] midiData;

    /** The MIDI players. */
    public static Player[] players;

    /** The current track. */
    public static int currentTrack = -1;

    /** The is the track enabled data. */
    public static boolean[] trackEnabled = {
        true, true, true, true, true, true, true, true, false, false, false, true, false, false, true, false, false, false, false, true
    };

    /** The track prio data. */
    public static byte[] trackPriority = {
        1, 1, 1, 0, 0, 4, 4, 0, 3, 2, 2, 2, 1, 3, 3, 0, 3, 0, 3, 4
    };
    /**
     * If this thread is running.
     */
    public boolean running = false;

    /** Anything waiting to be played? */
    public static volatile boolean pending = false;
    /** Requested track. */
    public static int requestedTrack;

    /**
     * MAIN constructor.
     *
     * Do load the players and MIDI data.
     */
    public SoundPlayer() {
        //Start the sound thread and raise the current thread to max priority.
        pending = false;
        // The thread starts before any MIDI is loaded. It acts only when pending is set, so
        // nothing plays during loading.
        new Thread(this).start();
        // This raises the calling thread, not the new sound thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        //Load Midi files from BGM.pak.
        GameCanvas.openResource(BGM_PAK_FILE);
        // Only players[0] is ever used; one track plays at a time.
        players = new Player[4];
        // 20 entries, matching the trackEnabled and trackPriority tables. Disabled tracks leave
        // midiData[i] null.
        for (int i = 0; i < 20; i++) {
            loadMidi(i);
        }

        GameCanvas.closeStream();
        System.gc();
    }
    //Loads MIDI file from BGM.pak, parameter selects file.

    /**
     * Loads the midi file.
     *
     * @param index the index
     */
    public static final void loadMidi(int index) {
        try {

            //Not enabled, ignore.
            if (!trackEnabled[index]) {
                return;
            }

            //Storage create
            if (midiData == null) {
                midiData = new byte[20][];
            }
            GameCanvas.seekEntry(index);
            {
                // The size comes from the pak entry table. The byte count readBytes returns is not
                // checked.
                int length = GameCanvas.entrySizes[index];
                midiData[index] = new byte[length];

                GameCanvas.readBytes(midiData[index], length);            //Load
            }
        } catch (Exception e) {
            // Load errors are only logged, leaving that track null or partly read.
            System.out.println("MIDI LOAD EXCEPTION : " + e);
        }
    }
    //When new Music needs to be played. Just whats next?

    /**
     * New track is needed.
     *
     * @param track the track
     * @param priority not used
     */
    public static final void requestTrack(int track, int priority) {
        synchronized (GameCanvas.soundLock) {
            //PLays current track? One that has ended holds nothing back.
            int current = isCurrentTrackPlaying() ? currentTrack : -1;
            if ((track != 0 || (current != 0 && current != 3)) && (track != 1 || (current != 1 && current != 3))) {
                requestedTrack = track;
                pending = true;
            }
        }
    }

    /**
     * Stop current track. No events happening right now?
     */
    public static final void stopPlayback() {
        synchronized (GameCanvas.soundLock) {
            // Copied so the log line names the track after currentTrack is cleared.
            int track = currentTrack;
            if (currentTrack == -1) {
                return;
            } else {
                try {
                    players[0].stop();
                    players[0].deallocate();
                    players[0].close();
                } catch (Exception e) {
                    System.out.println("Sound stop exception" + track + " " + e);
                }
                // Cleared even when stopping threw, so the next request can start a new player.
                players[0] = null;
                currentTrack = -1;
                return;
            }
        }
    }

    /**
     * If new track is important enough to be replacing the current one?
     *
     * @param requested the track which is wanted to be played
     * @param current the current track
     * @return true, if can preempt
     */
    public static final boolean canPreempt(int requested, int current) {
        // -1 never preempts. Equal priority wins, so track 5 can replace track 19 (both 4), but
        // track 3 (0) cannot replace a playing track 0 (1).
        if (requested == -1) {
            return false;
        } else {
            if (!isTrackPlaying(current)) {
                return true;
            } else if (trackPriority[requested] >= trackPriority[current]) {
                return true;
            } else {
                return false;
            }
        }
    }
    //The SOUND THREAD METHOD!

    /**
     * Play the selected track.
     */
    public static final void playTrack() {
        synchronized (GameCanvas.soundLock) {
            pending = false;
            // Every path breaks, so this body runs at most once.
            do {
                if (!canPreempt(requestedTrack, currentTrack)) {
                    break;
                } else {
                    try {
                        // && binds tighter than ||, so the last three tests together mean "same
                        // track already started". A sound level of 0 blocks all playback.
                        if (!trackEnabled[requestedTrack]
                                || GameCanvas.soundLevel == 0
                                || players == null
                                || requestedTrack < 0
                                || requestedTrack >= 20
                                || requestedTrack == currentTrack
                                && players[0] != null
                                && players[0].getState() == Player.STARTED) {
                            break;
                        }
                        // Re-enters soundLock, which Java allows because locks are reentrant.
                        // Because this nulls players[0], a fresh player is always built below.
                        stopPlayback();
                        try {
                            if (players[0] == null) {
                                players[0] = Manager.createPlayer(new ByteArrayInputStream(midiData[requestedTrack]), "audio/midi");
                                players[0].realize();
                                players[0].prefetch();
                            }
                            players[0].start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Set even if start failed, so isCurrentTrackPlaying then reports false.
                        currentTrack = requestedTrack;
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
            while(true);
        }
    }

    public final void run() {
        // A second call returns at once, so only one polling loop runs.
        if (running) {
            return;
        }
        running = true;
        do {
            if (pending) {
                playTrack();
            }
            try {
                // Requests are picked up within about 100 ms.
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        }
        while(true);
    }

    /**
     * Checks if given track is playing?
     *
     * @param trackNum the track to be checked
     * @return true, if the track is playing
     */
    public static final boolean isTrackPlaying(int trackNum) {
        if (trackNum == -1) {
            return false;
        }
        // Reports on players[0] alone, whatever trackNum is, as long as it is not -1.
        if (players != null) {
            if (players[0] != null) {
                if (players[0].getState() == Player.STARTED) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * If the Currently selected track is actually playing?
     *
     * @return true, if is current track playing
     */
    public static final boolean isCurrentTrackPlaying() {
        if (currentTrack != -1 && isTrackPlaying(currentTrack)) {
            return true;
        }
        return false;
    }
}
