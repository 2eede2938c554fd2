/*
 * Plays the game's sounds through MIDP media Players, all held in static state shared by every
 * instance. preload creates one Player per file, one slot per call. play and playNow map a sound
 * id to a Player, set its volume and loop count, and start it. At most one Player is current, and
 * stopCurrent stops and deallocates it. Cutting off a running sound starts a cooldown; play defers
 * the sound that caused the cut, and repeated update calls play it once the cooldown is over.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * Null slots get no player. Their ids are routed by playerForSound to the previous slot, so 2, 5
     * and 11 play 1, 4 and 10.
     */
    private static final String[] soundFiles = {
        "/Title_Theme.mid",
        "/fire_projectile.mid",
        null,
        "/player_explode.mid",
        "/hit_groceries.mid",
        null,
        "/collide_promo.mid",
        "/hit_object.mid",
        "/device_land_chris.mid",
        "/hit_meg.mid",
        "/hit_passer_by_male.mid",
        null
    };

    // Maps a sound id to the index of the player that actually plays it
    private static final byte[] playerForSound = {
        0, 1, 1, 3, 4, 4, 6, 7, 8, 9, 10, 10
    };

    private static boolean muted = false;
    /**
     * currentSound and pendingSound hold player indexes, not sound ids, with -1 for none;
     * pendingVolume and pendingLoops keep the last accepted play arguments for replaying the
     * pending sound.
     */
    private static int currentSound = -1, loadIndex = 0, pendingSound = -1, pendingVolume, pendingLoops;
    private static boolean interrupted;
    private static Player[] players = null;
    private static Player currentPlayer = null;
    /**
     * Set to 750 by stopCurrent, lowered by 67 per update, reset to 0 by playNow.
     */
    private static int cooldown = 0;

    private static final boolean isSoundEnabled() {
        return GameCanvas.soundEnabled && GameCanvas.soundDefault;
    }

    public final synchronized void update() {
        // A cooldown of 750 needs 12 calls to reach zero or below (750 - 12*67 = -54).
        if (cooldown > 0) cooldown -= 67;
        // A sound deferred by play waits here until the cooldown has passed.
        if (pendingSound != -1 && cooldown <= 0) {
            // pendingSound is a player index, and playerForSound maps every index that has a file
            // to itself, so mapping it again keeps it (4 stays 4).
            play((byte) pendingSound, pendingVolume, pendingLoops);
        }
    }

    public final synchronized void mute() {
        muted = true;
        stopCurrent();
        interrupted = false;
    }

    public static synchronized void unmute() {
        muted = false;
    }

    public final synchronized boolean preload() {
        // Once all 12 slots are passed, further calls return true at once.
        if (loadIndex == 12) return true;
        if (players == null) players = new Player[12];
        if (soundFiles[loadIndex] != null) {
            try {
                // A .wav file tries audio/x-wav and falls back to audio/wav; anything not .wav or
                // .amr is loaded as MIDI.
                if (soundFiles[loadIndex].indexOf(".wav") != -1) {
                    try {
                        players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/x-wav");
                    } catch (Exception ex) {
                        players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/wav");
                    }
                } else if (soundFiles[loadIndex].indexOf(".amr") != -1) {
                    players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/amr");
                } else {
                    players[loadIndex] = Manager.createPlayer(this.getClass().getResourceAsStream(soundFiles[loadIndex]), "audio/midi");
                }
            } catch (Exception ex) {
            }
        }
        // A slot whose creation failed stays null, so play and playNow ignore that sound.
        loadIndex++;
        if (loadIndex == 12) {
            return true;
        }
        return false;
    }

    public final synchronized void play(byte sound, int volume, int loops) {
        if (!isSoundEnabled()) {
            pendingSound = -1;
            return;
        }
        // sound must lie in 0..11 or this throws ArrayIndexOutOfBoundsException.
        byte id = playerForSound[sound];
        // While a cooldown runs the request is dropped, and any pending sound is cleared with it.
        if (cooldown > 0) {
            pendingSound = -1;
            return;
        }

        Player p = currentPlayer;

        if (id == -1 || muted || players == null || players[id] == null) {
            pendingSound = -1;
            return;
        }

        pendingVolume = volume;
        pendingLoops = loops;

        // Asking again for the current player's sound skips stopping and setup and just calls
        // start on currentPlayer; currentSound is cleared first so it stays -1 if start fails.
        if (currentSound == id && !interrupted) {
            currentSound = -1;
        } else {
            if (stopCurrent()) {
                // A sound was cut off: defer this one until the cooldown has passed
                if (pendingSound != -1 && !interrupted) {
                    pendingSound = -1;
                    return;
                }
                interrupted = false;
                pendingSound = id;
                return;
            }
            interrupted = false;
            pendingSound = -1;
            currentPlayer = p = players[id];

            try {
                if (p.getState() == Player.UNREALIZED) p.realize();
            } catch (Exception ex) {
            }

            try {
                if (p.getState() == Player.UNREALIZED || p.getState() == Player.REALIZED) p.prefetch();
            } catch (Exception ex) {
            }

            try {
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                // Scales volume from 0..128 to 0..100: 128 gives 12800 >> 7 = 100, 64 gives 50.
                if (vc != null) vc.setLevel((volume * 100) >> 7);
            } catch (Exception ex) {
            }

            try {
                // A loops value of 0 means loop without end, since MMAPI uses -1 for that.
                p.setLoopCount((loops == 0) ? -1 : loops);
            } catch (Exception ex) {
            }
        }
        try {
            p.start();
        } catch (Exception ex) {
            currentPlayer = null;
            return;
        }

        currentSound = id;
    }

    public final synchronized void playNow(byte sound, int volume, int loops) {
        if (!isSoundEnabled()) return;

        byte id = playerForSound[sound];
        Player p = null;

        // Unlike play, the current sound is not restarted, and the cooldown is not checked.
        if (id == -1 || muted || players == null || players[id] == null || (currentSound == id)) {
            return;
        }

        stopCurrent();
        // Clears the cooldown stopCurrent may have just set, so the next play call is not blocked;
        // pendingSound is left unchanged.
        cooldown = 0;

        currentPlayer = p = players[id];

        try {
            if (p.getState() == Player.UNREALIZED) p.realize();
        } catch (Exception ex) {
        }

        try {
            if (p.getState() == Player.UNREALIZED || p.getState() == Player.REALIZED) p.prefetch();
        } catch (Exception ex) {
        }

        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) vc.setLevel((volume * 100) >> 7);
        } catch (Exception ex) {
        }

        try {
            p.setLoopCount((loops == 0) ? -1 : loops);
        } catch (Exception ex) {
        }

        try {
            p.start();
        } catch (Exception ex) {
            currentPlayer = null;
        }

        if (currentPlayer != null) currentSound = id;
    }

    public static synchronized boolean stopCurrent() {
        boolean wasPlaying = false;
        Player p = currentPlayer;

        if (p != null) {
            try {
                // Only a STARTED player sets the cooldown and makes the result true; any player
                // not CLOSED is deallocated, which returns it to REALIZED so play can prefetch it
                // again.
                if (!(p.getState() == Player.CLOSED)) {
                    try {
                        if (p.getState() == Player.STARTED) {
                            cooldown = 750;

                            wasPlaying = true;
                            p.stop();
                        }
                    } catch (Exception e) {
                    }
                    p.deallocate();
                }
            } catch (Exception ex) {
            }

            // Cleared even when stop or deallocate threw.
            currentPlayer = null;
            currentSound = -1;
        }
        return wasPlaying;
    }

    public static synchronized boolean isPlaying() {
        Player p = currentPlayer;
        // A player that has reached the end of its media leaves STARTED, so this is false once a
        // non-looping sound has finished.
        if (p != null && currentSound != -1) {
            if (p.getState() != Player.STARTED) return false;
            return true;
        }
        return false;
    }
}
