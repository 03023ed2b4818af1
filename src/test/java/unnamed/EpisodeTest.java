/*
 * Builds episodes around content items, writes each with writeTo into a byte array and rebuilds it
 * through the stream constructor, then compares the fields. One test fills every scalar, reference
 * and list field with one entry. The other sets only a title, to show that unset strings and
 * references come back null while lists come back empty rather than null.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Episode stores and reads back every field of its ContentItem.
 */
public class EpisodeTest {
	/**
	 * The id-plus-label reference used here for label, both genres, product and add-on type.
	 */
	static Ref ref(long id, String label) {
		Ref r = new Ref();
		r.recordId = id;
		r.label = label;
		return r;
	}

	/**
	 * Works entirely in memory and rebuilds from the very bytes just written, so a field that
	 * writeTo skips or that the reader takes in a different order shows up as a mismatch in the
	 * asserts.
	 */
	static Episode roundTrip(Episode e) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		e.writeTo(new DataOutputStream(bytes));
		return new Episode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
	}

	@Test
	public void filledItem() throws Exception {
		ContentItem t = new ContentItem();
		t.id = 1001L;
		t.status = 5;
		t.title = "Title";
		t.subtitle = "Live";
		t.coverArtData = "AQID";
		t.coverArtUrl = "http://h/c.png";
		t.thumbArtData = "BAUG";
		t.thumbArtUrl = "http://h/t.png";
		t.shareLanguage = "en";
		t.shareMessage = "Share me";
		t.label = ref(21, "Label");
		t.parentGenre = ref(5, "Rock");
		t.product = ref(31, "Album");
		t.subGenre = ref(51, "Indie");
		Artist a = new Artist(11L, "Artist");
		a.art = "http://h/a.png";
		t.addArtist(a);
		Link l = new Link();
		l.title = "buy";
		l.type = "url";
		l.url = "http://h/buy";
		t.addLink(l);
		Product p = new Product();
		p.id = 41L;
		p.title = "Album";
		p.upc = "0123";
		p.addArtist("Artist");
		t.addProduct(p);
		AddOn ao = new AddOn();
		ao.addOnId = "A1";
		ao.contentType = "text/plain";
		ao.content = "x";
		ao.type = ref(3, "Ringtone");
		t.addAddOn(ao);
		// The id and cover-art id are set after construction and must survive the round trip along
		// with the episode's date.
		Episode e = new Episode(0, t);
		e.setId(7);
		e.setCoverArtId(3);

		Episode back = roundTrip(e);
		assertEquals(7, back.getId());
		assertEquals(3, back.getCoverArtId());
		// Dates are compared by millisecond value, since the rebuilt Date is a separate object.
		assertEquals(e.getDate().getTime(), back.getDate().getTime());
		ContentItem r = back.getTrack();
		assertEquals(1001L, r.id);
		assertEquals(5, r.status);
		assertEquals("Title", r.title);
		assertEquals("Live", r.subtitle);
		assertEquals("AQID", r.coverArtData);
		assertEquals("http://h/c.png", r.coverArtUrl);
		assertEquals("BAUG", r.thumbArtData);
		assertEquals("http://h/t.png", r.thumbArtUrl);
		assertEquals("en", r.shareLanguage);
		assertEquals("Share me", r.shareMessage);
		assertEquals(21L, r.label.recordId);
		assertEquals("Rock", r.parentGenre.label);
		assertEquals("Album", r.product.label);
		assertEquals(51L, r.subGenre.recordId);
		// List elements come back untyped and are cast; only index 0 is checked because one of
		// each was added.
		Artist ra = (Artist) r.artists.elementAt(0);
		assertEquals(11L, ra.id);
		assertEquals("Artist", ra.name);
		assertEquals("http://h/a.png", ra.art);
		Link rl = (Link) r.links.elementAt(0);
		assertEquals("buy", rl.title);
		assertEquals("url", rl.type);
		assertEquals("http://h/buy", rl.url);
		Product rp = (Product) r.products.elementAt(0);
		assertEquals(41L, rp.id);
		assertEquals("Album", rp.title);
		assertEquals("0123", rp.upc);
		assertEquals("Artist", rp.artists.elementAt(0));
		AddOn rao = (AddOn) r.addOns.elementAt(0);
		assertEquals("A1", rao.addOnId);
		assertEquals("text/plain", rao.contentType);
		assertEquals("x", rao.content);
		assertEquals(3L, rao.type.recordId);
		assertEquals("Ringtone", rao.type.label);
	}

	@Test
	public void emptyItem() throws Exception {
		ContentItem t = new ContentItem();
		t.title = "Only";
		ContentItem r = roundTrip(new Episode(0, t)).getTrack();
		assertEquals("Only", r.title);
		assertNull(r.subtitle);
		assertNull(r.shareMessage);
		assertNull(r.label);
		assertNull(r.subGenre);
		// Summing the four sizes checks every list at once; a null list would throw here instead
		// of giving a plain failure.
		assertEquals(0, r.artists.size() + r.links.size() + r.products.size() + r.addOns.size());
	}
}
