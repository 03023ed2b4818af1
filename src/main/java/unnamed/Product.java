package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Product {
    public long id;
    public String name;
    public String description;
    Vector items = new Vector(1);
    
    public final void readFrom(DataInputStream in) throws IOException {
        short format = in.readShort();
        if (format != 1) {
            throw new IOException("Unsupported product bean format (" + format + ")");
        }
        
        id = in.readLong();
        name = ContentItem.readOptionalString(in);
        description = ContentItem.readOptionalString(in);
        
        int count = in.readInt();
        items = new Vector();
        for (int i = 0; i < count; i++) {
            addItem(ContentItem.readOptionalString(in));
        }
    }
    
    public final void addItem(String s) {
        items.addElement(s);
    }
}
