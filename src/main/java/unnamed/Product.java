/*
 * Holds a product's id, title, UPC and artist names, which readFrom fills from a stream record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Product {
    public long id;
    public String title;
    public String upc;
    Vector artists = new Vector(1);
    
    public final void readFrom(DataInputStream in) throws IOException {
        // Only format 1 is accepted; any other value fails before a field is touched.
        short format = in.readShort();
        if (format != 1) {
            throw new IOException("Unsupported product bean format (" + format + ")");
        }
        
        id = in.readLong();
        title = ContentItem.readOptionalString(in);
        upc = ContentItem.readOptionalString(in);
        
        int count = in.readInt();
        // A fresh Vector replaces the old one, so calling readFrom again drops earlier artists
        // instead of appending.
        artists = new Vector();
        for (int i = 0; i < count; i++) {
            addArtist(ContentItem.readOptionalString(in));
        }
    }
    
    public final void addArtist(String s) {
        artists.addElement(s);
    }
}
