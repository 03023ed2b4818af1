package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

/**
 * Base canvas holding the key mappings, display size and screen attributes.
 */
public abstract class BaseCanvas extends Canvas
{
    // The soft keys and alternate codes for screen navigation buttons.
    public int softLeftKey = 9999;
    public int alternateKeyA = 9999;
    public int softRightKey = 9999;
    public int alternateKeyB = 9999;

    // The key that should be used for the 'call' action.
    public int sendKey = 9999;

    // The codes that should be used for back and clear, which sometimes don't
    // map to meaningful key names.
    public int backKey = 9999;
    public int clearKey = 9999;

    // The dimensions of the display in this orientation. Used to select images that
    // match the display size.
    private int width;
    private int height;

    // The resource manager used to load images and other resources.
    private ResourceLoader resources;

    // A collection of data that is exposed in the pseudo-HTML for the current screen.
    public Hashtable attributes;

    /**
     * Force a paint of the canvas, and wait for it to finish.
     */
    public final void repaintNow(){
        repaint();
        // repaint only queues a request; serviceRepaints blocks until the pending paint has run.
        serviceRepaints();
    }

    /**
     * Associate the specified resource manager with this canvas.
     */
    public final void setResources(ResourceLoader resources){
        this.resources = resources;
    }

    /**
     * Set the display size of this canvas for this orientation.
     */
    public final void setSize(int width, int height){
        this.width = width;
        this.height = height;
    }

    /**
     * Load the resource with the specified id for this display size.
     */
    public final LayoutNode getResource(short resourceId){
        // setResources must have been called first; width and height stay 0 until setSize.
        return resources.loadLayout(resourceId, width, height);
    }

    /**
     * Load the resource with the specified id for this display size,
     * using the current attributes.
     */
    public final LayoutNode getResourceWithCache(short resourceId){
        return resources.loadLayout(resourceId, width, height, attributes);
    }

    /**
     * Sets which physical keys should be used when a display asks for left and
     * right soft buttons, and clears the alternates.
     */
    public void setKeys(int primaryLeft, int primaryRight, boolean beenReset){
        softLeftKey = primaryLeft;
        softRightKey = primaryRight;
        // 9999 marks an alternate as unassigned, so after this only the two primary codes act as
        // soft keys.
        alternateKeyA = 9999;
        alternateKeyB = 9999;
    }

    /**
     * Set one of the named attributes that can be transplanted into the layout
     * of a screen. A null value removes the attribute.
     */
    public final void putAttribute(String name, Object value){
        // Hashtable rejects null values, so null is taken to mean removal.
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    /**
     * Set one of the pre-defined attributes. A null value removes the attribute.
     */
    public final void putAttributeByKey(short resourceId, Object value){
        // Short keys keep the pre-defined attributes apart from the String-named ones in the same
        // table.
        Short key = new Short(resourceId);

        if (value == null)
            attributes.remove(key);
        else
            attributes.put(key, value);
    }

    /**
     * Set the value of an attribute, update the screen, then update it again
     * after a slight delay.
     */
    private void putAndRepaint(short resourceId, Object value){
        putAttributeByKey(resourceId, value);
        repaintNow();

        try{
            // The second repaint runs about 25 ms after the first; an interrupted sleep still lets
            // it run.
            Thread.sleep(25);
        }
        catch (Throwable t){
        }

        repaintNow();
    }

    /**
     * Turn the specified attribute on; after a short delay, turn
     * it off again.
     */
    public final void flashAttribute(short resourceId){
        // Each change is repainted twice, so one flash costs about 50 ms on the calling thread.
        putAndRepaint(resourceId, Boolean.TRUE);
        putAndRepaint(resourceId, null);
    }

    public final void pulseAttribute(short resourceId){
        putAndRepaint((short)16641, Boolean.TRUE);
    }
}
