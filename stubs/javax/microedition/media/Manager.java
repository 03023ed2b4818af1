/*
 * Device stand-in: the phone's microphone.
 *
 * MicroEmulator 2.0.4's own Manager returns null for "capture://" locators.
 * This Manager stands before the emulator's jar on the JVM class path
 * (javax.* classes are loaded by the emulator's parent class loader) and
 * shadows it. For "capture://..." it returns a Player whose RecordControl
 * "records" the WAV file named by the system property trireme.mic: while
 * recording (between startRecord and stopRecord/commit, with the player
 * started) it writes the file's header and then its sample bytes into the
 * record stream, paced by the byte rate of the file's fmt chunk, so a
 * recording of n seconds is the file's first n seconds. The file is read
 * again for every capture player, so it may be swapped between recordings.
 * Content type "audio/x-wav". Without the property or the file there is no
 * microphone: createPlayer throws MediaException.
 *
 * Every other member does what the emulator's own Manager does, with the
 * emulator's own player classes.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	/** The system property naming the WAV file the microphone hears. */
	public static final String MIC_PROPERTY = "trireme.mic";

	private static final PCTone pcTone = new PCTone();

	/**
	 * Always empty, unlike MMAPI, which lists the supported content types.
	 */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://")) {
			Player player = new Microphone(readMicFile());
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		// Any other locator, and null, gives null here. MMAPI throws MediaException, or
		// IllegalArgumentException for null.
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		// An unknown type gives null here, and a null type throws NullPointerException. MMAPI
		// throws MediaException for an unsupported type.
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}

	private static byte[] readMicFile() throws IOException, MediaException {
		String name = System.getProperty(MIC_PROPERTY);
		if (name == null) throw new MediaException("no microphone: " + MIC_PROPERTY + " is not set");
		FileInputStream in = new FileInputStream(name);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) bout.write(buf, 0, n);
			return bout.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The capture player and its RecordControl, playing back a WAV file as the microphone. */
	private static final class Microphone implements Player, RecordControl, Runnable {

		private final byte[] wav;
		private int dataStart;		// offset of the first sample byte
		private int byteRate;		// bytes per second, from the fmt chunk

		private int state = UNREALIZED;
		private Vector listeners = new Vector();

		private OutputStream out;
		private boolean recording;
		private Thread pump;
		private int written;			// bytes of the file written so far
		private long recordedMillis;	// recording time before activeSince
		private long activeSince;		// when data began to flow, 0 while it does not
		private IOException error;

		Microphone(byte[] wav) throws MediaException {
			this.wav = wav;
			if (wav.length < 12 || !chunkIs(0, "RIFF") || !chunkIs(8, "WAVE"))
				throw new MediaException("microphone file is not a WAV file");
			int pos = 12;
			while (pos + 8 <= wav.length && dataStart == 0) {
				int size = le32(pos + 4);
				if (chunkIs(pos, "fmt ")) byteRate = le32(pos + 16);
				if (chunkIs(pos, "data")) dataStart = pos + 8;
				pos += 8 + size + (size & 1);
			}
			if (byteRate <= 0 || dataStart == 0)
				throw new MediaException("microphone file has no fmt or data chunk");
		}

		private boolean chunkIs(int pos, String id) {
			for (int i = 0; i < 4; i++)
				if (wav[pos + i] != id.charAt(i)) return false;
			return true;
		}

		private int le32(int pos) {
			return (wav[pos] & 0xff) | (wav[pos + 1] & 0xff) << 8
				| (wav[pos + 2] & 0xff) << 16 | (wav[pos + 3] & 0xff) << 24;
		}

		// ---- recording

		/** Writes what the microphone heard up to now into the record stream. */
		private synchronized void transfer() {
			if (out == null || error != null) return;
			long millis = recordedMillis;
			if (activeSince != 0) millis += System.currentTimeMillis() - activeSince;
			long target = dataStart + byteRate * millis / 1000;
			if (target > wav.length) target = wav.length;
			if (target <= written) return;
			try {
				out.write(wav, written, (int) target - written);
				written = (int) target;
			} catch (IOException e) {
				error = e;
				recording = false;
				activeSince = 0;
				notifyListeners("recordError", e.getMessage());
			}
		}

		/** Starts or stops the flow of data as recording and player state say. */
		private synchronized void updateFlow() {
			boolean flowing = recording && state == STARTED && out != null;
			if (flowing && activeSince == 0) {
				activeSince = System.currentTimeMillis();
				if (pump == null) {
					pump = new Thread(this);
					pump.start();
				}
			} else if (!flowing && activeSince != 0) {
				transfer();
				recordedMillis += System.currentTimeMillis() - activeSince;
				activeSince = 0;
			}
			notifyAll();
		}

		public void run() {
			synchronized (this) {
				try {
					while (activeSince != 0) {
						transfer();
						wait(100);
					}
				} catch (InterruptedException e) {
				} finally {
					pump = null;
				}
			}
		}

		public synchronized void setRecordStream(OutputStream stream) {
			if (recording) throw new IllegalStateException("recording");
			out = stream;
			written = 0;
			recordedMillis = 0;
			error = null;
		}

		public synchronized void startRecord() {
			if (out == null) throw new IllegalStateException("no record stream");
			recording = true;
			updateFlow();
		}

		public synchronized void stopRecord() {
			recording = false;
			updateFlow();
		}

		public synchronized void commit() throws IOException {
			stopRecord();
			OutputStream stream = out;
			out = null;
			if (error != null) throw error;
			if (stream != null) stream.flush();
		}

		public synchronized void reset() throws IOException {
			stopRecord();
			written = 0;
			recordedMillis = 0;
		}

		// ---- player

		public String getContentType() {
			return "audio/x-wav";
		}

		public Control getControl(String type) {
			if (type.equals("RecordControl") || type.equals("javax.microedition.media.control.RecordControl"))
				return this;
			return null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public synchronized void realize() throws MediaException {
			if (state == CLOSED) throw new IllegalStateException("closed");
			if (state < REALIZED) state = REALIZED;
		}

		public synchronized void prefetch() throws MediaException {
			realize();
			if (state < PREFETCHED) state = PREFETCHED;
		}

		public synchronized void start() throws MediaException {
			prefetch();
			if (state == STARTED) return;
			state = STARTED;
			updateFlow();
			notifyListeners(PlayerListener.STARTED, new Long(getMediaTime()));
		}

		public synchronized void stop() throws MediaException {
			if (state != STARTED) return;
			state = PREFETCHED;
			updateFlow();
			notifyListeners(PlayerListener.STOPPED, new Long(getMediaTime()));
		}

		public synchronized void deallocate() {
			if (state == STARTED) {
				state = PREFETCHED;
				updateFlow();
			}
			if (state == PREFETCHED) state = REALIZED;
		}

		public synchronized void close() {
			if (state == CLOSED) return;
			recording = false;
			state = CLOSED;
			updateFlow();
			out = null;
			MIDletBridge.removeMediaPlayer(this);
			notifyListeners(PlayerListener.CLOSED, null);
		}

		public long setMediaTime(long now) throws MediaException {
			throw new MediaException("capture is not seekable");
		}

		/** The recording time so far, in microseconds. */
		public synchronized long getMediaTime() {
			long millis = recordedMillis;
			if (activeSince != 0) millis += System.currentTimeMillis() - activeSince;
			return millis * 1000;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		/**
		 * The count is ignored here, where MMAPI throws IllegalArgumentException for 0.
		 */
		public void setLoopCount(int count) {
			// a microphone does not loop
		}

		public void addPlayerListener(PlayerListener listener) {
			if (listener != null && !listeners.contains(listener)) listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		private void notifyListeners(String event, Object data) {
			for (int i = 0; i < listeners.size(); i++)
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}
}
