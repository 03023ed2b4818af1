/*
 * When a tag-list id is registered, this background task fetches that list through the service
 * client and replaces the app's playlist with its tracks, then sets the owner's status to 9. A
 * failed request goes to `fail`, and a thrown error goes to `handleError`. The `finally` block
 * calls `onTaskDone` on every path.
 */
package unnamed;

/**
 * Loads the session's tag list and rebuilds the local playlist.
 */
final class PlaylistLoadTask extends Task {

	private final SetupScreen owner;
	
	PlaylistLoadTask(SetupScreen owner) {
		super(owner);
		this.owner = owner;
	}

	protected final int getCancelStatus() {
		return -1;
	}

	protected final int getErrorStatus() {
		return 10;
	}

	protected final void execute() {
		String token = BaseScreen.app.registration.tagListId;
		try {
			if (token != null) {
				ServiceClient request = BaseScreen.app.client.fetchList(token, 0, 5);
				if (request.hasError()) {
					fail(request);
					return;
				} else {

					// rebuild local playlist
					int count = request.getTrackCount();
					BaseScreen.app.playlist.clear();
					// Tracks are saved from the last index down to the first.
					for (int n = count - 1; n >= 0; --n) {
						ContentItem track = request.getTrack(n);
						Episode rec = new Episode(0, track);
						BaseScreen.app.playlist.saveTag(rec, true);
					}
				}
			}
			// Also reached when no tag-list id is set, so status 9 does not depend on a fetch
			// having run.
			owner.setStatus(9);
		} catch (Throwable ex) {
			handleError(ex, (short) 0);
			return;
		} finally {
			owner.onTaskDone();
		}

	}
}
