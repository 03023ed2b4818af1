/*
 * A history entry for one track: an id, the creation time, a cover art id, a finished flag, an
 * optional in-memory image, and the ContentItem describing the track. writeTo serialises all of
 * this, writing the track block in format 2. The stream constructor reads it back field by field
 * in the same order and accepts track formats 1 and 2, where only format 2 carries the label Ref.
 * Both must change together, because a field added to one and not the other shifts every later
 * read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Episode {
	private static String spacer = "  ";
	private static String slash = "/";
	private static String colon = ":";
	
	private int id;
	private Date date;
	private ContentItem track;
	private boolean finished;
	
	
	/**
	 * An entry made here is dated at construction time and starts unfinished; coverArtId starts at
	 * 0 and image at null.
	 */
	protected Episode() {
		date = Calendar.getInstance().getTime();
		finished = false;
	}
	
	private Episode(int id) {
        this();
        this.id = id;
    }
	
	public Episode(int id, ContentItem track) {
        this(id);
        this.track = track;
    }
		
	/**
	 * With includeResolved false, only the id, time and cover art id are read, and track stays
	 * null.
	 */
	public Episode(DataInputStream in, boolean includeResolved) throws java.io.IOException {
		this();
		id = in.readInt();
		// Overwrites the time of the Date made by this() rather than allocating another.
		date.setTime(in.readLong());
		coverArtId = in.readInt();
		if (includeResolved) {
			track = new ContentItem();
			// version 2 adds one extra media entry
			short version = in.readShort();
			// An unknown track format throws Error rather than IOException, so a catch for
			// IOException alone will not see it; the nested artist, link and add-on checks below
			// throw IOException instead.
			if (version != 1 && version != 2) {
				throw new Error("Unsupported track bean format (" + version + ")");
			}
			track.id = in.readLong();
			track.title = ContentItem.readOptionalString(in);
			track.subtitle = ContentItem.readOptionalString(in);
			track.coverArtData = ContentItem.readOptionalString(in);
			track.coverArtUrl = ContentItem.readOptionalString(in);
			// Format 2 inserts the label before the genre and product Refs, in the same position
			// writeTo uses.
			if (version == 2) {
				track.label = Ref.read(in);
			}
			track.parentGenre = Ref.read(in);
			track.product = Ref.read(in);
			track.subGenre = Ref.read(in);
			
			int artistCount = in.readInt();
			// Capacity is at least 1 even when no artists follow.
			track.artists = new Vector(artistCount < 1 ? 1 : artistCount);
			for (int i = 0; i < artistCount; i++) {
				Artist artist = new Artist();
				short artistVersion = in.readShort();
				if (artistVersion != 1) {
					throw new IOException("Unsupported artist bean format (" + artistVersion + ")");
				}
				artist.id = in.readLong();
				artist.name = ContentItem.readOptionalString(in);
				artist.art = ContentItem.readOptionalString(in);
				track.addArtist(artist);
			}
			
			int linkCount = in.readInt();
			track.links = new Vector(linkCount);
			for (int i = 0; i < linkCount; i++) {
				Link link = new Link();
				short linkVersion = in.readShort();
				if (linkVersion != 1) {
					throw new IOException("Unsupported link bean format (" + linkVersion + ")");
				}
				link.title = ContentItem.readOptionalString(in);
				link.url = ContentItem.readOptionalString(in);
				link.type = ContentItem.readOptionalString(in);
				track.addLink(link);
			}
			
			int groupCount = in.readInt();
			track.products = new Vector(groupCount);
			for (int i = 0; i < groupCount; i++) {
				Product group = new Product();
				// Products are parsed by Product.readFrom, which has to consume exactly what
				// writeTo emits for each product.
				group.readFrom(in);
				track.addProduct(group);
			}
			
			int addonCount = in.readInt();
			track.addOns = new Vector(addonCount);
			for (int i = 0; i < addonCount; i++) {
				AddOn addon = new AddOn();
				short addonVersion = in.readShort();
				if (addonVersion != 1) {
					throw new IOException("Unsupported addon bean format (" + addonVersion + ")");
				}
				addon.addOnId = ContentItem.readOptionalString(in);
				addon.content = ContentItem.readOptionalString(in);
				addon.contentType = ContentItem.readOptionalString(in);
				addon.type = Ref.read(in);
				track.addAddOn(addon);
			}
			
			// These trailing fields are present in both track formats.
			track.status = in.readInt();
			track.thumbArtData = ContentItem.readOptionalString(in);
			track.thumbArtUrl = ContentItem.readOptionalString(in);
			track.shareLanguage = ContentItem.readOptionalString(in);
			track.shareMessage = ContentItem.readOptionalString(in);
		}
	}
	
	/**
	 * Pads a number below 10 with one leading zero: 7 gives 07, and 12 stays 12.
	 */
	private static void appendPadded(StringBuffer buf, int num) {
		if (num < 10) {
			buf.append("0");
		}
		buf.append(num);
	}
	
	public final Date getDate() {
		return date;
	}
	
	/**
	 * Builds H:MM  YYYY/MM/DD, with two spaces between time and date and an unpadded 24-hour hour:
	 * 3:05 PM becomes 15:05, 9:05 AM stays 9:05, and 12:30 AM gives 0:30.
	 */
	public final String formatTime() {
		StringBuffer sbDate = new StringBuffer();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		boolean am = (c.get(Calendar.AM_PM) == Calendar.AM ? true : false);
		int hour = c.get(Calendar.HOUR) + (am ? 0 : 12);
		
		sbDate.append(hour);
		sbDate.append(colon);
		appendPadded(sbDate, c.get(Calendar.MINUTE));
		
		StringBuffer res = new StringBuffer(sbDate.toString().trim());
		res.append(spacer);
		sbDate.setLength(0);
		c = Calendar.getInstance();
		c.setTime(date);
		sbDate.append(c.get(Calendar.YEAR));
		sbDate.append(slash);
		// Calendar.MONTH counts from 0, so 1 is added to give 01 for January.
		appendPadded(sbDate, c.get(Calendar.MONTH) + 1);
		sbDate.append(slash);
		appendPadded(sbDate, c.get(Calendar.DAY_OF_MONTH));
		res.append(sbDate.toString().trim());
		
		return res.toString();
	}
		
	public final ContentItem getTrack() {
		return track;
	}

	public final int getId() {
		return id;
	}
	
	public final void setId(int id) {
		this.id = id;
	}

	/**
	 * Requires a track with non-null artists, links, products and addOns vectors. A null track or
	 * vector throws NullPointerException partway through, leaving a partial record in out.
	 */
	public final void writeTo(DataOutputStream out) throws java.io.IOException {
		out.writeInt(id);
		out.writeLong(date.getTime());
		out.writeInt(coverArtId);
		
		// Always writes track format 2, so the label Ref is written even for an entry that was
		// read from format 1.
		out.writeShort(2);
		out.writeLong(track.id);
		ContentItem.writeOptionalString(track.title, out);
		ContentItem.writeOptionalString(track.subtitle, out);
		ContentItem.writeOptionalString(track.coverArtData, out);
		ContentItem.writeOptionalString(track.coverArtUrl, out);
		Ref.write(track.label, out);
		Ref.write(track.parentGenre, out);
		Ref.write(track.product, out);
		Ref.write(track.subGenre, out);
		
		out.writeInt(track.artists.size());
		for (int i = 0; i < track.artists.size(); i++) {
			Artist artist = (Artist) track.artists.elementAt(i);
			out.writeShort(1);
			out.writeLong(artist.id);
			ContentItem.writeOptionalString(artist.name, out);
			ContentItem.writeOptionalString(artist.art, out);
		}
		
		out.writeInt(track.links.size());
		for (int i = 0; i < track.links.size(); i++) {
			Link link = (Link) track.links.elementAt(i);
			out.writeShort(1);
			ContentItem.writeOptionalString(link.title, out);
			ContentItem.writeOptionalString(link.url, out);
			ContentItem.writeOptionalString(link.type, out);
		}
		
		out.writeInt(track.products.size());
		for (int i = 0; i < track.products.size(); i++) {
			Product group = (Product) track.products.elementAt(i);
			// Each product is written as format 1, followed by its id, title, upc, and its artist
			// names as a counted list of optional strings.
			out.writeShort(1);
			out.writeLong(group.id);
			ContentItem.writeOptionalString(group.title, out);
			ContentItem.writeOptionalString(group.upc, out);
			out.writeInt(group.artists.size());
			for (int j = 0; j < group.artists.size(); j++) {
				ContentItem.writeOptionalString((String) group.artists.elementAt(j), out);
			}
		}
		
		out.writeInt(track.addOns.size());
		for (int i = 0; i < track.addOns.size(); i++) {
			AddOn addon = (AddOn) track.addOns.elementAt(i);
			out.writeShort(1);
			ContentItem.writeOptionalString(addon.addOnId, out);
			ContentItem.writeOptionalString(addon.content, out);
			ContentItem.writeOptionalString(addon.contentType, out);
			Ref.write(addon.type, out);
		}
		
		out.writeInt(track.status);
		ContentItem.writeOptionalString(track.thumbArtData, out);
		ContentItem.writeOptionalString(track.thumbArtUrl, out);
		ContentItem.writeOptionalString(track.shareLanguage, out);
		ContentItem.writeOptionalString(track.shareMessage, out);
	}

	/**
	 * Not serialised; only the cover art id is stored.
	 */
	private Image image = null;
	public final Image getImage() {
		return image;
	}
	
	public final void setImage(Image image) {
		this.image = image;
	}

	private int coverArtId = 0;
	public final int getCoverArtId() {
		return coverArtId;
	}
	
	public final void setCoverArtId(int coverArtId) {
		this.coverArtId = coverArtId;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void markFinished(boolean b) {
		finished = b;
	}
}
