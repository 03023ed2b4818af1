package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class AudioRecorder implements Runnable, PlayerListener {

    private String locator;
    private Thread thread;

    private OutputStream output;

    private long durationMillis;
    private long pollMillis = 1000;
    private boolean stopRequested;
    public boolean unavailable;
    public String contentType = null;

    public Vector listeners = new Vector();

    public AudioRecorder(String options) {
        this.setOptions(options);
    }

    /**
     * Sets the options appended to the capture://audio locator.
     *
     * @param options1 locator options, or null for none
     */
    public final void setOptions(String options1) {
        String options = (options1 == null ? "" : ("?" + options1));
        locator = "capture://audio" + options;
    }

    /**
     * Creates and realizes the capture Player for the current locator.
     */
    private Player createPlayer() throws IOException, MediaException {
        Player player = Manager.createPlayer(locator);
        // Realizing first is needed because a Player's controls, including RecordControl, can only
        // be fetched once it is realized.
        player.realize();
        return player;
    }

    /**
     * Utility method to start the recording on the given Player to the given
     * OutputStream and record the selected content type.
     */
    private RecordControl startRecording(Player player, OutputStream out) {
        RecordControl recordControl = (RecordControl) ((Controllable) player).getControl("RecordControl");
        recordControl.setRecordStream(out);
        recordControl.startRecord();
        // Every call overwrites contentType, including the throwaway recording made by
        // detectContentType.
        this.contentType = recordControl.getContentType();
        return recordControl;
    }

    /**
     * Each step has its own try, so one failing call still lets the later ones run. Either
     * argument may be null, which lets callers pass whatever they had built when an error struck.
     */
    private static void closePlayer(Player player, RecordControl rc) {
        if (rc != null) {
            try {
                rc.reset();
            } catch (Throwable ignore) {
            }
        }
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignore) {
            }
            try {
                player.deallocate();
            } catch (Throwable ignore) {
            }
            try {
                player.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Detects the content type that the platform would record in by starting
     * a throwaway recording and closing it again.
     *
     * @return String the content type, or null on failure.
     */
    public final String detectContentType() {
        Player pl = null;
        RecordControl rc = null;
        try {
            pl = createPlayer();
            // Discard content
            rc = startRecording(pl, new ByteArrayOutputStream());
            // The finally block still runs after this return, so the probe player is closed; any
            // failure falls through to return null.
            return rc.getContentType();
        } catch (Throwable ignore) {
        } finally {
            closePlayer(pl, rc);
        }
        return null;
    }

    /**
     * Starts the recording in a new Thread and returns immediately.
     *
     * @param output the stream the recording is written to.
     * @param duration the duration in seconds the recording should execute.
     */
    public final synchronized void start(OutputStream output, int duration) {
        // Only one recording may run at a time; run() clears thread in its finally block, so start
        // can be called again once the previous recording has ended.
        if (thread != null) {
            throw new IllegalStateException("Already recording");
        } else {
            stopRequested = false;
            unavailable = false;
            this.output = output;
            // Multiplying by a long avoids int overflow; 30 seconds gives 30000 ms. A zero or
            // negative duration is accepted and makes run() stop after its first wait.
            durationMillis = duration * (long) 1000L;
            thread = new Thread(this);
            thread.start();
        }
    }

    public final synchronized void stop() {
        // The flag is set before waking run(); both the interrupt and notifyAll end a pending
        // wait(), and run() then sees stopRequested and discards the data.
        stopRequested = true;
        if (thread != null) {
            thread.interrupt();
        }
        notifyAll();
    }

    public final void run() {
        synchronized (this) {
            Player pl = null;
            RecordControl rc = null;
            try {
                pl = createPlayer();
                pl.addPlayerListener(this);
                rc = startRecording(pl, output);
                pl.start();

                long targetMillis = System.currentTimeMillis() + durationMillis;
                notifyListeners(EVENT_PRE_TIMED, new Long(durationMillis));

                // Clamped to at least 1 ms because wait(0) would block until notified rather than
                // return at once.
                long remainingMillis = Math.max(1, targetMillis
                        - System.currentTimeMillis());
                // Waits in slices of at most pollMillis, sending EVENT_TIMED with the remaining
                // time before each slice. With 3000 ms, about 2000 ms remain after the first wait
                // and the loop continues; about 1000 ms remain after the second, which is not
                // above pollMillis, so the loop breaks.
                while (true) {
                    notifyListeners(EVENT_TIMED, new Long(remainingMillis));
                    try {
                        wait(Math.min(pollMillis, remainingMillis));
                    } catch (InterruptedException stopped) { // stop() wakes the wait
                    }
                    remainingMillis = targetMillis - System.currentTimeMillis();
                    if (remainingMillis <= pollMillis || durationMillis <= 0
                            || stopRequested) {
                        break;
                    }
                }
                // Waits out the last partial slice, unless under 50 ms remain, the duration was
                // not positive, or stop was requested.
                if (durationMillis > 0 && remainingMillis > 50
                        && !stopRequested) {
                    notifyListeners(EVENT_TIMED, new Long(remainingMillis));
                    try {
                        wait(remainingMillis);
                    } catch (InterruptedException stopped) {
                    }
                }
                /***** stop & close *******/
                rc.stopRecord();
                // A stopped recording is dropped with reset; one that ran its full time is
                // committed to output.
                if (stopRequested) {
                    rc.reset();
                } else {
                    rc.commit();
                }
                notifyListeners(stopRequested ? EVENT_ASK_INTERRUPT : EVENT_ASK_COMMIT, null);
                // Closing here and nulling pl and rc leaves nothing for the finally block to close
                // a second time. EVENT_POST_TIMED then hands listeners the stream that was
                // written.
                closePlayer(pl, rc);
                pl = null;
                rc = null;
                notifyListeners(EVENT_POST_TIMED, output);
            } catch (Throwable t) {
                Log.logError("<audio.> throwable thread", t);
                Throwable error = t;
                // When a record-store stream reports it is full, listeners get ErrorCodeException
                // code 1201 carrying the original message; every other failure passes through
                // unchanged.
                if (output instanceof RecordStoreOutputStream) {
                    if (((RecordStoreOutputStream) output).storeFull) {
                        error = new ErrorCodeException(
                                1201, error.getMessage());
                    }
                }

                notifyListeners(EVENT_ERROR, error);
            } finally {
                // Clearing thread lets start() begin a new recording. The finally block still
                // holds the monitor, so a concurrent start() blocks until it is done.
                output = null;
                thread = null;
                closePlayer(pl, rc);
            }
        }
    }

    public static final int EVENT_PRE_TIMED = 1;
    public static final int EVENT_TIMED = 2;
    public static final int EVENT_ASK_COMMIT = 3;
    public static final int EVENT_ASK_INTERRUPT = 4;
    public static final int EVENT_POST_TIMED = 5;
    public static final int EVENT_ERROR = 6;

    public final void playerUpdate(Player pl, String event, Object merta) {
        // Only the deviceUnavailable event is handled, compared ignoring case. It sets
        // unavailable, which stays true until the next start(), then calls stop() so the recording
        // is discarded.
        if (event != null && event.equalsIgnoreCase("deviceUnavailable")) {
            unavailable = true;
            stop();
        }
    }

    /**
     * Listeners are called in the order they were added, on the recording thread and while run()
     * holds the recorder's monitor, so a listener that blocks also delays the recording's timing.
     */
    private void notifyListeners(int event, Object merta) {
        synchronized (this.listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                RecorderListener l = (RecorderListener) listeners.elementAt(i);
                l.onEvent(this, event, merta);
            }
        }
    }

    /**
     * Splits the audio.encodings system property on spaces and prefixes each entry with encoding=
     * when it lacks it; "pcm encoding=amr" gives encoding=pcm and encoding=amr. A missing property
     * gives an empty array.
     */
    public static String[] getSupportedEncodings() {
        Vector encodingsVect = new Vector();
        String key = "audio.encodings";
        String encodings = System.getProperty(key);
        if (encodings != null) {
            int endIndex = 0;
            do {
                String enc = null;
                // The substring starts at the space that ended the previous token, and trim drops
                // it along with any further spaces, so runs of several spaces still split into
                // clean tokens.
                encodings = encodings.substring(endIndex).trim();
                endIndex = encodings.indexOf(' ');
                enc = (endIndex > 0 ? encodings.substring(0, endIndex) : encodings);
                if (!enc.startsWith("encoding=")) {
                    enc = "encoding=" + enc;
                }
                encodingsVect.addElement(enc);
            } while (endIndex > 0);
        }
        String[] encodingsArray = new String[encodingsVect.size()];
        for (int i = 0; i < encodingsArray.length; i++) {
            String encoding = (String) encodingsVect.elementAt(i);
            encodingsArray[i] = encoding;
        }
        return encodingsArray;
    }

    public static boolean propertyEquals(String key, String assertValue) {
        String v = System.getProperty(key);
        // A missing property gives null, which never equals assertValue; assertValue itself must
        // not be null.
        return assertValue.equals(v);
    }

}
