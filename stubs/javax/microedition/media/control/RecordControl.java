/*
 * Stand-in for the MMAPI (JSR-135) recording control, which MicroEmulator 2.0.4
 * lacks: only the members the MIDlet calls. The phone's microphone stand-in
 * (javax.microedition.media.Manager in stubs/) hands out the implementation.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Lacks MMAPI's setRecordLocation and setRecordSizeLimit.
 */
public interface RecordControl extends Control {

	/** Sets the stream the recorded data is written to. */
	void setRecordStream(OutputStream stream);

	/** Starts recording; data flows while the player is started. */
	void startRecord();

	/** Stops recording; startRecord continues it. */
	void stopRecord();

	/** Completes the recording: the data recorded so far is in the stream. */
	void commit() throws IOException;

	/** Discards the recording in progress. */
	void reset() throws IOException;

	/** The content type of the recorded data. */
	String getContentType();
}
