package a.c.a.a.a.d;

import java.net.URL;

/** A verification script of a native session: its vendor, where it is loaded from, and its parameters. */
public final class VerificationScriptResource {
    /**
     * Keys the parameters in the start payload, so two resources with one key keep only the later
     * parameters.
     */
    public final String vendorKey;
    public final URL resourceUrl;
    public final String verificationParameters;

    public VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }
}
