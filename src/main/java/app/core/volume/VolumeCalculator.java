package app.core.volume;

/** The device volume as a fraction of the stream's maximum. */
public class VolumeCalculator {

    public float calculate(int current, int max) {
        return max <= 0 ? 0f : (float) current / max;
    }
}
