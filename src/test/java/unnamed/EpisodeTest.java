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
	static Ref ref(long id, String label) {
		Ref r = new Ref();
		r.recordId = id;
		r.label = label;
		return r;
	}

	static Episode roundTrip(Episode e) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		e.writeTo(new DataOutputStream(bytes));
		return new Episode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
	}

	@Test
	public void filledItem() throws Exception {
		ContentItem t = new ContentItem();
		t.timestamp = 1001L;
		t.flags = 5;
		t.title = "Title";
		t.qualifier = "Live";
		t.base64Data = "AQID";
		t.url = "http://h/c.png";
		t.thumbnailData = "BAUG";
		t.thumbnailUrl = "http://h/t.png";
		t.label = "en";
		t.cachedText = "Share me";
		t.thumbnail = ref(21, "Label");
		t.preview = ref(5, "Rock");
		t.icon = ref(31, "Album");
		t.banner = ref(51, "Indie");
		Artist a = new Artist(11L, "Artist");
		a.label = "http://h/a.png";
		t.addPart(a);
		Link l = new Link();
		l.title = "buy";
		l.body = "url";
		l.footer = "http://h/buy";
		t.addAttribute(l);
		Product p = new Product();
		p.id = 41L;
		p.name = "Album";
		p.description = "0123";
		p.addItem("Artist");
		t.addNote(p);
		RefEntry ao = new RefEntry();
		ao.label = "A1";
		ao.key = "text/plain";
		ao.value = "x";
		ao.product = ref(3, "Ringtone");
		t.addLink(ao);
		Episode e = new Episode(0, t);
		e.setId(7);
		e.setCount(3);

		Episode back = roundTrip(e);
		assertEquals(7, back.getId());
		assertEquals(3, back.getCount());
		assertEquals(e.getDate().getTime(), back.getDate().getTime());
		ContentItem r = back.getTrack();
		assertEquals(1001L, r.timestamp);
		assertEquals(5, r.flags);
		assertEquals("Title", r.title);
		assertEquals("Live", r.qualifier);
		assertEquals("AQID", r.base64Data);
		assertEquals("http://h/c.png", r.url);
		assertEquals("BAUG", r.thumbnailData);
		assertEquals("http://h/t.png", r.thumbnailUrl);
		assertEquals("en", r.label);
		assertEquals("Share me", r.cachedText);
		assertEquals(21L, r.thumbnail.recordId);
		assertEquals("Rock", r.preview.label);
		assertEquals("Album", r.icon.label);
		assertEquals(51L, r.banner.recordId);
		Artist ra = (Artist) r.parts.elementAt(0);
		assertEquals(11L, ra.timestamp);
		assertEquals("Artist", ra.text);
		assertEquals("http://h/a.png", ra.label);
		Link rl = (Link) r.extras.elementAt(0);
		assertEquals("buy", rl.title);
		assertEquals("url", rl.body);
		assertEquals("http://h/buy", rl.footer);
		Product rp = (Product) r.notes.elementAt(0);
		assertEquals(41L, rp.id);
		assertEquals("Album", rp.name);
		assertEquals("0123", rp.description);
		assertEquals("Artist", rp.items.elementAt(0));
		RefEntry rao = (RefEntry) r.links.elementAt(0);
		assertEquals("A1", rao.label);
		assertEquals("text/plain", rao.key);
		assertEquals("x", rao.value);
		assertEquals(3L, rao.product.recordId);
		assertEquals("Ringtone", rao.product.label);
	}

	@Test
	public void emptyItem() throws Exception {
		ContentItem t = new ContentItem();
		t.title = "Only";
		ContentItem r = roundTrip(new Episode(0, t)).getTrack();
		assertEquals("Only", r.title);
		assertNull(r.qualifier);
		assertNull(r.cachedText);
		assertNull(r.thumbnail);
		assertNull(r.banner);
		assertEquals(0, r.parts.size() + r.extras.size() + r.notes.size() + r.links.size());
	}
}
