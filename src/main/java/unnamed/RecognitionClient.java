/*
 * Sends POST requests to a set of configured HTTP endpoints and returns each reply wrapped in a
 * ServiceClient. Each public request method first opens the client's single HttpConnection with
 * openConnection. It then writes a body, multipart for recognize and form-encoded for the others,
 * and reads and checks the reply through readResponse or readTrackedResponse. Its finally block
 * then calls closeAll. Setters must run first: the URLs, device id, service and sampler feed the
 * bodies, and a cipher key switches parameter values and the uploaded sample to BlockCipher
 * output. Integer event codes go to registered RecorderListener objects, and a static running flag
 * shared by all instances lets reset stop reading and writing loops early.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RecognitionClient implements Job {
    /**
     * Goes both in the Content-Type header and in every part delimiter, so the header and the body
     * always agree as long as only this constant is used.
     */
    private static final String BOUNDARY = "AVfv12SkReQeY2Bh";

    /**
     * Registered RecorderListener objects; the vector also serves as the lock for adding listeners
     * and for notifying them.
     */
    private Vector listeners = null;

    private String userAgent = null;
    private String recognitionUrl = null;
    private String requestUrl = null;
    private String addOnPricesUrl = null;
    private String listUrl = null;
    private String userDetailsUrl = null;
    private String subscriptionUrl = null;
    private String unsubscribeUrl = null;
    private String addOnIdsUrl = null;
    private String addOnUrl = null;
    private String smoidsUrl = null;
    /**
     * Raised by each URL setter and cleared only after validateUrls has probed every non-null URL
     * without an error.
     */
    private boolean dirty = false;

    private String deviceId = null;
    private String service = null;
    private String locale = null;
    private String deviceModel = null;
    private String applicationId = null;

    /**
     * Sent as the cryptToken parameter; openParamStream and recognize send it only when cipherKey
     * is set, while lookup always sends it.
     */
    private String cryptToken = null;
    /**
     * When non-null, every value passed to encryptParam and the uploaded sample go through
     * BlockCipher with this key; when null, values are sent as plain text with spaces replaced.
     */
    private byte cipherKey[] = null;

    /**
     * The four image values below are left out of fetchResult and fetchList bodies while they are
     * zero.
     */
    private int coverartSize = 0;
    private int thumbartSize = 0;
    private int artistX = 0;
    private int artistY = 0;

    /**
     * Only its extension is used here, to name the uploaded sample file.
     */
    private AudioFormat sampler = null;

    /**
     * At most one open connection per client: openConnection refuses to start while this is
     * non-null, and closeAll sets it and both streams back to null.
     */
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Shared by every instance: each openConnection raises it, reset clears it, and the sample
     * upload, progress read and readResponse poll it to stop early.
     */
    private static volatile boolean running = false;
    /**
     * When true, openInput reads the whole reply into memory while sending progress events; being
     * static, it applies to every client.
     */
    private static boolean reportProgress = false;

    /**
     * Clearing the shared flag makes loops in progress on any client stop at their next check; it
     * closes nothing, which is closeAll's job.
     */
    public synchronized static void reset() {
	RecognitionClient.running = false;
    }

    /**
     * True from the first openConnection on any client until reset runs.
     */
    public static boolean isRunning() {
	return RecognitionClient.running;
    }

    /**
     * Takes effect for openInput calls made after it, on all clients.
     */
    public static void setReportProgress(boolean b) {
	RecognitionClient.reportProgress = b;
    }

    /**
     * Builds the User-Agent from platform properties; a missing property shows up as the text
     * null, since StringBuffer.append writes that for a null String. The locale starts from
     * microedition.locale and setLocale can replace it.
     */
    public RecognitionClient() {
	this.listeners = new Vector();
	this.locale = System.getProperty("microedition.locale");

	StringBuffer sb = new StringBuffer();
	sb.append("TagClient/2.0 (");
	sb.append(System.getProperty("microedition.platform"));
	sb.append("; ");
	sb.append(this.locale);
	sb.append("; ");
	sb.append(System.getProperty("microedition.encoding"));
	sb.append(") ");
	sb.append(System.getProperty("microedition.configuration"));
	sb.append(" ");
	sb.append(System.getProperty("microedition.profiles"));
	this.userAgent = sb.toString();
    }

    /**
     * Sets the recognition url.
     */
    public final void setRecognitionUrl(String url) {
	this.recognitionUrl = url;
	this.dirty = true;
    }

    /**
     * Sets the request url.
     */
    public final void setRequestUrl(String url) {
	this.requestUrl = url;
	this.dirty = true;
    }

    /**
     * Sets the list url.
     */
    public final void setListUrl(String url) {
	this.listUrl = url;
	this.dirty = true;
    }

    /**
     * Sets the user details URL.
     */
    public final void setUserDetailsUrl(String url) {
	this.userDetailsUrl = url;
	this.dirty = true;
    }

    /**
     * Sets the subscription URL
     */
    public final void setSubscriptionUrl(String url) {
	this.subscriptionUrl = url;
	this.dirty = true;
    }

    /**
     * Sets the unsubscribe URL
     */
    public final void setUnsubscribeUrl(String url) {
	this.unsubscribeUrl = url;
	this.dirty = true;
    }

    /**
     * Sets the add-on ids URL
     */
    public final void setAddOnIdsUrl(String url) {
	this.addOnIdsUrl = url;
	this.dirty = true;
    }

    /**
     * Sets the add-on request URL
     */
    public final void setAddOnUrl(String url) {
	this.addOnUrl = url;
	this.dirty = true;
    }

    /**
     * Like every URL setter, raises dirty so the next validateUrls probes the URLs again.
     */
    public final void setSmoidsUrl(String url) {
	this.smoidsUrl = url;
	this.dirty = true;
    }

    /**
     * Probes a URL by opening an HttpConnection and closing it at once. Any failure to open
     * becomes error 1150 carrying the cause, a failure on close is ignored, and the URL is
     * returned unchanged.
     */
    private static String checkUrl(String url) throws ErrorCodeException {
	HttpConnection temp = null;

	try {
	    temp = (HttpConnection) Connector.open(url);
	} catch (Throwable t) {
	    t.printStackTrace();
	    throw new ErrorCodeException(1150, t);
	} finally {
	    if (temp != null) {
		try {
		    temp.close();
		    temp = null;
		} catch (Throwable t) {
		    temp = null;
		}
	    }
	}

	return url;
    }

    /**
     * Probes each configured URL in turn, skipping nulls. The first failure throws and leaves
     * dirty set, so the next call probes all of them again; when no setter ran since the last full
     * pass, nothing is probed.
     */
    public final void validateUrls() throws ErrorCodeException {
	if (!this.dirty) {
	    return;
	}

	if (this.recognitionUrl != null) {
	    RecognitionClient.checkUrl(this.recognitionUrl);
	}

	if (this.requestUrl != null) {
	    RecognitionClient.checkUrl(this.requestUrl);
	}

	if (this.listUrl != null) {
	    RecognitionClient.checkUrl(this.listUrl);
	}

	if (this.userDetailsUrl != null) {
	    RecognitionClient.checkUrl(this.userDetailsUrl);
	}

	if (this.subscriptionUrl != null) {
	    RecognitionClient.checkUrl(this.subscriptionUrl);
	}

	if (this.unsubscribeUrl != null) {
	    RecognitionClient.checkUrl(this.unsubscribeUrl);
	}

	if (this.addOnIdsUrl != null) {
	    RecognitionClient.checkUrl(this.addOnIdsUrl);
	}

	if (this.addOnUrl != null) {
	    RecognitionClient.checkUrl(this.addOnUrl);
	}

	if (this.smoidsUrl != null) {
	    RecognitionClient.checkUrl(this.smoidsUrl);
	}

	this.dirty = false;
    }

    /**
     * Sets the device id. 
     */
    public final void setDeviceId(String deviceId)
	    throws ErrorCodeException {
	// Null and empty ids are refused with 1151, so every request body gets a deviceId value.
	if (deviceId == null || deviceId.length() == 0) {
	    throw new ErrorCodeException(1151);
	} else {
	    this.deviceId = deviceId;
	}
    }

    /**
     * Once a key is set, later parameter values and the sample are enciphered and cryptToken joins
     * the bodies; passing null switches back to plain values.
     */
    public final void setCipherKey(byte key[]) {
	this.cipherKey = key;
    }

    public final void setCryptToken(String set) {
	this.cryptToken = set;
    }

    public final void setService(String service) throws ErrorCodeException {
	// Null and empty services are refused with 1154.
	if (service == null || service.length() == 0) {
	    throw new ErrorCodeException(1154);
	}

	this.service = service;
    }

    public final void setLocale(String locale) {
	this.locale = locale;
    }

    public final void setSampler(AudioFormat sampler)
	    throws ErrorCodeException {
	// Only formats that AudioFormat.isKnown accepts are stored; recognize reads the stored
	// sampler's extension, so this must be set before recognizing.
	if (!AudioFormat.isKnown(sampler)) {
	    throw new ErrorCodeException(1156);
	}
	this.sampler = sampler;
    }

    public final void setApplicationIdentifier(String id) {
	this.applicationId = id;
    }

    public final void setDeviceModel(String model) {
	this.deviceModel = model;
    }

    public final void addListener(RecorderListener listener) {
	synchronized (this.listeners) {
	    // Null and already registered listeners, as judged by Vector.contains with equals, are
	    // ignored, so each listener receives each event once.
	    if (listener != null && !this.listeners.contains(listener)) {
		this.listeners.addElement(listener);
	    }
	}
    }

    /**
     * Forwards an event code and its data to every listener.
     */
    private void notifyListeners(int event, Object result) {
	// Listeners run on the calling thread while the listener lock is held, so a slow listener
	// delays the request and blocks addListener calls from other threads.
	synchronized (this.listeners) {
	    for (int i = 0; i < this.listeners.size(); i++) {
		((RecorderListener) this.listeners.elementAt(i)).onEvent(this,
			event, result);
	    }
	}
    }

    /**
     * Sends a lookup request.
     * 
     * @param url
     *                the url
     * @param params
     *                the parameters to send
     * @param asyncStream
     *                unused
     * @return the ServiceClient result
     */
    public final ServiceClient lookup(String url, Hashtable params,
	    boolean asyncStream) {
	// The inner try turns every failure into an ErrorCodeException, and the outer try passes it
	// out through rethrowUnchecked, so the method needs no throws clause.
	try {
	    try {
		this.openConnection(url);
		this.setupRequest();

		// Writes its own form body instead of using openParamStream: it omits
		// applicationIdentifier and deviceModel and sends cryptToken even when no cipher key is
		// set.
		PrintStream p = new PrintStream(this.openOutput());
		p.print("language=");
		p.print(replaceSpaces(this.locale));
		p.print("&service=");
		p.print(replaceSpaces(this.service));
		p.print("&deviceId=");
		p.print(this.encryptParam(this.deviceId));

		// Keys are written as given and only the values pass through encryptParam; Hashtable
		// enumeration order is unspecified, so these pairs can arrive in any order.
		Enumeration keys = params.keys();
		String key = null;
		String value = null;

		while (keys.hasMoreElements()) {
		    key = (String) keys.nextElement();
		    value = (String) params.get(key);

		    p.print("&");
		    p.print(key);
		    p.print("=");
		    p.print(this.encryptParam(value));
		}

		p.print("&cryptToken=");
		p.print(this.encryptParam(this.cryptToken));

		// A null list target means readTrackedResponse raises no event 11.
		return readTrackedResponse(null);
	    } catch (ErrorCodeException ece) {
		throw ece;
	    } catch (ConnectionNotFoundException e) {
		// A destination the platform cannot reach gets its own code, 1165, instead of the general
		// 1161.
		throw new ErrorCodeException(1165, e);
	    } catch (Throwable t) {
		checkNetworkError(t);
		throw new ErrorCodeException(1161, t);
	    } finally {
		closeAll();
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    /**
     * Performs a recognition request on the stream and produces a
     * ServiceClient or a ErrorCodeException.
     */
    public final ServiceClient recognize(InputStream input)
	    throws ErrorCodeException {
	try {
	    // Event 1 goes out before connecting, event 2 once the body is written, event 3 from
	    // readResponse when the status arrives, event 4 with the result, and event 5 with any
	    // failure.
	    this.notifyListeners(1, null);

	    this.openConnection(this.recognitionUrl);
	    this.connection.setRequestMethod(HttpConnection.POST);
	    this.connection.setRequestProperty("User-Agent", this.userAgent);
	    this.connection.setRequestProperty("Content-Language",
		    this.locale);
	    this.connection.setRequestProperty("Connection", "close");
	    // The boundary named here must match the delimiters that writeField and writeSampleField
	    // print.
	    this.connection.setRequestProperty("Content-Type",
		    "multipart/form-data; "
			    + "boundary=" + BOUNDARY);

	    PrintStream p = new PrintStream(this.openOutput());
	    writeField(p, "language", replaceSpaces(this.locale));
	    writeField(p, "service", replaceSpaces(this.service));
	    writeField(p, "deviceId", this.encryptParam(this.deviceId));

	    if (this.applicationId != null) {
		writeField(p, "applicationIdentifier", this
			.encryptParam(this.applicationId));
	    }

	    if (this.deviceModel != null) {
		writeField(p, "deviceModel", this.encryptParam(this.deviceModel));
	    }

	    // tagDate is the device's local time at upload, in the form that formatTimestamp builds.
	    writeField(p, "tagDate", this.encryptParam(formatTimestamp()));

	    // cryptToken is included only while a cipher key is set.
	    if (this.cipherKey != null) {
		writeField(
			p,
			"cryptToken",
			this.encryptParam(this.cryptToken));
	    }

	    // The file name is rome. followed by the sampler's extension; with no sampler set, the
	    // call fails here and the generic handler below reports it.
	    this.writeSampleField(p, "sample",
		    "rome." + this.sampler.getExtension(), input);

	    // The boundary with -- on both sides closes the multipart body.
	    p.print("--");
	    p.print(BOUNDARY);
	    p.print("--");

	    this.notifyListeners(2, null);

	    // Null when reset ran before the status was read; event 4 then carries null.
	    ServiceClient result = this.readResponse(3, null);

	    this.notifyListeners(4, result);

	    return result;
	} catch (ErrorCodeException ece) {
	    Log.logError("<ORBIT*> doRecognition failed (se #"
		    + ece.errorCode + ")",
		    ece);
	    this.notifyListeners(5, ece);
	    throw ece;
	} catch (Throwable t) {
	    Log.logError("<ORBIT*> doRecognition failed (th)", t);

	    this.notifyListeners(5, t);
	    // Before the fallback to 1161, checkNetworkError may throw 1167 for exceptions whose text
	    // matches its patterns.
	    checkNetworkError(t);

	    throw new ErrorCodeException(1161, t);
	} finally {
	    // Runs on every path, so the next request on this client can open a connection.
	    closeAll();
	}
    }

    /**
     * Requests the result for the given request id.
     * 
     * @param id the request id
     * 
     * @return the recognition result
     * 
     * @throws ErrorCodeException
     */
    public final ServiceClient fetchResult(long id)
	    throws ErrorCodeException {
	try {
	    // Event 6 carries the id before connecting, event 7 the id again from readResponse when
	    // the status arrives, event 8 the reply, and event 9 any failure.
	    this.notifyListeners(6, new Long(id));
	    this.openConnection(this.requestUrl);
	    this.setupRequest();

	    PrintStream p = this.openParamStream();
	    p.print("&requestId=");
	    p.print(this.encryptParam(String.valueOf(id)));

	    // Each image parameter is sent only while its value is non-zero, so setting one back to 0
	    // drops it from the body.
	    if (this.coverartSize != 0) {
		p.print("&coverartSize=");
		p.print(this.encryptInt(this.coverartSize));
	    }

	    if (this.thumbartSize != 0) {
		p.print("&thumbartSize=");
		p.print(this.encryptInt(this.thumbartSize));
	    }

	    if (this.artistX != 0) {
		p.print("&artistartX=");
		p.print(this.encryptInt(this.artistX));

	    }

	    if (this.artistY != 0) {
		p.print("&artistartY=");
		p.print(this.encryptInt(this.artistY));
	    }

	    // A null reply means the shared running flag was cleared during the request.
	    ServiceClient reply = this.readResponse(7, new Long(id));

	    this.notifyListeners(8, reply);

	    return reply;
	} catch (ErrorCodeException ece) {
	    Log.logError("<ORBIT*> reqres failed (ex)", ece);
	    this.notifyListeners(9, ece);
	    throw ece;
	} catch (Throwable t) {
	    Log.logError("<ORBIT*> reqres failed (th)", t);

	    this.notifyListeners(9, t);
	    checkNetworkError(t);

	    throw new ErrorCodeException(1161, t);
	} finally {
	    closeAll();
	}
    }

    /**
     * Sends a list request and produces a ServiceClient or a
     * ErrorCodeException.
     * 
     * @param listId
     *                the list id
     * @param offset
     *                not sent; the request always starts at 0
     * @param range
     *                the range to use
     */
    public final ServiceClient fetchList(String listId, int offset, int range)
	    throws ErrorCodeException {
	try {
	    // Event 10 precedes the request; this path then raises event 11 through
	    // readTrackedResponse rather than a readResponse event.
	    this.notifyListeners(10, null);
	    this.openConnection(this.listUrl);
	    this.setupRequest();

	    PrintStream p = this.openParamStream();

	    p.print("&listId=");
	    p.print(this.encryptParam(listId));

	    p.print("&from=");
	    p.print(this.encryptParam(String.valueOf(0)));

	    // Any negative range, such as -1, leaves out the for parameter.
	    if (range > -1) {
		p.print("&for=");
		p.print(this.encryptParam(String.valueOf(range)));
	    }

	    if (this.coverartSize != 0) {
		p.print("&coverartSize=");
		p.print(this.encryptInt(this.coverartSize));
	    }

	    if (this.thumbartSize != 0) {
		p.print("&thumbartSize=");
		p.print(this.encryptInt(this.thumbartSize));
	    }

	    if (this.artistX != 0) {
		p.print("&artistartX=");
		p.print(this.encryptInt(this.artistX));
	    }

	    if (this.artistY != 0) {
		p.print("&artistartY=");
		p.print(this.encryptInt(this.artistY));
	    }

	    // Passing this client as the list target makes readTrackedResponse raise event 11 and hand
	    // the client to the ServiceClient constructor.
	    return this.readTrackedResponse(this);
	} catch (ErrorCodeException ece) {
	    Log.logError("<ORBIT*> list failed (se)", ece);
	    throw ece;
	} catch (Throwable t) {
	    Log.logError("<ORBIT*> list failed (th)", t);
	    checkNetworkError(t);
	    throw new ErrorCodeException(1161, t);
	} finally {
	    closeAll();
	}
    }

    /**
     * Sends the shared parameters plus addOnIds; errors leave as ErrorCodeException through
     * rethrowUnchecked, without a throws clause.
     */
    public final ServiceClient fetchAddOnsByIds(String ids) {
	try {
	    try {
		this.openConnection(this.addOnIdsUrl);
		this.setupRequest();

		PrintStream p = this.openParamStream();

		p.print("&addOnIds=");
		p.print(this.encryptParam(ids));

		return this.readTrackedResponse(null);
	    } catch (ErrorCodeException ece) {
		throw ece;
	    } catch (Throwable t) {
		checkNetworkError(t);
		throw new ErrorCodeException(1161, t);
	    } finally {
		closeAll();
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    /**
     * Same request shape as fetchAddOnsByIds, with a single addOnId sent to the add-on URL.
     */
    public final ServiceClient orderAddOn(String addOnId) {
	try {
	    try {
		this.openConnection(this.addOnUrl);
		this.setupRequest();

		PrintStream p = this.openParamStream();
		p.print("&addOnId=");
		p.print(this.encryptParam(addOnId));

		return this.readTrackedResponse(null);
	    } catch (ErrorCodeException ece) {
		throw ece;
	    } catch (Throwable t) {
		checkNetworkError(t);
		throw new ErrorCodeException(1161, t);
	    } finally {
		closeAll();
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    /**
     * Same request shape again, with smoids sent to the smoids URL.
     */
    public final ServiceClient fetchSmoids(String smoids) {
	try {
	    try {
		this.openConnection(this.smoidsUrl);
		this.setupRequest();

		PrintStream p = this.openParamStream();
		p.print("&smoids=");
		p.print(this.encryptParam(smoids));
		return this.readTrackedResponse(null);
	    } catch (ErrorCodeException ece) {
		throw ece;
	    } catch (Throwable t) {
		checkNetworkError(t);
		throw new ErrorCodeException(1161, t);
	    } finally {
		closeAll();
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    /*
     * Connection management ================================================
     */

    /**
     * Checks the state of the service object and opens the connection.
     * 
     * @throws ErrorCodeException
     */
    private synchronized void openConnection(String dest)
	    throws ErrorCodeException, IOException {
	// Refuses a second request while one is still open on this client, which happens when calls
	// overlap, for example from two threads.
	if (this.connection != null) {
	    throw new ErrorCodeException(1160);
	}

	this.connection = (HttpConnection) Connector.open(dest);
	// Raising the shared flag here undoes any earlier reset, for every client.
	RecognitionClient.running = true;
    }

    /**
     * Sets the POST headers for form-encoded requests; it must run after openConnection and before
     * the body is written.
     */
    private void setupRequest() throws IOException {
	this.connection.setRequestMethod(HttpConnection.POST);
	this.connection.setRequestProperty("User-Agent", this.userAgent);
	this.connection.setRequestProperty("Content-Language",
		this.locale);
	this.connection.setRequestProperty("Connection", "close");
	this.connection.setRequestProperty("Content-Type",
		"application/x-www-form-urlencoded");
    }

    /**
     * Writes the parameters that every form-encoded request shares, and callers append further
     * pairs starting with &. Optional values go out only when set, and cryptToken only while a
     * cipher key exists.
     */
    private PrintStream openParamStream() throws IOException {
	PrintStream p = new PrintStream(this.openOutput());
	p.print("language=");
	p.print(replaceSpaces(this.locale));
	p.print("&service=");
	p.print(replaceSpaces(this.service));
	p.print("&deviceId=");
	p.print(this.encryptParam(this.deviceId));

	if (this.applicationId != null) {
	    p.print("&applicationIdentifier=");
	    p.print(this.encryptParam(this.applicationId));
	}

	if (this.deviceModel != null) {
	    p.print("&deviceModel=");
	    p.print(this.encryptParam(this.deviceModel));
	}

	if (this.cipherKey != null) {
	    p.print("&cryptToken=");
	    p.print(this.encryptParam(this.cryptToken));
	}

	return p;
    }

    /**
     * Opens the output stream for writing.
     */
    private OutputStream openOutput() throws IOException {
	// Opened once per connection and cached; closeAll clears it.
	if (this.outputStream == null) {
	    this.outputStream = this.connection
		    .openOutputStream();
	}
	return this.outputStream;
    }

    /**
     * Opens the input stream for reading. When progress reporting is on, the
     * whole response is read into memory first, reporting progress every 64
     * bytes.
     */
    private InputStream openInput() throws IOException, ErrorCodeException {
	// Cached like the output stream, so a second call returns the same stream.
	if (this.inputStream != null) {
	    return this.inputStream;
	}

	this.inputStream = this.connection
		.openInputStream();
	this.inputStream = new TimeoutInputStream(this.inputStream, this);

	if (RecognitionClient.reportProgress) {
	    // getLength returns -1 when the length is unknown, which selects the second loop that
	    // reads to end of stream; the cast narrows the long length to int.
	    int size = (int) this.connection.getLength();
	    this.notifyListeners(14, new Integer(size));

	    StringBuffer result = null;
	    try {
		if (size != -1) {
		    // Reads at most size bytes, stopping at end of stream or once running is cleared. With
		    // size 200, event 15 fires at 64, 128 and 192.
		    result = new StringBuffer(size + 50);
		    for (int i = 0; i < size && RecognitionClient.running; i++) {
			if (i > 0 && i % 64 == 0) {
			    this.notifyListeners(15, new Integer(i));
			}

			int current = this.inputStream.read();
			if (current != -1) {
			    // Each byte becomes one char, and the ISO-8859-1 conversion below maps each char
			    // back to the same byte, so binary replies survive the round trip.
			    result.append((char) current);
			} else {
			    break;
			}
		    }
		} else {
		    result = new StringBuffer();
		    int i = 0;
		    int current = 0;

		    while ((current = this.inputStream.read()) != -1
			    && RecognitionClient.running) {
			if (i > 0 && i % 64 == 0) {
			    this.notifyListeners(15, new Integer(i));
			}

			result.append((char) current);
			i++;
		    }
		}
	    } finally {
		// Event 16 and closing the network stream happen on every path, including a read failure.
		this.notifyListeners(16, null);

		if (this.inputStream != null) {
		    try {
			this.inputStream.close();
		    } catch (Throwable t) {
			Log
				.logError(
					"<ORBIT*> failed to close src input stream",
					t);
		    }
		}
	    }

	    // A cancel during the read ends in 1166 instead of returning a partial body.
	    if (!RecognitionClient.running) {
		throw new ErrorCodeException(1166);
	    }

	    this.inputStream =
		    new ByteArrayInputStream(result.toString().getBytes("ISO-8859-1"));
	}
	return this.inputStream;
    }

    /**
     * Forces all open streams and connection closed.
     */
    public final synchronized void closeAll() {
	// Close input.
	if (this.inputStream != null) {
	    try {
		this.inputStream.close();
	    } catch (Throwable e) {
		Log.logError("<ORBIT*> input not closed", e);
	    }
	    // Each field is nulled even when its close fails, so openConnection can accept the next
	    // request. Because this method is public and synchronized, another thread can call it, or
	    // run, to break off a request.
	    this.inputStream = null;
	}

	// Close output.
	if (this.outputStream != null) {
	    try {
		this.outputStream.close();
	    } catch (Throwable e) {
		Log.logError("<ORBIT*> output not closed", e);
	    }
	    this.outputStream = null;
	}

	// Close connection.
	if (this.connection != null) {
	    try {
		this.connection.close();
	    } catch (Throwable e) {
		Log.logError("<ORBIT*> connection not closed", e);
	    }
	    this.connection = null;
	}
    }

    /*
     * Helper functions ====================================================
     */

    private static String formatTimestamp() {
	// Builds the local time as year-month-dayThour:minute:second from the default Calendar.
	StringBuffer result = new StringBuffer();
	Calendar calendar = Calendar.getInstance();
	// Even positions hold numbers and odd positions hold separator characters stored as ints; the
	// loop below tells them apart by index.
	int[] order =
	{
		calendar.get(Calendar.YEAR),
		'-',
		calendar.get(Calendar.MONTH) + 1,
		'-',
		calendar.get(Calendar.DAY_OF_MONTH),
		'T',
		calendar.get(Calendar.HOUR_OF_DAY),
		':',
		calendar.get(Calendar.MINUTE),
		':',
		calendar.get(Calendar.SECOND)
	};

	for (int i = 0; i < order.length; i++) {
	    if (i % 2 != 0) {
		result.append((char)order[i]);
	    } else {
		// Numbers below 10 get a leading zero, so a minute of 5 prints as 05; append(0) adds the
		// digit 0, not a char.
		if (order[i] < 10) {
		    result.append(0);
		}
		result.append(order[i]);
	    }
	}
	return result.toString();
    }

    /**
     * Writes one text part: delimiter line, Content-Disposition header, blank line, value and
     * CRLF. A null value leaves the body empty instead of printing the text null.
     */
    private static void writeField(PrintStream p, String name, String value) {
	p.print("--");
	p.print(BOUNDARY);
	p.print("\r\n");
	p.print("Content-Disposition: form-data; name=\"");
	p.print(name);
	p.print("\"");
	p.print("\r\n");
	p.print("\r\n");
	if (value != null) {
	    p.print(value);
	}
	p.print("\r\n");
    }

    /**
     * Writes the file part header, then copies the stream into the body until end of stream or
     * until running is cleared, and finally adds a sampleBytes field holding the count of source
     * bytes.
     */
    private void writeSampleField(PrintStream p, String name,
	    String filename, InputStream audioStream) throws IOException {
	p.print("--");
	p.print(BOUNDARY);
	p.print("\r\n");
	p.print("Content-Disposition: form-data; name=\"");
	p.print(name);
	p.print("\"; filename=\"");
	p.print(filename);
	p.print("\"");
	p.print("\r\n");
	p.print("Content-Type: application/octet-stream");
	p.print("\r\n");
	p.print("\r\n");

	byte[] noise = new byte[256];
	int bytesRead = 0;
	int overall = 0;

	// With a key, data passes through BlockCipher in chunks of up to 256 bytes; each pass writes
	// the chunk read on the previous pass before reading the next, so the first pass writes
	// nothing.
	if (this.cipherKey != null) {
	    BlockCipher cipher = new BlockCipher(1);
	    cipher.setKey(this.cipherKey);
	    byte[] decode = null;

	    do {
		if (bytesRead > 0) {
		    if (bytesRead < 256) {
			// pad the last chunk up to the next multiple of 8 bytes
			byte[] padded = new byte[((bytesRead / 8) + 1) << 3];
			decode = new byte[padded.length];

			System.arraycopy(noise, 0, padded, 0, bytesRead);
			cipher.encrypt(padded, decode);
			p.write(decode, 0, padded.length);
		    } else {
			decode = new byte[bytesRead];
			cipher.encrypt(noise, decode);
			p.write(decode, 0, bytesRead);
		    }
		    // overall counts source bytes, not padded ones: 356 bytes go out as 256 + 104 but are
		    // reported as 356.
		    overall += bytesRead;
		}

		bytesRead = audioStream.read(noise);
		// fill the chunk: a short read is not the end, only the last chunk is padded
		for (int more = 0; bytesRead > 0 && bytesRead < 256 && more != -1; bytesRead += Math.max(more, 0)) {
		    more = audioStream.read(noise, bytesRead, 256 - bytesRead);
		}
	    } while (RecognitionClient.running && bytesRead != -1);
	} else {
	    // Without a key, bytes are copied exactly as read; the first pass writes zero bytes.
	    do {
		p.write(noise, 0, bytesRead);
		overall += bytesRead;
		bytesRead = audioStream.read(noise);
	    } while (RecognitionClient.running && bytesRead != -1);
	}

	p.print("\r\n");

	// The count goes out as a separate field after the sample part.
	writeField(p, "sampleBytes", this.encryptParam(String.valueOf(overall)));
    }

    /*
     * Reading the response ===============================================
     */

    /**
     * Checks the response code of the request and wraps the reply with its
     * encoding. Returns null when the request was cancelled.
     * 
     * @param msgCode
     *                the message code to send, or 0 for none
     * @param msgData
     *                the message data
     * @return the ServiceClient of the result
     */
    private ServiceClient readResponse(int msgCode, Object msgData) {
	int responseCode = -1;

	try {
	    // If the running flag is cleared before or after the status read, null is returned without
	    // reading the body.
	    if (!RecognitionClient.running) {
		return null;
	    }

	    responseCode = this.connection.getResponseCode();
	    String encoding = this.readCharset();

	    if (!RecognitionClient.running) {
		return null;
	    }

	    // The event goes out before the status check, so listeners see it even for error replies.
	    if (msgCode != 0) {
		this.notifyListeners(msgCode, msgData);
	    }

	    this.checkResponseCode(responseCode);

	    try {
		return new ServiceClient(this.openInput(), encoding);
	    } catch (ErrorCodeException ece) {
		// A failure while opening the body becomes 1162 with the status when the status is not
		// 200; otherwise the original error, such as 1166 from a cancelled read, is kept.
		if (responseCode != 200) {
		    throw
			    new ErrorCodeException(
				    1162,
				    responseCode
					    + " "
					    + this.connection
						    .getResponseMessage());
		} else {
		    throw ece;
		}
	    }
	} catch (Throwable t) {
	    // Lets checked exceptions out without a throws clause.
	    throw rethrowUnchecked(t);
	}
    }

    /**
     * Reads from the server.
     * 
     * @return the server response.
     */
    private ServiceClient readTrackedResponse(
	    RecognitionClient listTarget) {
	int responseCode = -1;

	try {
	    responseCode = this.connection.getResponseCode();
	    String encoding = this.readCharset();

	    // In this class only fetchList passes a target, so only list requests raise event 11.
	    if (listTarget != null) {
		this.notifyListeners(11, null);
	    }

	    this.checkResponseCode(responseCode);

	    try {
		// Unlike readResponse, this path does not look at the running flag before reading the
		// body.
		return new ServiceClient(this.openInput(), encoding,
			listTarget);
	    } catch (ErrorCodeException ece) {
		if (responseCode != 200) {
		    throw
			    new ErrorCodeException(
				    1162,
				    responseCode
					    + " "
					    + this.connection
						    .getResponseMessage());
		} else {
		    throw ece;
		}
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    /**
     * Checks a response code and throws something appropriate.
     * 
     * @param responseCode
     *                HTTP response code
     */
    private void checkResponseCode(int responseCode) {
	try {
	    // 4xx gives 1302 and 5xx gives 1303, each carrying the status and message. A 302 with a
	    // Location header gives 1304 carrying the trimmed target, and a 302 without one gives
	    // 1162. Any other code, 200 included, returns normally and the body is then read.
	    if (responseCode >= 400 && responseCode <= 499) {
		throw new ErrorCodeException(
			1302,
			responseCode
				+ " "
				+ this.connection.getResponseMessage());
	    } else if (responseCode >= 500 && responseCode <= 599) {
		throw new ErrorCodeException(
			1303,
			responseCode
				+ " "
				+ this.connection.getResponseMessage());
	    } else if (responseCode == 302) {
		String url =
			this.connection.getHeaderField("Location");

		if (url != null) {
		    throw new ErrorCodeException(
			    1304, url
				    .trim());
		}

		throw new ErrorCodeException(
			1162,
			responseCode
				+ " "
				+ this.connection.getResponseMessage());
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    /**
     * Encrypts the parameter.
     * 
     * @param input
     *                the input to encrypt
     * @return the encrypted String
     */
    private String encryptParam(String input) {
	// Spaces become underscores before any enciphering, so the server receives _ in their place
	// either way.
	input = replaceSpaces(input);

	// Without a key, the value goes out as plain text, and a null input comes back as null.
	if (this.cipherKey == null) {
	    return input;
	}

	BlockCipher cipher = new BlockCipher(1);
	cipher.setKey(this.cipherKey);
	byte raw[] = ByteEncodings.toBytes(input);
	// The output buffer is sized to the input bytes; the result is #0x followed by the hex form of
	// the cipher output, with ByteEncodings doing both conversions.
	byte[] encoded = new byte[raw.length];

	cipher.encrypt(raw, encoded);

	StringBuffer result = new StringBuffer();
	result.append("#0x");
	result.append(ByteEncodings.toHexString(encoded));
	return result.toString();
    }

    /**
     * Encrypts an int value.
     * 
     * @param input
     *                the integer
     * @return the encrypted String
     */
    private String encryptInt(int input) {
	return this.encryptParam(String.valueOf(input));
    }

    /**
     * Requests the user's account details.
     */
    public final ServiceClient fetchUserDetails() {
	try {
	    try {
		this.openConnection(this.userDetailsUrl);
		this.setupRequest();

		// Only the shared parameters are sent; the stream stays in outputStream, so the returned
		// PrintStream is not needed.
		this.openParamStream();

		return this.readTrackedResponse(null);
	    } catch (ErrorCodeException ece) {
		throw ece;
	    } catch (Throwable t) {
		checkNetworkError(t);
		throw new ErrorCodeException(1161, t);
	    } finally {
		this.closeAll();
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    public final ServiceClient subscribe(int wantedId) {
	try {
	    try {
		this.openConnection(this.subscriptionUrl);
		this.setupRequest();

		PrintStream p = this.openParamStream();

		// The wanted id passes through encryptInt like any other value.
		p.print("&subscriptionTypeId=");
		p.print(this.encryptInt(wantedId));

		return this.readTrackedResponse(null);
	    } catch (ErrorCodeException ece) {
		throw ece;
	    } catch (Throwable t) {
		checkNetworkError(t);
		throw new ErrorCodeException(1161, t);
	    } finally {
		this.closeAll();
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    public final ServiceClient unsubscribe() {
	try {
	    try {
		this.openConnection(this.unsubscribeUrl);
		this.setupRequest();

		// Only the shared parameters are sent, as in fetchUserDetails.
		this.openParamStream();
		return this.readTrackedResponse(null);
	    } catch (ErrorCodeException ece) {
		throw ece;
	    } catch (Throwable t) {
		checkNetworkError(t);
		throw new ErrorCodeException(1161, t);
	    } finally {
		this.closeAll();
	    }
	} catch (Throwable t) {
	    throw rethrowUnchecked(t);
	}
    }

    /**
     * Replaces spaces with _ one at a time, so "a b c" becomes "a_b_c", and returns null for null.
     * Used directly for locale and service, which are never enciphered, and inside encryptParam.
     */
    private static String replaceSpaces(String input) {
	String result = input;
	if (input != null) {
	    int space = result.indexOf(" ");

	    while (space != -1) {
		result =
			result.substring(0, space).concat("_").concat(
				result.substring(space + 1));
		space = result.indexOf(" ");
	    }
	}
	return result;
    }

    /*
     * ================================================================
     * The UI-related setters.
     * ================================================================
     */
    public final void setArtistX(int artistX) {
	this.artistX = artistX;
    }

    public final void setArtistY(int artistY) {
	this.artistY = artistY;
    }

    public final void setCoverartSize(int coverartSize) {
	this.coverartSize = coverartSize;
    }

    public final void setThumbartSize(int thumbartSize) {
	this.thumbartSize = thumbartSize;
    }

    /**
     * Propagates a progress report event.
     */
    public final void notifyProgress(int bytes) {
	// Sends event 12 with the byte count, letting other code report through this client's
	// listeners.
	this.notifyListeners(12, new Integer(bytes));
    }

    /**
     * Propagates a result event.
     */
    public final void notifyResult(ContentItem item) {
	// Sends event 13 with the item.
	this.notifyListeners(13, item);
    }

    /**
     * Reads the charset from the Content-Type header.
     * 
     * @return the encoding as a String
     */
    private String readCharset() {
	String result = null;

	try {
	    // Takes everything after charset= up to the end of the header, so "text/xml;
	    // charset=UTF-8" yields UTF-8. A missing header, a missing charset or any exception gives
	    // null.
	    String read = this.connection.getHeaderField("Content-Type");
	    if (read == null) {
		return null;
	    }

	    int index;
	    if ((index = read.indexOf("charset=")) > -1) {
		result = read.substring(index + "charset=".length());
	    }
	} catch (Throwable t) {
	}

	return result;
    }

    /**
     * Closes all open streams and the connection.
     */
    public final void run() {
	// Only closes the streams and the connection, so calling it from another thread cuts off
	// whatever request is open.
	this.closeAll();
    }

    private static void checkNetworkError(Throwable t)
	    throws ErrorCodeException {
	// Searches the lowercased exception text: socket::write anywhere, or ioerror together with 32,
	// becomes 1167. Anything else returns normally, so the caller throws 1161.
	String errorDescription = t.toString();

	if (errorDescription != null) {
	    String mainError = errorDescription.toLowerCase();

	    if (mainError.indexOf("socket::write") > -1
		    || (mainError.indexOf("ioerror") > -1 && mainError
			    .indexOf("32") > -1)) {
		throw new ErrorCodeException(1167, t);
	    }
	}
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
	    Throwable thrown) throws T {
	// T is inferred at each call and the cast is unchecked under erasure, so a checked exception
	// passes through undeclared. The method never returns; its RuntimeException return type lets
	// callers write throw rethrowUnchecked(t).
	throw (T) thrown;
    }
}
