/*
 * Holds the settings of a measurement session, none of which change after construction. AdEvents
 * and MediaEvents read the two owner fields to decide whether the native side may signal events,
 * and AdSessionImpl.start sends the four enum values, lowercased, in its start message.
 */
package a.c.a.a.a.d;

/** The configuration of a session: its creative and impression types and who signals its events. */
public final class AdSessionConfiguration {
    public final CreativeType creativeType;
    public final ImpressionType impressionType;
    public final Owner impressionOwner;
    public final Owner mediaEventsOwner;
    public final boolean isolateVerificationScripts;

    public AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }
}
