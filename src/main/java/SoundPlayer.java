/*
 * Plays one sound at a time through a single Mobile Media Player, rebuilt whenever another sound
 * index is requested. Bytes come from resources named /s plus the index, except index 8, which
 * uses the sound from the promo block ScoreService loaded. Playback needs Game.selections[13]
 * nonzero and, to start, Game.paused false; vibration needs Game.selections[14] nonzero. Vibration
 * is deferred: requestVibrate arms a countdown that tickVibrate spends once per call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

    /**
     * Ticks left before vibrating; 0 means none pending.
     */
    static int vibrateTicks;
    static boolean loop;
    /**
     * Index last started, -1 after a stop or failed start; startSound compares it to decide
     * whether to rebuild the player.
     */
    static int currentSound = -1;
    /**
     * Byte cache by sound index, 0 to 8; a non-null entry skips the resource read.
     */
    private static Object cache[] = new Object[ 9];
    /**
     * Held as Object and cast to Player where used.
     */
    private static Object player;
    private static int pendingSound = -1;
    private static SoundPlayer worker;

    public static void play( int sound) {
        playWithLoop(sound, false);
    }

    private static void playWithLoop( int sound, boolean loopPlay) {
        loop = loopPlay;
        startSound(sound);
    }

    /**
     * Stops, deallocates and closes; nulling player makes the next startSound build a fresh one.
     */
    public static void releasePlayer() {
       if(player == null) {
           return;
       }
       stopPlaying();
       closePlayer();
       player = null;
   }

    public static void reset() {
        releasePlayer();
    }

    /**
     * Polls every 50 ms while worker is non-null, starting a pending sound and then clearing it.
     */
    public final void run() {
        while(worker != null) {
            if(pendingSound >= 0) {
                startSound(pendingSound);
                pendingSound = -1;
            }
            try {
                Thread.sleep(50);
            } catch(Exception ex) {
            }
        }
    }

    private static String mimeType( int sound) {
        String mType = null;
        if(isMidi(sound)) {
            mType = "midi";
        } else {
            mType = "midi";
        }
        return "audio/" + mType;
    }

    private static boolean isMidi( int sound) {
        if(sound >= 6 && sound <= 7) {
            return true;
        }
        return false;
    }

    private static void startSound(int sound) {
        // Selection 13 at zero disables sound; the current player is left as it is.
        if(Game.selections[13] == 0) {
            return;
        }

        // The player is reused only for the same index; a new index or an earlier failed create
        // (null) builds a new one.
        if(player == null || currentSound != sound) {
            releasePlayer();
            player = createPlayer(sound);
        }

        // While paused the player is built but not started.
        if(!Game.paused) {
            startPlayer(sound);
        }
    }

    private static InputStream openStream( int sound) {
        return new ByteArrayInputStream( loadBytes( sound));
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1; on an error it returns whatever was copied
     * so far.
     */
    public static byte[] readAll( InputStream is) {
        byte[] data = new byte[ 1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            int n = 1;
            while(n > 0) {
                n = is.read(data);
                if(n > 0) {
                    os.write(data, 0, n);
                }
            }
            is.close();
        } catch(Exception ignored) {
        }
        return os.toByteArray();
    }

    private static byte[] loadBytes( int sound) {
        // Index 8 is served from the downloaded promo block, not from a resource.
        if(sound == 8) {
            return ScoreService.soundData;
        }
        try {
            if(cache[ sound] != null) {
                return ( byte[]) cache[ sound];
            }
            InputStream is = openResource(sound);
            return readAll(is);
        } catch(Throwable t) {
            return null;
        }
    }

    private static InputStream openResource( int sound) {
        // Absolute paths such as /s3 for sound 3 resolve from the archive root.
        return cache.getClass().getResourceAsStream(resourcePath(sound));
    }

    private static String resourcePath( int sound) {
        return "/s" + sound;
    }

    private static Object createPlayer( int sound) {
        try {
            return Manager.createPlayer(openStream(sound), mimeType(sound));
        } catch(Throwable ex) {
            return null;
        }
    }

    /**
     * Loop count -1 repeats indefinitely and is set only when the player is not already running;
     * currentSound changes only after start succeeds.
     */
    private static void startPlayer( int soundId) {
        try {
            Player p = ( Player) player;
            if(loop && p.getState() != Player.STARTED) {
                p.setLoopCount( -1);
            }
            p.start();
            currentSound = soundId;
        } catch(Throwable t) {
            currentSound = -1;
            t.printStackTrace();
        }
    }

    private static void stopPlaying() {
        try {
            (( Player) player).stop();
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
        currentSound = -1;
    }

    /**
     * Separate catches let close still run when deallocate fails.
     */
    private static void closePlayer() {
        try {
            Player p = ( Player) player;
            try {
                p.deallocate();
            } catch(Throwable ignored) {
            }
            try {
                p.close();
            } catch(Throwable ignored) {
            }
        } catch(Throwable ignored) {
        }
    }

    public static void requestVibrate() {
        // With 2, the second following tickVibrate call fires: the first lowers it to 1, the
        // second to 0 and vibrates.
        vibrateTicks = 2;
    }

    private static void vibrate() {
        // A 200 ms pulse, skipped when selection 14 is zero.
        if(Game.selections[14] != 0) {
            try {
                Display.getDisplay(Game.midlet).vibrate(200);
            } catch(Throwable ignored) {
            }
        }
    }

    public static void tickVibrate() {
        if(vibrateTicks > 0 && --vibrateTicks == 0) {
            vibrate();
        }
    }

}
