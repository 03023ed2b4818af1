/*
 * Builds and runs a vertical, selectable list of text items inside a layout node. The constructor
 * reads a fixed sequence from a stream (width and height modes, three font indices, two cursor
 * images, cursor width, gaps, flags, visible row count, two button images and spacing), so the
 * data must follow that order. load or addItem fill items, and layout wraps each item's text and
 * sizes the owner node. selected and scrollTop track the focus and the visible window; move
 * changes them and records the picked id in the selectedIds table, which layout also uses for text
 * substitution.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ItemList {
    public LayoutNode owner;
    public Vector items;
    /**
     * Shared table of Short id to Boolean.TRUE; this list keeps at most one of its own ids in it
     * at a time, tracked by lastSelectedId.
     */
    private Hashtable selectedIds;
    FontMetrics normalFont;
    FontMetrics focusFont;
    FontMetrics titleFont;
    /**
     * Whichever of the three fonts renders the sample string widest; all wrapping and sizing use
     * it.
     */
    FontMetrics widestFont;
    int areaWidth;
    
	public int[] backgroundPixels;
	
    public int selected;
    private short lastSelectedId;
    /**
     * Number of rows in the scroll window; 0 or less turns window scrolling off.
     */
    int visibleRows;
    int scrollTop;
    int gapTop;
    int gapBottom;
    private int cursorWidth;
    private ResourceEntry normalCursorRef;
    Image normalCursorImage;
    private ResourceEntry focusCursorRef;
    Image focusCursorImage;
	private ResourceEntry buttonUnselRef;
	Image buttonUnselImage;
	private ResourceEntry buttonSelRef;
	Image buttonSelImage;
	int spacing;
	private byte widthMode;
	private int widthValue;
	private byte heightMode;
	private int heightValue;
	boolean centerButtons;
	/**
	 * Height of the tallest cursor image, and of the button images when buttons are centered; used
	 * as a minimum row height.
	 */
	int rowHeight;
	boolean wrapText;
	private boolean initialized;

    /**
     * Mode bytes 0 and 1 are followed by a short value (1 is a percentage of areaWidth in later
     * use); mode 2 sets the value to 0; any other mode reads nothing and leaves it at 0.
     */
    public ItemList(LayoutNode owner, ResourceLoader loader, DataInputStream in, int areaWidth, Hashtable selectedIds) throws IOException {
        this.backgroundPixels = null;
        this.owner = owner;
        this.areaWidth = areaWidth;
        this.selectedIds = selectedIds;
        this.initialized = false;
        this.widthMode = in.readByte();
        if ((this.widthMode == 1) || (this.widthMode == 0)) {
            this.widthValue = in.readShort();
        } else if (this.widthMode == 2) {
            this.widthValue = 0;
        }

        this.heightMode = in.readByte();
        if ((this.heightMode == 1) || (this.heightMode == 0)) {
            this.heightValue = in.readShort();
        } else if (this.heightMode == 2) {
            this.heightValue = 0;
        }

        this.normalFont = loader.getEntry(in.readByte());
        this.focusFont = loader.getEntry(in.readByte());
        this.titleFont = loader.getEntry(in.readByte());
        
        int width = 0;
        this.widestFont = this.normalFont;
        // Padding is added twice, once per side, via the shift.
        width = this.normalFont.getFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") + (this.normalFont.getPadLeft() << 1);
        int width1 = this.focusFont.getFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") + (this.focusFont.getPadLeft() << 1);
        if (width1 > width) {
            width = width1;
            this.widestFont = this.focusFont;
        }

        width1 = this.titleFont.getFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") + (this.titleFont.getPadLeft() << 1);
        if (width1 > width) {
            this.widestFont = this.titleFont;
        }

        boolean b = false;
        width1 = 0;
        int value = 0;
        
        // A type byte of 0 means a short block reference follows; 0x0F means no image; any other
        // byte throws IOException and stops the read.
        byte currentByte = in.readByte();
        switch (currentByte) {
            case 0:
                this.normalCursorRef = loader.getBlock(in.readShort());
                this.normalCursorImage = this.normalCursorRef.toImage();
                if (this.normalCursorImage.getWidth() > 0) {
                    width1 = this.normalCursorImage.getWidth();
                }
                b = true;
                break;
            case 0x0F:
                break;
            default:
                throw new IOException(String.valueOf(new StringBuffer().append("unknown Normal Cursor href type 0x").append(Integer.toHexString(currentByte))));
        }
        
        currentByte = in.readByte();
        switch (currentByte) {
            case 0:
                this.focusCursorRef = loader.getBlock(in.readShort());
                this.focusCursorImage = this.focusCursorRef.toImage();
                if (this.focusCursorImage.getWidth() > width1) {
                    width1 = this.focusCursorImage.getWidth();
                }
                b = true;
                break;
            case 0x0F:
                break;
            default:
                throw new IOException(String.valueOf(new StringBuffer().append("unknown Focus Cursor href type 0x").append(Integer.toHexString(currentByte))));
        }
        
        currentByte = in.readByte();
        switch (currentByte) {
            case 0:
                value = in.readShort();
                break;
            case 1:
                // Percentage form, e.g. areaWidth 240 and a value of 50 give 120.
                value = areaWidth * in.readShort() / 100;
                break;
            case 0x0F:
                break;
            default:
                throw new IOException(String.valueOf(new StringBuffer().append("unknown Cursor Width type 0x").append(Integer.toHexString(currentByte))));
        }
        
        // An explicit width is applied only when a cursor image exists, and only when it is larger
        // than the image width.
        if ((b) && (value > width1)) {
            width1 = value;
        }

        this.cursorWidth = width1;
        this.gapTop = in.readByte();
        this.gapBottom = in.readByte();
        this.centerButtons = in.readBoolean();
        this.wrapText = in.readBoolean();
        this.visibleRows = in.readByte();
        
        currentByte = in.readByte();
        switch (currentByte) {
            case 0:
                this.buttonUnselRef = loader.getBlock(in.readShort());
                this.buttonUnselImage = this.buttonUnselRef.toImage();
                
                break;
            case 0x0F:
                break;
            default:
                throw new IOException(String.valueOf(new StringBuffer().append("unknown btn unsel href type 0x").append(Integer.toHexString(currentByte))));
        }
        
        currentByte = in.readByte();
        switch (currentByte) {
            case 0:
                this.buttonSelRef = loader.getBlock(in.readShort());
                this.buttonSelImage = this.buttonSelRef.toImage();
                
                break;
            case 0x0F:
                break;
            default:
                throw new IOException(String.valueOf(new StringBuffer().append("unknown btn sel href type 0x").append(Integer.toHexString(currentByte))));
        }
        
        this.spacing = in.readByte();
        int c = 0;
        // Only with centered buttons is half of the wider button image plus 16 computed; c stays 0
        // otherwise.
        if(this.centerButtons) {
            if(this.buttonSelImage != null) {
                c = Math.max(c, (this.buttonSelImage.getWidth() / 2) + 16);
            }
            if(this.buttonUnselImage != null) {
                c = Math.max(c, (this.buttonUnselImage.getWidth() / 2) + 16);
            }
        }
        
        // The width variable is reused here to collect the tallest image height for rowHeight.
        width = 0;
        if(this.normalCursorImage != null) {
            width = this.normalCursorImage.getHeight();
        }
        if(this.focusCursorImage != null) {
            width = Math.max(this.focusCursorImage.getHeight(), width);
        }
        // Button heights count toward rowHeight only when c is positive, that is, when buttons are
        // centered and at least one button image exists.
        if(c > 0) {
            if(this.buttonSelImage != null) {
                width = Math.max(this.buttonSelImage.getHeight(), width);
            }
            if(this.buttonUnselImage != null) {
                width = Math.max(this.buttonUnselImage.getHeight(), width);
            }
        }
        
        this.rowHeight = width;
        this.lastSelectedId = -1;
        this.scrollTop = 0;
        this.selected = 0;
    }

	/**
	 * Moves the focus and, when a window is set, centers it on the index and pulls it back so it
	 * doesn't run past the end. Example: 12 items and 5 rows, index 7 gives scrollTop 5; index 10
	 * gives 8, then 7, since 8 + 5 exceeds 12.
	 */
	public final void setFocus(int index) {
		if(this.visibleRows > 0) {
			int newScroll;
			if((newScroll = index - (this.visibleRows / 2)) < 0) {
				newScroll = 0;
			}
			else {
				while((newScroll > 0) && ((newScroll + this.visibleRows) > this.items.size())) {
					--newScroll;
				}
			}

			this.scrollTop = newScroll;
		}

		this.selected = index;
	}

	/**
	 * If no item has the id, focus and window stay unchanged.
	 */
	public final void selectById(short id) {
		int index;
		for(index = 0; index < this.items.size(); ++index) {
			if(((LayoutNode)this.items.elementAt(index)).getHrefId() == id) {
				this.setFocus(index);
				return;
			}
		}
	}

	public final void scrollTo(int v) {
		this.owner.setY(v);
	}

	/**
	 * Expects items to be non-empty and selected to be in range.
	 */
	public final short getSelectedId() {
		return ((LayoutNode)this.items.elementAt(this.selected)).getHrefId();
	}

	/**
	 * Cursor column width plus 4; 0 when there is no cursor width.
	 */
	public final int getContentWidth() {
		return this.cursorWidth < 1?0:this.cursorWidth + 4;
	}

	/**
	 * Copies the owner's children into a new items vector; items stays null until this runs, and
	 * layout does nothing before that.
	 */
	public final void load() {
		LayoutNode[] children = this.owner.getChildren();
		int count = children.length;
		this.items = new Vector(count);
		int index;
		for(index = 0; index < count; ++index) {
			this.items.addElement(children[index]);
		}

		this.layout();
	}

	/**
	 * Removes only the first item with the id. If the focus was on the removed last row, it steps
	 * back, e.g. 3 items with selected 2 become 2 items with selected 1.
	 */
	public final void removeById(short id) {
		Vector list = this.items;
		int index;
		for(index = 0; index < list.size(); ++index) {
			if(((LayoutNode)list.elementAt(index)).getHrefId() == id) {
				list.removeElementAt(index);
				if(this.selected >= list.size() && this.selected > 0) {
					this.setFocus(this.selected - 1);
				}
				this.layout();
				return;
			}
		}
	}

	/**
	 * A getMaxItemWidth result of Integer.MIN_VALUE means no fixed width, so 98% of areaWidth is
	 * used, e.g. 240 gives 235. Text width removes the owner's padding on both sides, the font
	 * padding on both sides, and the cursor column.
	 */
	public final void layout() {
		if(this.items == null) {
			return;
		}

		int cursorSpace = Math.max(this.getContentWidth(), 0);
		Vector lines = new Vector();
		boolean firstRow = true;
		int count = this.items.size();
		int maxWidth = 0;
		int totalHeight = 0;
		int available = this.getMaxItemWidth();
		if(available == -2147483648) {
			available = this.areaWidth * 98 / 100;
		}

		int innerWidth = available - (2 * this.owner.getStyle().getPadLeft());
		int textWidth = (innerWidth - (2 * this.widestFont.getPadLeft())) - cursorSpace;
		// first pass finds the widest wrapped item, second pass wraps to that width and sizes each item
		int pass = 0;
		while(pass < 2) {
			int widest = 0;
			int index;
			for(index = 0; index < this.items.size(); ++index) {
				LayoutNode node = (LayoutNode)this.items.elementAt(index);
				lines.removeAllElements();
				String text;
				if(node.resource == null) {
					text = TextUtil.substitute((String)node.content, this.selectedIds);
				}
				else {
					text = TextUtil.substitute(node.resource.getText(), this.selectedIds);
				}

				int lineWidth = TextUtil.wrapLines(lines, text, this.widestFont.getFont(), textWidth);
				int itemWidth = lineWidth + (2 * this.widestFont.getPadLeft());
				int itemHeight = lines.size() * this.widestFont.getGlyphHeight() + (this.widestFont.getPadBottom() << 1);
				// Only the second pass stores the wrapped lines and item sizes on the nodes.
				if(pass == 1) {
					node.lines = new String[lines.size()];
					lines.copyInto(node.lines);
					node.setWidth(itemWidth);
					node.setHeight(itemHeight);
				}

				if(pass == 0) {
					if(itemWidth > widest) {
						widest = itemWidth;
					}

					continue;
				}

				if(itemWidth > maxWidth) {
					maxWidth = itemWidth;
				}

				// With a window of 1 to count - 1 rows, the first item's height times visibleRows
				// is the whole height, e.g. 6 items, 4 rows and a first height of 20 give 80.
				// Otherwise firstRow stays true and every item adds its own height, at least
				// rowHeight.
				if(firstRow) {
					int height = Math.max(itemHeight, this.rowHeight);
					if((this.visibleRows >= 1) && (this.visibleRows < count)) {
						firstRow = false;
						totalHeight += height * this.visibleRows;
						continue;
					}

					totalHeight += height;
				}
			}

			// Narrows the wrap width for the second pass, e.g. 200 available and a widest item of
			// 120 wrap at 120.
			if((pass == 0) && (widest < textWidth)) {
				textWidth = widest;
			}

			++pass;
		}

		// With heightMode 15, width comes from maxWidth (or the larger of maxWidth and the width
		// setting, as a percentage when widthMode is 1) plus both owner paddings and the cursor
		// column. Otherwise heightValue sets it, as a percentage when heightMode is 1.
		int width = this.heightMode == 15?(this.widthMode == 15?maxWidth:Math.max(maxWidth, this.widthMode == 1?this.areaWidth * this.widthValue / 100:this.widthValue)) + (this.owner.getStyle().getPadLeft() << 1) + cursorSpace:this.heightMode == 1?this.areaWidth * this.heightValue / 100:this.heightValue;
		int height = totalHeight + (this.owner.getStyle().getPadBottom() << 1);
		this.owner.setWidth(width);
		this.owner.setHeight(height);
		// Without LayoutNode support, a non-zero style fill gets a width × height pixel buffer; a
		// zero fill clears the buffer.
		if(!LayoutNode.isSupported()) {
			int fill = this.owner.getStyle().getBackgroundArgb();
			if(fill != 0) {
				// background buffer filled with the style value
				int size = width * height;
				this.backgroundPixels = new int[size];
				int i = 0;
				while(i < size) {
					this.backgroundPixels[i] = fill;
					++i;
				}

				return;
			}

			this.backgroundPixels = null;
		}
	}

	/**
	 * Direction 1 moves up, 6 moves down and 8 selects. The window shifts only when the focus sits
	 * on its edge, e.g. 4 rows, scrollTop 2 and selected 5 moving down give scrollTop 3 and
	 * selected 6.
	 */
	public final boolean move(int direction) {
		boolean changed = false;
		boolean scrolling = this.visibleRows <= 0?false:true;
		switch(direction) {
			case 1: {
				if(this.selected <= 0) {
					break;
				}

				if(scrolling && this.selected == this.scrollTop) {
					--this.scrollTop;
				}

				--this.selected;
				changed = true;
				break;
			}
			case 6: {
				if(this.selected >= this.items.size() - 1) {
					break;
				}

				if(scrolling && this.selected == this.scrollTop + this.visibleRows - 1) {
					++this.scrollTop;
				}

				++this.selected;
				changed = true;
				break;
			}
			case 8: {
				// Selecting replaces this list's previous id in selectedIds and reports a change
				// even when the same row is picked again.
				Short id = new Short(this.getSelectedId());
				if(this.lastSelectedId != -1) {
					Short key = new Short(this.lastSelectedId);
					this.selectedIds.remove(key);
				}

				this.lastSelectedId = id.shortValue();
				this.selectedIds.put(id, Boolean.TRUE);
				changed = true;
				break;
			}
			default: {
				break;
			}
		}

		return changed;
	}

	/**
	 * The height mode decides the result: 15 returns Integer.MIN_VALUE, which layout reads as no
	 * limit; 1 returns a percentage of areaWidth; any other mode returns heightValue as is.
	 */
	public final int getMaxItemWidth() {
		return this.heightMode == 15?-2147483648:(this.heightMode == 1?this.areaWidth * this.heightValue / 100:this.heightValue);
	}

	/**
	 * Width of the wider button image, or 0 when neither exists.
	 */
	public final int getIconWidth() {
		int width = 0;
		if(this.buttonSelImage != null) {
			width = this.buttonSelImage.getWidth();
		}

		if(this.buttonUnselImage != null) {
			width = Math.max(width, this.buttonUnselImage.getWidth());
		}

		return width;
	}

	/**
	 * Appends a new text node and relays out the whole list, so adding n items runs layout n
	 * times; load must have run first so items exists.
	 */
	public final void addItem(String title, short id) {
		LayoutNode node = this.owner.createText(title, id);
		this.items.addElement(node);
		this.layout();
	}
}
