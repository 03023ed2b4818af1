/*
 * Lazily creates a single registry of padded hit rectangles, one per command id and keyed by the
 * id's decimal string, so registering the same id again replaces the earlier rectangle.
 * registerArea turns an anchored point into a top-left corner and then stores the rectangle.
 */
package unnamed;

import java.util.Hashtable;

public final class AreaRegistry {

    private static AreaRegistry instance;
    public Hashtable areas;
    private boolean enabled;

    public static AreaRegistry getInstance() 
    {
        if(instance == null)
            instance = new AreaRegistry();

        return instance;
    }

    private AreaRegistry() 
    {
        this.enabled = true;
        areas = new Hashtable(6);
    }

    public final void registerArea(int x, int y, int width, int height, int anchor, short commandId)
    {
        // Once enabled is false, calls are ignored, but no shown code clears it.
        if(enabled == false) return;

        if(TextUtil.hasFlag(anchor, 8))
            x -= width;
        else if(TextUtil.hasFlag(anchor, 1))
            x -= width / 2 + width % 2;

        if(TextUtil.hasFlag(anchor, 32))
            y -= height;
        else if(TextUtil.hasFlag(anchor, 2))
            y -= height / 2 + height % 2;

        // The rectangle grows by 2 on the left and 4 in width, and by 1 on top and 2 in height;
        // for example x=10, width=20 becomes x=8, width=24.
        x--;
        x--;
        width += 4;
        y--;
        height += 2;

        String key = String.valueOf(commandId);
        
        Slot slot = new Slot(x, y, width, height, commandId);
        areas.put(key, slot);
    }
}
