/*
 * Drives a screen that lists purchasable add-ons for one content item and takes the user through
 * price lookup, detail, confirmation, ordering and result panels. The int in selection works as a
 * state number: onStatus sets it and does the entry work, and getTickRate, onTick, paint,
 * onKeyPressed and handleCommand each branch on it. refresh must run first because it looks up
 * every panel and list the other methods use. loadTracks fills listMenu and addOns in step, so
 * menu id 0x1811 + n always maps to addOns element n. Keys become commands 0x4101 (back) or 0x4102
 * (forward), and handleCommand turns those and menu ids into state changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AddOnScreen extends BaseScreen {
    private TableLayout trackTable;
    private LayoutNode trackHeader;
    private LayoutNode addOnListPanel;
    private LayoutNode yesKey;
    private LayoutNode noKey;
    private ItemList listMenu;
    private TableLayout detailList;
    private ItemList detailMenu;
    private LayoutNode detailPanel;
    private LayoutNode orderConfirmPanel;
    private LayoutNode noPricePanel;
    private LayoutNode webAddOnPanel;
    private LayoutNode progressPanel;
    private LayoutNode orderDonePanel;
    private LayoutNode orderCompletePanel;
    private LayoutNode errorIcon;
    private LayoutNode errorPanel;
    private LayoutNode pageCounter;
    private LayoutNode aboutPanel;
    /**
     * Zero-based page shown in aboutPanel during state 4, kept between 0 and pageTotal - 1 by
     * onKeyPressed.
     */
    private int pageIndex;
    private int pageTotal;
    /**
     * One Track per listed add-on, in the same order as the listMenu entries that loadTracks adds.
     */
    private Vector addOns;
    /**
     * Background task started on entering state 1 or 5; kept so the back key in state 1 can cancel
     * it.
     */
    private Task task;
    /**
     * Track picked from the list; its url feeds both tasks, and for link entries its artist field
     * holds the address opened in state 11.
     */
    private Track selectedItem;
    /**
     * Read only in state 7 of handleCommand, where it is passed to openUrl.
     */
    String pendingUrl;
    boolean pending;
    private ContentItem shownItem;	// the tag's track, listed again when shown anew

    /**
     * Looks up every panel, table and list from the display's resources and resets the about pages
     * to the first one. It ends in state 0 and then relists the remembered item; loadTracks has to
     * come after the lookups because it writes into listMenu and trackTable.
     */
    public final void refresh() {
        showScreen((short) 0);

        trackHeader = ((ScreenCanvas) display).getResourceWithCache((short) 0x1401);
        this.trackTable = this.trackHeader.findTable();
        this.trackTable.scrollDelay = 10;
        this.trackTable.scrollSpeed = 2;
        this.addOnListPanel = ((ScreenCanvas) display).getResourceWithCache((short) 0x1801);
        this.listMenu = this.addOnListPanel.findList();
        this.yesKey = ((ScreenCanvas) display).getResource((short) 0x100B);
        this.noKey = ((ScreenCanvas) display).getResource((short) 0x100C);
        this.detailPanel = ((ScreenCanvas) display).getResourceWithCache((short) 0x1821);
        this.detailList = this.detailPanel.findTable();
        this.detailMenu = this.detailPanel.findList();
        ScreenCanvas.positionTop(this.detailMenu);

        this.orderConfirmPanel = ((ScreenCanvas) display).getResourceWithCache((short) 0x1829);
        this.detailList.scrollDelay = 10;
        this.detailList.scrollSpeed = 2;
        this.pageCounter = ((ScreenCanvas) display).getResource((short) 0x1505);
        this.aboutPanel = ((ScreenCanvas) display).getResource((short) 0x1824);
        // pageTotal comes from the about panel's content, and showPage is given index 0 so the
        // counter starts on the first page.
        this.pageTotal = countPages(this.aboutPanel);
        this.pageIndex = 0;
        showPage(this.pageIndex, this.pageTotal);
        this.orderDonePanel = ((ScreenCanvas) display).getResource((short) 0x1825);
        this.errorIcon = ((ScreenCanvas) display).getResource((short) 0x1008);
        this.orderCompletePanel = ((ScreenCanvas) display).getResource((short) 0x1826);
        this.errorPanel = ((ScreenCanvas) display).getResource((short) 0x1300);
        this.progressPanel = ((ScreenCanvas) display).getResource((short) 0x1085);
        this.noPricePanel = ((ScreenCanvas) display).getResource((short) 0x1827);
        this.webAddOnPanel = ((ScreenCanvas) display).getResource((short) 0x1828);
        // Enters state 0 before relisting, so the title and repaint match the list state.
        onStatus(0);
        if (this.shownItem != null) loadTracks(this.shownItem);
    }

    /**
     * Stores the new state and does its one-time entry work: the title, a relayout for states
     * whose panels show attribute text (2, 3, 8, 9, 10), and for states 1 and 5 a progress text
     * plus a new task. selectedItem must already be set before entering 1 or 5, since both tasks
     * take its url. State 11 only stores the number and repaints.
     */
    protected final void onStatus(int status) {
        this.selection = status;
        switch (this.selection) {
            case 0:
                setTitleResource((short) 0x430F);
                break;
            case 1:
                setTitleResource((short) 0x430F);
                ((ScreenCanvas) this.display).putAttribute("{progress-info}", this.app.getText((short) 0x4012));
                restartTicker();
                // The task reports back through this screen, which it receives as its first
                // argument.
                this.task = new BuyPriceTask(this, this.selectedItem.url);
                this.task.start();
                break;
            case 2:
                setTitleResource((short) 0x4307);
                // Relayout with the current attributes so the error panel shows the latest
                // substituted values.
                this.errorPanel.relayout(((ScreenCanvas) this.display).attributes);
                break;
            case 3:
                setTitleResource((short) 0x430F);
                // Re-wraps the detail table before it is shown and restarts the ticker that drives
                // its scrolling.
                this.detailList.layout();
                restartTicker();
                break;
            case 4:
                setTitleResource((short) 0x4319);
                break;
            case 5:
                setTitleResource((short) 0x430F);
                ((ScreenCanvas) this.display).putAttribute("{progress-info}", this.app.getText((short) 0x4011));
                restartTicker();
                this.task = new OrderAddOnTask(this, this.selectedItem.url);
                this.task.start();
                break;
            case 6:
            case 7:
                setTitleResource((short) 0x4318);
                break;
            case 8:
                setTitleResource((short) 0x4307);
                this.errorPanel.relayout(((ScreenCanvas) this.display).attributes);
                break;
            case 9:
                setTitleResource((short) 0x4307);
                this.errorPanel.relayout(((ScreenCanvas) this.display).attributes);
                break;
            case 10:
                setTitleResource((short) 0x4317);
                this.orderConfirmPanel.relayout(((ScreenCanvas) this.display).attributes);
                break;
        }

        // Every state change repaints, including numbers no case matches.
        this.display.requestRepaint();
    }

    /**
     * The rate follows what onTick does in each state: 10 for the states whose table can scroll (0
     * and 3), 3 for the progress states that animate dots (1 and 5), and 0 where nothing moves.
     */
    public final int getTickRate() {
        switch (this.selection) {
            case 0:
                return 10;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 10;
            case 4:
                return 0;
            case 5:
                return 3;
            case 6:
                return 0;
            case 7:
                return 0;
            case 8:
                return 0;
            case 9:
                return 0;
            case 10:
                return 0;
            case 11:
                return 0;
        }
        
        return 0;
    }

    /**
     * In states 0 and 3 the table advances only while needsScroll is set; in states 1 and 5 each
     * tick advances the progress dots.
     */
    public final void onTick(long now) {
        switch (this.selection) {
            case 0:
                if (this.trackTable.needsScroll) {
                    this.trackTable.updateScroll();
                    return;
                }
                break;
            case 1:
                advanceDot();
                break;
            case 2:
                break;
            case 3:
                if (this.detailList.needsScroll) {
                    this.detailList.updateScroll();
                    return;
                }
                break;
            case 4:
                break;
            case 5:
                advanceDot();
                break;
            default:
                break;
        }
    }

    /**
     * listItem is painted first in every state, and later calls draw over earlier ones. A state
     * with no case (such as 6 handled, but any unknown number) shows only that base layer.
     */
    public final void paint(Graphics graphics) {
        this.listItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);

        switch (this.selection) {
            case 0: {
                this.footerItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.pageItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.trackHeader.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.addOnListPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);

                // Arrows show only when the focus can move, e.g. with 3 items and selected 0, up
                // is false and down is true.
                boolean canScrollUp = this.listMenu.selected > 0;
                boolean canScrollDown = this.listMenu.selected < this.listMenu.items.size() - 1;
                drawOverlayIcons(graphics, canScrollUp, canScrollDown);
                break;
            }
            case 1:
                // The back item is drawn only while isActive holds, which in state 1 also needs
                // the display's progress to be active.
                if (this.isActive()) {
                    this.backItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                }
                drawPageDots(graphics);
                this.progressPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            case 2:
            case 8:
                this.errorPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.headerItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            case 3:
                this.footerItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.pageItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.detailPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);

                boolean detailUp = this.detailMenu.selected > 0;
                boolean detailDown = this.detailMenu.selected < this.detailMenu.items.size() - 1;
                drawOverlayIcons(graphics, detailUp, detailDown);
                break;
            case 4:
                this.headerItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.aboutPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);

                // With a single page the counter and arrows are left out.
                if (this.pageTotal > 1) {
                    this.pageCounter.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                    boolean pageUp = this.pageIndex > 0;
                    boolean pageDown = this.pageIndex < this.pageTotal - 1;
                    drawOverlayIcons(graphics, pageUp, pageDown);
                }
                break;
            case 5:
                drawPageDots(graphics);
                this.progressPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            case 6:
                this.orderDonePanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            case 7:
                this.orderCompletePanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.errorIcon.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            case 9:
                this.noPricePanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.pageItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            case 10:
                this.orderConfirmPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.yesKey.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.noKey.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            case 11:
                this.webAddOnPanel.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                this.pageItem.paintWith(graphics, ((ScreenCanvas) this.display).attributes);
                break;
            default:
                return;
        }
    }

    /**
     * Soft-right and the back key always become command 0x4101, whatever the state.
     */
    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if ((keyCode == ((ScreenCanvas) this.display).softRightKey) || (keyCode == ((ScreenCanvas) this.display).backKey)) {
            return this.handleCommand(0, 0, (short) 0x4101);
        }

        int action = gameAction;
        switch (this.selection) {
            case 0:
                // Soft-left acts as action 8. Only actions 1, 6 and 8 reach the list (up, down and
                // select in ItemList.move); others go to the superclass.
                if (keyCode == ((ScreenCanvas) this.display).softLeftKey) {
                    action = 8;
                }
                if ((action != 8) && ((action != 6) && (action != 1))) {
                    return super.onKeyPressed(keyCode, action);
                }
                if (this.listMenu.move(action)) {
                    this.display.requestRepaint();
                }
                // move(8) has already recorded the focused id in the list's selected ids; the same
                // id is then run as a command.
                if (action == 8) {
                    this.handleCommand(0, 0, this.listMenu.getSelectedId());
                }
                break;
            case 1:
            // While a task runs, every other key is swallowed; back was handled above.
            case 5:
                return true;
            case 2:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
                if (keyCode == ((ScreenCanvas) this.display).softLeftKey) {
                    return this.handleCommand(0, 0, (short) 0x4102);
                }
                return super.onKeyPressed(keyCode, gameAction);
            case 3:
                if (keyCode == ((ScreenCanvas) this.display).softLeftKey) {
                    action = 8;
                }
                if ((action != 8) && ((action != 6) && (action != 1))) {
                    // Unlike state 0, the superclass receives the original gameAction, not the
                    // soft-left mapping.
                    return super.onKeyPressed(keyCode, gameAction);
                }
                if (this.detailMenu.move(action)) {
                    this.display.requestRepaint();
                }
                if (action == 8) {
                    this.handleCommand(0, 0, this.detailMenu.getSelectedId());
                    break;
                }
                break;
            case 4:
                if (keyCode == ((ScreenCanvas) this.display).softLeftKey) {
                    this.handleCommand(0, 0, (short) 0x4102);
                    return true;
                }
                // Up and down turn the about pages while a page remains in that direction; at
                // either end the key falls through to the superclass.
                if (action == 1) {
                    if (this.pageIndex > 0) {
                        this.pageIndex -= 1;
                        this.showPage(this.pageIndex, this.pageTotal);
                        this.display.requestRepaint();
                        return true;
                    }
                } else if (action == 6) {
                    if (this.pageIndex < this.pageTotal - 1) {
                        this.pageIndex += 1;
                        this.showPage(this.pageIndex, this.pageTotal);
                        this.display.requestRepaint();
                        return true;
                    }
                }
                return super.onKeyPressed(keyCode, gameAction);
            default:
                return super.onKeyPressed(keyCode, action);
        }

        return true;
    }

    /**
     * 0x4101 is the back command and 0x4102 the forward command; any other value is treated as a
     * menu id. In states 0 and 3, forward is replaced by the focused menu id and falls through to
     * the id checks below; in other states it triggers that state's next step.
     */
    public final boolean handleCommand(int i, int cmdId, short command) {
        short selected = command;
        // Back always returns true, even in states with no branch here.
        if (command == 0x4101) {
            switch (this.selection) {
                case 0:
                    ((ScreenCanvas) this.display).flashAttribute((short) 0x4101);
                    this.app.goBack();
                    break;
                case 1:
                    // Cancelling depends on isActive, which is false once the display's progress
                    // has stopped.
                    if (this.isActive()) {
                        this.cancelThread(this.task);
                    }
                    break;
                case 2:
                case 9:
                case 11:
                    ((ScreenCanvas) this.display).flashAttribute((short) 0x4101);
                    this.onStatus(0);
                    break;
                case 3:
                    ((ScreenCanvas) this.display).flashAttribute((short) 0x4101);
                    this.onStatus(0);
                    break;
                case 10:
                    ((ScreenCanvas) this.display).flashAttribute((short) 0x4101);
                    // Back from the confirmation returns to the detail state rather than the list.
                    this.onStatus(3);
                    break;
                case 4:
                default:
                    break;
            }

            return true;
        }
        
        if (command == 0x4102) {
            if (this.selection == 0) {
                selected = this.listMenu.getSelectedId();
            } else {
                if (this.selection == 3) {
                    selected = this.detailMenu.getSelectedId();
                } else {
                    ((ScreenCanvas) this.display).flashAttribute((short) 0x4102);
                    switch (this.selection) {
                        case 2:
                            this.onStatus(0);
                            break;
                        case 4:
                            this.onStatus(3);
                            break;
                        case 6:
                            this.app.goBack();
                            break;
                        case 7:
                            // State 7 opens pendingUrl and then returns to the list.
                            String url = this.pendingUrl;
                            this.app.openUrl(url, (short) 0x0, -2);
                            
                            this.onStatus(0);
                            break;
                        case 8:
                            this.onStatus(3);
                            break;
                        case 10:
                            // Confirming starts the order: state 5 begins OrderAddOnTask on
                            // selectedItem.url.
                            this.onStatus(5);
                            break;
                        case 11:
                            // For link entries loadTracks stores the content of the entry in the
                            // artist field, and this opens it.
                            String artist = this.selectedItem.artist;
                            this.app.openUrl(artist, (short) 0x420D, 5);
                            
                            this.onStatus(0);
                            break;
                    }

                    return true;
                }
            }
        }
        
        // Track entries use ids 0x1811 upward, one per listed track
        if ((selected >= 0x1811) && (selected < 0x181B)) {
            // Worked example: id 0x1813 gives index 2, so the third Track in addOns is selected
            // and the list focus moves to row 2.
            int index = selected - 0x1811;
            this.selectedItem = ((Track) this.addOns.elementAt(index));
            this.listMenu.setFocus(index);
            ((ScreenCanvas) this.display).flashAttribute((short) 0x4102);
            // Enabled entries go to the price lookup in state 1 with their title in {buytype};
            // link entries go straight to state 11.
            if(selectedItem.enabled) {
                ((ScreenCanvas) this.display).putAttribute("{buytype}", this.selectedItem.title);
                this.onStatus(1);
            }
            else {
                this.onStatus(11); 
            }
            return true;
        }
        
        // Detail menu id 0x1823 opens the about pages (state 4) and keeps that row focused for the
        // return.
        if (selected == 0x1823) {
            this.detailMenu.selectById((short) 0x1823);
            ((ScreenCanvas) this.display).flashAttribute((short) 0x4102);
            this.onStatus(4);
            return true;
        }

        // Detail menu id 0x1822 opens the order confirmation (state 10).
        if (selected == 0x1822) {
            this.detailMenu.selectById((short) 0x1822);
            ((ScreenCanvas) this.display).flashAttribute((short) 0x4102);
            this.onStatus(10);
            return true;
        }

        // Ids not matched here are passed to the superclass.
        return super.handleCommand(i, cmdId, selected);
    }

    /**
     * Remembers the item so refresh can list it again and starts a fresh addOns vector. Only
     * entries with a valid type reference are listed, and added, not index, numbers the ids. For
     * example, if entry 0 is invalid and entry 1 valid, entry 1 gets id 0x1811 and addOns index 0.
     */
    public final void loadTracks(ContentItem item) {
        this.shownItem = item;
        Vector items = (this.addOns = new Vector(10));
        int count = item.addOns.size();

        int added = 0;
        int index = 0;
        while (index < count && added < 10) { // ten track ids, 0x1811 to 0x181A
            Ref ref;
            Object element = item.addOns.elementAt(index);
            AddOn entry = (AddOn) element;
           
           if (Ref.isValid(ref = entry.type)) {
                String title = ref.label;
                this.listMenu.addItem(title, (short) (added + 0x1811));
                Track track = new Track(title);
                
                // The content type check ignores case; a null content type counts as purchasable.
                if((entry.contentType != null) && (entry.contentType.equalsIgnoreCase("application/x-url"))) {
                    String url = entry.content;
                    track.enabled = false;
                    track.artist = url;
                }
                else {
                    String buyUrl = entry.addOnId;
                    track.enabled = true;
                    track.url = buyUrl; 
                }

                items.addElement(track);
                added += 1;
            }
            
            index += 1;
       }

        // The value prepareItems returns becomes the y position of the list's owner node.
        int scroll = this.prepareItems(item, this.trackTable, this.trackHeader, true);
        ((ScreenCanvas) this.display).putAttribute("{idartisttrack}", String.valueOf(new StringBuffer().append(item.joinArtists()).append(": ").append(item.getDisplayName())));
        this.listMenu.owner.setY(scroll);
    }

    /**
     * In state 1 the screen reports itself inactive once the display's progress has stopped, which
     * hides the back item and stops back from cancelling the task.
     */
    protected final boolean isActive() {
        boolean active = super.isActive();
        if ((active) && ((this.selection == 0x1) && (!this.display.isProgressActive()))) {
            return false;
        }
        
        return active;
    }
}
