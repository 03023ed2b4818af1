package unnamed;

final class UnsubscribeTask extends Task {
    /** The owner instance. **/
    private final StoreScreen owner;

    UnsubscribeTask(final StoreScreen screen) {
        super(screen);
        owner = screen;
    }

    protected final int getMaxRetries() {
        return 2;
    }

    protected final int getTimeoutSeconds() {
        return 11;
    }

    protected final void execute() {
        try {
            final ServiceClient rpc = Screen.app.service.unsubscribe();
            if (rpc.hasError()) {
                Screen.app.log(this,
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
