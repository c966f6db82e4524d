/*
 * Implements the measurement session. It keeps the configuration and context and owns a publisher
 * built from that context. On its first start it sends a start message describing the session,
 * then registers itself with the registry, which starts monitoring when no other session is
 * active. The ad view is held weakly, and friendly obstructions are kept in insertion order.
 */
package a.c.a.a.a.d;

import android.view.View;

import app.core.publisher.SessionStatePublisher;
import app.core.screen.AdSessionRegistry;
import app.webview.client.HyprWebViewClient.NavigationListener.WebViewUtils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The session: its ad view, its friendly obstructions and its publisher. */
public class AdSessionImpl extends AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    /**
     * A random UUID for each instance, sent as adSessionId in the start message.
     */
    public final String id = UUID.randomUUID().toString();
    /** The friendly obstructions, each with its purpose. */
    public final LinkedHashMap<View, FriendlyObstructionPurpose> obstructions = new LinkedHashMap<>();
    /** The ad view. */
    public WeakReference<View> adViewRef = new WeakReference<>(null);
    public SessionStatePublisher publisher;
    /** Whether the session is finished. */
    public boolean isFinished = false;
    private boolean started = false;

    AdSessionImpl(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
        publisher = new SessionStatePublisher(context);
    }

    @Override
    public void start() {
        // Repeated calls do nothing, so the start message is published and the session registered
        // at most once.
        if (started) return;
        started = true;
        Map<String, Object> verifications = new LinkedHashMap<>();
        if (context.verificationScriptResources != null) {
            for (VerificationScriptResource resource : context.verificationScriptResources) {
                // When a vendor key appears twice, only the later resource's parameters are kept.
                verifications.put(resource.vendorKey, resource.verificationParameters);
            }
        }
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("adSessionId", id);
        start.put("partnerName", context.partner.name);
        start.put("partnerVersion", context.partner.version);
        start.put("contextType", name(context.contextType));
        start.put("customReferenceData", context.customReferenceData);
        start.put("impressionOwner", name(configuration.impressionOwner));
        start.put("mediaEventsOwner", name(configuration.mediaEventsOwner));
        start.put("creativeType", name(configuration.creativeType));
        start.put("impressionType", name(configuration.impressionType));
        start.put("verificationParameters", new JSONObject(verifications));
        publisher.publishStart(new JSONObject(start));
        // Adding makes the session active, so ViewabilityTracker begins measuring its ad view.
        AdSessionRegistry.instance.add(this);
    }

    @Override
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detail) {
        // Once finished, new obstructions are ignored without error; adding the same view again
        // replaces its purpose.
        if (isFinished) return;
        WebViewUtils.INSTANCE.checkNotNull(view, "FriendlyObstruction is null");
        obstructions.put(view, purpose);
    }

    /** Registers the ad view. */
    public void registerAdView(View view) {
        adViewRef = new WeakReference<>(view);
    }

    /** The ad view, or null. */
    public View getAdView() {
        return adViewRef.get();
    }

    /** Whether the session was started. */
    public boolean isStarted() {
        return started;
    }

    /** Drops every friendly obstruction. */
    public void clearObstructions() {
        obstructions.clear();
    }

    private static String name(Enum<?> value) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so NATIVE becomes
        // "native" even in a Turkish locale; a null enum gives null.
        return value == null ? null : value.name().toLowerCase(Locale.ROOT);
    }
}
