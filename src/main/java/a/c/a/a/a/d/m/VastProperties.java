/*
 * Describes a video ad's VAST settings and turns them into the JSON that MediaEvents.loaded
 * publishes; toJson is package-private, so only code in this package serializes it.
 */
package a.c.a.a.a.d.m;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The VAST properties of a video ad, sent with its loaded event. */
public final class VastProperties {
    public final boolean skippable;
    public final Float skipOffset;
    public final boolean autoPlay;
    public final Position position;

    public VastProperties(boolean skippable, Float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    JSONObject toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("skippable", skippable);
        // skipOffset is written only when skippable is true; for example, (false, 5f, true,
        // STANDALONE) yields skippable false, autoPlay true and position "standalone", with no
        // skipOffset.
        if (skippable) json.put("skipOffset", skipOffset);
        json.put("autoPlay", autoPlay);
        json.put("position", position.name().toLowerCase(Locale.ROOT));
        return new JSONObject(json);
    }
}
