package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Contains all the state needed to process table layout with embedded multi-line
 * text nodes.
 */
public final class TableLayout {
	public LayoutNode owner;
	public Vector items;
	public Hashtable stringTable;
	int rows;
	int columns;
	int totalHeight;
	int[] rowHeights;
	int[] columnWidths;
	int[] fixedColumnWidths = null;
	boolean[] columnVisible;

	// scrolling configuration
	public int scrollDelay;
	public int scrollSpeed;

	/**
	 * Each child of the owner becomes one row. The constructor reads only the column count and
	 * scroll flag. rows, rowHeights, columnWidths, cellSizes, focusable and the scroll arrays must
	 * be allocated before layout runs.
	 */
	public final void init() {
		int count;
		LayoutNode[] cells;
		int row;

		cells = this.owner.getChildren();
		count = cells.length;
		items = new Vector(count);
		for (row = 0; row < count; row++) {
			items.addElement(cells[row]);
		}

		layout();
	}

	/**
	 * Sums the heights of rows before n. n = 0 gives the owner's y; heights 10 and 12 with n = 2
	 * give y + 22.
	 */
	public final int getRowOffset(int n) {
		int y = this.owner.getY();
		while (--n >= 0) {
			y += this.rowHeights[n];
		}
		return y;
	}

	public final void layout() {
		int row = 0;
		int col = 0;
		if (items == null) {
			return;
		}

		// measure column sizes
		int extraHeight = 0;
		cellWidths = scrollable ? new int[rows] [columns] : null;
		for (row = 0; row < rows; row++) {
			rowHeights[row] = 0;
			for (col = 0; col < columns; col++) {
				// -1 marks a cell not yet sized. The width pass below replaces it.
				cellSizes[row] [col] = -1; // not calculated
				if (scrollable) {
					cellWidths[row] [col] = 0; // not calculated
					cellOverflow[row] [col] = 0; // no overflow
				}
			}
		}
		for (col = 0; col < columns; col++) {
			columnWidths[col] = 0;
			if (scrollable) {
				columnOverflow[col] = false;
				scrollOffset[col] = 0;
				maxScroll[col] = 0;
				scrollTimer[col] = scrollDelay;
			}
		}

		// determine maximum cell dimensions
		int i;
		int max;
		focusable.removeAllElements();
		for (row = 0; row < items.size(); row++) {

			LayoutNode tray = (LayoutNode) items.elementAt(row);
			LayoutNode[] trays = tray.getChildren();
			// A selected row measures only its first cell, which later spans the owner's full
			// width.
			int len = tray.isSelected() ? 1 : columns;
			for (col = 0; col < len; col++) {
				LayoutNode node = trays[col];

				// nodes of type 39 are not measured
				byte type = node.getType();
				if (type == 39) {
					continue;
				}

				// determine cell size
				int eh, ew;

				// get specified width
				ew = node.getWidth();
				eh = node.getHeight();

				// update measurements based on type
				switch (type) {
					case 37 :
						// get maximum line width
						max = 0;
						Font font = node.getStyle().getFont();
						String[] values = node.getLines();
						for (i = 0; i < values.length; i++) {
							String line = TextUtil.substitute(values[i], this.stringTable);
							int lineWidth = font.stringWidth(line);
							if (lineWidth > max) {
								max = lineWidth;
							}
						}
						// Widest line plus left padding counted on both sides, e.g. 40 + 2 * 3 =
						// 46.
						ew = max + (node.getStyle().getPadLeft() << 1);
						if (scrollable) {
							cellWidths[row] [col] = ew;
						}
						break;
					case 38 :
						// Enabled type-38 nodes add no row height. The tallest is kept as a lower
						// bound for the total height.
						if (node.enabled) {
							if (eh > extraHeight) {
								extraHeight = eh;
							}
							eh = 0;
						}
						break;
					case 49 :
						this.focusable.addElement(node);
						break;
				}

				if (tray.isSelected()) {
					cellSizes[row] [col] = this.owner.getWidth();
				} else if (ew > columnWidths[col]) {
					columnWidths[col] = ew;
				}

				if (eh > rowHeights[row]) {
					rowHeights[row] = eh;
				}
			}

			// rows without a measured height use the row node's height, or a default
			if (rowHeights[row] == 0) {
				int el = tray.getHeight();
				rowHeights[row] = (el > 0) ? el : FontMetrics.getSampleWidth(1);
			}
		}

		// configure layout w/fixed spacing
		int len = 0;
		// Nonzero fixed widths act as minimums and count toward the used width; columns with 0
		// share the remainder. Without fixed widths, every column but the last counts, and the
		// last takes the remainder.
		if (fixedColumnWidths != null) {
			// report fixed column widths as minimum sizes
			for (col = 0; col < columns; col++) {
				int v = fixedColumnWidths[col];
				if (v != 0) {
					if (v > columnWidths[col]) columnWidths[col] = v;
					len += columnWidths[col];
				}
			}
		} else {
			// else, assume auto-width in last column
			for (col = 0; col < columns - 1; col++) {
				len += columnWidths[col];
			}
		}

		// adjust autosized columns (for text wrapping)
		int rem = this.owner.getWidth() - len;
		for (row = 0; row < items.size(); row++) {
			for (col = 0; col < columns; col++) {

				// verify fixed or auto width set
				int ew;
				if (cellSizes[row] [col] != -1) {
					ew = cellSizes[row] [col];
				} else {
					ew = columnWidths[col];
					if (fixedColumnWidths != null) {
						// use remainder for unspecified widths
						if (fixedColumnWidths[col] == 0) {
							ew = rem;
						}
					} else {
						// use remainder for last column
						if (col == columns - 1) {
							ew = rem;
						}
					}
				}

				// update overflow columns for scrolling
				if (scrollable && cellWidths[row] [col] > ew) {
					int cellOver = cellWidths[row] [col] - ew;
					columnOverflow[col] = true;
					needsScroll = true;
					cellOverflow[row] [col] = cellOver;
					if (cellOver > maxScroll[col]) {
						maxScroll[col] = cellOver;
					}
				}

				cellSizes[row] [col] = ew;
			}
		}

		// process wrapping for short strings
		Vector lines = new Vector();
		for (row = 0; row < items.size(); row++) {
			LayoutNode tray = (LayoutNode) items.elementAt(row);
			LayoutNode[] trays = tray.getChildren();
			int len2 = tray.isSelected() ? 1 : columns;
			for (col = 0; col < len2; col++) {
				LayoutNode node = trays[col];

				byte type = node.getType();

				// break short strings into lines, if needed
				if (type == 37 && node.selected) {
					String text = node.resource.getText();
					text = TextUtil.substitute(text, this.stringTable);

					lines.removeAllElements();
					TextUtil.wrapLines(lines, text, node.getStyle().getFont(),
							cellSizes[row] [col]);

					// wrap to multiple lines if needed
					len = lines.size();
					if (len >= 2) {
						// totalHeight is scratch here and is recomputed below. For example, 3
						// lines of height 12 with bottom padding 2 give 36 + 4 = 40.
						totalHeight = (len * node.getStyle().getFont().getHeight())
								+ (node.getStyle().getPadBottom() << 1);
						node.lines = new String[len];
						lines.copyInto(node.lines);

						// verify row height
						if (totalHeight > this.rowHeights[row]) {
							this.rowHeights[row] = totalHeight;
						}
					}
				}
			}
		}

		// update global height measurement
		totalHeight = 0;
		for (row = 0; row < items.size(); row++) {
			totalHeight += rowHeights[row];
		}

		// verify total requires label height (in case no children visible)
		if (extraHeight > totalHeight) totalHeight = extraHeight;
		// Bottom padding is added twice, like the left padding above.
		this.owner.setHeight(totalHeight + (this.owner.getStyle().getPadBottom() << 1));

		// if block has navigation, focus first item
		hasFocusable = (this.focusable.size() > 0)
				&& this.stringTable != null;
		// The first focusable node's href id is marked true in stringTable, and focus starts at
		// index 0.
		if (hasFocusable) {

			// select first focusable item
			focusIndex = 0;
			this.stringTable.put(new Short(((LayoutNode) this.focusable.elementAt(0)).getHrefId()), new Boolean(
					true));
		}
	}

	// scroller processing
	public boolean needsScroll;
	boolean scrollable;
	boolean[] columnOverflow;
	int[] scrollOffset;
	int[] maxScroll;
	int[] scrollTimer;
	int[] [] cellOverflow;

	/** Update internal cellOverflow state (call every tick). */
	public final void updateScroll() {

		// nothing to scroll
		if (!scrollable) {
			return;
		}

		// short-circuit test
		if (!needsScroll) {
			return;
		}

		// update overflowing columns
		for (int col = 0; col < columns; col++) {
			// Per column: wait scrollDelay ticks, advance scrollSpeed per tick until maxScroll,
			// hold scrollDelay ticks, then jump back to 0 and wait again.
			if (!columnOverflow[col]) continue;

			if (scrollTimer[col] > 0) {
				if (--scrollTimer[col] < 1) {
					if (scrollOffset[col] != 0) {
						scrollOffset[col] = 0;
						scrollTimer[col] = scrollDelay;
					}
				}
			} else {
				scrollOffset[col] += scrollSpeed;
				if (scrollOffset[col] > maxScroll[col]) {
					scrollOffset[col] = maxScroll[col];
					scrollTimer[col] = scrollDelay;
				}
			}
		}
	}

	/** Returns true if the first cell of the given row overflows. */
	public final boolean hasCellOverflow(int row, int col) {

		// nothing to scroll
		if (!scrollable) {
			return false;
		}

		// short-circuit test
		if (!columnOverflow[0]) {
			return false;
		}

		return (cellWidths[row] [0] > cellSizes[row] [0]);
	}
	// end scroller processing

	// cell selection and values
	private int focusIndex;
	Vector focusable;
	boolean hasFocusable;

	// layout results
	int[] [] cellSizes;
	private int[] [] cellWidths;

	public TableLayout(LayoutNode owner, DataInputStream stream)
			throws IOException {
		this.owner = owner;
		// Default pause of 20 ticks at each end of a scroll.
		this.scrollDelay = 20;
		needsScroll = false;
		// Stream order is the column count byte, then the scroll flag byte. Only a flag of 1
		// enables scrolling.
		this.columns = stream.readByte();
		this.scrollable = 1 == stream.readByte();
	}
}
