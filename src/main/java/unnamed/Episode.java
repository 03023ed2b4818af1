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
		
	public Episode(DataInputStream in, boolean includeResolved) throws java.io.IOException {
		this();
		id = in.readInt();
		date.setTime(in.readLong());
		count = in.readInt();
		if (includeResolved) {
			track = new ContentItem();
			// version 2 adds one extra media entry
			short version = in.readShort();
			if (version != 1 && version != 2) {
				throw new Error("Unsupported track bean format (" + version + ")");
			}
			track.timestamp = in.readLong();
			track.title = ContentItem.readOptionalString(in);
			track.qualifier = ContentItem.readOptionalString(in);
			track.base64Data = ContentItem.readOptionalString(in);
			track.url = ContentItem.readOptionalString(in);
			if (version == 2) {
				track.thumbnail = Ref.read(in);
			}
			track.preview = Ref.read(in);
			track.icon = Ref.read(in);
			track.banner = Ref.read(in);
			
			int artistCount = in.readInt();
			track.parts = new Vector(artistCount < 1 ? 1 : artistCount);
			for (int i = 0; i < artistCount; i++) {
				Artist artist = new Artist();
				short artistVersion = in.readShort();
				if (artistVersion != 1) {
					throw new IOException("Unsupported artist bean format (" + artistVersion + ")");
				}
				artist.timestamp = in.readLong();
				artist.text = ContentItem.readOptionalString(in);
				artist.label = ContentItem.readOptionalString(in);
				track.addPart(artist);
			}
			
			int linkCount = in.readInt();
			track.extras = new Vector(linkCount);
			for (int i = 0; i < linkCount; i++) {
				Link link = new Link();
				short linkVersion = in.readShort();
				if (linkVersion != 1) {
					throw new IOException("Unsupported link bean format (" + linkVersion + ")");
				}
				link.title = ContentItem.readOptionalString(in);
				link.footer = ContentItem.readOptionalString(in);
				link.body = ContentItem.readOptionalString(in);
				track.addAttribute(link);
			}
			
			int groupCount = in.readInt();
			track.notes = new Vector(groupCount);
			for (int i = 0; i < groupCount; i++) {
				Product group = new Product();
				group.readFrom(in);
				track.addNote(group);
			}
			
			int addonCount = in.readInt();
			track.links = new Vector(addonCount);
			for (int i = 0; i < addonCount; i++) {
				RefEntry addon = new RefEntry();
				short addonVersion = in.readShort();
				if (addonVersion != 1) {
					throw new IOException("Unsupported addon bean format (" + addonVersion + ")");
				}
				addon.label = ContentItem.readOptionalString(in);
				addon.value = ContentItem.readOptionalString(in);
				addon.key = ContentItem.readOptionalString(in);
				addon.product = Ref.read(in);
				track.addLink(addon);
			}
			
			track.flags = in.readInt();
			track.thumbnailData = ContentItem.readOptionalString(in);
			track.thumbnailUrl = ContentItem.readOptionalString(in);
			track.label = ContentItem.readOptionalString(in);
			track.cachedText = ContentItem.readOptionalString(in);
		}
	}
	
	private static void appendPadded(StringBuffer buf, int num) {
		if (num < 10) {
			buf.append("0");
		}
		buf.append(num);
	}
	
	public final Date getDate() {
		return date;
	}
	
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

	public final void writeTo(DataOutputStream out) throws java.io.IOException {
		out.writeInt(id);
		out.writeLong(date.getTime());
		out.writeInt(count);
		
		out.writeShort(2);
		out.writeLong(track.timestamp);
		ContentItem.writeOptionalString(track.title, out);
		ContentItem.writeOptionalString(track.qualifier, out);
		ContentItem.writeOptionalString(track.base64Data, out);
		ContentItem.writeOptionalString(track.url, out);
		Ref.write(track.thumbnail, out);
		Ref.write(track.preview, out);
		Ref.write(track.icon, out);
		Ref.write(track.banner, out);
		
		out.writeInt(track.parts.size());
		for (int i = 0; i < track.parts.size(); i++) {
			Artist artist = (Artist) track.parts.elementAt(i);
			out.writeShort(1);
			out.writeLong(artist.timestamp);
			ContentItem.writeOptionalString(artist.text, out);
			ContentItem.writeOptionalString(artist.label, out);
		}
		
		out.writeInt(track.extras.size());
		for (int i = 0; i < track.extras.size(); i++) {
			Link link = (Link) track.extras.elementAt(i);
			out.writeShort(1);
			ContentItem.writeOptionalString(link.title, out);
			ContentItem.writeOptionalString(link.footer, out);
			ContentItem.writeOptionalString(link.body, out);
		}
		
		out.writeInt(track.notes.size());
		for (int i = 0; i < track.notes.size(); i++) {
			Product group = (Product) track.notes.elementAt(i);
			out.writeShort(1);
			out.writeLong(group.id);
			ContentItem.writeOptionalString(group.name, out);
			ContentItem.writeOptionalString(group.description, out);
			out.writeInt(group.items.size());
			for (int j = 0; j < group.items.size(); j++) {
				ContentItem.writeOptionalString((String) group.items.elementAt(j), out);
			}
		}
		
		out.writeInt(track.links.size());
		for (int i = 0; i < track.links.size(); i++) {
			RefEntry addon = (RefEntry) track.links.elementAt(i);
			out.writeShort(1);
			ContentItem.writeOptionalString(addon.label, out);
			ContentItem.writeOptionalString(addon.value, out);
			ContentItem.writeOptionalString(addon.key, out);
			Ref.write(addon.product, out);
		}
		
		out.writeInt(track.flags);
		ContentItem.writeOptionalString(track.thumbnailData, out);
		ContentItem.writeOptionalString(track.thumbnailUrl, out);
		ContentItem.writeOptionalString(track.label, out);
		ContentItem.writeOptionalString(track.cachedText, out);
	}

	private Image image = null;
	public final Image getImage() {
		return image;
	}
	
	public final void setImage(Image image) {
		this.image = image;
	}

	private int count = 0;
	public final int getCount() {
		return count;
	}
	
	public final void setCount(int count) {
		this.count = count;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void markFinished(boolean b) {
		finished = b;
	}
}
