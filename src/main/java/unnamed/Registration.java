package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import trireme.Trireme;

/**
 * Holds the server configuration and device credentials. The credentials are kept in record 1 of
 * the "trireg" record store. The constructor loads that record and applies it to trireme.client,
 * so the client must exist before a subclass is constructed.
 */
public abstract class Registration {
	protected Trireme trireme;

	public boolean uploadPending;
	public boolean refreshPending;
	public boolean resetPending;
	
	public String baseUrl;
	
	String
		registerKey, configUrl,
		recognitionUrl,
		resultsUrl,
		listUrl,
		addOnIdsUrl, addOnUrl,
		smoidsUrl,
		
		// additional
		userDetailsUrl, subscriptionUrl, unsubscribeUrl;
	
	public String
		searchUrl, serviceName;
	
	private String // internal vars
		deviceKey;
	
	
	public String
		upgradeUrl;			// url to use for upgrade (null if none)
	public boolean
		upgradeAvailable;	// if there is upgrade url
	public String 
		messageOkText,		// text from the "messageok" config entry
		messageKoText;		// text from the "messageko" config entry
	
	// custom encryption data
	boolean	        hasCustomData;
	byte[] 	        cipherKey = null;
	String          cryptToken;
	
	// registration details (saved/loaded from RMS)
	public boolean saveFailed;  // true if an attempt to save registration to RMS failed
	
	public boolean failed;
	public int errorCode;
	public String errorMessage = null;
	
	public String chartListId; // the chart's list id
	public String tagListId;  // the list id of the user's tags
	public String modelInfo;
	public boolean configured = true;
	public boolean hasRecommendations;
	
	// private credentials
	public String
		deviceName,
        guid, regCode, regWord;
	private String modelVersion;
	private long registeredAt;
	
	public Registration(Trireme trireme) {
		this.trireme = trireme;
		
		// always reset error state
		this.errorCode = 0;
		this.errorMessage = null;
		// loadRegistration sets this to true only when the stored ids still match this device and
		// the record is not expired.
		this.configured = false; // set again when the registration is loaded
		
		this.hasRecommendations = false;
		
		// nothing pending yet
		resetPending = refreshPending = uploadPending = false;
		saveFailed = false;
		
		// default device key
		deviceKey = trireme.getDeviceId();
		if (deviceKey == null)
			deviceKey = "unknown";
		
		//// # load registration data
		loadRegistration();
		
		// might not be configured (not loaded) - that is OK
	}
		
	/**
	 * @return true if app is 'ready' to run
	 */
	public abstract boolean checkReady();
	
	/**
	 * Pushes the current urls, ids and encryption settings into the shared client. Returns false
	 * and records the error code if the client throws an ErrorCodeException.
	 */
	protected final boolean applyRegistration() {
		try {
			RecognitionClient 
				s = trireme.client;
			
			// apply new socket urls
			s.setRecognitionUrl(recognitionUrl);
			s.setRequestUrl(resultsUrl);
            s.setListUrl(listUrl);
   		    s.setAddOnIdsUrl(addOnIdsUrl);
    		s.setAddOnUrl(addOnUrl);
    		s.setSmoidsUrl(smoidsUrl);
    		
    		s.setUserDetailsUrl(userDetailsUrl);
    		s.setSubscriptionUrl(subscriptionUrl);

			s.setUnsubscribeUrl(unsubscribeUrl);
			
			s.setApplicationIdentifier(trireme.getApplicationIdentifier());
           	if (deviceKey != null)
				s.setDeviceId(deviceKey);
        	if (serviceName != null)
        		s.setService(serviceName);
        	
        	// call hook to allow prepare
        	trireme.prepare();
        	
        	// apply custom encryption
			applyCustomData();
            
			return true;
		} catch (ErrorCodeException ex) {
			ex.printStackTrace();
			setError(ex.errorCode, null);
			return false;
		}
	}
	
	/**
	 * Without custom data the token and key are cleared, so values from an earlier configuration
	 * are not carried into new requests.
	 */
	private void applyCustomData() {
		// custom data
		RecognitionClient s = trireme.client;
		
		if (hasCustomData) {
			s.setCryptToken(cryptToken);
			s.setCipherKey(cipherKey);			
		} else {
			s.setCryptToken(null);
			s.setCipherKey((byte[]) null);			
		}
	}
	
	private void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
		try {
			trireme.client.setDeviceId(deviceKey);
		} catch (Exception ignore) {
			// ignored
		}
	}
	
	protected final void setStatusCode(int code) {
		trireme.statusCode = code;
	}
	
	// set server error - error code 0 is no error, unless errorMessage also null
	protected final void setError(int code, String message) {
		// Example: setError(0, null) clears failed; setError(0, "x") still marks a failure.
		failed = (code != 0) || (message != null);
		errorCode = code;
		errorMessage = message;
	}
	
	/**
	 * Re-configure via server (requires Registration populated)
	 */
	public final boolean requestConfig() {
		// Error state is cleared and configured is dropped up front, so every early return leaves
		// configured false.
		setError(0, null);
		configured = false;
		
		String 
			model = trireme.getModelName(),
			modelVersion = trireme.getModelVersion(),
			deviceId = trireme.getDeviceId();
		
		// get country identifier
		String imsi = trireme.getImsi();
		if (imsi != null)
			imsi = imsi.substring(0, 6);

		// get mms info
		String 
			sms = trireme.getProperty("wireless.messaging.mms.smsc"),
			mms = trireme.getProperty("wireless.messaging.mms.mmsc");
		
		if (sms != null) {
			int plus = sms.indexOf("+");
			// Example: "+44123456789" gives "441234". Without a '+', the first six characters are
			// kept. A blank result becomes null and is sent as "unknown".
			if (plus > -1) sms = sms.substring(plus + 1, Math.min(plus + 7, sms.length())); // cut out country and operator id
			else sms = sms.substring(0, Math.min(6, sms.length()));
			
			if (sms.trim().length() == 0) sms = null;
		}
		
		// POST params
		final Hashtable table = new Hashtable(7);
		table.put("modelName", model == null ? "unknown" : model);
		table.put("modelVersion", modelVersion == null ? "unknown" : modelVersion);
		table.put("imsi", imsi == null ? "unknown" : imsi);
		table.put("applicationIdentifier", trireme.getApplicationIdentifier());
		table.put("appName", trireme.appName);
		table.put("appVersion", trireme.appVersion);
		table.put("sms", sms == null ? "unknown" : UrlEncoder.encode(sms));
		table.put("mms", mms == null ? "unknown" : UrlEncoder.encode(mms));
		String hostname = trireme.getProperty("microedition.hostname");
		if (hostname != null) table.put("hostname", hostname);
		
		ServiceClient call = null;
		RecognitionClient s = trireme.client; 
		try {
			// set language of response
			s.setLocale(LocaleInfo.getCurrent().toString());
			
			s.setService(this.registerKey);
	
			// The device key must be set before the lookup so the request carries it.
			if (!trireme.useDeviceId()) // # prefer the stored guid
		        setDeviceKey(guid != null ? guid
		        			: (deviceId != null ? deviceId : "unknown"));
			else
		        setDeviceKey(deviceId != null ? deviceId : "unknown");
	
	        applyCustomData();
	        
			call = s.lookup(this.configUrl, table, true);
			
			if (call.hasError()) {
				trireme.log(this, "requestConfig failed: " + call.getErrorMessage() + " / " + call.getErrorCode());
				setError(call.getErrorCode(), call.getErrorMessage());
				return false;
			}
			
			String
				service = call.getConfig("service"),
				guid = call.getConfig("guid"),
				smsOK = call.getConfig("messageok"),
				smsKO = call.getConfig("messageko"),
				upgrade = call.getConfig("upgrade"),
				regCode = call.getConfig("regcode"),
				regWord = call.getConfig("regword"),
				chartListId = call.getConfig("chart"),
				configModel = call.getConfig("model"),
				searchUrl = call.getConfig("searchurl"),
				taglist = call.getConfig("taglist"),
				recommendUrl = call.getConfig("recommendations");
			
			// a stored guid takes precedence over the one from the service
			if (this.guid != null) guid = this.guid;	
		
			//- check if upgrade available
			if ((upgrade != null) && ((smsOK != null) || (smsKO != null))) {
				// there is upgrade available - show it!
				this.upgradeUrl = withHttpScheme(upgrade);
				this.upgradeAvailable = true;
			}
			
			// Set again after the response, because the guid may now come from the service.
			if (!trireme.useDeviceId())
				setDeviceKey(guid != null ? guid : (deviceId != null ? deviceId : "unknown"));
			else // keep device id the same
				setDeviceKey(deviceId != null ? deviceId : "unknown");
		    
			// save registration details
			this.regCode = regCode;
		    this.regWord = regWord;
		    // A stored guid is never overwritten.
		    if (this.guid == null) this.guid = guid;
		    // Whatever the field names say, deviceName holds the device id and modelVersion holds
		    // the IMSI. loadRegistration compares both against the current values.
		    this.deviceName = trireme.getDeviceId();
		    this.modelVersion = trireme.getImsi();
		    
			// check if registered
			if (service != null) {
				this.modelInfo = configModel;
				this.registeredAt = System.currentTimeMillis();
				
			    this.chartListId = chartListId;
			    this.searchUrl = searchUrl;
			    this.tagListId = taglist;
			    this.hasRecommendations = (recommendUrl != null);
			    this.serviceName = service;
			}
			
			//// # save registration details
			saveRegistration();	
			
			// app may abort here
			if (trireme.shouldAbort(trireme.registration.saveFailed)) {
				return false;
			} else {
				messageOkText = smsOK;
				messageKoText = smsKO;
			}
	
			// if no config messages, config is successful
			configured = (smsKO == null && service != null);
			
			// applyRegistration runs first, so the new urls are applied even when configured is
			// false.
			return applyRegistration() && configured;
		} catch (ErrorCodeException ex) {
			trireme.log(this, "config failed (se)", ex);
			setError(ex.errorCode, ex.getMessage());
		} catch (Exception ex) {
			trireme.log(this, "config failed (ex)", ex);
			setError(-1, ex.getMessage());
		}
		
		return false;
	}
	
	// closes the store quietly, always returns null
	private static RecordStore closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Throwable t) {
			}
			store = null;
		}
		return store;
	}

	// delete all registration data
	public final void deleteRegistration() {
		try {
			RecordStore.deleteRecordStore("trireg");
		} catch (Throwable ignore) {
			trireme.log(this, "delete registration failed", ignore);
		}
	}
	
	/**
	 * Load saved service credentials
	 */
	private boolean loadRegistration() {
		RecordStore store = null;
		boolean loaded = false;
		try {
			try {
				store = RecordStore.openRecordStore("trireg", false);
			} catch (RecordStoreNotFoundException notFound) {
				// new session
				return false;
			}
			
			// The first record added to a store gets id 1, which saveRegistration relies on too.
			byte[] b = store.getRecord(1);
			
			ByteArrayInputStream bin = new ByteArrayInputStream(b);
			try {
				DataInputStream in = new DataInputStream(bin);
				try {
					// The version is read but not checked.
					in.readShort(); // record version
					
					String
						savedGuid = readOptionalString(in),
						modelVersion = readOptionalString(in),
						deviceName = readOptionalString(in),
						service = readOptionalString(in),
						regCode = readOptionalString(in),
						regWord = readOptionalString(in);
					
					long registeredAt = in.readLong();
					
					this.uploadPending = in.readBoolean();
					this.refreshPending = in.readBoolean();
					this.resetPending = in.readBoolean();
					String
						modelInfo = readOptionalString(in),
						chartListId = readOptionalString(in),
						searchUrl = readOptionalString(in),
						tagList = readOptionalString(in);
					boolean
						recommend = in.readBoolean();
					this.serviceName = service;
					
					// In guid mode the saved guid is used as is, and it may be null.
					if (trireme.useDeviceId()) 
						setDeviceKey(deviceName != null ? deviceName : "unknown");
					else 
						setDeviceKey(savedGuid);
					
					//// # configured only if the stored ids still match this device
					boolean
						b2Id = (deviceName!= null) ? deviceName.equals(trireme.getDeviceId()) : (trireme.getDeviceId() == null),
						b2DevId = (modelVersion != null) ? modelVersion.equals(trireme.getImsi()) : (trireme.getImsi() == null),
						matchId = b2Id && b2DevId;
					
					// An expired record is still loaded, but it stays unconfigured, so
					// requestConfig has to run again.
					if (DateUtil.isExpired(registeredAt, 7)) {
						matchId = false; // need to configure
					}
					
					// apply loaded data
					this.configured = matchId;
					this.deviceName = deviceName;
					this.modelVersion = modelVersion;
					this.guid = savedGuid;
					this.regCode = regCode;
					this.regWord = regWord;
					this.registeredAt = registeredAt;
					this.modelInfo = modelInfo;

					this.chartListId = chartListId;
					this.tagListId = tagList;
					this.searchUrl = searchUrl;
					this.hasRecommendations = recommend;
					
					// Set before applyRegistration, so a failure to apply does not change the
					// return value.
					loaded = true;
					// register loaded details locally
		            applyRegistration();
				} finally {
					try {
						in.close();
					} catch (Throwable t) {
					}
				}
			} finally {
				try {
					bin.close();
				} catch (Throwable t) {
				}
			}
			return loaded;
		} catch (Exception ex) {
			trireme.log(this, "conf load error", ex);
		} finally {
			store = closeStore(store);
		}
		
		// drop the unreadable record
		try {
			RecordStore.deleteRecordStore("trireg");
		} catch (Throwable t) {
		}
		return loaded;
	}
	
	/**
	 * Never throws. A failure is reported only through saveFailed, which callers pass to
	 * shouldAbort.
	 */
	public final void saveRegistration() {
		saveFailed = false;
		RecordStore store = null;
		try {
			// ## save configuration record
			try {
				store = RecordStore.openRecordStore("trireg", true);
	
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				try {
					DataOutputStream out = new DataOutputStream(bs);
					try {
						// Record version, read back and skipped by loadRegistration.
						out.writeShort(0x0001);
						
						writeOptionalString(out, guid);
						writeOptionalString(out, modelVersion);
						writeOptionalString(out, deviceName);
						writeOptionalString(out, serviceName);
						writeOptionalString(out, regCode);
						writeOptionalString(out, regWord);
						out.writeLong(this.registeredAt);
						
						out.writeBoolean(uploadPending);
						out.writeBoolean(refreshPending);
						out.writeBoolean(resetPending);

						// optional
						writeOptionalString(out, modelInfo);
						writeOptionalString(out, chartListId);
						writeOptionalString(out, searchUrl);
						writeOptionalString(out, tagListId);
						out.writeBoolean(hasRecommendations);
						
						// save record
						byte[] b = bs.toByteArray();
						// An empty store gets record 1 added; after that, record 1 is overwritten.
						if (store.getNumRecords() == 0) {
							store.addRecord(b, 0, b.length);
						} else {
							store.setRecord(1, b, 0, b.length);							
						}
					} finally {
						try {
							out.close();
						} catch (Throwable t) {
						}
					}
				} finally {
					try {
						bs.close();
					} catch (Throwable t) {
					}
				}
			} finally {
				store = closeStore(store);
			}
		} catch (RecordStoreFullException ex) {
			trireme.log(this, "reg: no rms free to save registration!");
			saveFailed = true;
		} catch (Exception ex) {
			trireme.log(this, "reg: save error", ex);
			saveFailed = true;
		}
		
	}
	
	// get optional string from rms
	private static String readOptionalString(DataInputStream in) throws IOException {
		// Format is a presence flag followed by the UTF string only when the flag is true, so null
		// round-trips.
		boolean exists = in.readBoolean();
		return exists ? in.readUTF() : null;
	}
	
	// write optional string to rms
	private static void writeOptionalString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}
	
	// mark upload pending and save
	public final boolean markUploadPending() {
		uploadPending = true;
		saveRegistration();
		if (trireme.shouldAbort(trireme.registration.saveFailed)) return false; // app might want us to abort
		
		return true;
	}
	
	// mark refresh pending and save
	public final boolean markRefreshPending() {
		refreshPending = true;
		saveRegistration();
		if (trireme.shouldAbort(trireme.registration.saveFailed)) return false; // app might want us to abort
		
		return true;
	}
	
	// mark reset pending, save and re-apply registration
	public final boolean markResetPending() {
		resetPending = true;
		saveRegistration();
		if (trireme.shouldAbort(trireme.registration.saveFailed)) return false; // app might want us to abort
		
		// Applied only after the save result has been accepted.
		applyRegistration();
		return true;
	}
	
	protected static String withHttpScheme(String url) {
		if (url.indexOf("://") < 0)
			url = "http://" + url;
		return url;
	}

	// used for relative urls
	protected final String withBaseUrl(String url) {
		// No separator is inserted, so baseUrl has to end with one for plain relative paths.
		if (url.indexOf("://") < 0)
			url = baseUrl + url;
		return url;
	}

	public final void clearUpgrade() {
		this.upgradeUrl = null;
		this.upgradeAvailable = false;
		messageOkText = messageKoText = null;
	}
	
}
