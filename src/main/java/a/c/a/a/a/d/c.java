package a.c.a.a.a.d;

/** The configuration of a session: its creative and impression types and who signals its events. */
public final class c {
    public final f creativeType;
    public final h impressionType;
    public final i impressionOwner;
    public final i mediaEventsOwner;
    public final boolean isolateVerificationScripts;

    public c(f creativeType, h impressionType, i impressionOwner, i mediaEventsOwner, boolean isolateVerificationScripts) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }
}
