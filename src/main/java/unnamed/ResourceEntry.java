package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * one block of the resource file: a text, an image or a layout.
 * 
 * a block is stored as its kind byte followed by its data:
 * 1 text: the UTF text;
 * 2 image: width, height, frame width, frame height (shorts), 
 *   then the length (int) and the bytes of the PNG;
 * 3 layout: the length (int) and the bytes of the node stream, 
 *   a node count (byte) followed by the nodes LayoutNode reads
 */
public final class ResourceEntry {

//Constructors-------------------------------------------------------------

public ResourceEntry(final DataInputStream in) throws IOException {
	readFrom(in);
}

//Reading------------------------------------------------------------------

/**
 * reads the block, replacing what the entry held before
 */
public final void readFrom(final DataInputStream in) throws IOException {
	kind = in.readByte();
	// Every field is cleared first, so an entry reused for a new block keeps no old text, bytes or
	// decoded image.
	text = null;
	data = null;
	image = null;
	width = 0;
	height = 0;
	frameWidth = 0;
	frameHeight = 0;
	switch (kind) {
	case TEXT:
		text = in.readUTF();
		break;
		
	case IMAGE:
		width = in.readShort();
		height = in.readShort();
		frameWidth = in.readShort();
		frameHeight = in.readShort();
		// The PNG bytes are kept undecoded until toImage asks for them.
		data = new byte[in.readInt()];
		in.readFully(data);
		break;
		
	case LAYOUT:
		data = new byte[in.readInt()];
		in.readFully(data);
		break;
		
	default:
		// An unknown kind leaves the entry cleared, apart from that kind byte.
		throw new IOException("bad block [ " + kind + " ]");
	}
}

//Contents-----------------------------------------------------------------

/**
 * @return the text of a text block
 */
public final String getText() {
	return text;
}

/**
 * @return the image of an image block, decoded once
 */
public final Image toImage() {
	if (image == null) {
		// Decoded on first use and then cached; readFrom clears the cache.
		image = Image.createImage(data, 0, data.length);
	}
	return image;
}

/**
 * @return the width of one sprite frame
 */
public final int getFrameWidth() {
	return frameWidth;
}

/**
 * @return the height of one sprite frame
 */
public final int getFrameHeight() {
	return frameHeight;
}

/**
 * builds the node tree of a layout block for a display of the given size,
 * the top nodes are held by one node spanning all of them
 */
public final LayoutNode buildLayout(
		final ResourceLoader loader, 
		final int w, 
		final int h, 
		final Hashtable attributes) {
	
	final DataInputStream in = 
		new DataInputStream(new ByteArrayInputStream(data));
	try {
		// The node count is one byte, read before the nodes themselves.
		final LayoutNode[] nodes = new LayoutNode[in.readByte()];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new LayoutNode(loader, in, w, h, attributes);
		}
		// The top nodes are held under one wrapping node, which is what callers get.
		return new LayoutNode(loader, nodes);
	}
	catch (IOException x) {
		// A short or malformed node stream ends as an AppError rather than an IOException.
		throw new AppError("bad layout: " + x);
	}
}

//Fields-------------------------------------------------------------------
private static final byte TEXT = 1;
private static final byte IMAGE = 2;
private static final byte LAYOUT = 3;

private byte kind;
private String text;
private byte[] data;
private Image image;
private int frameWidth;
private int frameHeight;

/**
 * width and height are the whole image's; frame sizes are kept separately.
 */
public int width;
public int height;
}
