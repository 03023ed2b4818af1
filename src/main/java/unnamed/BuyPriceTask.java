/*
 * Fetches the price of one add-on by id in the background, retrying at most once. It then
 * publishes the formatted price as the "{buyprice}" display attribute and reports status 3 to the
 * owning screen, or status 9 when no price came back. Cancellation is checked before each step
 * that would act on the result.
 */
package unnamed;

final class BuyPriceTask extends Task {

    private final AddOnScreen owner;

    private String priceKey;

    public BuyPriceTask(AddOnScreen owner, String addOnId) {
        super(owner);
        this.owner = owner;

        this.priceKey = addOnId;
    }

    protected final int getCancelStatus() {
        return 0;
    }

    protected final int getErrorStatus() {
        return 2;
    }

    protected final void execute() {
        try{

            // The same id is later used as the key into the returned price table.
            ServiceClient res = BaseScreen.app.client.fetchAddOnsByIds(this.priceKey);

            if(res.hasError()) {
                BaseScreen.app.log(this, "failed buy price #1: " + res.getErrorDescription());

                // Checked after logging, so a cancelled task stops before handling the error any
                // further.
                if(cancelled) return;

                int errorCode = res.getErrorCode();

                // The app handles session errors itself, and the task ends without calling fail().
                if(ErrorCodeException.isErrorCode16050(errorCode)) {
                    BaseScreen.app.handleSessionError();
                    return;
                }

                // Code 1304 shows the server's message as a fatal error and ends the task.
                if(errorCode == 1304) {
                    BaseScreen.app.showFatalError(res.getErrorMessage());
                    return;
                }

                if(BaseScreen.app.canRetry()) {
                    // Retries only when the app allows it; if registerAndRetry returns false, the
                    // task ends without calling fail().
                    if(!BaseScreen.app.registerAndRetry(6, 8))
                        return;

                    if(cancelled) return;
                    res = BaseScreen.app.client.fetchAddOnsByIds(this.priceKey);
                }
            }

            // The response checked here is the first one when no retry ran, or the retried one.
            if(res.hasError()) {
                BaseScreen.app.log(this, "failed buy price #2: " + res.getErrorDescription());
                fail(res);
                return;
            }

            if(cancelled) return;
            // complete() is called before the price is parsed, so the owner then gets status 9 or
            // 3 separately.
            complete();
            
            final String key = this.priceKey;

            AddOnPrice pr = null;
            // A null table, an empty table and a missing entry all end in status 9.
            if(res.addOnPrices != null && res.addOnPrices.size() > 0)
                pr = (AddOnPrice) res.addOnPrices.get(key);

            if( pr== null ) {
                owner.onStatus(9);
                return;
            }

            String priceText = pr.formattedPrice;
            if(priceText == null)
                priceText = BaseScreen.app.getText((short) 16404);

            ((ScreenCanvas) BaseScreen.display).putAttribute("{buyprice}", priceText);
            owner.onStatus(3);
        }
        catch(Throwable t) {
            // Any throwable, including a failed cast, goes to handleError with text id 16911.
            handleError(t, (short) 16911);
        }
    }

}
