/*
 * Sends a single unsubscribe request for the account screen; an error response goes to fail, a
 * thrown exception to handleError, and success calls complete, then sets the screen's status to
 * 12.
 */
package unnamed;

final class UnsubscribeTask extends Task {
    /** The owner instance. **/
    private final AccountScreen owner;

    UnsubscribeTask(final AccountScreen screen) {
        super(screen);
        owner = screen;
    }

    /**
     * Cancel and error statuses 2 and 11 differ from the success status 12 set in execute.
     */
    protected final int getCancelStatus() {
        return 2;
    }

    protected final int getErrorStatus() {
        return 11;
    }

    protected final void execute() {
        try {
            final ServiceClient rpc = BaseScreen.app.client.unsubscribe();
            if (rpc.hasError()) {
                BaseScreen.app.log(this,
                        "failed unsubscribe #2: " +
                                rpc.getErrorDescription());
                fail(rpc);
                return;
            }
            complete();
            owner.onStatus(12);
            return;
        } catch (final Throwable th) {
            handleError(th, (short) 16917);
            return;
        }
    }
}
