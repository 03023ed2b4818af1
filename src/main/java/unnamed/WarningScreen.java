/*
 * Shows a message with an error code and waits for a soft key or the back key. setup stores the
 * message, code, mode and action; refresh then loads the screen resources, and paint draws them.
 * In kiosk mode either key exits the application, and a secret key sequence opens a hidden screen.
 * Otherwise the key clears the pending warning and runs the stored action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import trireme.Trireme;

/**
 * Show a warning screen. In kiosk mode select/back exit the application,
 * otherwise the warning's action is run.
 */
public class WarningScreen extends BaseScreen {

    private boolean kiosk;
    private String message;
    private int code;
    private int action;
    private LayoutNode messageLabel;
    private LayoutNode softKey;
    /**
     * Position reached in HelpScreen.secretSequence; refresh and any wrong key reset it to 0.
     */
    private int keySequenceIndex;

    /**
     * Reads message and code, so setup has to be called first.
     */
    public final void refresh() {
        showScreen((kiosk ? (short) 17159 : (short) 16390));
        display.showErrorText(message, code);
        keySequenceIndex = 0;

        messageLabel = ((ScreenCanvas) display).getResourceWithCache((short) 4864);
        messageLabel.relayout(((ScreenCanvas) display).attributes);

        if (kiosk) {
            softKey = ((ScreenCanvas) display).getResourceWithCache((short) 4369);
        } else {
            // Outside kiosk mode, the base screen's headerItem serves as the soft key.
            softKey = headerItem;
        }
    }

    public final void paint(Graphics G) {
        // Drawn in this order, so the message and soft key are painted over the list item.
        listItem.paintWith(G, ((ScreenCanvas) display).attributes);
        messageLabel.paintWith(G, ((ScreenCanvas) display).attributes);
        softKey.paintWith(G, ((ScreenCanvas) display).attributes);
    }

    public final boolean onKeyPressed(int keyCode, int ignore) {
        // Kiosk mode listens for a secret key sequence
        if (kiosk) {
            int seqCode = HelpScreen.secretSequence[keySequenceIndex];
            if (keyCode == seqCode) {
                keySequenceIndex++;
                if (keySequenceIndex >= HelpScreen.secretSequence.length) {
                    keySequenceIndex = 0;
                    app.openHiddenScreen();
                    return true;
                }
                return true;            // Consume
            } else {
                // A wrong key restarts the sequence and then falls through to the soft-key checks;
                // it is not retried as the first key of the sequence.
                keySequenceIndex = 0;
            }
        }

        // The right soft key and back map to 16641 and the left soft key to 16642; handleCommand
        // treats both ids alike.
        if ((keyCode == ((ScreenCanvas) display).softRightKey) || (keyCode == ((ScreenCanvas) display).backKey)) {
            handleCommand(0, 0, (short) 16641);
            return true;
        }
        if (keyCode == ((ScreenCanvas) display).softLeftKey) {
            handleCommand(0, 0, (short) 16642);
            return true;
        }
        return false;
    }

    public final boolean handleCommand(int commandId, int selectedPos, short selectedId) {
        if (selectedId == 16641 || selectedId == 16642) {
            ((ScreenCanvas) display).flashAttribute(selectedId);
            if (kiosk) {
                app.destroyApp(true);
            } else {                    // Run the action belonging to the warning
                // Cleared before the action runs, so the action starts with no warning pending.
                app.warningPending = false;
                switch (action) {
                    case 0:
                        app.resumeRequest(app.pendingRequest, app.pendingParam);
                        break;
                    case 1:
                        app.openPage(app.currentPage);
                        break;
                    case 2:
                    case 6:
                    case 8:
                        app.showMainMenu();
                        break;
                    case 3:
                    case 14:
                        app.showLogin();
                        break;
                    case 4:
                    case 19:
                        app.destroyApp(true);
                        break;
                    case 5:
                    case 15:
                        app.restartSession();
                        break;
                    case 7:
                        app.showHelp();
                        break;
                    case 13:
                        app.reconnect();
                        break;
                    // An action id with no case is logged and then ends with an Error.
                    default:
                        app.log(app, "warningSeen with unknown id " + action);
                        throw new Error("WarningSeen: unhandled id " + action);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Configure the screen before it is shown.
     *
     * @param kisokMode if true, select/back exit the application
     * @param message   text to display
     * @param errorCode numeric code to display with the message
     * @param action    id of the action to run once the warning is acknowledged
     */
    public final void setup(boolean kisokMode, String message, int errorCode, int action) {
        // Only stores values; nothing is shown until refresh runs.
        this.kiosk = kisokMode;
        this.code = errorCode;
        this.message = message;
        this.action = action;
    }
}
