package unnamed;

import trireme.Trireme;

/**
 * The application's registration: the service urls come from the JAD's
 * settings (relative ones are joined to "Trireme-Base-Url"); ready once the
 * service has configured the session.
 */
public final class AppRegistration extends Registration {
	public String randomUrl;	// the web link handed to the phone (main menu 4)

	public AppRegistration(Trireme trireme) {
		super(trireme);

		baseUrl = trireme.getProperty("Trireme-Base-Url");
		registerKey = trireme.getProperty("Trireme-Service");
		configUrl = jadUrl("Trireme-Config-Url");
		vendorName = jadUrl("Trireme-Recognition-Url");
		ownerName = jadUrl("Trireme-Results-Url");
		deviceId = jadUrl("Trireme-List-Url");
		productCode = jadUrl("Trireme-AddOnIds-Url");
		carrierName = jadUrl("Trireme-AddOn-Url");
		partnerId = jadUrl("Trireme-Smoids-Url");
		sdkVersion = jadUrl("Trireme-Recommend-Url");
		sdkBuild = jadUrl("Trireme-Subscription-Url");
		platform = jadUrl("Trireme-Chart-Url");
		randomUrl = jadUrl("Trireme-Web-Url");

		// the saved registration was applied before the urls were known
		applyRegistration();
	}

	// a url setting of the JAD, null when not set
	private String jadUrl(String key) {
		String url = trireme.getProperty(key);
		return (url == null) ? null : withBaseUrl(url);
	}

	/**
	 * @return true once the service has configured the session, asking it
	 * again while it has not
	 */
	public final boolean checkReady() {
		if (!configured)
			requestConfig();
		return configured;
	}
}
