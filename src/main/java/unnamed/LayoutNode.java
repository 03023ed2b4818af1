/*
 * Builds a tree of layout nodes from a binary page description and paints it with MIDP Graphics
 * calls. The stream constructor reads a type byte and then that type's fields, recursing for
 * conditionals, lists, tables and groups. paintNode then dispatches on the same type to draw
 * boxes, text lines, images, sprites, list rows and table cells. Where a string table is passed,
 * it substitutes text, swaps images and picks alternatives while painting. Clickable areas go to
 * the shared AreaRegistry, and focusY is recorded when the static focusTracking switch is on.
 * Anchor values follow Graphics constants, for example 20 is TOP|LEFT.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One node of the layout tree; type selects which fields are meaningful and how the node is parsed
 * and painted.
 */
public final class LayoutNode extends BaseNode
{
  /**
   * Loader that supplies styles through getEntry and text or image blocks through getBlock.
   */
  private final ResourceLoader res;
  /**
   * Anchor flags used when painting; after alignTo has moved x and y, they are usually rewritten
   * to TOP|LEFT (20) or to TOP plus the horizontal anchor.
   */
  private int alignFlags;
  /**
   * Anchor flags exactly as read from the stream; relayout realigns with them and table cells
   * paint with them.
   */
  private int baseFlags;
  private int x;
  /**
   * Position as read, before alignment; relayout restores x and y from originX and originY before
   * aligning again.
   */
  private int originX;
  private int y;
  private int originY;
  private int width;
  /**
   * Width as read from the stream, or Integer.MIN_VALUE when unset; relayout wraps labels to it
   * instead of to the current width.
   */
  private int minWidth;
  private int height;
  /**
   * Y where the node was last painted; written only while focusTracking is on.
   */
  private int focusY;
  /**
   * Key looked up in the string table to replace this node's image at paint time.
   */
  private String href;
  private byte type;
  /**
   * Link or property id: registered with clickable areas, and for conditional nodes the key of a
   * Boolean property.
   */
  private short hrefId;
  private FontMetrics style;
  /**
   * Wrapped text lines painted by text, label and list-item nodes.
   */
  public String[] lines;
  public ResourceEntry resource;
  /**
   * Per-type payload: a Sprite, a lazily created Image, an ItemList, a TableLayout, or item text
   * from createText.
   */
  public Object content = null;
  public boolean selected;
  /**
   * Child nodes: the two alternatives of a conditional, list items, table rows or cells, group
   * members, or combined parts.
   */
  private LayoutNode[] children;
  /**
   * When 1, a label paints only one page of its lines, taken from the string table.
   */
  private byte displayMode;
  /**
   * When true, a table cell is painted with a wide clip instead of being clipped to its padded
   * cell.
   */
  public boolean enabled;
  /**
   * Class object cached after its first loadClass call.
   */
  private static Class booleanClass;
  private static Class imageClass;
  private static boolean initialized = false;
  /**
   * Shared by every node: when true, painting records focusY.
   */
  private static boolean focusTracking = false;

  /**
   * Builds a style-less node whose bounds enclose all given parts, for example parts at
   * (10,5,20x8) and (40,0,10x30) give x 10, y 0, width 40, height 30.
   */
  public LayoutNode(ResourceLoader loader, LayoutNode[] _children) {
    this.res = loader;
    this.enabled = false;
    this.children = _children;
    // Start at the extreme values so the first child's edges always win the min and max tests.
    this.x = Integer.MAX_VALUE;
    this.y = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (int i = 0; i < this.children.length; ++i) {
      this.x = Math.min(this.x, this.children[i].x);
      this.y = Math.min(this.y, this.children[i].y);
      maxX = Math.max(maxX, this.children[i].x + this.children[i].width);
      maxY = Math.max(maxY, this.children[i].y + this.children[i].height);
    }
    this.width = maxX - this.x;
    this.minWidth = this.width;
    this.height = maxY - this.y;
  }

  /**
   * Bare node whose fields are filled by readListItem or createText.
   */
  private LayoutNode(ResourceLoader loader) {
    this.res = loader;
    this.enabled = false;
  }

  /**
   * Parses one node from the stream. The read order in each case must match the stream layout
   * exactly, or every later field is misread. Sizes start at Integer.MIN_VALUE, which marks them
   * as unset.
   */
  public LayoutNode(ResourceLoader loader, DataInputStream dataStream, int maxWidth, int pageHeight, Hashtable stringTable) {
    try
    {
      this.res = loader;
      // Keeps the string table in the field inherited from BaseNode.
      this.attributes = stringTable;
      this.enabled = false;
      this.hrefId = -1;
      this.type = dataStream.readByte();
      this.width = -2147483648;
      this.minWidth = -2147483648;
      this.height = -2147483648;
      switch (this.type) {
      // Plain box: style, position, optional size and anchor; the position is converted to its
      // top-left corner and the flags become TOP|LEFT.
      case 18:
        this.loadStyle(dataStream);
        this.readPosition(dataStream, maxWidth, pageHeight);
        this.readBounds(dataStream, maxWidth, pageHeight);
        this.readFlags(dataStream);
        this.alignTo(this.alignFlags);
        this.alignFlags = 20;
        break;
      // Image node: size comes from the resource plus padding on each side, with getPadTop used
      // horizontally and getPadBottom vertically.
      case 20:
        this.loadStyle(dataStream);
        this.readHref(dataStream);
        this.readPosition(dataStream, maxWidth, pageHeight);
        this.readFlags(dataStream);
        this.readLabel(dataStream);
        this.width = this.resource.width;
        this.height = this.resource.height;
        if (this.style.hasPadding()) {
          this.width += 2 * this.style.getPadTop();
          this.height += 2 * this.style.getPadBottom();
        }
        this.alignTo(this.alignFlags);
        this.alignFlags = 20;
        break;
      // Image table cell: no position of its own, plus a flag that lifts the cell clip when
      // painting.
      case 38:
        this.loadStyle(dataStream);
        this.readHref(dataStream);
        this.readFlags(dataStream);
        this.readLabel(dataStream);
        this.enabled = dataStream.readBoolean();
        this.width = this.resource.width;
        this.height = this.resource.height;
        if (this.style.hasPadding()) {
          this.width += 2 * this.style.getPadTop();
          this.height += 2 * this.style.getPadBottom();
        }
          break;
      // Table: its parsing, including the rows, is done in readTable.
      case 33:
        this.readTable(dataStream, maxWidth, pageHeight, stringTable);
        break;
      // Text table cell: y is an offset inside the cell, and height is lines times glyph height
      // plus vertical padding, for example 3 lines of 12 with pad 2 give 40.
      case 37:
        this.loadStyle(dataStream);
        this.hrefId = this.readHref(dataStream);
        this.readFlags(dataStream);
        this.originY = this.y = readExtent(dataStream, pageHeight);
        this.selected = dataStream.readBoolean();
        Vector linePtrs = new Vector();
        String text = this.resource.getText();
        int wrappedWidth = TextUtil.wrapLines(linePtrs, TextUtil.substitute(text, stringTable), this.style.getFont(), -2147483648);
        int lineCount = linePtrs.size();
        this.height = this.style.getGlyphHeight() * lineCount + (this.style.getPadBottom() << 1);
        this.width = wrappedWidth + 2 * this.style.getPadTop();
        linePtrs.removeAllElements();
        TextUtil.wrapLines(linePtrs, text, this.style
          .getFont(), -2147483648);
        this.lines = new String[lineCount];
        linePtrs.copyInto(this.lines);
        break;
      // Sprite node: an id is read before the style, and the sprite shows frame 0 placed inside
      // the padding, so its position is fixed at parse time.
      case 21:
        this.readId(dataStream);
        this.loadStyle(dataStream);
        this.readHref(dataStream);
        this.readPosition(dataStream, maxWidth, pageHeight);
        this.readFlags(dataStream);
        this.width = this.resource.getFrameWidth();
        this.height = this.resource.getFrameHeight();
        if (this.style.hasPadding()) {
          this.width += 2 * this.style.getPadTop();
          this.height += 2 * this.style.getPadBottom();
        }
        this.alignTo(this.alignFlags);
        this.alignFlags = 20;
        Sprite sprite = new Sprite(this.resource.toImage(), this.resource.getFrameWidth(), this.resource.getFrameHeight());
        sprite.setPosition(this.x + this.style.getPadTop(), this.y + this.style.getPadBottom());
        sprite.setFrame(0);
        this.content = sprite;
        break;
      // Conditional node holding two alternatives chosen at paint time.
      case 49:
          this.readConditional(dataStream, maxWidth, pageHeight);
        break;
      case 50:
          this.readList(dataStream, maxWidth, pageHeight, stringTable);
        break;
      // Text label with optional fixed size; the text is wrapped after string substitution.
      case 17:
          this.loadStyle(dataStream);
        this.hrefId = this.readHref(dataStream);
        this.readPosition(dataStream, maxWidth, pageHeight);
        this.readBounds(dataStream, maxWidth, pageHeight);
        this.readFlags(dataStream);
        this.displayMode = dataStream.readByte();
        // Wrap to the inner width when a width was given; Integer.MIN_VALUE is passed through
        // unchanged when it was not.
        int labelContentWidth = this.width;
        if (labelContentWidth != -2147483648) {
          labelContentWidth -= 2 * this.style.getPadTop();
        }
        int labelLineHeight = this.style.getGlyphHeight();
        String name = this.resource.getText();
        Vector labelLinePtrs = new Vector();
        int boxedLabelWidth = TextUtil.wrapLines(labelLinePtrs, TextUtil.substitute(name, stringTable), this.style.getFont(), labelContentWidth);
        int labelLineCount = labelLinePtrs.size();
        // An unset width or height takes the wrapped text's size plus padding.
        if (this.width == -2147483648) {
          this.width = boxedLabelWidth + 2 * this.style.getPadTop();
        }
        if (this.height == -2147483648) {
          this.height = labelLineCount * labelLineHeight + 2 * this.style.getPadBottom();
        } else {
          // A fixed height keeps only the lines that fit, for example height 30 with 12-pixel
          // lines keeps 2.
          labelLineCount = this.height / labelLineHeight;
          while (labelLinePtrs.size() > labelLineCount) {
            labelLinePtrs.removeElementAt(labelLineCount);
          }
        }
        this.lines = new String[labelLinePtrs.size()];
        labelLinePtrs.copyInto(this.lines);
        this.alignTo(this.alignFlags);
        // After alignTo, keep the horizontal anchor bits (HCENTER, LEFT, RIGHT = 13) and force
        // TOP, since y now holds the top edge.
        if (!TextUtil.hasFlag(this.alignFlags, 16)) {
          this.alignFlags = this.alignFlags & 13 | 16;
        }
        break;
      // Carries no data; inside a table it only marks a focus position.
      case 39:
        break;
      case 36:
          this.readGroup(dataStream, stringTable);
        break;
      // An unknown type ends parsing, because the rest of the stream can no longer be located.
      default:
          throw new IOException("unknown operation " + Integer.toHexString(this.type));
      }
      return;
    } catch (Throwable t) {
          // Passes any failure on unchecked, including the IOException thrown above.
          throw rethrow(t);

    }
  }

  /**
   * Paints at no offset, without a string table.
   */
  public final void paint(Graphics g) {
    this.paintNode(g, null, 0, 0);
  }

  public final void paintOffset(Graphics g, int x, int y) {
    this.paintNode(g, null, x, y);
  }

  public final void paintWith(Graphics g, Hashtable stringTable) {
    this.paintNode(g, stringTable, 0, 0);
  }

  /**
   * Only conditional, table, label and default (child) nodes apply the x/y offset; box, list,
   * sprite and image nodes paint at their own stored coordinates.
   */
  private void paintNode(Graphics g, Hashtable stringTable, int x, int y) {
    switch (this.type) {
      case 18:
          paintBox(g, this.x, this.y, this.width, this.height, this.style, false);
        break;
      case 50:
          ItemList itemList = (ItemList) this.content;
        paintList(g, stringTable, itemList.selected);
        break;
      case 49:
          // A missing Boolean property selects the first alternative, and any present value
          // selects the second.
          Boolean isVisible = (Boolean) TextUtil.getProperty(stringTable, this.hrefId, (booleanClass == null) ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass);
        LayoutNode labelNode = this.children[(isVisible == null) ? 0 : 1];
        if (labelNode.style == null) { // several parts combined into one node: paint each part
          labelNode.paintNode(g, stringTable, x, y);
          break;
        }
        paintBox(g, x + labelNode.x, y + labelNode.y, labelNode.width, labelNode.height, labelNode.style, true);
        // Text is anchored inside the chosen alternative's padded box using its own flags.
        paintLabel(g, stringTable, x + TextUtil.alignHorizontal(labelNode.x, labelNode.alignFlags, labelNode.style.getPadTop(), labelNode.width), y + TextUtil.alignVertical(labelNode.y, labelNode.alignFlags, labelNode.style.getPadBottom(), labelNode.height), labelNode);
        break;
      case 33:
          TableLayout table = (TableLayout) this.content;
        Hashtable tableStringTable;
        // Without a caller table, the table falls back to the string table it was parsed with.
        if (stringTable == null) {
          tableStringTable = table.stringTable;
        } else {
          tableStringTable = stringTable;
        }
        this.paintTable(g, tableStringTable, x, y);
        break;
      case 21:
          // Draws only after the constructor has stored a Sprite.
          if (this.content instanceof Sprite) {
          Sprite sprite = (Sprite)this.content;
          paintBox(g, this.x, this.y, this.width, this.height, this.style, true);
          sprite.paint(g);
        }
        break;
      case 20:
          paintBox(g, this.x, this.y, this.width, this.height, this.style, true);
        paintImage(g, stringTable, this, this.x + this.style.getPadTop(), this.y + this.style.getPadBottom(), this.alignFlags);
        // Records the padded top of the image as its focus position.
        if (LayoutNode.focusTracking) {
          this.focusY = this.y + this.style.getPadBottom();
        }
        break;
      case 17:
          // paintBox is called with the rectangle grown by the padding and insideBorder false,
          // which shrinks it back, so the box drawn is exactly the node bounds plus the offset.
          if (this.style.hasFillColor() || this.style.hasBorderColor()) {
          paintBox(g, x + (this.x - this.style.getPadTop()), y + (this.y - this.style.getPadBottom()), this.width + (this.style.getPadTop() << 1), this.height + (this.style.getPadBottom() << 1), this.style, false);
        }
        x += TextUtil.alignHorizontal(this.x, this.alignFlags, this.style.getPadTop(), this.width);
        y += this.y + this.style.getPadBottom();
        String[] labelLines = this.lines;
        if (this.displayMode == 1) {
          // paged text: page index and page size come from the string table
          Short key = new Short((short)32256);
          if (stringTable != null && stringTable.containsKey(key)) {
            int page = ((Integer)stringTable.get(key)).intValue();
            int pageSize = ((Integer)stringTable.get(new Short((short)32257))).intValue();
            Vector visibleLines = new Vector(pageSize);
            for (int pageLineCount = this.lines.length, i = page * pageSize; i < pageLineCount && --pageSize >= 0; ++i) {
              visibleLines.addElement(labelLines[i]);
            }
            labelLines = new String[visibleLines.size()];
            visibleLines.copyInto(labelLines);
          }
        }
          paintLines(g, stringTable, labelLines, this.style, x, y, this.alignFlags);
        break;
      default:
        // Groups, combined parts and other container nodes paint each child with the same offset
        // and string table.
        if (this.children != null) {
          for (int i = 0; i < this.children.length; ++i) {
            this.children[i].paintNode(g, stringTable, x, y);
          }
        }
        break;
    }
  }

  /**
   * Takes the style for the style index read from the stream.
   */
  private void loadStyle(DataInputStream dataStream) {
    try {
          this.style = this.res
        .getEntry(dataStream.readByte());
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reads a type byte and then, for types 0 and 1, a short: type 0 is pixels, and type 1 is
   * percent of total, so 50 of 240 gives 120. Type 2 gives 0, and any other type gives
   * Integer.MIN_VALUE, meaning unset, without reading a short.
   */
  private static int readSize(DataInputStream dataStream, int total) {
    try {
      byte type = dataStream.readByte();
      int value = -2147483648;
      if ((type == 1) || (type == 0)) {
        value = dataStream.readShort();
        if (type == 1) {
          value = (int)(total * value / 100.0f);
        }
      } else if (type == 2) {
        value = 0;
      }
      return value;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Like readSize, except an unknown type yields 0 instead of the unset marker.
   */
  private static int readExtent(DataInputStream dataStream, int total) {
    try {
      byte type = dataStream.readByte();
      int value = 0;
      if ((type == 1) || (type == 0)) {
        value = dataStream.readShort();
        if (type == 1) {
          value = (int)(total * value / 100.0f);
        }
      }
      return value;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private void readPosition(DataInputStream dataStream, int parentWidth, int parentHeight) {
    this.x = readExtent(dataStream, parentWidth);
    this.y = readExtent(dataStream, parentHeight);
    this.originX = this.x;
    this.originY = this.y;
  }

  private void readBounds(DataInputStream dataStream, int parentWidth, int parentHeight) {
    this.width = readSize(dataStream, parentWidth);
    this.minWidth = this.width;
    this.height = readSize(dataStream, parentHeight);
  }

  private void readFlags(DataInputStream dataStream) {
    try {
      // One byte sets both the working and the base anchor flags.
      this.baseFlags = (this.alignFlags = dataStream.readByte());
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The optional string becomes href, the string-table key used to replace this node's image.
   */
  private void readLabel(DataInputStream dataStream) {
    try {
      boolean hasLabel = dataStream.readBoolean();
      if (hasLabel) {
        this.href = dataStream.readUTF();
      } else {
        this.href = null;
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Type 0 reads a short block id and loads that block into resource; type 15 yields -1 and leaves
   * resource untouched; any other type is an error.
   */
  private short readHref(DataInputStream dataStream) {
    try {
      byte type = dataStream.readByte();
      int linkId = 0;
      switch (type) {
      case 0:
        linkId = dataStream.readShort();
        this.resource = this.res.getBlock((short)linkId);
        break;
      case 15:
        linkId = -1;
        break;
      default:
        throw new IOException("unknown href type 0x" + Integer.toHexString(type));
      }
      return (short)linkId;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private void readId(DataInputStream dataStream) {
    try {
      this.hrefId = dataStream.readShort();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Moves x and y by the node's own size according to the anchor, passing the negated size so that
   * the anchor point becomes a top-left corner.
   */
  final void alignTo(int align) {
    this.x = TextUtil.alignHorizontal(this.x, align, 0, -this.width);
    this.y = TextUtil.alignVertical(this.y, align, 0, -this.height);
  }

  /**
   * Reads the property id, then two alternatives, each as a part count followed by that many nodes
   * parsed without a string table.
   */
  private void readConditional(DataInputStream dataStream, int maxWidth, int pageHeight) {
    try {
      int widest = 0;
      int widestHeight = 0;
      this.readId(dataStream);
      this.children = new LayoutNode[2];
      for (int i = 0; i < this.children.length; ++i) {
        LayoutNode[] parts = new LayoutNode[dataStream.readByte()];
        for (int j = 0; j < parts.length; ++j) {
          parts[j] = new LayoutNode(this.res, dataStream, maxWidth, pageHeight, null);
        }
        // several parts are combined into one node spanning all of them
        LayoutNode linkedNode = parts.length == 1 ? parts[0] : new LayoutNode(this.res, parts);
        // The node takes the larger width and height of the two alternatives, so either one fits.
        if (linkedNode.width > widest) {
          widest = linkedNode.width;
        }
        if (linkedNode.height > widestHeight) {
          widestHeight = linkedNode.height;
        }
        // Each alternative carries the conditional's id so that paintLabel registers its area
        // under that id.
        linkedNode.hrefId = this.hrefId;
        this.children[i] = linkedNode;
      }
      this.width = widest;
      this.height = widestHeight;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * ItemList reads its own section of the stream right after the flags; the item count byte
   * follows, then the items, and load runs only after all items are read.
   */
  private void readList(DataInputStream dataStream, int maxWidth, int pageHeight, Hashtable stringTable) {
    try {
      this.loadStyle(dataStream);
      this.readPosition(dataStream, maxWidth, pageHeight);
      this.readFlags(dataStream);
      ItemList itemList = new ItemList(this, this.res, dataStream, maxWidth, stringTable);
      this.content = itemList;
      byte itemCount = dataStream.readByte();
      this.children = new LayoutNode[itemCount];
      for (int i = 0; i < this.children.length; ++i) {
        LayoutNode node = new LayoutNode(this.res);
        int maxItemWidth = itemList.getMaxItemWidth();
        FontMetrics itemStyle = itemList.widestFont;
        Vector itemLines = new Vector();
        // A fresh vector for each item keeps one item's lines out of the next.
        LayoutNode.readListItem(dataStream, node, stringTable, maxItemWidth, itemStyle, itemLines);
        this.children[i] = node;
      }
      itemList.load();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Width is the given size minus horizontal padding on both sides; TableLayout reads the table
   * header from the stream before the section codes.
   */
  private void readTable(DataInputStream dataStream, int maxWidth, int pageHeight, Hashtable stringTable) {
    try {
      this.loadStyle(dataStream);
      this.readPosition(dataStream, maxWidth, pageHeight);
      this.width = readSize(dataStream, maxWidth) - (this.style.getPadTop() << 1);
      TableLayout tbl = new TableLayout(this, dataStream);
      byte op = dataStream.readByte();
      // Optional column section (code 34) comes before the required rows section (code 35).
      if (op == 34) {
        tbl.fixedColumnWidths = new int[tbl.columns];
        tbl.columnVisible = new boolean[tbl.columns];
        byte columnCount = dataStream.readByte();
        for (int i = 0; i < columnCount; ++i) {
          byte columnLayoutType = dataStream.readByte();
          int columnWidth = 0;
          switch (columnLayoutType) {
          // Percent widths are taken of the table's inner width, for example 25 of 200 gives 50;
          // other layout types leave the column at 0.
          case 1:
            short percentWidth = dataStream.readShort();
            columnWidth = percentWidth * tbl.owner.width / 100;
            break;
          case 0:
            columnWidth = dataStream.readShort();
            break;
          }
          tbl.fixedColumnWidths[i] = columnWidth;
          tbl.columnVisible[i] = dataStream.readBoolean();
        }
        op = dataStream.readByte();
      }
      if (op != 35) {
        throw new Error("Invalid table. Rows expected but wrong code found " + op);
      }
      tbl.rows = dataStream.readByte();
      tbl.rowHeights = new int[tbl.rows];
      tbl.columnWidths = new int[tbl.columns];
      tbl.cellSizes = new int[tbl.rows][tbl.columns];
      // Scroll bookkeeping arrays exist only for scrollable tables; paintTable reads them only in
      // that case.
      if (tbl.scrollable) {
        tbl.columnOverflow = new boolean[tbl.columns];
        tbl.scrollOffset = new int[tbl.columns];
        tbl.maxScroll = new int[tbl.columns];
        tbl.scrollTimer = new int[tbl.columns];
        tbl.cellOverflow = new int[tbl.rows][tbl.columns];
      }
      tbl.focusable = new Vector(0);
      tbl.hasFocusable = false;
      this.children = new LayoutNode[tbl.rows];
      for (int i = 0; i < this.children.length; ++i) {
        // Rows are parsed with the table's inner width as their percentage base.
        this.children[i] = new LayoutNode(this.res, dataStream, this.width, pageHeight, stringTable);
      }
      tbl.stringTable = stringTable;
      // init runs last, after the rows and the string table are in place.
      tbl.init();
      this.content = tbl;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private void readGroup(DataInputStream dataStream, Hashtable stringTable) {
    try {
        // Group header: a selected byte (1 means selected), an id, a height byte and a member
        // count.
        this.selected = dataStream.readByte() == 1;
      this.readId(dataStream);
      this.height = dataStream.readByte();
      byte nodeCount = dataStream.readByte();
      this.children = new LayoutNode[nodeCount];
      for (int i = 0; i < this.children.length; ++i) {
          // Members are read with Integer.MIN_VALUE as both the width and height totals.
          this.children[i] = new LayoutNode(this.res, dataStream, -2147483648, -2147483648, stringTable);
      }
     } catch (Throwable t) {
         throw rethrow(t);
     }
  }

  /**
   * Registers a clickable area as wide as the first line and one glyph high, then draws all lines.
   */
  private static void paintLabel(Graphics g, Hashtable stringTable, int x, int y, LayoutNode node) {
    Font baseFont = node.style.getFont();
    int width = baseFont.stringWidth(node.lines[0]);
    int height = node.style.getGlyphHeight();
    AreaRegistry registry = AreaRegistry.getInstance();
    registry.registerArea(x, y, width, height, node.alignFlags, node.hrefId);
    paintLines(g, stringTable, node.lines, node.style, x, y, node.alignFlags);
  }

  /**
   * getPadLeft and getPadRight serve as the arc width and height of rounded corners; if either is
   * positive, rounded rectangles are drawn. Nothing is drawn unless the style has a fill or a
   * border colour.
   */
  private static void paintBox(Graphics g, int x, int y, int width, int height, FontMetrics style, boolean insideBorder) {
    int borderRadius = style.getPadLeft();
    int borderRadiusEx = style.getPadRight();
    if ((style.hasFillColor()) || (style.hasBorderColor())) {
      int boxX = x;
      int boxY = y;
      int boxWidth = width;
      int boxHeight = height;
      // When insideBorder is false, the rectangle is first inset by the padding on each side.
      if (!insideBorder) {
        boxX += style.getPadTop();
        boxY += style.getPadBottom();
        boxWidth -= 2 * style.getPadTop();
        boxHeight -= 2 * style.getPadBottom();
      }
      boolean usePolyShape = (borderRadius > 0) || (borderRadiusEx > 0);
      if (style.hasFillColor()) {
        g.setColor(style.getFillColor());
        if (usePolyShape)
          g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, borderRadius, borderRadiusEx);
        else {
          g.fillRect(boxX, boxY, boxWidth, boxHeight);
        }
      }
      if (style.hasBorderColor()) {
        g.setColor(style.getBorderColor());
        if (usePolyShape) {
          g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, borderRadius, borderRadiusEx);
        } else
          g.drawRect(boxX, boxY, boxWidth, boxHeight);
      }
    }
  }

  /**
   * Lines are drawn top down with a step of one glyph height, substituted through the string table
   * when one is given.
   */
  private static void paintLines(Graphics g, Hashtable stringTable, String[] lines, FontMetrics style, int x, int y, int flags)
  {
    g.setFont(style.getFont());
    g.setColor(style.getTextColor());
    int lineHeight = style.getGlyphHeight();
    // The glyph top is subtracted to turn the line box's top into the drawing y.
    int offset = -style.getGlyphTop();
    // drawString has no VCENTER or BOTTOM anchor for text, so the block is moved up by half or all
    // of its height and the flag is replaced by TOP. For example, 3 lines of 12 under VCENTER move
    // up by 18.
    if (TextUtil.hasFlag(flags, 2)) {
      offset -= lines.length * style.getGlyphHeight() / 2;
      flags = flags & 0xFFFFFFFD | 0x10;
    } else if (TextUtil.hasFlag(flags, 32)) {
      offset -= lines.length * style.getGlyphHeight();
      flags = flags & 0xFFFFFFDF | 0x10;
    }
    y += offset;
    for (int i = 0; i < lines.length; ++i) {
      g.drawString(stringTable == null ? lines[i] : TextUtil.substitute(lines[i], stringTable), x, y, flags);
      y += lineHeight;
    }
  }

  private static void paintImage(Graphics g, Hashtable stringTable, LayoutNode node, int x, int y, int flags) {
    // The image is created on first paint and cached in content.
    if (node.content == null) {
      node.content = node.resource.toImage();
    }
    Image imageContent = (Image)node.content;
    // A non-null string-table entry under href replaces the image for this paint only.
    if ((node.href != null) && (stringTable != null)) {
      String key = node.href;
      if (imageClass == null) {
        imageClass = loadClass("javax.microedition.lcdui.Image");
      }
      Object replacement = stringTable.get(key);
      Image imageReplacement = (Image)(replacement == null ? null : replacement);
      if (imageReplacement != null) {
        imageContent = imageReplacement;
      }
    }
    g.drawImage(imageContent, x, y, flags);
  }

  /**
   * Builds a list-item node for the given text, wrapped with this list's widest font and maximum
   * item width; content must hold an ItemList.
   */
  public final LayoutNode createText(String text, short linkId) {
    ItemList itemList = (ItemList) this.content;
    FontMetrics itemStyle = itemList.widestFont;
    int maxItemWidth = itemList.getMaxItemWidth();
    LayoutNode node = new LayoutNode(this.res);
    node.hrefId = linkId;
    node.content = text;
    Vector linePtrs = new Vector();
    TextUtil.wrapLines(linePtrs, text, itemStyle.getFont(), maxItemWidth);
    node.lines = new String[linePtrs.size()];
    linePtrs.copyInto(node.lines);
    node.height = node.lines.length * itemStyle.getGlyphHeight() + 2 * itemStyle.getPadBottom();
    return node;
  }

  /**
   * Paints the list box and then the visible rows, starting at scrollTop when visibleRows is set
   * and otherwise drawing every item from the first.
   */
  private void paintList(Graphics g, Hashtable stringTable, int selectedItem) {
    ItemList itemList = (ItemList) this.content;
    int fullWidth = this.width;
    int listHeight = this.height;
    // With HCENTER, the list is anchored at the middle of the list area, and its width is rounded
    // up to even so both halves match, for example 101 becomes 102.
    boolean centered = TextUtil.hasFlag(this.alignFlags, 1);
    int listX = centered ? itemList.areaWidth / 2 : this.x;
    int listY = this.y;
    if (centered) {
      fullWidth += fullWidth % 2;
    }
    int buttonWidth = 0;
    String[] buttonText = null;
    // Numbered buttons add a column of icon width plus 16 to the full width.
    if (itemList.centerButtons) {
      buttonText = new String[1];
      buttonWidth = itemList.getIconWidth() + 16;
      fullWidth += buttonWidth;
    }
    listX = TextUtil.alignHorizontal(listX, this.alignFlags, 0, -fullWidth);
    listY = TextUtil.alignVertical(listY, this.alignFlags, 0, -listHeight);
    if (itemList.backgroundPixels != null) {
      g.drawRGB(itemList.backgroundPixels, 0, fullWidth, listX, listY, fullWidth, listHeight, true);
    }
    paintBox(g, listX, listY, fullWidth, listHeight, this.style, true);
    int entryLeft = listX + this.style.getPadTop();
    int entryTop = listY + this.style.getPadBottom();
    int entryWidth = fullWidth - (this.style.getPadTop() << 1);
    // Row text is VCENTER plus HCENTER when wrapping is on, otherwise VCENTER plus LEFT.
    int textMetrics = 2 | (itemList.wrapText ? 1 : 4);
    int cursorWidth = itemList.getContentWidth();
    int firstRow = itemList.visibleRows != 0 ? itemList.scrollTop : 0;
    int remainingRows = itemList.visibleRows != 0 ? Math.min(itemList.visibleRows, itemList.items.size()) : itemList.items.size();
    Vector items = itemList.items;
    while (--remainingRows >= 0) {
      LayoutNode itemNode = (LayoutNode)items.elementAt(firstRow);
      // An item whose id is a key in the string table uses the title style; only when that equals
      // the normal style does the selected row switch to the focus style.
      boolean isHeaderLink = stringTable != null && stringTable.containsKey(new Short(itemNode.hrefId));
      int itemHeight = itemNode.height;
      // A row is never shorter than the list's rowHeight.
      int rowHeight = Math.max(itemHeight, itemList.rowHeight);
      FontMetrics itemStyle;
      if (isHeaderLink) {
        itemStyle = itemList.titleFont;
        if (itemStyle == itemList.normalFont) {
          if (selectedItem == firstRow)
            itemStyle = itemList.focusFont;
        }
      }
      else {
        itemStyle = selectedItem == firstRow ? itemList.focusFont : itemList.normalFont;
      }
      paintBox(g, entryLeft, entryTop, entryWidth, rowHeight, itemStyle, true);
      if (cursorWidth > 0) {
        Image cursorImage;
        int cursorAlignment;
        if (selectedItem == firstRow) {
          cursorImage = itemList.focusCursorImage;
          cursorAlignment = itemList.gapBottom;
        } else {
          cursorImage = itemList.normalCursorImage;
          cursorAlignment = itemList.gapTop;
        }
        g.drawImage(cursorImage, TextUtil.alignHorizontal(entryLeft + itemStyle.getPadTop(), cursorAlignment, 0, cursorWidth - 4), entryTop + itemStyle.getPadBottom() + itemStyle.getGlyphHeight() / 2, cursorAlignment);
      }
      int linkX = TextUtil.alignHorizontal(entryLeft + (buttonWidth + cursorWidth), textMetrics, itemStyle.getPadTop(), entryWidth - (buttonWidth + cursorWidth));
      int linkY = TextUtil.alignVertical(entryTop, textMetrics, itemStyle.getPadBottom(), rowHeight);
      AreaRegistry registry = AreaRegistry.getInstance();
      // Each row registers its full width as a clickable area with anchor 6 (VCENTER|LEFT).
      registry.registerArea(entryLeft, linkY, entryWidth, rowHeight, 6, itemNode.hrefId);
      paintLines(g, stringTable, itemNode.lines, itemStyle, linkX, linkY, textMetrics);
      if (buttonWidth > 0) {
        int buttonX = entryLeft + itemStyle.getPadTop() + itemList.getIconWidth() / 2;
        // Buttons show the 1-based row number, so row 0 shows 1.
        buttonText[0] = String.valueOf(firstRow + 1);
        if (itemList.getIconWidth() > 0) {
          int buttonY = linkY + -itemStyle.getGlyphTop() / 2;
          Image buttonImage = selectedItem == firstRow ? itemList.buttonSelImage : itemList.buttonUnselImage;
          if (buttonImage != null) {
            g.drawImage(buttonImage, buttonX, buttonY + itemList.spacing, 3);
          }
        }
        paintLines(g, stringTable, buttonText, itemStyle, buttonX, linkY, 3);
      }
      entryTop += rowHeight;
      ++firstRow;
    }
    // Restores a clip large enough to cover the whole drawing area.
    g.setClip(0, 0, 9999, 9999);
  }

  /**
   * Walks rows and columns of the first table found from this node, advancing x by each cell's
   * size and y by each row's height.
   */
  private void paintTable(Graphics g, Hashtable stringTable, int x, int y) {
    TableLayout tbl = findTable();
    int currentY = this.y + y + this.style.getPadBottom();
    int startX = this.x + x + this.style.getPadTop();
    paintBox(g, startX, currentY, this.width, tbl.totalHeight, this.style, true);
    Vector rows = tbl.items;
    for (int i = 0; i < rows.size(); ++i) {
      int currentX = startX;
      LayoutNode row = (LayoutNode)rows.elementAt(i);
      LayoutNode[] cells = row.children;
      // A selected row paints only its first cell.
      int columnCount = row.selected ? 1 : tbl.columns;
      for (int col = 0; col < columnCount; ++col) {
        int rowHeight = tbl.rowHeights[i];
        int columnWidth = tbl.cellSizes[i][col];
        // such a column is painted once in the first row at full table height
        if (tbl.columnVisible == null ? false : tbl.columnVisible[col]) {
          if (i != 0) {
            currentX += columnWidth;
            continue;
          }
          rowHeight = tbl.totalHeight;
        }
        LayoutNode cell = cells[col];
        byte type = cell.type;
        // Focus-marker cells draw nothing and only record the row's y.
        if (type == 39) {
          if (focusTracking)
            cell.focusY = currentY;
        }
        else {
          if (type == 49) {
            // A conditional cell is replaced by its chosen alternative, the same way paintNode
            // chooses one.
            Boolean selected = (Boolean)TextUtil.getProperty(stringTable, cell.hrefId, booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass);
            cell = cell.children[(selected == null ? 0 : 1)];
          }
          int cellFlags = cell.baseFlags;
          FontMetrics cellStyle = cell.getStyle();
          int cellX = currentX;
          int cellY = currentY;
          if (type == 49) {
            // A conditional cell's box is centred in the column, for example a 40-wide cell in a
            // 60-wide column starts 10 in.
            int centeredX = currentX + (columnWidth - cell.width) / 2;
            paintBox(g, centeredX, cellY, cell.width, rowHeight, cellStyle, true);
          } else {
            // Other cell boxes are one pixel larger on each axis, so neighbouring borders overlap.
            paintBox(g, cellX, cellY, columnWidth + 1, rowHeight + 1, cellStyle, true);
          }
          int contentX = TextUtil.alignHorizontal(cellX, cellFlags, cellStyle.getPadTop(), columnWidth);
          int contentY = TextUtil.alignVertical(cellY, cellFlags, cellStyle.getPadBottom(), rowHeight) + cell.y;
          if (cell.enabled)
            g.setClip(0, 0, 999, 999);
          else {
            // The content is clipped to the padded cell interior, shifted down by the cell's own y
            // offset.
            g.setClip(cellX + cellStyle.getPadTop(), cellY + cellStyle.getPadBottom() + cell.y, columnWidth - (cellStyle.getPadTop() << 1), rowHeight - (cellStyle.getPadBottom() << 1));
          }
          switch (type) {
          case 37:
            // When the column overflows, text scrolls left by the scroll offset, capped at this
            // cell's overflow.
            contentX += (tbl.scrollable ? (tbl.columnOverflow[col] ? -Math.min(tbl.scrollOffset[col], tbl.cellOverflow[i][col]) : 0) : 0);
            paintLines(g, stringTable, cell.lines, cellStyle, contentX, contentY, cellFlags);
            break;
          case 38:
            paintImage(g, stringTable, cell, contentX, contentY, cellFlags);
            if (focusTracking) {
              cell.focusY = contentY;
            }
            break;
          case 49:
            paintLabel(g, stringTable, contentX, contentY, cell);
            break;
          default:
            throw new Error("unknown table op [ " + cell.type + " ]");
          }
          g.setClip(0, 0, 999, 999);
        }
        currentX += columnWidth;
      }
      currentY += tbl.rowHeights[i];
    }
  }

  public static boolean isSupported() {
    return false;
  }

  /**
   * Re-wraps every label (type 17) in the subtree against a new string table, then realigns it
   * from its stored origin and the base flags.
   */
  public final void relayout(Hashtable stringTable) {
    if (this.type == 17) {
      // minWidth keeps the width read from the stream, so a label that had no width read stays
      // unbounded here.
      int labelContentWidth = this.minWidth;
      if (labelContentWidth != -2147483648) {
        labelContentWidth -= 2 * this.style.getPadTop();
      }
      int labelLineHeight = this.style.getGlyphHeight();
      Vector labelLinePtrs = new Vector();
      int boxedLabelWidth = TextUtil.wrapLines(labelLinePtrs, TextUtil.substitute(this.resource
        .getText(), stringTable), this.style
        .getFont(), labelContentWidth);
      int labelLineCount = labelLinePtrs.size();
      this.width = (boxedLabelWidth + 2 * this.style.getPadTop());
      this.height = (labelLineCount * labelLineHeight + 2 * this.style.getPadBottom());
      this.lines = new String[labelLineCount];
      labelLinePtrs.copyInto(this.lines);
      this.x = this.originX;
      this.y = this.originY;
      this.alignTo(this.baseFlags);
      if (!TextUtil.hasFlag(this.baseFlags, 16)) {
        this.alignFlags = (this.baseFlags & 0xD | 0x10);
      }
    }
    if (this.children != null)
      for (int i = 0; i < this.children.length; ++i)
        this.children[i].relayout(stringTable);
  }

  /**
   * Depth-first search: this node's own table first, then each child in order, stopping at the
   * first match.
   */
  public final TableLayout findTable()
  {
    TableLayout tableContent = null;
    if ((this.content instanceof TableLayout)) {
      tableContent = (TableLayout)this.content;
    }
    else if ((this.children != null) && (this.children.length > 0))
      for (int i = 0; i < this.children.length; ++i) {
        tableContent = this.children[i].findTable();
        if (tableContent != null) {
          break;
        }
      }
    return tableContent;
  }

  /**
   * Same depth-first search as findTable, for an ItemList.
   */
  public final ItemList findList() {
    ItemList itemContent = null;
    if (this.content instanceof ItemList) {
      itemContent = (ItemList)this.content;
    } else if ((this.children != null) && (this.children.length > 0))
      for (int i = 0; i < this.children.length; ++i) {
        itemContent = this.children[i].findList();
        if (itemContent != null) {
          break;
        }
      }
    return itemContent;
  }

  /**
   * Item layout: a link id short, then an href that loads the text resource, then the wrapped
   * text; the link id read first overwrites the id that readHref set.
   */
  private static void readListItem(DataInputStream dataStream, LayoutNode node, Hashtable stringTable, int maxItemWidth, FontMetrics itemStyle, Vector itemLines)
  {
    try
    {
      short linkId = dataStream.readShort();
      node.hrefId = node.readHref(dataStream);
      String text = TextUtil.substitute(node.resource.getText(), stringTable);
      int itemWidth = TextUtil.wrapLines(itemLines, text, itemStyle
        .getFont(), maxItemWidth);
      int lineCount = itemLines.size();
      node.width = (itemWidth + 2 * itemStyle.getPadTop());
      node.height = (lineCount * itemStyle.getGlyphHeight() + 2 * itemStyle.getPadBottom());
      node.lines = new String[lineCount];
      itemLines.copyInto(node.lines);
      node.hrefId = linkId;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError so callers need not catch it.
   */
  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public final byte getType()
  {
    return this.type;
  }

  /**
   * Resets both the working and the base anchor to TOP|LEFT.
   */
  public final void reset(int baseY) {
    this.alignFlags = (this.baseFlags = 20);
  }

  public final int getFocusY() {
    return this.focusY;
  }

  public final int getX() {
    return this.x;
  }

  public final int getY() {
    return this.y;
  }

  public final void setY(int y) {
    this.y = y;
  }

  public final int getWidth() {
    return this.width;
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  public final LayoutNode[] getChildren() {
    return this.children;
  }

  public final short getHrefId() {
    return this.hrefId;
  }

  /**
   * A conditional node has no style of its own, so it reports the first alternative's style.
   */
  public final FontMetrics getStyle() {
    return this.type == 49 ? this.children[0].getStyle() : this.style;
  }

  public final String[] getLines() {
    return this.lines;
  }

  public final boolean isSelected() {
    return this.selected;
  }

  /**
   * Applies to every node, since the flag is static.
   */
  public static void setFocusTracking(boolean enabled) {
    focusTracking = enabled;
  }

  // rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    throw ((T)exception);
  }
}
