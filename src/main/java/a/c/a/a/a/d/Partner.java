package a.c.a.a.a.d;

/** The measurement partner: the integrating SDK's name and version. */
public final class Partner {
    /**
     * Sent as partnerName and partnerVersion in the session's start payload.
     */
    public final String name;
    public final String version;

    public Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
