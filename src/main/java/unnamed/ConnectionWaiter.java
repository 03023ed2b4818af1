package unnamed;

/** Polls the app registration until it has a service name, then reports
whether it came without an error text. **/
final class ConnectionWaiter extends Task {
    private final QueueScreen owner;

    ConnectionWaiter(final QueueScreen screen) {
        super(screen);
        owner = screen;
    }

    protected final int getErrorStatus() {
        return 5;
    }

    protected final void execute() {
        boolean res;
        res = false;
        final AppRegistration s =
                BaseScreen.app.registration;
        try {
            // Up to five checks, three seconds apart.
            for (int h = 0; h < 5; h++) {
                Thread.sleep(3000L);
                s.checkReady();
                if (s.failed) {
                    BaseScreen.app.log(
                            this,
                            " - pass " + h + " failed: " +
                                    s.errorMessage);
                } else if (s.serviceName != null) {
                    // Success needs a service name and no error text; a failed pass only logs and
                    // the loop keeps polling.
                    res = (s.messageKoText == null);
                    break;
                }
            }
            // Also reached after five passes with no service name, so the owner then gets false.
            owner.onConnectionReady(res);
            return;
        } catch (final Throwable th) {
            handleError(th, (short) 16897);
            return;
        }
    }
}
