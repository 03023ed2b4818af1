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

		// baseUrl must be set before the jadUrl calls below, because withBaseUrl joins relative
		// urls to it.
		baseUrl = trireme.getProperty("Trireme-Base-Url");
		registerKey = trireme.getProperty("Trireme-Service");
		configUrl = jadUrl("Trireme-Config-Url");
		recognitionUrl = jadUrl("Trireme-Recognition-Url");
		resultsUrl = jadUrl("Trireme-Results-Url");
		listUrl = jadUrl("Trireme-List-Url");
		addOnIdsUrl = jadUrl("Trireme-AddOnIds-Url");
		addOnUrl = jadUrl("Trireme-AddOn-Url");
		smoidsUrl = jadUrl("Trireme-Smoids-Url");
		userDetailsUrl = jadUrl("Trireme-Recommend-Url");
		subscriptionUrl = jadUrl("Trireme-Subscription-Url");
		unsubscribeUrl = jadUrl("Trireme-Chart-Url");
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
		// Asks the service again on every call until it has configured the session.
		if (!configured)
			requestConfig();
		return configured;
	}
}
