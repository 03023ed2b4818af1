/*
 * Fetches the records for one track id, retrying once after re-registration when allowed, and
 * turns them into rows of the owning screen's selection menu, each row tied to a command key and,
 * for most kinds, a stored text. After complete, it sets the screen status to 1 when any row was
 * added or 6 when none were.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A task which fetches track details and fills the info menu of its screen.
 **/
final class TrackInfoTask extends Task {
    /** The owner instance. **/
    private final TrackInfoScreen session;
    private String trackId;

    public TrackInfoTask(final TrackInfoScreen screen, final String trackId1) {
        super(screen);
        session = screen;
        trackId = trackId1;
    }

    /**
     * Cancel and error give statuses 9 and 7.
     */
    protected final int getCancelStatus() {
        return 9;
    }

    protected final int getErrorStatus() {
        return 7;
    }

    protected final void execute() {
        try {
            ServiceClient rpc = BaseScreen.app.client.fetchSmoids(trackId);
            if (rpc.hasError()) {
                BaseScreen.app.log(this, "failed info-get #1: " + rpc.getErrorDescription());
                if (cancelled) {
                    return;
                }
                final int errorCode = rpc.getErrorCode();
                // Session errors go to the app and end the task without retry or fail.
                if (ErrorCodeException.isErrorCode16050(errorCode)) {
                    BaseScreen.app.handleSessionError();
                    return;
                }
                // Code 1304 shows the response's error message as fatal, skipping retry.
                if (errorCode == 1304) {
                    BaseScreen.app.showFatalError(rpc.getErrorMessage());
                    return;
                }
                // Retry once when allowed.
                if (BaseScreen.app.canRetry()) {
                    // A false result ends the task silently; otherwise, unless cancelled
                    // meanwhile, the request is sent once more.
                    if (!BaseScreen.app.registerAndRetry(5, 8)) {
                        return;
                    }
                    if (cancelled) {
                        return;
                    }
                    rpc = BaseScreen.app.client.fetchSmoids(trackId);
                }
            }
            // Checks the retried response, or the first one when no retry ran.
            if (rpc.hasError()) {
                BaseScreen.app.log(this, "failed info-get #2: " + rpc.getErrorDescription());
                fail(rpc);
                return;
            }
            if (cancelled) {
                return;
            }
            complete();
            // The shared pending track is cleared only on this success path, after complete.
            TrackInfoScreen.pendingTrack = null;
            final Hashtable entityTable = new Hashtable();
            final Vector parts = session.currentTrack.artists;
            final int artistCount = parts.size();
            // Exactly one artist picks a different row text than several; the label rows below
            // make the same choice.
            final short artistRowKey = (artistCount == 1 ? (short) 0x4313 : (short) 0x4015);
            final String artistRowPattern = BaseScreen.app.getText(artistRowKey);
            // One row per part that has a person record.
            for (int i = 0; i < artistCount; i++) {
                final Artist k = (Artist) parts.elementAt(i);
                final Smoid r;
                final String binding = "peoplePerson";
                r =
                        rpc.findSmoid(binding, k.id, 8L);
                if (r != null) {
                    final String caption;
                    // Artist rows take keys 16 plus the artist index, e.g. three artists give 16,
                    // 17, 18, but an artist without a person record adds no row, leaving a gap.
                    final short cmdKey = (short) (i + 16);
                    entityTable.put("{name}", k.name);
                    caption = TextUtil.substitute(artistRowPattern,
                            entityTable);
                    session.selectionModel.addItem(caption, cmdKey);
                    // The person record's content is kept under the same key as the row's command.
                    session.artistInfoByCommand.put(new Short(cmdKey), r.addOn.content);
                }
            }
            final short genreRow;
            genreRow = (artistCount == 1 ? (short) 0x4314 : (short) 0x4016);
            final String genreRowPattern = BaseScreen.app.getText(genreRow);
            // One row per part that has a label.
            for (int i = 0; i < artistCount; i++) {
                final Artist pu = (Artist) parts.elementAt(i);
                if (pu.art != null) {
                    final String caption;
                    entityTable.put("{name}", pu.name);
                    caption = TextUtil.substitute(genreRowPattern,
                            entityTable);
                    // Label rows take keys 48 plus the artist index, so the second artist's row
                    // gets 49.
                    session.selectionModel.addItem(caption, (short) (i + 48));
                }
            }
            final Smoid contentModel;
            // A whole-track record adds a fixed row with key 0x50 and keeps its content as the
            // track text.
            contentModel = rpc.findSmoid("track", 0L, 13L);
            if (contentModel != null) {
                session.selectionModel.addItem(BaseScreen.app.getText((short) 0x4315),
                        (short) 0x50);
                session.trackInfoText = contentModel.addOn.content;
            }
            final Smoid genreRecord;
            genreRecord = rpc.findSmoid("genre",
                    0L, 10203L);
            if (genreRecord != null) {
                ((BaseCanvas) BaseScreen.display).putAttribute("{genre}",
                        session.currentTrack.parentGenre.label);
                // The parent genre label goes into the {genre} attribute before the fixed row with
                // key 0x51 is added.
                session.selectionModel.addItem(BaseScreen.app.getText((short) 0x4316),
                        (short) 0x51);
                session.genreInfoText = genreRecord.addOn.content;
            }
            if (session.selectionModel.items.size() == 0) {
                // No data to show.
                session.onStatus(6);
                return;
            }
            session.onStatus(1);
            return;
        } catch (final Throwable th) {
            handleError(th, (short) 16913);
            return;
        }
    }

    protected final void onCancel() {
        // Cancelling resets the recognition client.
        RecognitionClient.reset();
    }
}
