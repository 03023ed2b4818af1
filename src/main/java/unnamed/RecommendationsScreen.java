/*
 * Shows a paged list of recommendations for one track, fetching it through a GetListTask and
 * repainting according to the list's current selection state. The refresh method builds the top
 * and bottom bars, then opens the track named by the static lastTrackId. openTrack fetches only
 * when the id differs from the saved settings timestamp, clearing that timestamp first and holding
 * the new id in pendingTrackId until onStatus sees state 4 and commits it. Commands for the
 * back-style actions are handled here per state, and everything else goes to PagedListScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RecommendationsScreen extends PagedListScreen {
    
    private boolean loaded = false;

    /**
     * Shared across instances; -1 means no track requested, 0 means use the first episode's track.
     */
    private static long lastTrackId = -1;

    private long pendingTrackId = -1;
    
    public static void setLastTrackId(long i) {
        RecommendationsScreen.lastTrackId = i;
    }

    protected final void onStatus(int s) {

	// Status 7 before the list has loaded leaves the screen instead of passing the status on.
	if (s == 7 && ! loaded) {

	    BaseScreen.app.goBack();
	    return;
	}

	super.onStatus(s);

	switch (selection) {

	case 4:
	    // Commits the requested id as the saved timestamp only once the load reaches state 4, and
	    // clears both ids so a later refresh does not fetch again.
	    if (pendingTrackId != -1) {

		Settings su = BaseScreen.app.settings;
		su.saveTimestamp(pendingTrackId);
		su.save();
		pendingTrackId = -1;
		lastTrackId = -1;
	    }
	    break;
	}

	BaseScreen.display.requestRepaint();
    }

    private LayoutNode topBar, bottomBar;
    
    public final void refresh() {
	
	super.refresh();

	bottomBar = ((BaseCanvas)BaseScreen.display).getResource((short) 5506);
	topBar = ((BaseCanvas)BaseScreen.display).getResource((short) 5386);

	stepList = topBar.findList();
	BaseScreen.display.positionBottom(stepList);

	onStatus(0);

	if (lastTrackId != -1) {

	    // 0 selects the track of the first episode
	    if (lastTrackId == 0) {

		Episode episode = BaseScreen.app.playlist.loadFirstTag(0);
		if (episode != null) {

		    ContentItem c = episode.getTrack();

		    openTrack(c.id);
		    loaded = true;
		}
	    } else {
		
		openTrack(lastTrackId);
	    }
	}
    }

    public final int getTickRate() {
	
	// State 2 is the one openTrack enters when it starts a fetch; here the tick rate and onTick
	// animate the page dot instead of the list's own ticking.
	if (selection == 2) {

	    return 3;
	}

	return super.getTickRate();
    }

    public final void onTick(long time) {

	if (selection == 2) {

	    BaseScreen.advanceDot();
	} else {

	    super.onTick(time);
	}
    }

    public final void paint(Graphics g) {

	BaseScreen.listItem.paintWith(g, ((BaseCanvas)BaseScreen.display).attributes);
	
	switch (selection) {

	case 2:

	    if (isActive()) {

		BaseScreen.backItem.paintWith(g, ((BaseCanvas)BaseScreen.display).attributes);
	    }

	    // falls through to draw the bars
	case 3:
	case 4:

	    topBar.paintWith(g, ((BaseCanvas)BaseScreen.display).attributes);
	    bottomBar.paintWith(g, ((BaseCanvas)BaseScreen.display).attributes);
	    BaseScreen.drawPageDots(g);
	    return;

	case 0:

	    super.paint(g);
	    BaseScreen.pageItem.paintWith(g, ((BaseCanvas)BaseScreen.display).attributes);

	    if (hasItems()) {
	    
		BaseScreen.footerItem.paintWith(g, ((BaseCanvas)BaseScreen.display).attributes);
	    }

	    return;

	case 5:
	case 6:

	    super.paint(g);
	    return;

	}
    }

    public final boolean onKeyPressed(int key, int row) {
	
	return super.onKeyPressed(key, row);
    }

    public final boolean handleCommand(int index, int id, short cmd) {

	if (cmd == 16641) {

	    switch (selection) {
		
	    case 0:

		((BaseCanvas)BaseScreen.display).flashAttribute((short) 16641);
    
		BaseScreen.app.goBack();
		break;

	    case 2:
	    
		if (isActive()) {

		    BaseScreen.cancelThread(listTask);
		}

	    default:
	    }
	    
	    // This command is consumed in every state, including those where it does nothing.
	    return true;
	}

	if (cmd == 16642) {

	    switch (selection) {
		
	    case 5:
	    case 6:
	    
		((BaseCanvas)BaseScreen.display).flashAttribute((short) 16642);
    
		BaseScreen.app.goBack();
		return true;

	    default:
	    }
	}

	return super.handleCommand(index, id, cmd);
    }

    protected final short getEmptyKey() {

	return 17164;
    }

    protected final short getNoResultsKey() {

	return 5505;
    }

    protected final short getTitleKey() {

	return 5507;
    }

    protected final int getSelectKey() {

	return 9;
    }

    protected final int getMenuKey() {

	return 53;
    }

    protected final void loadItems() {

	loadItemViews((short) 5379,
		      (short) 5380);
    }

    private void openTrack(long timestamp) {

	loaded = false;

	Settings su = BaseScreen.app.settings;

	// An unchanged id means the current list already matches, so nothing is fetched.
	boolean hasChanged = (su.timestamp != timestamp);

	if (hasChanged) {

	    // The saved timestamp stays 0 until onStatus commits pendingTrackId, so a load that never
	    // reaches state 4 does not leave the new id recorded as done.
	    su.saveTimestamp(0);
	    su.save();
	    pendingTrackId = timestamp;

	    onStatus(2);

	    int what = 9;
	    // For id 42 the request parameter is "Recommendations,Track,42".
	    String param = "Recommendations,Track," + 
		String.valueOf(timestamp);
	    int start = 5;

	    listTask = new GetListTask(this, what, param, start);
	    listTask.start();
	}
    }
}
