package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Base of the layout nodes: keeps the attribute table a node was built with,
 * whose pictures (such as a tag's cover art) replace the layout's own images.
 */
public abstract class BaseNode
{
  // The attributes given when the node was built, null when none.
  protected Hashtable attributes;

  /**
   * The number of pictures the attributes currently supply to the layout;
   * zero when no picture shows, e.g. a tag without cover art.
   */
  public final int getImageCount() {
    // Counts only the Image values; texts and other attribute values are skipped.
    int count = 0;
    // A node built without attributes supplies no pictures, so the count stays zero.
    if (this.attributes != null) {
      Enumeration values = this.attributes.elements();
      while (values.hasMoreElements()) {
        if (values.nextElement() instanceof Image) {
          ++count;
        }
      }
    }
    return count;
  }
}
