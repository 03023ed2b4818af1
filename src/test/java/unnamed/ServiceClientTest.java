/*
 * Wraps XML bodies in the response root element and hands them to the ServiceClient constructor,
 * which parses the whole stream at once. Each test then reads the fields or lookups that one
 * response kind fills. The shared TRACK body exercises every track element and is reused inside
 * the list response. Malformed or unexpected documents go through failCode, which expects the
 * constructor itself to throw an ErrorCodeException. A well-formed error element, by contrast,
 * parses without throwing and is reported by hasError.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * ServiceClient parsing one response of each kind through kXML (the shapes of notes/protocol.txt).
 */
public class ServiceClientTest {
	/**
	 * One track with every element the parser reads. It has two artists (one with art), label and
	 * product refs, nested genres, a cover URL, a base64 thumbnail, two add-ons, one product with
	 * its artists, and extended links, flags and a share message; the &amp; entity checks text
	 * decoding.
	 */
	static final String TRACK =
		"<track id=\"1001\" rank=\"2\">\n"
		+ " <ttitle>Song &amp; Dance</ttitle>\n <tsubtitle>Live</tsubtitle>\n"
		+ " <tartists><tartist id=\"11\" art=\"http://h/art/11.png\">First Artist</tartist>"
		+ "<tartist id=\"12\">Second</tartist></tartists>\n"
		+ " <tlabel id=\"21\">Label</tlabel><tproduct id=\"31\">Album</tproduct>\n"
		+ " <tgenre><tparentGenre id=\"5\">Rock</tparentGenre><tsubGenre id=\"51\">Indie</tsubGenre></tgenre>\n"
		+ " <tcoverart>http://h/cover/1001.png</tcoverart><tthumbart encoding=\"base64\">AQID</tthumbart>\n"
		+ " <addOns><addOn addOnId=\"A1\" typeId=\"3\" typeName=\"Ringtone\"><content type=\"text/plain\">x</content></addOn>\n"
		+ "  <addOn addOnId=\"L1\" typeId=\"4\" typeName=\"Web\"><content type=\"application/x-url\">http://h/w</content></addOn></addOns>\n"
		+ " <products><product id=\"41\" upc=\"0123\"><ptitle>Album</ptitle><partists><partist>First Artist</partist></partists></product></products>\n"
		+ " <extended><links><buy type=\"url\">http://h/buy</buy></links><flags><f/></flags>"
		+ "<shareId><message language=\"en\">I tagged it</message></shareId></extended>\n"
		+ "</track>";

	/**
	 * Adds the XML declaration and the root element so bodies stay short, and passes UTF-8 as the
	 * charset.
	 */
	static ServiceClient parse(String body) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shazamResponse>" + body + "</shazamResponse>";
		return new ServiceClient(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
	}

	/**
	 * Passes the document as given, with no wrapper and a null charset, and returns the code of
	 * the exception the constructor throws; getting past the try means parsing succeeded, which
	 * fails the test.
	 */
	static int failCode(String xml) throws Exception {
		try {
			new ServiceClient(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
		} catch (Exception e) {
			assertTrue(e instanceof ErrorCodeException);
			return ((ErrorCodeException) e).errorCode;
		}
		fail("no error");
		return 0;
	}

	@Test
	public void configAndRecognition() throws Exception {
		ServiceClient c = parse("<requestConfig1><elements>\n<config key=\"service\" value=\"trireme\"/>"
				+ "<config key=\"chart\" value=\"Top 20\"/></elements></requestConfig1>");
		assertFalse(c.hasError());
		assertEquals("trireme", c.getConfig("service"));
		assertEquals("Top 20", c.getConfig("chart"));
		// A key absent from the config elements yields null.
		assertNull(c.getConfig("messageko"));
		// The recognition reply carries only the request id, read from the id attribute as a long.
		c = parse("<doRecognition1><requestId id=\"123456\"/></doRecognition1>");
		assertEquals(123456L, c.requestId);
	}

	@Test
	public void resultsWithFullTrack() throws Exception {
		// requestId comes from the request element's attribute, not from the track's own id.
		ServiceClient c = parse("<requestResults1><request requestId=\"77\">" + TRACK + "</request></requestResults1>");
		assertFalse(c.hasError());
		assertEquals(77L, c.requestId);
		ContentItem t = c.currentTrack;
		assertEquals(1001L, t.id);
		// status is filled from the track's rank attribute, the only 2 in the body.
		assertEquals(2, t.status);
		// The display name joins title and subtitle as "title (subtitle)", with &amp; decoded to
		// &.
		assertEquals("Song & Dance (Live)", t.getDisplayName());
		// Artist names are joined with " / " in document order.
		assertEquals("First Artist / Second", t.joinArtists());
		Artist a = (Artist) t.artists.elementAt(0);
		assertEquals(11L, a.id);
		assertEquals("http://h/art/11.png", a.art);
		assertEquals(21L, t.label.recordId);
		assertEquals("Album", t.product.label);
		assertEquals("Rock", t.parentGenre.label);
		assertEquals(51L, t.subGenre.recordId);
		assertEquals("http://h/cover/1001.png", t.coverArtUrl);
		assertEquals("AQID", t.thumbArtData);
		// thumbArtData keeps the base64 text, and getThumbnailBytes decodes it, here to bytes 1,
		// 2, 3.
		assertArrayEquals(new byte[] { 1, 2, 3 }, t.getThumbnailBytes());
		assertEquals(2, t.addOns.size());
		// The second add-on confirms that document order is kept and that each add-on gets its own
		// content type and type reference.
		AddOn ao = (AddOn) t.addOns.elementAt(1);
		assertEquals("L1", ao.addOnId);
		assertEquals("application/x-url", ao.contentType);
		assertEquals("http://h/w", ao.content);
		assertEquals(4L, ao.type.recordId);
		assertEquals("Web", ao.type.label);
		Product p = (Product) t.products.elementAt(0);
		assertEquals(41L, p.id);
		assertEquals("0123", p.upc);
		assertEquals("Album", p.title);
		assertEquals("First Artist", p.artists.elementAt(0));
		Link l = (Link) t.links.elementAt(0);
		// A link's title is the name of its element inside links, here buy, with the type
		// attribute and the text as its URL.
		assertEquals("buy", l.title);
		assertEquals("url", l.type);
		assertEquals("http://h/buy", l.url);
		assertEquals("en", t.shareLanguage);
		// getFullText gives the share message text.
		assertEquals("I tagged it", t.getFullText());
		// no match
		c = parse("<requestResults1><request requestId=\"78\"/></requestResults1>");
		// A request with no track child parses cleanly and leaves currentTrack null, while its
		// request id is still read.
		assertFalse(c.hasError());
		assertEquals(78L, c.requestId);
		assertNull(c.currentTrack);
	}

	@Test
	public void list() throws Exception {
		// tracks are read only while a request runs
		Field running = RecognitionClient.class.getDeclaredField("running");
		// running is static, so it is set with a null target and cleared by reset in the finally
		// block, which keeps it from carrying over into other tests.
		running.setAccessible(true);
		running.setBoolean(null, true);
		try {
			ServiceClient c = parse("<requestList1><request from=\"0\" for=\"20\"><list size=\"2\"><tracks>\n"
					+ TRACK + "\n<track id=\"1002\"><ttitle>Other</ttitle></track></tracks></list></request></requestList1>");
			assertFalse(c.hasError());
			assertEquals(2, c.getTrackCount());
			assertEquals(1001L, c.getTrack(0).id);
			assertEquals("Other", c.getTrack(1).title);
			// An index past the last track gives null rather than throwing.
			assertNull(c.getTrack(2));
		} finally {
			RecognitionClient.reset();
		}
	}

	@Test
	public void userDetails() throws Exception {
		ServiceClient c = parse("<requestUserDetails1>\n<availableSubscriptions>"
				+ "<subscription id=\"S16\" typeId=\"16\" typeName=\"Unlimited\" amount=\"3 EUR\" state=\"available\">"
				+ "<description>Tag more</description></subscription><subscription id=\"S9\" typeId=\"9\"/></availableSubscriptions>\n"
				+ "<activeSubscriptions><subscription id=\"S2\" typeId=\"16\" typeName=\"Unlimited\" state=\"active\" stateCode=\"SUB\""
				+ " stateDate=\"2024-01-01\" renewalDate=\"2024-02-03\" amount=\"3 EUR\"/></activeSubscriptions>\n"
				+ "<subscriptions><subscription id=\"S1\" typeId=\"16\" state=\"expired\"/></subscriptions>\n"
				+ "<credits><credit id=\"C1\" availableUnits=\"10\" totalUnits=\"20\" expiryDate=\"2024-03-01T10:00:00\">"
				+ "<redeemAgainst><serviceProduct typeId=\"500\" typeName=\"Tag\"/></redeemAgainst></credit></credits>\n"
				+ "</requestUserDetails1>");
		assertFalse(c.hasError());
		// Only subscriptions whose typeId matches are returned; S9, with typeId 9, is left out, so
		// the list holds one entry.
		Subscription av = (Subscription) c.getAvailableSubscriptions(16).elementAt(0);
		assertEquals(1, c.getAvailableSubscriptions(16).size());
		assertEquals("S16", av.id);
		assertEquals("Tag more", av.description);
		assertEquals("3 EUR", av.imageUrl);
		// The lookup finds S2 from the activeSubscriptions element, while the expired S1 sits in
		// the separate subscriptions list checked below.
		Subscription act = c.findActiveSubscription(16);
		assertEquals("S2", act.id);
		assertEquals("SUB", act.stateCode);
		assertEquals("active", act.state);
		assertEquals("Unlimited", act.body);
		assertEquals(16, act.typeId);
		assertNotNull(act.renewalDate);
		assertEquals("expired", ((Subscription) c.subscriptions.elementAt(0)).state);
		// Credits are matched by the typeId of a serviceProduct under redeemAgainst, given as a
		// string; nothing redeems against 600, so that lookup is null.
		Credit cr = c.findCredit("500");
		assertEquals(10, cr.availableUnits);
		assertEquals(20, cr.totalUnits);
		assertNotNull(cr.expiryDate);
		assertNull(c.findCredit("600"));
	}

	@Test
	public void subscribeAndUnsubscribe() throws Exception {
		// Each reply succeeds only when its confirmation element carries a subscriptionId; a
		// confirmation without one, or no confirmation at all, makes the constructor throw with
		// code 1163.
		assertFalse(parse("<subscribeUser1><subscribedTo subscriptionId=\"S3\"/></subscribeUser1>").hasError());
		assertFalse(parse("<unsubscribeUser1><unsubscribedFrom subscriptionId=\"S3\"/></unsubscribeUser1>").hasError());
		assertEquals(1163, failCode("<shazamResponse><subscribeUser1><subscribedTo/></subscribeUser1></shazamResponse>"));
		assertEquals(1163, failCode("<shazamResponse><unsubscribeUser1/></shazamResponse>"));
	}

	@Test
	public void addOnPricesAndOrder() throws Exception {
		ServiceClient c = parse("<requestAddOnPrices1><addOns><addOn id=\"A1\" amount=\"1.50 EUR\"/></addOns></requestAddOnPrices1>");
		// Prices are kept in a table keyed by the add-on's id attribute, each as an AddOnPrice.
		assertEquals("1.50 EUR", ((AddOnPrice) c.addOnPrices.get("A1")).formattedPrice);
		// The fulfilment element supplies the mode attribute and, as its text, the delivery
		// detail.
		c = parse("<orderAddOn1><order code=\"OK\">\n<fulfilment mode=\"url\">http://h/get/A1</fulfilment></order></orderAddOn1>");
		assertFalse(c.hasError());
		assertEquals("url", c.fulfilmentMode);
		assertEquals("http://h/get/A1", c.fulfilmentDetail);
	}

	@Test
	public void addOnsBySmoid() throws Exception {
		ServiceClient c = parse("<requestAddOns1><smoids>\n"
				+ "<smoid id=\"1001\" type=\"track\"><addOn addOnId=\"T1\" typeId=\"13\"><content type=\"text/plain\">About the track</content></addOn></smoid>\n"
				+ "<smoid id=\"11\" type=\"peoplePerson\"><addOn addOnId=\"P11\" typeId=\"8\"><content type=\"text/plain\">Bio</content></addOn></smoid>\n"
				+ "</smoids></requestAddOns1>");
		assertFalse(c.hasError());
		// For the track type, the lookup passes id 0 and still finds the smoid whose id is 1001.
		// The peoplePerson lookups must match the id, so 12 finds nothing.
		assertEquals("About the track", c.findSmoid("track", 0L, 13L).addOn.content);
		Smoid r = c.findSmoid("peoplePerson", 11L, 8L);
		assertEquals(11L, r.id);
		assertEquals("Bio", r.addOn.content);
		assertNull(c.findSmoid("peoplePerson", 12L, 8L));
		// A type that is absent from the response gives null.
		assertNull(c.findSmoid("genre", 0L, 10203L));
	}

	@Test
	public void errorAndWmlForward() throws Exception {
		// An error element is parsed rather than thrown: the code attribute, and a message joining
		// the message attribute and the element text with ": ".
		ServiceClient c = parse("<error code=\"16050\" message=\"Not logged in\">again</error>");
		assertTrue(c.hasError());
		assertEquals(16050, c.getErrorCode());
		assertEquals("Not logged in: again", c.getErrorMessage());
		// A WML card that forwards on entry becomes an ErrorCodeException with code 1304, carrying
		// the go href as its message.
		String wml = "<wml><card><onevent type=\"onenterforward\"><go href=\"http://h/page\"/></onevent></card></wml>";
		try {
			new ServiceClient(new ByteArrayInputStream(wml.getBytes()), null);
			fail("no forward");
		} catch (Exception e) {
			assertEquals(1304, ((ErrorCodeException) e).errorCode);
			assertEquals("http://h/page", e.getMessage());
		}
		// A WML page without a forward, and a document cut off inside an open element, both fail
		// with 1163.
		assertEquals(1163, failCode("<wml><card/></wml>"));
		assertEquals(1163, failCode("<shazamResponse><requestConfig1><elements><config key=\"a\"></elements>"));
	}
}
