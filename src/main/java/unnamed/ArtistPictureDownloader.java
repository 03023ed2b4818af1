/*
 * Downloads an artist picture over HTTP on a Task thread and hands the result to the owning
 * TrackInfoScreen. execute reads the body in 64-byte chunks while updating the display's progress
 * bar, decodes it, and stores either the Image or a Boolean.FALSE marker in the owner's
 * picturesByUrl, then reports a status code to the owner. The open connection and stream are kept
 * in fields, so closeStreams can release them both from execute's finally block and from run, the
 * Job entry point. Cancelling interrupts the thread, and execute then returns without reporting
 * any status.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

final class ArtistPictureDownloader extends Task implements Job {
	private String url;
	/**
	 * Held as a field rather than a local so that closeStreams, reachable through run, can close
	 * it while execute is still using it.
	 */
	private HttpConnection connection;
	private final TrackInfoScreen owner;
	private TimeoutInputStream imageStream;

	/**
	 * Downloads the artist picture from the given URL and displays it in the track info
	 * screen.
	 * 
	 * @param _owner
	 *            The screen to notify with updates of download status.
	 * @param _url
	 *            The URL to download from.
	 */
	public ArtistPictureDownloader(TrackInfoScreen _owner, String _url) {
		super(_owner);

		owner = _owner;
		connection = null;
		imageStream = null;

		url = _url;
	}

	/**
	 * Only interrupts; execute notices the cancelled flag after the next successful read and
	 * returns quietly.
	 */
	protected final void onCancel() {
		interrupt();
	}

	protected final int getCancelStatus() {
		return 1;
	}

	/**
	 * Matches the status 13 that execute reports to the owner on timeout or connection failures.
	 */
	protected final int getErrorStatus() {
		return 13;
	}

    /*
     * Fetches the artist picture.
     */
    protected final void execute() {
        /* Note: If the thread is canceled, we just let the stream
         * read fail and exit by returning normally.
         */
        byte[] imageBytes = null;
        // Declared outside the try so the outer finally can close it on every exit path, including
        // the early returns on cancel.
        ByteArrayOutputStream bytes = null;

        try {
            try {         
                /* Connect to HTTP server.
                 */
                connection = (HttpConnection) Connector.open(url);

                /* Validate connection - 200 is for "success"
                 */
                int responseCode = connection.getResponseCode();
                
                // Any other response code leaves imageBytes null, so the owner gets status 11 and
                // the URL is cached as Boolean.FALSE.
                if (responseCode == HttpConnection.HTTP_OK) {
                	String isDefault = connection.getHeaderField("Is-Default");
                	
                	// An Is-Default header of true, in any letter case, is handled like a missing
                	// picture: the body is not read at all.
                	if (isDefault != null && isDefault.equalsIgnoreCase("true")) {
                		imageBytes = null;
                	} else {                	
	                    /* Read image bytes.
	                     */
	                    int imageFileSize = (int) ((ContentConnection) connection).getLength();
	                    
	                    // ContentConnection.getLength returns -1 when the server sends no length,
	                    // and that value is passed on unchanged as the progress maximum.
	                    BaseScreen.display.setProgressMax(imageFileSize);
	                    
	                    try {
	                        imageStream = new TimeoutInputStream(((InputConnection) connection).openInputStream(), this);
	                        bytes = new ByteArrayOutputStream();
	                        
	                        byte[] data = new byte[64];
	                        int count = 0, 
	                            totalCount = 0;
	                        
	                        // The first pass writes zero bytes and reports progress 0; each read's
	                        // count is added and written on the following pass, and -1 breaks
	                        // before it is added. With reads of 64, 30 and then -1, progress goes
	                        // 0, 64, 94.
	                        while (true) {
	                            totalCount += count;
	                            BaseScreen.display.setProgress(totalCount);
	                            bytes.write(data, 0, count);
	                            if ((count = imageStream.read(data)) == -1)
	                                break;
	                            
	                            if (this.cancelled)
	                                return;
	                        }
	                    } finally {
	                        // Runs even on the cancel return or an exception, so the progress bar
	                        // never stays on screen.
	                        BaseScreen.display.clearProgress();
	                    }
	
	                    if (this.cancelled)
	                        return;
	                    
	                    imageBytes = bytes.toByteArray();
	                }
            	}
            	
                // Construct image and hook up to screen.
                if (imageBytes == null) {
                	owner.onStatus(11);
                	// The URL is cached with a non-null marker, so the screen can tell that this
                	// URL was tried without result.
                	owner.picturesByUrl.put(url, Boolean.FALSE);
                } else {
                    try {
                        // Any Throwable from decoding, including running out of memory, is caught
                        // below and treated as no picture.
                        owner.artistPicture = Image.createImage(imageBytes, 0, imageBytes.length);
                        owner.picturesByUrl.put(url, owner.artistPicture);
                        owner.onStatus(12);
                    } catch (Throwable t) {
                        BaseScreen.app.log(this, "cover art failed decode [ " + url + " ]", t);
    
                        // Cache a non-null failure marker for this URL.
                        owner.picturesByUrl.put(url, Boolean.FALSE);
    
                        owner.onStatus(11);
                    }
                }
            } catch (InterruptedIOException ioe) {
                BaseScreen.app.log(this, "artist pic download", ioe);
                BaseScreen.display.showErrorCode((short) 16899, ioe);
                owner.onStatus(13);
            } catch (ConnectionNotFoundException cnfe) {
                BaseScreen.app.log(this, "artist pic download", cnfe);
                ((BaseCanvas) BaseScreen.display).putAttribute("{error-text}",
                		BaseScreen.display.trireme.getText((short) 16899));
                ((BaseCanvas) BaseScreen.display).putAttribute("{error-code}", "#" + 1165);
                owner.onStatus(13);
            } catch (Throwable t) {
            	handleError(t, (short) 0);
            }
        } finally {
            if (bytes != null)
                try {
                    bytes.close();
                } catch (IOException x) {
                }
            
            closeStreams();    
        }
    }

    /**
     * Close failures are ignored and the fields are nulled, so a second call, from run or from the
     * finally block, does nothing.
     */
    private void closeStreams() {
        if (imageStream != null) {
            try {
                imageStream.close();
            } catch (IOException x) {}
    
            imageStream = null;
        }
    
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException x) {}
            
            connection = null;
        }
    }

	public final void run() {
		closeStreams();
	}
}
