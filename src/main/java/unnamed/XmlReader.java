package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser that reads service responses: kXML's parser under the
 * names {@link ServiceClient} uses. {@link #name} and {@link #type} always
 * hold the current event; parser errors come out as {@link XmlFormatException}.
 */
public final class XmlReader {
	public String name;
	public int type;

	private final KXmlParser parser = new KXmlParser();

	public final void setInput(Reader reader) throws XmlFormatException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new XmlFormatException(e.getMessage());
		}
		update();
	}

	public final int next() throws IOException, XmlFormatException {
		try {
			parser.next();
		} catch (XmlPullParserException e) {
			throw new XmlFormatException(e.getMessage());
		}
		return update();
	}

	public final int nextTag() throws IOException, XmlFormatException {
		try {
			parser.nextTag();
		} catch (XmlPullParserException e) {
			throw new XmlFormatException(e.getMessage());
		}
		return update();
	}

	public final void require(int type, String namespace, String name) throws IOException, XmlFormatException {
		try {
			parser.require(type, namespace, name);
		} catch (XmlPullParserException e) {
			throw new XmlFormatException(e.getMessage());
		}
	}

	/**
	 * Reads the text of the current element and stops on its end tag.
	 */
	public final String readText() throws IOException, XmlFormatException {
		try {
			String text = parser.nextText();
			update();
			return text;
		} catch (XmlPullParserException e) {
			throw new XmlFormatException(e.getMessage());
		}
	}

	public final String currentText() {
		return parser.getText();
	}

	public final String getAttribute(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}

	public final boolean isEmptyElement() throws XmlFormatException {
		try {
			return parser.isEmptyElementTag();
		} catch (XmlPullParserException e) {
			throw new XmlFormatException(e.getMessage());
		}
	}

	// keeps name and type on the parser's current event
	private int update() throws XmlFormatException {
		try {
			type = parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new XmlFormatException(e.getMessage());
		}
		name = parser.getName();
		return type;
	}
}
