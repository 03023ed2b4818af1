package unnamed;

public final class Credentials {

    public Credentials(final String acct,
                       final String adminUrl, final String authUrl,
                       final String adminIp) {
    }
}
