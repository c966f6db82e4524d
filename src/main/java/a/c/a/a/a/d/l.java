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
public class l extends b {
    public final c configuration;
    public final d context;
    public final String id = UUID.randomUUID().toString();
    /** The friendly obstructions, each with its purpose. */
    public final LinkedHashMap<View, g> c = new LinkedHashMap<>();
    /** The ad view. */
    public WeakReference<View> d = new WeakReference<>(null);
    public SessionStatePublisher e_2;
    /** Whether the session is finished. */
    public boolean g = false;
    private boolean started = false;

    l(c configuration, d context) {
        this.configuration = configuration;
        this.context = context;
        e_2 = new SessionStatePublisher(context);
    }

    @Override
    public void a() {
        if (started) return;
        started = true;
        Map<String, Object> verifications = new LinkedHashMap<>();
        if (context.verificationScriptResources != null) {
            for (k resource : context.verificationScriptResources) {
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
        e_2.publishStart(new JSONObject(start));
        AdSessionRegistry.instance.add(this);
    }

    @Override
    public void a(View view, g purpose, String detail) {
        if (g) return;
        WebViewUtils.INSTANCE.checkNotNull(view, "FriendlyObstruction is null");
        c.put(view, purpose);
    }

    /** Registers the ad view. */
    public void a(View view) {
        d = new WeakReference<>(view);
    }

    /** The ad view, or null. */
    public View b() {
        return d.get();
    }

    /** Whether the session was started. */
    public boolean d() {
        return started;
    }

    /** Drops every friendly obstruction. */
    public void e() {
        c.clear();
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name().toLowerCase(Locale.ROOT);
    }
}
