package unnamed;

/**
 * Thrown when a service response is not well-formed or not as expected.
 */
public final class XmlFormatException extends Exception {
	public XmlFormatException(String message) {
		super(message);
	}
}
