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
        this(0);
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
			track.id = in.readLong();
			track.title = ContentItem.readString(in);
			track.artist = ContentItem.readString(in);
			track.album = ContentItem.readString(in);
			track.label = ContentItem.readString(in);
			if (version == 2) {
				track.extraMedia = MediaRef.read(in);
			}
			track.primaryMedia = MediaRef.read(in);
			track.secondaryMedia = MediaRef.read(in);
			track.tertiaryMedia = MediaRef.read(in);
			
			int artistCount = in.readInt();
			track.artists = new Vector(artistCount < 1 ? 1 : artistCount);
			for (int i = 0; i < artistCount; i++) {
				Artist artist = new Artist();
				short artistVersion = in.readShort();
				if (artistVersion != 1) {
					throw new IOException("Unsupported artist bean format (" + artistVersion + ")");
				}
				artist.id = in.readLong();
				artist.name = ContentItem.readString(in);
				artist.details = ContentItem.readString(in);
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
				link.title = ContentItem.readString(in);
				link.url = ContentItem.readString(in);
				link.type = ContentItem.readString(in);
				track.addLink(link);
			}
			
			int groupCount = in.readInt();
			track.groups = new Vector(groupCount);
			for (int i = 0; i < groupCount; i++) {
				TrackGroup group = new TrackGroup();
				group.readFrom(in);
				track.addGroup(group);
			}
			
			int addonCount = in.readInt();
			track.addons = new Vector(addonCount);
			for (int i = 0; i < addonCount; i++) {
				Addon addon = new Addon();
				short addonVersion = in.readShort();
				if (addonVersion != 1) {
					throw new IOException("Unsupported addon bean format (" + addonVersion + ")");
				}
				addon.name = ContentItem.readString(in);
				addon.url = ContentItem.readString(in);
				addon.description = ContentItem.readString(in);
				addon.media = MediaRef.read(in);
				track.addAddon(addon);
			}
			
			track.status = in.readInt();
			track.caption = ContentItem.readString(in);
			track.credits = ContentItem.readString(in);
			track.notes = ContentItem.readString(in);
			track.source = ContentItem.readString(in);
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
		out.writeLong(track.id);
		ContentItem.writeString(track.title, out);
		ContentItem.writeString(track.artist, out);
		ContentItem.writeString(track.album, out);
		ContentItem.writeString(track.label, out);
		MediaRef.write(track.extraMedia, out);
		MediaRef.write(track.primaryMedia, out);
		MediaRef.write(track.secondaryMedia, out);
		MediaRef.write(track.tertiaryMedia, out);
		
		out.writeInt(track.artists.size());
		for (int i = 0; i < track.artists.size(); i++) {
			Artist artist = (Artist) track.artists.elementAt(i);
			out.writeShort(1);
			out.writeLong(artist.id);
			ContentItem.writeString(artist.name, out);
			ContentItem.writeString(artist.details, out);
		}
		
		out.writeInt(track.links.size());
		for (int i = 0; i < track.links.size(); i++) {
			Link link = (Link) track.links.elementAt(i);
			out.writeShort(1);
			ContentItem.writeString(link.title, out);
			ContentItem.writeString(link.url, out);
			ContentItem.writeString(link.type, out);
		}
		
		out.writeInt(track.groups.size());
		for (int i = 0; i < track.groups.size(); i++) {
			TrackGroup group = (TrackGroup) track.groups.elementAt(i);
			out.writeShort(1);
			out.writeLong(group.id);
			ContentItem.writeString(group.name, out);
			ContentItem.writeString(group.description, out);
			out.writeInt(group.values.size());
			for (int j = 0; j < group.values.size(); j++) {
				ContentItem.writeString((String) group.values.elementAt(j), out);
			}
		}
		
		out.writeInt(track.addons.size());
		for (int i = 0; i < track.addons.size(); i++) {
			Addon addon = (Addon) track.addons.elementAt(i);
			out.writeShort(1);
			ContentItem.writeString(addon.name, out);
			ContentItem.writeString(addon.url, out);
			ContentItem.writeString(addon.description, out);
			MediaRef.write(addon.media, out);
		}
		
		out.writeInt(track.status);
		ContentItem.writeString(track.caption, out);
		ContentItem.writeString(track.credits, out);
		ContentItem.writeString(track.notes, out);
		ContentItem.writeString(track.source, out);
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
		finished = true;
	}
}
