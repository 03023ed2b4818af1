/*
 * Confirmation dialog. refresh loads layout 16391, puts the message into the "{confirm-msg}"
 * attribute and resolves up to three widget layouts. paint then draws the shared list item and
 * those widgets. The left soft key confirms, and the right soft key or back declines; both are
 * reported through app.onConfirm with actionId. refresh has to run before paint, because
 * primaryWidget stays null until then.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ConfirmScreen extends BaseScreen {

    /**
     * Passed back unchanged to onConfirm, so the caller can tell which confirmation was answered.
     */
    public int actionId;

    public String confirmMessage;

    public int messageId;

    public short primaryWidgetId;
    /**
     * A value of 0 means the widget is not shown.
     */
    public short secondaryWidgetId;
    public short tertiaryWidgetId;

    // Widget specific variables

    private LayoutNode primaryWidget;
    /**
     * These are not reset when their id is 0 on a later refresh, so a widget resolved earlier is
     * still painted.
     */
    private LayoutNode secondaryWidget = null;
    private LayoutNode tertiaryWidget = null;

    public final void refresh() {

        super.showScreen((short) 16391);

        ((ScreenCanvas) BaseScreen.display).putAttribute("{confirm-msg}", confirmMessage);

        BaseScreen.display.showErrorText("", messageId);

        primaryWidget = ((ScreenCanvas) BaseScreen.display).getResourceWithCache(primaryWidgetId);

        if(secondaryWidgetId != 0)
            secondaryWidget = ((ScreenCanvas) BaseScreen.display).getResourceWithCache(secondaryWidgetId);

        if(tertiaryWidgetId != 0)
            tertiaryWidget = ((ScreenCanvas) BaseScreen.display).getResourceWithCache(tertiaryWidgetId);
    }

    public final void paint(Graphics g) {

        // All layouts read the same attribute table, so the "{confirm-msg}" value set in refresh
        // reaches whichever layout uses it.
        BaseScreen.listItem.paintWith(g, ((ScreenCanvas) BaseScreen.display).attributes);

        primaryWidget.paintWith(g, ((ScreenCanvas) BaseScreen.display).attributes);

        if(secondaryWidget != null)
            secondaryWidget.paintWith(g, ((ScreenCanvas) BaseScreen.display).attributes);

        if(tertiaryWidget != null)
            tertiaryWidget.paintWith(g, ((ScreenCanvas) BaseScreen.display).attributes);
    }


    public final boolean onKeyPressed(int keyCode, int code) {

        if(keyCode == ((ScreenCanvas) BaseScreen.display).softLeftKey) {
            // Keys go through handleCommand, so keys and pointer commands share one path.
            handleCommand(0, 0, (short) 16642);
            return true;
        }

        if(keyCode == ((ScreenCanvas) BaseScreen.display).softRightKey || keyCode == ((ScreenCanvas) BaseScreen.display).backKey) {
            handleCommand(0, 0, (short) 16641);
            return true;
        }

        // Returning false leaves every other key to the caller.
        return false;
    }

    /**
     * The x and y values are ignored; only the command id decides the answer, and unknown ids
     * return false.
     */
    public final boolean handleCommand(int x, int y, short typeId) {

        if(typeId == 16641) {

            ((ScreenCanvas) BaseScreen.display).flashAttribute((short) 16641);
 
            // The attribute is flashed before onConfirm runs, so the visual feedback comes first
            // even if the app then switches screens.
            BaseScreen.app.onConfirm(this.actionId, false);

            return true;
        }

        if(typeId == 16642) {

            ((ScreenCanvas) BaseScreen.display).flashAttribute((short) 16642);

            BaseScreen.app.onConfirm(this.actionId, true);

            return true;
        }

        return false;
    }
}
