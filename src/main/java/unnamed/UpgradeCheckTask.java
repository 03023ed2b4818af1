/*
 * Requests the app registration's config on a task thread and reports the result to the main menu
 * screen. On failure it logs the error code and message, picks a text id from the code, and shows
 * that text with the code. On success it sends status 6 when upgradeAvailable is set and 5
 * otherwise. It supplies -1 as its cancel status and 7 as its error status.
 */
package unnamed;

final class UpgradeCheckTask extends Task {
    private final MainMenuScreen screen;

    UpgradeCheckTask(MainMenuScreen screen) {
        super(screen);
        this.screen = screen;
    }

    protected final int getCancelStatus() {
        return -1;
    }

    protected final int getErrorStatus() {
        return 7;
    }

    protected final void execute() {
        AppRegistration registration = BaseScreen.app.registration;

        try {
            registration.requestConfig();
            int errorCode;
            short messageId;
            if(registration.failed) {
                StringBuffer buffer = (new StringBuffer()).append("failed upgrade check [ ");
                buffer = buffer.append(registration.errorCode).append(" ] [ ");
                buffer = buffer.append(registration.errorMessage).append(" ]");
                BaseScreen.app.log(this, buffer.toString());
                // Code 1304 first shows the registration's own message, then text 16921. Codes
                // passing isErrorRange1150To1165 get text 16899, and all others get 16908; each is
                // shown with the code and 14.
                if(ErrorCodeException.isErrorCode1304(errorCode = registration.errorCode)) {
                    messageId = 16921;
                    BaseScreen.app.showMessage(registration.errorMessage, 0, -1);
                } else if(ErrorCodeException.isErrorRange1150To1165(errorCode)) {
                    messageId = 16899;
                } else {
                    messageId = 16908;
                }

                String message = BaseScreen.app.getText(messageId);
                BaseScreen.app.showMessage(message, errorCode, 14);
            } else {
                if(registration.upgradeAvailable) {
                    this.screen.onStatus(6);
                } else {
                    this.screen.onStatus(5);
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including one from requestConfig, goes to handleError with 0.
            this.handleError(e, (short)0);
        }
    }

}
