package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A paged vertical list of items that can be navigated using up/down keys.
 * The row under the cursor is drawn with its own layout; the other rows
 * share a common row layout.
 **/
public abstract class PagedListScreen extends BaseScreen {
    protected Task listTask;
    /** The page counter, drawn while the list has items. **/
    private static LayoutNode pageCounter;
    /** Thumbnail table of the non-cursor row layout. */
    private static TableLayout thumbLabel;
    protected ItemList stepList;
    // Shown when a request found no items; absent by default.
    protected LayoutNode noResultsView = null;

    /** Scrolling table of the cursor row layout. */
    private TableLayout cursorLabel;
    /** Layout node for the cursor row. */
    private LayoutNode cursorItem;
    /** Layout node for the rows not at the cursor position. */
    private LayoutNode itemView;
    /** Shown when no items are present. */
    private LayoutNode emptyView;
    private LayoutNode errorPanel;
    /** The number of rows on one page. */
    private int visibleRows;
    /** The y position of the top row. */
    private int rowY;
    /** The list index of the first row on the page. */
    private int pageOffset = 0;
    /** The position of the cursor. Zero at the top row. */
    private int cursorRow = 0;
    /** Token tables for the rows on the current page. */
    private Hashtable[] rowData;
    /** Token table for the cursor row. */
    private Hashtable pageData;
    private boolean hasNextPage;
    private boolean hasPreviousPage;
    protected TagStore pageModel = null;

    protected final boolean isActive() {
        // True only while both the base screen is active and the display's progress is active.
        if (super.isActive() && BaseScreen.display.isProgressActive()) {
            return true;
        } else {
            return false;
        }
    }

    protected void onStatus(int status) {
        // Status 7 is shown as the list view.
        if (status == 7) {
            // Mapped before it is stored in selection, so painting and key handling treat status 7
            // exactly like the list view.
            status = 0;
        }
        selection = status;
        switch (selection) {
            case 0:
                BaseScreen.setTitleResource(getTitleKey());
                restartTicker();
                return;
            case 2:
                stepList.setFocus(0);
                restartTicker();
                return;
            case 3:
                stepList.setFocus(2);
                return;
            case 5:
                BaseScreen.setTitleResource((short) 0x4307);
                // Relaid out against the current display attributes so the panel is ready before
                // status 5 paints it.
                errorPanel.relayout(((BaseCanvas) BaseScreen.display).attributes);
                break;
            default:
                break;
        }
    }

    protected abstract void loadItems();

    protected abstract short getTitleKey();

    protected abstract short getEmptyKey();

    protected abstract short getNoResultsKey();

    protected abstract int getMenuKey();

    protected abstract int getSelectKey();

    /** Attaches the screen resources, then loads the items. **/
    public void refresh() {
        super.showScreen(getTitleKey());
        loadItems();
        emptyView = ((BaseCanvas) BaseScreen.display).getResource(getEmptyKey());
        errorPanel = ((BaseCanvas) BaseScreen.display).getResource((short) 0x1300);
        {
            // A key of zero means this screen has no no-results view, and the field keeps its
            // current value.
            final short k = getNoResultsKey();
            if (k != 0) {
                noResultsView = ((BaseCanvas) BaseScreen.display).getResource(k);
            }
        }
        // Now prepare for item list display:
        pageData = new Hashtable();
        // Sized by visibleRows, so loadItemViews must run first; while visibleRows is still zero
        // the table array has no rows.
        rowData = new Hashtable[visibleRows];
        for (int i1 = 0; i1 < visibleRows; i1++) {
            rowData[i1] = new Hashtable();
        }
    }

    public void onEnter() {
        /* Restore the stored position, keeping the cursor row inside the
        page and the selected item inside the list. */
        int offset = pageModel.savedPageOffset, cursorPos = pageModel.savedCursorRow;
        int cutoff = pageModel.tagCount;
        // Both loops keep offset + cursorPos fixed and only change where the page starts. Example
        // with 4 rows: offset 2, cursor 5 becomes offset 4, cursor 3; offset 2, cursor 1 becomes
        // offset 0, cursor 3.
        if (cutoff >= visibleRows)
        {
            while (cursorPos >= visibleRows) {
                if (cursorPos > 0) {
                    cursorPos--;
                    offset++;
                } else {
                    break;
                }
            }
            while (true) {
                // Move the cursor down while the page can start earlier.
                if (cursorPos < (visibleRows - 1)) {
                    if (offset > 0) {
                        offset--;
                        cursorPos++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        {
            int selected = offset + cursorPos;
            // Step back until the selection lies within the list.
            while (selected >= cutoff) {
                if (offset > 0) {
                    offset--;
                } else {
                    cursorPos--;
                }
                selected = offset + cursorPos;
            }
        }
        // Set before scrollTo, because scrollTo ends in updateSelection, which reads cursorRow.
        cursorRow = cursorPos;
        scrollTo(offset);
        BaseScreen.display.requestRepaint();
    }

    /** Stores the current selection, then leaves. **/
    public final void onLeave() {
        // Saves the position that onEnter restores on the next visit.
        pageModel.storePosition(pageOffset, cursorRow);
        super.onLeave();
    }

    public int getTickRate() {
        // No ticks while the list is empty; the ticks only drive the cursor row's scrolling text.
        if (pageModel.tagCount == 0) {
            return 0;
        } else {
            return 10;
        }
    }

    public void onTick(final long tickCount) {
        cursorLabel.updateScroll();
    }

    public void paint(final Graphics g) {
        switch (selection) {
            case 0: {
                if (hasItems()) {

                    pageCounter.paintWith(g,
                            ((BaseCanvas) BaseScreen.display).attributes);
                    int ty = rowY;
                    // Loops over the loaded page's items, which can be fewer than visibleRows on
                    // the last page.
                    for (int i1 = 0; i1 < pageModel.tags.size(); i1++) {
                        LayoutNode item;
                        if (cursorRow == i1) {
                            item = cursorItem;
                        } else {
                            item = itemView;
                            // The non-cursor row layout is shared, so its table is pointed at this
                            // row's tokens just before the row is painted.
                            final Hashtable p = rowData[i1];
                            thumbLabel.stringTable = p;
                        }
                        item.paintOffset(g, 0, ty);
                        // Each row is a touch area sending its row command.
                        AreaRegistry.getInstance().registerArea(0, ty,
                                item.getWidth(), item.getHeight(), 0x14,
                                (short) (0x7B01 + i1));
                        ty += item.getHeight();
                    }
                    // Uses the absolute index: the up mark shows unless the first item is
                    // selected, and the down mark unless the last one is.
                    BaseScreen.drawOverlayIcons(g, pageOffset + cursorRow > 0,
                            pageOffset + cursorRow < pageModel.tagCount - 1);
                } else {
                    emptyView.paintWith(g, ((BaseCanvas) BaseScreen.display).attributes);
                }
                break;
            }
            case 5: {
                errorPanel.paintWith(g, ((BaseCanvas) BaseScreen.display).attributes);
                BaseScreen.headerItem.paintWith(g,
                        ((BaseCanvas) BaseScreen.display).attributes);
                break;
            }
            case 6: {
                noResultsView.paintWith(g, ((BaseCanvas) BaseScreen.display).attributes);
                BaseScreen.headerItem.paintWith(g,
                        ((BaseCanvas) BaseScreen.display).attributes);
                break;
            }
        }
    }

    public boolean onKeyPressed(final int keyCode, final int actionType) {
        if (keyCode == getMenuKey()) {
            // The menu key is consumed without any action.
            return true;
        } else if (keyCode == ((BaseCanvas) BaseScreen.display).softRightKey
                || keyCode == ((BaseCanvas) BaseScreen.display).backKey) {
            handleCommand(0, 0, (short) 0x4101);
            return true;
        } else if (selection == 2 || selection == 3) {
            return true;
        }
        // Only digits 0 to 7 and star go to the base screen; 8 and 9 fall through to the checks
        // below.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM7 ||
                keyCode == Canvas.KEY_STAR) {
            return super.onKeyPressed(keyCode, actionType);
        } else if (keyCode == ((BaseCanvas) BaseScreen.display).softLeftKey) {
            handleCommand(0, 0, (short) 0x4102);
            return true;
        } else if (hasItems()) {
            switch (actionType) {
                case Canvas.UP:
                    handleCommand(0, 0, (short) 0x7A01);
                    return true;
                case Canvas.DOWN:
                    handleCommand(0, 0, (short) 0x7A02);
                    return true;
                case Canvas.FIRE:
                    handleCommand(0, 0, (short) 0x4102);
                    return true;
            }
        }
        return false;
    }

    public boolean handleCommand(final int section, final int row,
                                 final short command) {
        boolean handled = true;
        switch (command) {
            case 0x4101: {
                ((BaseCanvas) BaseScreen.display).flashAttribute((short) 0x4101);
                BaseScreen.app.goBack();
                break;
            }
            case 0x4102: {
                // With no results shown, select acts as back.
                if (selection == 6) {
                    ((BaseCanvas) BaseScreen.display).flashAttribute((short) 0x4102);
                    BaseScreen.app.goBack();
                } else if (hasItems()) {
                    ((BaseCanvas) BaseScreen.display).flashAttribute((short) 0x4102);
                    BaseScreen.app.openItem(pageModel, pageModel.getTag(cursorRow));
                } else {
                    handled = false;
                }
                break;
            }
            case 0x7A01: {
                // Moves up while anything lies above the cursor; only on the very first item does
                // it wrap.
                if (hasPreviousPage || cursorRow > 0) {
                    moveCursor(cursorRow - 1);
                } else {
                    // Wrap around to the end of the list.
                    BaseScreen.display.stopTicker();
                    if (pageModel.tagCount > visibleRows) {
                        // Example: 10 items and 4 rows give offset 6 and cursor 3, so item 9 is
                        // selected. cursorRow is set before scrollTo because updateSelection reads
                        // it.
                        cursorRow = visibleRows - 1;
                        scrollTo(pageModel.tagCount - visibleRows);
                    } else {
                        cursorRow = pageModel.tags.size() - 1;
                        scrollTo(0);
                    }
                    restartTicker();
                }
                break;
            }
            case 0x7A02: {
                // Wraps to the first item only when the cursor is on the last item and no page
                // follows.
                if (hasNextPage || cursorRow < pageModel.tags.size() - 1) {
                    moveCursor(cursorRow + 1);
                } else {
                    // Wrap around to the start of the list.
                    BaseScreen.display.stopTicker();
                    cursorRow = 0;
                    scrollTo(0);
                    restartTicker();
                }
                break;
            }
            case 0x7A03: {
                // Out of page range on purpose, so moveCursor scrolls back one item with the
                // cursor on the top row.
                moveCursor(-1);
                break;
            }
            case 0x7A04: {
                // With a full page this lies past the last row, so moveCursor scrolls forward one
                // item.
                moveCursor(pageModel.tags.size());
                break;
            }
            default: {
                // Row commands sent by the touch areas.
                if (command >= 0x7B01 && command < 0x7B15) {
                    // Example: 0x7B04 selects row 3. updateSelection runs before openItem so the
                    // stored position matches the tapped row.
                    cursorRow = command - 0x7B01;
                    updateSelection();
                    ((BaseCanvas) BaseScreen.display).flashAttribute((short) 0x4102);
                    BaseScreen.app.openItem(pageModel,
                            pageModel.getTag(cursorRow));
                    break;
                } else {
                    handled = false;
                }
            }
        }
        if (!handled) {
            // Any command not handled here goes to the base screen.
            handled = super.handleCommand(section, row, command);
        }
        return handled;
    }

    public static final void loadPageCounter() {
        pageCounter = ((BaseCanvas) BaseScreen.display).getResource((short) 0x1505);
    }

    /**
     * Fetches the row layouts and derives the number of rows and the top row
     * position from the screen height.
     */
    protected final void loadItemViews(final short itemLayoutKey,
                                       final short cursorLayoutKey) {
        cursorItem = ((BaseCanvas) BaseScreen.display).getResource(cursorLayoutKey);
        cursorLabel = cursorItem.findTable();
        cursorLabel.scrollDelay = 10;
        cursorLabel.scrollSpeed = 2;
        itemView = ((BaseCanvas) BaseScreen.display).getResource(itemLayoutKey);
        thumbLabel = itemView.findTable();
        // The item layout height must be positive, since it divides the space left over.
        final int rowHeight = itemView.getHeight();
        final int w = ScreenCanvas.contentHeight;
        final int h = w - cursorItem.getHeight();
        // Example: content height 200, cursor row 40 and plain rows 30 leave 160, so 5 whole rows
        // fit; rowY = top + (200 - (150 + 40)) / 2 = top + 5.
        final int wholeRows = h / rowHeight;
        rowY = ScreenCanvas.contentTop + (w - (rowHeight * wholeRows + cursorItem.getHeight())) /
                2;
        // Counts the plain rows plus the one cursor row, so 6 in the example above.
        visibleRows = wholeRows + 1;
    }

    public final void setModel(final TagStore s) {
        pageModel = s;
    }

    public final boolean hasItems() {
        if (pageModel.tagCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /** Switches to the page starting at the given list index. **/
    private void scrollTo(int newOffset) {
        // A negative offset is clamped to 0.
        if (newOffset < 0) {
            newOffset = 0;
        }
        pageOffset = newOffset;
        // The page is loaded before tagCount and tags are read, so the counts and flags below
        // reflect the new page.
        pageModel.loadLibrary(pageOffset, visibleRows);
        final int totalItems = pageModel.tagCount;
        hasPreviousPage = pageOffset > 0;
        // Example: offset 6, 4 rows and 10 items give false, so item 9 is on the last page.
        hasNextPage =
                (pageOffset + visibleRows) < totalItems;
        updatePageLabel();
        if (totalItems > 0) {
            final int k = pageModel.tags.size();
            // Row numbers are shown one-based, so a page at offset 6 starts with "7.".
            int rowOffset = pageOffset + 1;
            for (int i = 0; i < k; i++) {
                fillTokens(rowData[i], rowOffset,
                        pageModel.getTag(i));
                rowOffset++;
            }
        }
        // Runs last, after every row table is filled and the flags are set.
        updateSelection();
    }

    /**
     * Moves the item cursor to a row, scrolling by one item when the row is
     * outside the page.
     *
     * @param absolute visible row index.
     */
    private void moveCursor(final int absolute) {
        final boolean scrolling;
        // A move inside the page only repaints; a move outside reloads the page one item over,
        // with the ticker stopped during the reload.
        if (absolute >= 0 && absolute < visibleRows) {
            // Shift cursor at same page.
            cursorRow = absolute;
            updatePageLabel();
            updateSelection();
            scrolling = false;
        } else {
            scrolling = true;
            BaseScreen.display.stopTicker();
            // The cursor is clamped to the top or bottom row even if no page remains to scroll to;
            // in that case the call only logs.
            if (absolute < 0) {
                cursorRow = 0;
                if (hasPreviousPage) {
                    scrollTo(pageOffset - 1);
                } else {
                    BaseScreen.app
                            .log(this,
                                    "unsure! updateScreenCursor at top, UP still allowed?");
                }
            } else {
                cursorRow = visibleRows - 1;
                if (hasNextPage) {
                    scrollTo(pageOffset + 1);
                } else {
                    BaseScreen.app
                            .log(this,
                                    "unsure! updateScreenCursor at bottom, DOWN still allowed?");
                }
            }
        }
        if (scrolling) {
            restartTicker();
        } else {
            BaseScreen.display.requestRepaint();
        }
    }

    /** Puts the cursor item's tokens into the row layouts. **/
    private void updateSelection() {
        // Nothing is stored or laid out while the list is empty or the cursor row has no item.
        if (pageModel.tagCount == 0) {
            return;
        }
        final Episode episode = pageModel.getTag(cursorRow);
        if (episode == null) {
            return;
        }
        // Saved on every selection change, not only when the screen is left.
        pageModel.storePosition(pageOffset, cursorRow);
        fillTokens(pageData, pageOffset + cursorRow + 1,
                episode);
        cursorLabel.stringTable = pageData;
        cursorLabel.layout();
        // Both layouts get the cursor tokens here; paint later points the shared row layout at
        // each row's own table.
        thumbLabel.stringTable = pageData;
        thumbLabel.layout();
    }

    /** Fills the item's data into the provided token table. **/
    private static void fillTokens(final Hashtable p, int rowIndex,
                                   final Episode data) {
        final ContentItem track = data.getTrack();
        // Cleared first so a thumbnail from an earlier item never stays in a reused table.
        p.clear();
        p.put("{libidpos}", String.valueOf(rowIndex) + ".");
        p.put("{libidaname}", track.joinArtists());
        p.put("{libidtname}", track.getDisplayName());
        final byte[] trackHead = track.getThumbnailBytes();
        try {
            // A missing or undecodable thumbnail just leaves out the "{libidthumb}" key.
            if (trackHead != null) {
                final Image abInfo;
                abInfo =
                        Image.createImage(trackHead, 0, trackHead.length);
                if (abInfo != null) {
                    p.put("{libidthumb}", abInfo);
                }
            }
        } catch (final Throwable th) {
            // episode thumb fail, ignore.
        }
    }

    /** Updates the "{page}" attribute with the cursor position. **/
    private void updatePageLabel() {
        final int totalItems = pageModel.tagCount;
        if (totalItems == 0) {
            ((BaseCanvas) BaseScreen.display).putAttribute("{page}", "");
        } else {
            ((BaseCanvas) BaseScreen.display).putAttribute(
                    "{page}",
                    String.valueOf(pageOffset + cursorRow + 1) + "/" +
                            String.valueOf(totalItems));
        }
    }

    /** Moves the cursor to the first item of the list. **/
    public final void resetToFirst() {
        // Set before scrollTo for the same reason as in onEnter.
        cursorRow = 0;
        scrollTo(0);
    }

    public final void showNext() {
        stepList.setFocus(1);
    }
}
