/*
 * A final type built from an account, two URLs and an address.
 */
package unnamed;

public final class AvailableList {

    public AvailableList(final String acct,
                       final String adminUrl, final String authUrl,
                       final String adminIp) {
    }
}
