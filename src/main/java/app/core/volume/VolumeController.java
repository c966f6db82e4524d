package app.core.volume;

/** Receives the device volume from a {@link VolumeObserver}. */
public interface VolumeController {
}
