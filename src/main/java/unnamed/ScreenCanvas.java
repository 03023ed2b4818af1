/*
 * Hosts one current BaseScreen at a time on a full-screen canvas and routes painting, key and
 * pointer input to it. The constructor probes the names the device gives key codes to choose the
 * soft, send, back and clear codes. switchScreen leaves the old screen, clears the shared
 * attributes and prepares the new one, and setScreen makes it current and starts a Ticker at its
 * tick rate. paint draws the background or a white fill and a progress bar, empties the touch-area
 * registry and then lets a changed screen paint. pointerPressed hit-tests the areas registered
 * during that paint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trireme.Trireme;

/**
 * A dynamic display linked to a host that implements the behaviour for controlling
 * back-end operations.
 */
final public class ScreenCanvas extends BaseCanvas implements Runnable
{
    // Provides the utility functions that are available to each of the displays
    // attached to this canvas.
    public Trireme trireme;

    /**
     * The screen that gets paint and input; while it is null, paint, keyPressed and pointerPressed
     * return at once.
     */
    public BaseScreen screen;
    /**
     * Lets showNotify record the display size and scroll gap only on the first showing.
     */
    private boolean initialized;

    // A thread used by some screens to schedule background processing.
    private Ticker ticker;

    // The image used to draw decorations on the display.
    public Image background;

    // Layout positions shared with the screens.
    static public int contentTop;
    static public int contentHeight;
    /**
     * On closable screens paint draws the progress bar 4 pixels above this value.
     */
    static public int contentBottom;
    static public int bottomBarHeight;

    // The state of the progress bar drawn near the bottom of the display.
    private int progressMax;
    /**
     * progressMax 0 means no bar, a positive value a shrinking bar out of that maximum, and a
     * negative value a scrolling bar with no end.
     */
    private int progressValue;
    public int progressColor;

    /**
     * scrollOffset moves the white gap of the scrolling bar 2 pixels per setProgress call;
     * scrollGap is the gap length, an eighth of the width, so 30 on a 240-pixel display.
     */
    private int scrollOffset;
    private int scrollGap;

    /**
     * Class objects cached on first use by getBhScreen and getIScreen.
     */
    private static Class bhClass;
    private static Class iClass;

    public static Class screenClass;

    public ScreenCanvas(Trireme trireme)
    {
        this.trireme = trireme;

        setFullScreenMode(true);

        BaseScreen.setContext(this);
        screen = null;
        initialized = false;
        attributes = new Hashtable();

        // Passing 9999 leaves both soft keys unset and clears the alternates before any probe
        // runs.
        setKeys(9999, 9999, false);

        try {
            // Each probe has its own try because getKeyName can throw for a code the device does
            // not know; the default then stays.
            String sKey = getKeyName(-10).toUpperCase();
            if (sKey.indexOf("SEND") >= 0 || sKey.indexOf("CALL") >= 0)
                sendKey = -10;
        }
        catch (Throwable t) {
        }

        try {
            String sKey = getKeyName(-11).toUpperCase();
            if (sKey.indexOf("BACK") >= 0) {
                backKey = -11;
                clearKey = -8;
            } else if(sKey.equals("END")){
                // Some devices report the back key as "END"; only treat it as back
                // when key -12 is not the power key.
                sKey = getKeyName(-12).toUpperCase();
                if(!sKey.equals("POWER")){
                    backKey = -11;
                    clearKey = -8;
                }
            }
        }
        catch (Throwable t) {
        }

        try {
            String sKey = getKeyName(-8).toUpperCase();
            // Falls back to -8 for back and clear only where the probes above set neither.
            if (sKey.indexOf("CLEAR") >= 0) {
                if (backKey == 9999) backKey = -8;
                if (clearKey == 9999) clearKey = -8;
            }
        }
        catch (Throwable t) {
        }

// The first probe that finds soft keys breaks out of the block, so later probes are skipped; if
// none matches, -6 and -7 are used.
keysSet:    {
            try {
                String sLeft = getKeyName(-10).toUpperCase();
                String sRight = getKeyName(-11).toUpperCase();
                if (sLeft.indexOf("SOFT") >= 0 && sRight.indexOf("SOFT") >= 0) {
                    setKeys(-10, -11, false);
                    // Once -10 and -11 are the soft keys, back and clear move to code 8.
                    backKey = 8;
                    clearKey = 8;
                    break keysSet;
                }
            }
            catch (Throwable t) {
            }

            try {
                String s = getKeyName(-6).toUpperCase();
                if (s.indexOf("SOFT") >= 0) {
                    setKeys(-6, -7, false);
                    break keysSet;
                }
            }
            catch (Throwable t) {
            }

            try {
                String s = getKeyName(-21).toUpperCase();
                if (s.indexOf("SOFT") >= 0) {
                    setKeys(-21, -22, false);
                    break keysSet;
                }
            }
            catch (Throwable t) {
            }

            try {
                String s = getKeyName(21).toUpperCase();
                if (s.indexOf("SOFT") >= 0) {
                    setKeys(21, 22, false);
                    break keysSet;
                }
            }
            catch (Throwable t) {
            }

            setKeys(-6, -7, false);
        }

        progressValue = 0;
        progressMax = 0;
        progressColor = 0;
    }

    protected final void showNotify()
    {
        if (!initialized) {
            setSize(getWidth(), getHeight());
            scrollGap = getWidth() / 8;
            initialized = true;
        }

        try {
            Trireme midlet = trireme;
            // A full-screen request left pending by the midlet is applied here and the midlet
            // resumed once, since the flag is reset first.
            if(midlet.pendingFullScreen){
                midlet.pendingFullScreen = false;
                ((Canvas) midlet.canvas).setFullScreenMode(true);
                midlet.onResume();
            } 
            repaintNow();
        }
        catch(Throwable t){
            trireme.log(this, "showNotify " + (screen == null ? "" : screen.getClass().getName()), t);
        }
    }

    public static void positionTop(ItemList list)
    {
        // Scrolls the list to the end of the content area, contentTop plus contentHeight.
        list.scrollTo(contentTop + contentHeight);
    }

    public final void positionBottom(ItemList list)
    {
        // Scrolls to 10% of the display height above contentBottom, e.g. 300 − 320 × 10 / 100 =
        // 268.
        list.scrollTo(contentBottom - getHeight() * 10 / 100);
    }

    protected final void hideNotify()
    {
    }

    // Paint the background and the progress bar, then let the current screen
    // paint itself.
    protected final void paint(Graphics graphics)
    {
        BaseScreen screen = this.screen;
        if (screen == null) return;

        int barPosition;

        if (screen.isClosable()) {
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            barPosition = contentBottom - 4;
        }
        else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            barPosition = getHeight() - 4;
        }

        if (progressMax != 0) {
            graphics.setColor(progressColor);

            int width = getWidth() - 4;

            // Only the part from the filled point to the right end is drawn, so the bar shrinks as
            // progress grows: width 236, max 10, value 3 gives filled 70 and a rectangle from x
            // 72, 166 wide.
            if (progressMax > 0) {
                if (progressValue > 0) {
                    int filled = progressValue * width / progressMax;

                    graphics.fillRect(2 + filled, barPosition, width - filled, 2);
                }
                else
                    graphics.fillRect(2, barPosition, width, 2);
            }
            else {
                // The full bar is drawn, then a white gap cycles over width plus scrollGap: width
                // 236, gap 30, scrollOffset 250 gives offset 250, start 220, offset clamped to
                // 236, so the gap spans x 222 for 16 pixels.
                graphics.fillRect(2, barPosition, width, 2);

                int offset = (scrollOffset) % (width + scrollGap);

                int start = offset - scrollGap;
                if (start < 0) start = 0;
                if (offset > width) offset = width;

                graphics.setColor(0xFFFFFF);
                graphics.fillRect(2 + start, barPosition, offset - start, 2);
            }
        }

        // Touch areas are registered again while the screen paints.
        AreaRegistry reg = AreaRegistry.getInstance();
        // The registry is emptied before the changed check, so when changed is false nothing is
        // left for pointerPressed to match.
        reg.areas.clear();

        if (screen.changed) {
            try {
                screen.paint(graphics);
                screen.initOnce();
            }
            catch (Throwable t) {
                trireme.log(this, "paint for " + Trireme.describe(screen), t);
            }
        }
    }

    public final void requestRepaint()
    {
        // callSerially queues run on the display's event thread, which then calls repaint, so this
        // can be requested from any thread.
        trireme.display.callSerially(this);
    }

    public final void run()
    {
        try {
            repaint();
        }
        catch (Throwable t) {
            trireme.log(this, "csRun", t);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        if (screen == null) return;

        // Alternate codes, when set to something other than 9999, are reported as the matching
        // primary soft key; the game action still comes from the raw code.
        int normalizedKey = keyCode;
        if (keyCode != softLeftKey && keyCode != softRightKey) {
            if (alternateKeyA != 9999 && keyCode == alternateKeyA) {
                normalizedKey = softLeftKey;
            }
            else if (alternateKeyB != 9999 && keyCode == alternateKeyB) {
                normalizedKey = softRightKey;
            }
            else
                normalizedKey = keyCode;
        }

        int action = -1;
        try {
            // getGameAction can throw for codes with no action, which leaves action at -1.
            action = getGameAction(keyCode);
        }
        catch (Throwable t) {
        }

        try {
            screen.onKeyPressed(normalizedKey, action);
        }
        catch (Throwable t) {
            String className = t.getClass().getName();
            if (screen == null) {
                trireme.log(this, "keypress event failed", t);
                trireme.showMessage("keyPressed\n" + (className) + "\n" + t.getMessage(), 0, 0);
            }
            else {
                trireme.log(this, "failed in keypress event for " + (className), t);
                trireme.showMessage("keyPressed\n" + (className) + "\n" + t.getMessage(), 0, 0);
            }
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        if (screen == null) return;

        AreaRegistry registry = AreaRegistry.getInstance();

        // type stays -1 when no area holds the point, and the first match in enumeration order
        // wins.
        short type = -1;
        Enumeration enumeration = registry.areas.elements();
        while (enumeration.hasMoreElements()) {
            Slot slot = ((Slot)enumeration.nextElement());

boolean match = false;
// Areas are half-open: a slot with left 10 and width 20 matches x from 10 to 29, and likewise for
// y.
if (x >= slot.left && y >= slot.top){
  if (x >= (slot.left + slot.width)){
    match = false;
  } else {
    if (y >= (slot.top + slot.height)){
      match = false;
    }else{
      match = true;
    }  
  }  
}
            if (match) {
                type = slot.kind;
                break;
            }
        }

        try {
            screen.handleCommand(x, y, type);
        }
        catch (Throwable t) {
            trireme.log("this", "failed in pointerPress event for " + (screen.getClass().getName()), t);
            trireme.showMessage("pointerPressed\n" + t.getClass().getName(), 0, 0);
        }
    }

    public final TrackView getBhScreen()
    {
        // Uses the cached class, setting it on the first call.
        return (TrackView)makeScreen(bhClass != null ? bhClass : (bhClass = TrackView.class));
    }

    public final BaseScreen makeScreen(Class screenClass)
    {
        BaseScreen screen;

        // The current screen is reused when it has the same class; otherwise a new one is made
        // with the no-argument constructor, and a failure becomes an Error.
        if (this.screen != null && this.screen.getClass() == screenClass)
            screen = this.screen;
        else {
            try {
                screen = (BaseScreen)screenClass.newInstance();
            }
            catch (Exception e) {
                trireme.log(this, "makeScreen", e);
                throw new Error("Class " + screenClass + " unavailable");
            }

            System.gc();
        }

        return screen;
    }

    public final StageScreen getIScreen()
    {
        return (StageScreen)makeScreen(iClass != null ? iClass : (iClass = StageScreen.class));
    }

    public final void setScreen(BaseScreen screen)
    {
        // A new screen starts with no progress bar; a tick rate of 0 starts no ticker.
        progressValue = 0;
        progressMax = 0;

        this.screen = screen;

        if (this.screen != null) {
            this.screen.active = true; // the shown screen (BaseScreen.isActive)
            startTicker(this.screen.getTickRate());
        }
    }

    // Prepare the specified screen. When incremental is set it also becomes
    // the current screen.
    public final boolean switchScreen(BaseScreen displayable, boolean incremental)
    {
        boolean displayed = false;

        // The old screen's ticker is stopped and it is left and set inactive before the new one is
        // prepared; with incremental false the canvas then has no current screen, so paint draws
        // nothing until setScreen.
        if (screen != null && screen != displayable) {
            stopTicker();
            screen.onLeave();
            screen.active = false;
            screen = null;
        }

        // Attributes are cleared so values set for the previous screen do not appear in the new
        // layout.
        attributes.clear();

        try {
            displayable.refresh();
            displayable.changed = true;

            displayable.onEnter();

            // True only when refresh and onEnter both finished without an exception.
            displayed = true;
            if (incremental) setScreen(displayable);
        }
        catch (Exception e) {
            trireme.log(this, "init failed " + (displayable.getClass().getName()), e);

            // An IllegalArgumentException is shown as an out-of-memory message; any other
            // exception is a fatal resource error.
            if (e instanceof IllegalArgumentException)
                trireme.showMessage("Out of Memory", 0, 0);
            else
                trireme.showFatalError("Resource error during INIT\n" + displayable.getClass().getName() + "\n" + e);
        }

        System.gc();

        return displayed;
    }

    public final void showErrorCode(short errorCode, Throwable t)
    {
        short resId = errorCode;
        // Zero means no specific code, so the text with id 17159 is used instead.
        if (resId == 0)
            resId = 17159;

        String errorText = trireme.getText(resId);
        String errorId = Trireme.errorCodeOf(t);

        putAttribute("{error-text}", errorText);
        putAttribute("{error-code}", errorId);
    }

    public final void showErrorText(String s, int errorCode)
    {
        putAttribute("{error-text}", s);
        // A zero error code shows an empty code; 42 shows as "#42".
        putAttribute("{error-code}", errorCode == 0 ? "" : ("#" + errorCode));
    }

    public final void startTicker(int tickRate)
    {
        // Any running ticker is stopped first; with no screen the method returns before repainting
        // or starting a new one.
        if (ticker != null) stopTicker();

        if (screen == null) return;

        repaintNow();

        if (tickRate != 0) {
            ticker = new Ticker(trireme, screen, tickRate);
            ticker.start();
        }
    }

    public final void stopTicker()
    {
        if (ticker != null) {
            Thread current = ticker;
            if (current.isAlive()) current.interrupt();

            // Wait up to about two seconds for the worker to finish.
            int spin = 0;
            while (ticker.isAlive()) {
                Trireme.sleep(50L);
                spin++;
                if (spin > 40) break;
            }

            // The reference is dropped even when the thread is still alive after the wait.
            ticker = null;
            System.gc();
        }
    }

    public final void setProgressMax(int max)
    {
        this.progressMax = max;
        // Restarts the bar; a max of -1 selects the scrolling mode that setProgress advances.
        scrollOffset = 0;
        progressValue = 0;
    }

    public final void setProgress(int value)
    {
        // Reaching the maximum removes the bar: with max 10 a value of 10 clears it, while 9 is
        // stored.
        if (progressMax > 0 && value >= progressMax)
            clearProgress();
        else {
            this.progressValue = value;

            if (progressMax == -1) scrollOffset += 2;
        }
    }

    public final void clearProgress()
    {
        progressValue = 0;
        progressMax = 0;
    }

    public final boolean isProgressActive()
    {
        // A scrolling bar with a negative maximum is not counted as active.
        return (progressMax > 0);
    }

    static public Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so callers need not catch it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
