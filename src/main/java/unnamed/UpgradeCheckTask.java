package unnamed;

import trireme.Trireme;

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
        Trireme trireme;
        AppRegistration registration = (trireme = BaseScreen.app).registration;

        try {
            registration.requestConfig();
            AppRegistration registration1 = registration;
            int errorCode;
            short messageId;
            if(registration.failed) {
                Trireme sink = BaseScreen.app;
                StringBuffer buffer = (new StringBuffer()).append("failed upgrade check [ ");
                AppRegistration registration2 = registration;
                buffer = buffer.append(registration.errorCode).append(" ] [ ");
                AppRegistration registration3 = registration;
                buffer = buffer.append(registration.errorMessage).append(" ]");
                sink.log(this, buffer.toString());
                AppRegistration registration4 = registration;
                if(ErrorCodeException.isErrorCode1304(errorCode = registration.errorCode)) {
                    messageId = 16921;
                    Trireme trireme2 = BaseScreen.app;
                    AppRegistration registration5 = registration;
                    trireme2.showMessage(registration.errorMessage, (short)0, -1);
                } else if(ErrorCodeException.isErrorRange1150To1165(errorCode)) {
                    messageId = 16899;
                } else {
                    messageId = 16908;
                }

                String message = BaseScreen.app.getText(messageId);
                BaseScreen.app.showMessage(message, errorCode, 14);
            } else {
                AppRegistration registration6 = registration;
                if(registration.upgradeAvailable) {
                    this.screen.onStatus(6);
                } else {
                    this.screen.onStatus(5);
                }
            }
        } catch (Throwable e) {
            this.handleError(e, (short)0);
        }
    }

}
