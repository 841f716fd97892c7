/*
 * Loads a MIDI sequence's bytes once through the engine, then builds a new MMAPI Player from them
 * on every play or restart call. play first releases the sequence the engine records as current,
 * so starting one sequence ends the one registered before it. play and restart both register this
 * instance as engine.currentMidi. stop closes the player but keeps that reference, while release
 * also clears it. Every failure is swallowed.
 */
import javax.microedition.media.Player;

/**
 * Plays a MIDI sequence held in memory.
 */
public final class MidiPlayer {

    protected MidiPlayer(GameEngine engineRef, String id) {
        engine = engineRef;
        // Holds the bytes and length that play and restart wrap in a new ByteArrayInputStream each
        // time they create a player.
        midi = engine.loadMidi(id);
    }

    public final void play(int loop) {
        try {
            // Always loop indefinitely
            loopCount = -1;
            // release stops that player and sets engine.currentMidi to null; when it is this
            // instance, its own old player is closed here before the new one replaces it.
            if(engine.currentMidi != null) {
                engine.currentMidi.release();
            }
            player = javax.microedition.media.Manager.createPlayer(
                new java.io.ByteArrayInputStream(
                    midi.data, 0, midi.length
                ), "audio/midi");
            // Each preparation step has its own catch, so a failure in realize, setLoopCount,
            // prefetch or setMediaTime still reaches start(). Only errors from release,
            // createPlayer or start end the method early.
            try {
                player.realize();
            }
            catch (Exception ex) {
            }
            try {
                player.setLoopCount(loopCount);
            }
            catch (Exception ex1) {
            }
            try {
                player.prefetch();
            }
            catch (Exception ex2) {
            }
            try {
                player.setMediaTime(0L);
            }
            catch (Exception ex3) {
            }
            player.start();
            engine.currentMidi = this;
        }
        catch (Throwable t) {
        }
    }

    /**
     * Unlike play, does not release the engine's current sequence first, and it reuses loopCount
     * as play last set it.
     */
    public final void restart() {
        try {
            player = javax.microedition.media.Manager.createPlayer(
                    new java.io.ByteArrayInputStream(
                        midi.data, 0, midi.length
                    ), "audio/midi");
            try {
                player.realize();
            }
            catch (Exception ex) {
            }
            try {
                player.setLoopCount(loopCount);
            }
            catch (Exception ex1) {
            }
            try {
                player.prefetch();
            }
            catch (Exception ex2) {
            }
            try {
                player.setMediaTime(0L);
            }
            catch (Exception ex3) {
            }
            player.start();
            engine.currentMidi = this;
        }
        catch (Throwable t) {
        }
    }

    /**
     * Keeps engine.currentMidi pointing here, so a later play still calls release on this
     * instance.
     */
    public final void stop() {
        try {
            player.stop();
            player.close();
            player = null;
        }
        catch (Throwable t) {
        }
    }

    public final void release() {
        try {
            player.stop();
            player.close();
            engine.currentMidi = null;
            player = null;
        }
        catch (Throwable t) {
        }
    }

    private GameEngine engine;

    // MIDI bytes and their length
    private DataReader midi;

    private Player player;

    /**
     * play sets this to -1, which setLoopCount treats as looping without end.
     */
    private int loopCount;

}
